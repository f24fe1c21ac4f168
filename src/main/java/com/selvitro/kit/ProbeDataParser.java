/*
 * Parses records from the probe stream into shared parameter objects and reports changes through
 * callback as JSON-like strings. parseStream hands the data to ProbeBase, picks activeMode from
 * the raw type, then appends the bytes to pendingBytes and scans for headers: 5A A5 opens a 4-byte
 * scan status, and 5F F5, 58 85 and 59 95 open 16-byte records for deviceStatus, imageParams and
 * probeParams. Unmatched bytes are dropped one at a time, and an incomplete record waits for the
 * next call.
 */
package com.selvitro.kit;

import java.util.ArrayList;
import java.util.List;

public class ProbeDataParser extends ProbeBase {
    public ImagingMode primaryMode;
    public ImagingMode secondaryMode;
    private int[] angleTable = { 0, 1, 3, 4, 6, 7, 9, 11, 13, 16, 19, 23, 28, 34, 44, 60, 90, 127 };
    public boolean upsideDown;
    public int rotation;
    public int probeType;
    private ArrayList pendingBytes = new ArrayList();

    private void appendBytes(List arr, byte[] src) {
        for (int i = 0; i < src.length; i = i + 1) {
            arr.add(Byte.valueOf(src[i]));
        }
    }

    @Override
    public void setInverted(boolean inverted) {
        super.setInverted(inverted);
        if (inverted) {
            // Chooses the pool step from the flag passed in, and this does not change upsideDown.
            SampleBufferPool.getInstance().setStep(8, 6);
            return;
        }
        SampleBufferPool.getInstance().setStep(8, 4);
    }

    @Override
    public int getLineScale() {
        return (probeParams.getScaleCode() & 0xff) * 2;
    }

    @Override
    public void feed(byte[] data) {
        super.feed(data);
    }

    @Override
    public int getSpeedScale() {
        int scale = (probeParams.getScaleCode() & 0xff) * 2;
        int probeType = getType();
        // Divides with rounding to nearest: scale 100 with a divisor of 8 gives (100+4)/8 = 13.
        // The index comes from getType, where raw types 1 and 3 read as 0.
        return (scale + ProbeTables.table.scaleDivisors[probeType] / 2) / ProbeTables.table.scaleDivisors[probeType];
    }

