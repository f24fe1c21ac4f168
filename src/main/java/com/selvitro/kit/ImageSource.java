/*
 * Imaging session that holds a hub, a setting, a decoder, a clamped depth and a mode. Most control
 * methods are empty hooks that return fixed defaults: gain 30, zoom 0, null data, and false for
 * active, NT mode and live. Only setEnabled, setDepth and setMode carry logic. setDepth reads
 * setting.tables, so setting must be assigned first, and leaving STATE_ACTIVE mode clears the
 * shared FrameBuffer.
 */
package com.selvitro.kit;

import org.json.JSONObject;

public class ImageSource {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    public DeviceHub hub;
    public ImagingSetting setting;
    public SectorDecoder decoder;
    /**
     * Starting depth, not checked against frameSize until setDepth is called.
     */
    public int depth = 64;
    /**
     * Starts at STATE_IDLE.
     */
    public int mode = 0;

    /**
     * Returns a new array with fieldOfView followed by mask, skipping a null part. It returns null
     * when both parts are null or their total length is 0. Example: lengths 3 and 2 give 5 bytes,
     * with mask starting at offset 3.
     */
    public static byte[] concat(byte[] fieldOfView, byte[] mask) {
        int size = 0;
        if (fieldOfView != null) {
            size = 0 + fieldOfView.length;
        }
        if (mask != null) {
            size += mask.length;
        }
        if (size <= 0) {
            return null;
        }
        byte[] result = new byte[size];
        int offset = 0;
        if (fieldOfView != null) {
            System.arraycopy(fieldOfView, 0, result, 0, fieldOfView.length);
            offset = 0 + fieldOfView.length;
        }
        if (mask != null) {
            System.arraycopy(mask, 0, result, offset, mask.length);
        }
        return result;
    }

    /**
     * Does nothing until a hub is attached.
     */
    public void setEnabled(boolean enabled) {
        if (this.hub != null) {
            this.hub.postConnection(enabled);
        }
    }

    /**
     * Clamps to 0..frameSize-1 and needs setting set first. With frameSize 128, 200 becomes 127 and
     * -5 becomes 0.
     */
    public void setDepth(int depth) {
        if (depth < 0) {
            this.depth = 0;
        } else {
            if (depth >= setting.tables.frameSize) {
                this.depth = setting.tables.frameSize - 1;
            } else {
                this.depth = depth;
            }
        }
    }

    public void setMode(int newMode) {
        // A call with the current mode does nothing. The FrameBuffer singleton is cleared only
        // when leaving STATE_ACTIVE, before the new mode is stored: ACTIVE to IDLE clears it, IDLE
        // to ACTIVE does not.
        if (mode != newMode) {
            if (mode == STATE_ACTIVE) {
                FrameBuffer.getInstance().clear();
            }
            mode = newMode;
        }
    }

    public int getGain() {
        // Fixed value; setGain in this class stores nothing, so this stays 30.
        return 30;
    }

    public int getDepth() {
        return depth;
    }

    public int getMode() {
        return mode;
    }

    public void prepare() {
    }

    public byte[] getData(int i) {
        return null;
    }

    public void stop() {
    }

    public void start() {
    }

    public void writeData(byte[] data) {
    }

    public void setGain(int value) {
    }

    public void finish() {
    }

    public void requestLive(boolean value) {
    }

    public void increaseGain() {
    }

    public void flush() {
    }

    public void release() {
    }

    public void decreaseGain() {
    }

    public void decreaseZoom() {
    }

    public void setChannel(int channel) {
    }

    public void setZoom(int value) {
    }

    public void increaseZoom() {
    }

    public void toggleFreeze() {
    }

    public int getZoom() {
        return 0;
    }

    public void applyJson(JSONObject object) {
    }

    public void feedData(byte[] data) {
    }

    public boolean isActive() {
        return false;
    }

    public boolean isNtMode() {
        return false;
    }

    public boolean isLive() {
        return false;
    }
}
