/*
 * Pairs an enhanced image with a raw depth sample record and reads the values of that sample's row
 * back from the view. It always reports itself valid.
 */
package com.selvitro.kit;

public class DepthProfile extends EnhancedImage {
	
	public static class Sample {
		public byte[] rawBytes;
		public int width;
		public int height;
		public int depth;
		public int frameIndex;
		public int row;
		public int column;
		public int lineIndex;
		public byte[] rawFrame;
		public int[] histogram = new int[16];
	}

	public Sample sample;

	/**
	 * Get the actual values of the depth profile line
	 * @return values
	 */
	public float[] getValues() {
		// This cast throws ClassCastException unless the view is a ChartView.
		ChartView chartView = (ChartView) view;
		float[] values = chartView.getRowValues(sample.row);
		return values;
	}


	@Override
	public boolean isValid() {
		return true;
	}

}