    @Override
    public void parseStream(byte[] data) {
        super.parseStream(data);
        // super.getType is the raw type, so only raw type 2 picks primaryMode, and probeType keeps
        // the raw value.
        int type = super.getType();
        if (type == 2) {
            activeMode = primaryMode;
        } else {
            activeMode = secondaryMode;
        }
        probeType = type;
        appendBytes(pendingBytes, data);
        while (pendingBytes.size() >= 4) {
            // A snapshot of the whole pending list, so indexes past a record's end read the bytes
            // that follow it.
            byte[] current = toByteArray(pendingBytes);
            if ((current[0] & 0xff) == 90 && (current[1] & 0xff) == 165) {
                // Bits 2-3 of byte 2 give the scan mode (2 or 3, anything else becomes 0), bits
                // 4-6 give rotation, and bit 7 of byte 3 gives the upside-down flag.
                int mode = (current[2] & 0xc) >> 2;
                if (mode == 2) {
                    scanMode = 2;
                } else if (mode == 3) {
                    scanMode = 3;
                } else {
                    scanMode = 0;
                }
                rotation = (current[2] & 0x70) >> 4;
                boolean inverted = (current[3] & 0x80) != 0;
                // The callback is told only when the flag changes.
                if (inverted != upsideDown) {
                    upsideDown = inverted;
                    if (callback != null) {
                        callback.postSsid(inverted ? "{'duman_upsidedown':true}" : "{'duman_upsidedown':false}");
                    }
                }
                removeRange(pendingBytes, 0, 4);
                continue;
            } else if ((current[0] & 0xff) == 95 && (current[1] & 0xff) == 245) {
                // An incomplete record stops the scan and waits for more bytes instead of dropping
                // the header.
                if (pendingBytes.size() < 16) {
                    break;
                }
                if (pendingBytes.size() >= 16) {
                    deviceStatus.setByte6(current[6] & 0xff);
                    deviceStatus.setByte8((byte)(current[8] & 0xff));
                    deviceStatus.setByte10((byte)(current[10] & 0xff));
                    deviceStatus.setByte11((byte)(current[11] & 0xff));
                    removeRange(pendingBytes, 0, 16);
                }
                continue;
            } else if ((current[0] & 0xff) == 88 && (current[1] & 0xff) == 133) {
                if (pendingBytes.size() < 16) {
                    break;
                }
                if (pendingBytes.size() >= 16) {
                    imageParams.setByte4((byte)(current[4] & 0xff));
                    imageParams.setByte5((byte)(current[5] & 0xff));
                    imageParams.setByte6((byte)(current[6] & 0xff));
                    imageParams.setByte7((byte)(current[7] & 0xff));
                    imageParams.setByte8((byte)(current[8] & 0xff));
                    imageParams.setByte9((byte)(current[9] & 0xff));
                    imageParams.setByte10((byte)(current[10] & 0xff));
                    imageParams.setByte11((byte)(current[11] & 0xff));
                    imageParams.setByte12((byte)(current[12] & 0xff));
                    imageParams.setByte13((byte)(current[13] & 0xff));
                    removeRange(pendingBytes, 0, 16);
                }
                continue;
            }

            if ((current[0] & 0xff) == 89 && (current[1] & 0xff) == 149) {
                if (pendingBytes.size() < 16) {
                    break;
                }
                if (pendingBytes.size() >= 16) {
                    probeParams.setByte4((byte)(current[4] & 0xff));
                    probeParams.setSteerDirection((byte)(current[5] & 0xff));
                    probeParams.setByte6((byte)(current[6] & 0xff));
                    probeParams.setScaleCode((byte)(current[7] & 0xff));
                    probeParams.setByte8((byte)(current[8] & 0xff));
                    probeParams.setByte9((byte)(current[9] & 0xff));
                    probeParams.setByte10((byte)(current[10] & 0xff));
                    probeParams.setByte11((byte)(current[11] & 0xff));
                    removeRange(pendingBytes, 0, 16);
                    // The flow block sits in bytes 16-21, after the record, and this read leaves
                    // those bytes in pendingBytes. Bytes 18-19 and 20-21 are little-endian 16-bit
                    // values, the second in tenths.
                    if (current.length >= 22 && current[16] == 1) {
                        float diameter = current[17] / 10.0f;
                        int wallFilter = ((current[18] & 0xff) | ((current[19] & 0xff) << 8));
                        float flowVolume = ((current[20] & 0xff) | ((current[21] & 0xff) << 8)) / 10.0f;
                        // Posted only in mode 7, which getMode returns when scanMode is 3.
                        if (getMode() == 7 && callback != null) {
                            String payload = "{'pw_flow':{'vesssel_diameter':" + diameter + ",'volume_of_flow':" + flowVolume + ",'flow_speed':" + wallFilter + "}}";
                            callback.postSsid(payload);
                        }
                    }
                    if (current.length >= 24 && current[22] == 1) {
                        // Bit 7 is the sign, the low bits index the slope table.
                        short angleByte = (short)current[23];
                        int sign = ((angleByte & 0x80) >> 7) != 0 ? -1 : 1;
                        int index = angleByte & ~0x80;
                        // Masking the sign-extended byte leaves 0..127, of which only 0..17 exist
                        // in the table, and returning leaves the rest of pendingBytes for the next
                        // call.
                        if ((index & 0xff) >= angleTable.length) {
                            return;
                        }
                        // 12 degrees in radians, added or subtracted by steer direction and
                        // reversed when upside down.
                        double correction = -0.20943951023931953;
                        double angle = Math.atan((sign * angleTable[index & 0xff]) / 16.0);
                        if (!isUpsideDown()) {
                            if (probeParams.getSteerDirection() == 1) {
                                angle = angle - correction;
                            } else if (probeParams.getSteerDirection() == 2) {
                                angle = angle + correction;
                            }
                        } else if (probeParams.getSteerDirection() == 1) {
                            angle = angle + correction;
                        } else if (probeParams.getSteerDirection() == 2) {
                            angle = angle - correction;
                        }
                        // Byte 0x85, not upside down, steer 1: atan(-7/16) is -23.63 degrees,
                        // minus -12 gives -11.63, and (int)(-11.13) truncates toward zero to -11,
                        // so the else branch yields -79. Byte 0x05 with no steer gives 24, then
                        // 66.
                        int degrees = (int)(((180.0 * angle) / 3.141592653589793) + 0.5);
                        if (degrees >= 0) {
                            degrees = 90 - degrees;
                        } else {
                            degrees = -(degrees + 90);
                        }
                        if (isUpsideDown()) {
                            degrees = -degrees;
                        }
                        // An unchanged angle ends parsing with no update or post.
                        if (probeParams.getAngle() == degrees) {
                            return;
                        }
                        probeParams.setAngle(degrees);
                        if (getMode() == 7 && !isSuppressed() && callback != null) {
                            String anglePayload = "{'pw_flow_angle':{'angle':" + degrees + "}}";
                            callback.postSsid(anglePayload);
                        }
                    }
                }
                continue;
            }

            if (pendingBytes.size() > 0) {
                // Skips one byte to resync on the next header.
                removeRange(pendingBytes, 0, 1);
            }
        }
    }

    @Override
    public int getMode() {
        // The base result is ignored, and the mode comes from scanMode alone, with the sub mode
        // splitting scan mode 2 into 5 and 6.
        super.getMode();
        if (scanMode == 0) {
            return 0;
        }
        if (scanMode == 2) {
            return getSubMode() == 0 ? 5 : 6;
        }
        if (scanMode == 3) {
            return 7;
        }
        return 0;
    }

    public int getProbeType() {
        return probeType;
    }

    @Override
    public int getType() {
        int type = super.getType();
        // Folds raw types 1 and 3 into 0, so getOrientation returns 1 for raw types 0, 1 and 3.
        if (type == 1 || type == 3) {
            type = 0;
        }
        return type;
    }

    public boolean isUpsideDown() {
        return upsideDown;
    }

    public boolean isInverted() {
        return upsideDown;
    }

    @Override
    public int getOrientation() {
        if (getType() == 0) {
            return 1;
        }
        return 0;
    }

    private byte[] toByteArray(List arr) {
        byte[] out = new byte[arr.size()];
        for (int i = 0; i < arr.size(); i = i + 1) {
            out[i] = (Byte)arr.get(i);
        }
        return out;
    }

    private void removeRange(List arr, int from, int to) {
        if (from >= to) {
            return;
        }
        for (int i = from; i < to; i = i + 1) {
            // Removing at from each time shifts the rest down, so to-from elements leave from the
            // front.
            arr.remove(from);
        }
    }
}
