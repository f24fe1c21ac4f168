package com.selvitro.kit;

/**
 * Base of the register-protocol parser: the registers the probe reports (device status 5F F5,
 * image parameters 58 85, probe parameters 59 95, bytes 4..13 of each 16-byte reply) and the
 * mode they give. Bytes go in through feed; callback hears what subclasses post.
 */
public class ProbeBase {
    public ImagingMode activeMode;
    public int scanMode;
    public boolean inverted;
    public DeviceHub callback;
    public Registers deviceStatus = new Registers();
    public Registers imageParams = new Registers();
    public Registers probeParams = new Registers();

    public static class Registers {
        public byte[] bytes = new byte[16];
        public int angle;

        public void setByte4(byte value) { bytes[4] = value; }
        public void setByte5(byte value) { bytes[5] = value; }
        public void setByte6(int value) { bytes[6] = (byte) value; }
        public void setByte7(byte value) { bytes[7] = value; }
        public void setByte8(byte value) { bytes[8] = value; }
        public void setByte9(byte value) { bytes[9] = value; }
        public void setByte10(byte value) { bytes[10] = value; }
        public void setByte11(byte value) { bytes[11] = value; }
        public void setByte12(byte value) { bytes[12] = value; }
        public void setByte13(byte value) { bytes[13] = value; }

        public byte getSteerDirection() { return bytes[5]; }
        public void setSteerDirection(byte value) { bytes[5] = value; }
        public byte getScaleCode() { return bytes[7]; }
        public void setScaleCode(byte value) { bytes[7] = value; }
        public int getAngle() { return angle; }
        public void setAngle(int value) { angle = value; }
    }

    public void feed(byte[] data) {
        parseStream(data);
    }

    public void parseStream(byte[] data) {
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public int getLineScale() {
        return 0;
    }

    public int getSpeedScale() {
        return 0;
    }

    public int getMode() {
        return scanMode;
    }

    /** The sub mode of a flow scan, image parameter byte 4. */
    public int getSubMode() {
        return imageParams.bytes[4] & 0xff;
    }

    /** The probe type, low bits of device status byte 6. */
    public int getType() {
        return deviceStatus.bytes[6] & 3;
    }

    public int getOrientation() {
        return 0;
    }

    public boolean isSuppressed() {
        return false;
    }
}
