package com.selvitro.kit;

/**
 * An enhanced frame with an overlay (data) drawn over a linear frame and shown as a highlight;
 * DepthProfile is its counterpart on a convex frame.
 */
public class LinearProfile extends EnhancedImage {
    public FrameData data;
	
	@Override
	public boolean isReady() {
		return true;
	}
	
	public static class FrameData {
        public byte[] rawData;
        public int frameWidth;
        public int frameHeight;
        public int stride;
        public int channels;
        public int offsetY;
        public byte[] headerBytes;
        public int offsetX;
        public int depth;
        /**
         * Sixteen entries, from 256/16.
         */
        public int[] table = new int[256/16];
	}// inner class FrameData

	/**
	 * view must be a ChartView or the cast throws. data must be set before this is called.
	 */
	public float[] getFloatValues() {
        ChartView chart = (ChartView) view; 
		return chart.getValues(data.offsetY);			
	}
}// class LinearProfile
