/*
 * Reassembles fixed-size frames from a stream of 525-byte packets. Each packet is an 8-byte sync
 * marker, a header byte, a sector-number byte and 512 payload bytes at offsets 10..521; the last
 * three bytes are never read. Both feed methods append input to frameBuffer, realign on the
 * marker, copy consecutive sectors into sectorData and report progress through the STATE_
 * constants. After a complete result the caller reads getRawData, getParityData or
 * getCorrectedData before feeding more, because the next frame's first sector overwrites the start
 * of sectorData.
 */
package com.selvitro.kit;

import java.util.Date;

public class SectorDecoder {
    public static final int STATE_OK = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_COMPLETE_WITH_PARITY = 3;

    /**
     * Holds up to five frames of unparsed input; bufferFill counts the valid bytes at its start.
     */
    public byte[] frameBuffer;
    /**
     * sectorCount is the next sector number expected in the current frame, and headerHigh is the
     * header that sector must carry; in mode 1 only the header's upper nibble is kept.
     */
    public int sectorCount = 0;
    public byte lastHeader;
    public int headerHigh = 0;

    public int dataSectors;
    public int paritySectors;
    public Date timestamp;
    public int mode;

    public int frameSize;
    public int bufferCapacity;
    public boolean reversed;
    public int bufferFill;
    /**
     * Receives sector n at byte n * 512, data sectors first and parity sectors after them.
     */
    public byte[] sectorData;
    public byte[] scratch;
    public boolean smoothed;

    /**
     * Leaves every buffer null and every count zero; only the sized constructors allocate.
     */
    public SectorDecoder() {
    }

    public SectorDecoder(int dataSectors, int paritySectors) {
        this.dataSectors = dataSectors;
        this.paritySectors = paritySectors;
        this.bufferFill = 0;

        // With 4 data sectors and 1 parity sector a frame is 2560 bytes and the input buffer holds
        // 12800.
        int sectorBytes = (dataSectors + paritySectors) * 512;
        this.bufferCapacity = sectorBytes * 5;
        this.frameBuffer = new byte[this.bufferCapacity];
        this.frameSize = sectorBytes;
        this.sectorData = new byte[sectorBytes];
        this.scratch = new byte[sectorBytes];
    }

    public SectorDecoder(int dataSectors, int paritySectors, int mode) {
        this.dataSectors = dataSectors;
        this.paritySectors = paritySectors;
        this.bufferFill = 0;

        int sectorBytes = (dataSectors + paritySectors) * 512;
        this.bufferCapacity = sectorBytes * 5;
        this.frameBuffer = new byte[this.bufferCapacity];
        this.frameSize = sectorBytes;
        this.sectorData = new byte[sectorBytes];
        this.scratch = new byte[sectorBytes];
        // Mode 1 turns on the 12-bit sector numbers used by both feed methods; the two-argument
        // constructor leaves mode at 0.
        this.mode = mode;
    }

    /**
     * Returns STATE_STARTED after the first sector of a frame, STATE_COMPLETE or
     * STATE_COMPLETE_WITH_PARITY when a later packet breaks the sequence, and STATE_OK when more
     * bytes are needed. Packets still in frameBuffer after an early return are examined only on
     * the next call, so passing an empty array processes them without adding input.
     */
    public int feedBytes(byte[] input) {
        // Input that would fill the buffer to capacity or beyond is dropped whole, and nothing is
        // decoded in that call.
        if (input.length + this.bufferFill >= this.bufferCapacity) {
            return STATE_OK;
        }

        System.arraycopy(input, 0, this.frameBuffer, this.bufferFill, input.length);
        this.bufferFill += input.length;

        while (this.bufferFill >= 525) {
            boolean found = false;
            int syncOffset = 0;

            // Look for the 8-byte sync marker and align the buffer to it
            for (syncOffset = 0; syncOffset <= this.bufferFill - 8; syncOffset++) {
                if (this.frameBuffer[syncOffset + 0] == 90 &&
                    this.frameBuffer[syncOffset + 1] == (byte)0xA5 &&
                    this.frameBuffer[syncOffset + 2] == (byte)0xFF &&
                    this.frameBuffer[syncOffset + 3] == 0 &&
                    this.frameBuffer[syncOffset + 4] == 90 &&
                    this.frameBuffer[syncOffset + 5] == (byte)0xA5 &&
                    this.frameBuffer[syncOffset + 6] == (byte)0xFF &&
                    this.frameBuffer[syncOffset + 7] == 0) {

                    if (syncOffset > 0) {
                        this.bufferFill -= syncOffset;
                        for (int i = 0; i < this.bufferFill; i++) {
                            this.frameBuffer[i] = this.frameBuffer[i + syncOffset];
                        }
                    }
                    found = true;
                    break;
                }
            }

            // Without a marker the search stops at bufferFill - 7, so everything except the last
            // seven bytes, which may hold the start of a marker, is discarded; from 600 buffered
            // bytes, 593 are dropped.
            if (!found) {
                this.bufferFill -= syncOffset;
                for (int i = 0; i < this.bufferFill; i++) {
                    this.frameBuffer[i] = this.frameBuffer[i + syncOffset];
                }
            }

            if (this.bufferFill < 525) {
                return STATE_OK;
            }

            int header = this.frameBuffer[8] & 0xFF;
            int sector = this.frameBuffer[9] & 0xFF;

            // In mode 1 the low nibble of the header extends the sector number
            if (this.mode == 1) {
                // Header 0x23 with sector byte 0x05 gives sector 0x305 and header 0x20.
                sector |= (header & 15) << 8;
                header &= 240;
            }

            // A sequence break ends the current frame only once at least dataSectors were
            // collected. It returns STATE_COMPLETE_WITH_PARITY at dataSectors + paritySectors or
            // more, and STATE_COMPLETE at dataSectors or more. The packet is not consumed, so the
            // next call examines it again with sectorCount 0.
            if (this.sectorCount != sector || this.headerHigh != header) {
                if (this.paritySectors > 0) {
                    if (this.sectorCount >= this.dataSectors + this.paritySectors) {
                        this.sectorCount = 0;
                        this.headerHigh = header;
                        return STATE_COMPLETE_WITH_PARITY;
                    }
                    if (this.sectorCount >= this.dataSectors) {
                        this.sectorCount = 0;
                        this.headerHigh = header;
                        return STATE_COMPLETE;
                    }
                } else if (this.sectorCount >= this.dataSectors) {
                    this.sectorCount = 0;
                    this.headerHigh = header;
                    return STATE_COMPLETE;
                }
            }

            // A sector 0 packet that gets this far starts a new frame and drops any partial one.
            // After a reset, packets that are not sector 0 fail the checks below and are skipped,
            // so a frame is only built from sector 0 upwards.
            if (sector == 0) {
                this.sectorCount = 0;
                this.headerHigh = header;
            }

            // A packet whose header differs from the current frame's header is skipped whole.
            if (this.headerHigh != header) {
                bufferFill -= 525;
                for (int i = 0; i < this.bufferFill; i++) {
                    this.frameBuffer[i] = this.frameBuffer[i + 525];
                }
                continue;
            }

            if (this.sectorCount != sector) {
                this.bufferFill -= 525;
                for (int i = 0; i < this.bufferFill; i++) {
                    this.frameBuffer[i] = this.frameBuffer[i + 525];
                }
                continue;
            }

            if (this.headerHigh == header && this.sectorCount == sector) {
                // Sectors beyond dataSectors + paritySectors are counted but not stored.
                if (this.sectorCount < this.sectorData.length / 512) {
                    System.arraycopy(this.frameBuffer, 10, this.sectorData, this.sectorCount * 512, 512);
                }

                bufferFill -= 525;
                for (int i = 0; i < this.bufferFill; i++) {
                    this.frameBuffer[i] = this.frameBuffer[i + 525];
                }

                this.sectorCount++;

                // STATE_STARTED is returned once per frame, after its first sector. lastHeader and
                // timestamp are taken then, not when the frame completes.
                if (this.sectorCount == 1) {
                    this.lastHeader = (byte)(header & 255);
                    this.timestamp = new Date();
                    if (this.mode == 1) {
                        this.lastHeader = (byte)(header & 240);
                    }
                    return STATE_STARTED;
                }
            }
        }

        return STATE_OK;
    }

    /**
     * Uses the same packet format and return values as feedBytes but shifts with arraycopy. A
     * packet that does not match is handled in one place: it may end the frame, then the decoder
     * takes on its header and keeps the packet for another pass only when it is sector 0.
     */
    public int feedBytesDirect(byte[] input) {
        if (input.length + this.bufferFill >= this.bufferCapacity) {
            return STATE_OK;
        }

        System.arraycopy(input, 0, this.frameBuffer, this.bufferFill, input.length);
        this.bufferFill += input.length;

        while (this.bufferFill >= 525) {
            int syncOffset = 0;

            // Look for the 8-byte sync marker and align the buffer to it
            for (syncOffset = 0; syncOffset <= this.bufferFill - 8; syncOffset++) {
                if (this.frameBuffer[syncOffset + 0] == 90 &&
                    this.frameBuffer[syncOffset + 1] == (byte)0xA5 &&
                    this.frameBuffer[syncOffset + 2] == (byte)0xFF &&
                    this.frameBuffer[syncOffset + 3] == 0 &&
                    this.frameBuffer[syncOffset + 4] == 90 &&
                    this.frameBuffer[syncOffset + 5] == (byte)0xA5 &&
                    this.frameBuffer[syncOffset + 6] == (byte)0xFF &&
                    this.frameBuffer[syncOffset + 7] == 0) {

                    if (syncOffset > 0) {
                        this.bufferFill -= syncOffset;
                        System.arraycopy(this.frameBuffer, syncOffset, this.frameBuffer, 0, this.bufferFill);
                    }
                    syncOffset = 0;
                    break;
                }
            }

            // Still at bufferFill - 7 only when no marker was found; a found marker resets
            // syncOffset to 0, which the 525-byte minimum keeps below bufferFill - 8.
            if (syncOffset >= this.bufferFill - 8) {
                this.bufferFill -= syncOffset;
                System.arraycopy(this.frameBuffer, syncOffset, this.frameBuffer, 0, this.bufferFill);
                return STATE_OK;
            }

            if (this.bufferFill < 525) {
                return STATE_OK;
            }

            int header = this.frameBuffer[8] & 0xFF;
            int sector = this.frameBuffer[9] & 0xFF;

            // In mode 1 the low nibble of the header extends the sector number
            if (this.mode == 1) {
                sector |= (header & 15) << 8;
                header &= 240;
            }

            if (this.headerHigh == header && this.sectorCount == sector) {
                int destPos = this.sectorCount * 512;
                // A matching sector that would overflow sectorData falls through to the completion
                // check. With 4 data sectors and 1 parity sector, sector 5 arrives with
                // sectorCount 5, fails this test, yields STATE_COMPLETE_WITH_PARITY and is
                // dropped.
                if (destPos + 512 <= this.sectorData.length) {
                    System.arraycopy(this.frameBuffer, 10, this.sectorData, destPos, 512);
                    bufferFill -= 525;
                    System.arraycopy(this.frameBuffer, 525, this.frameBuffer, 0, this.bufferFill);
                    sectorCount++;

                    if (this.sectorCount == 1) {
                        this.lastHeader = (byte)(header & 255);
                        this.timestamp = new Date();
                        if (this.mode == 1) {
                            this.lastHeader = (byte)(header & 240);
                        }
                        return STATE_STARTED;
                    }
                    continue;
                }
            }

            // Only STATE_COMPLETE and STATE_COMPLETE_WITH_PARITY end the call. Otherwise the loop
            // goes on with the next packet.
            int result = STATE_OK;
            if (this.paritySectors > 0 && this.sectorCount >= this.dataSectors + this.paritySectors) {
                result = STATE_COMPLETE_WITH_PARITY;
            } else if (this.sectorCount >= this.dataSectors) {
                result = STATE_COMPLETE;
            }

            this.headerHigh = header;
            this.sectorCount = 0;

            // A sector 0 packet stays in the buffer, so the next pass matches it against the
            // freshly reset count and stores it as the first sector of the new frame.
            if (sector != 0) {
                bufferFill -= 525;
                System.arraycopy(this.frameBuffer, 525, this.frameBuffer, 0, this.bufferFill);
            }

            if (result >= STATE_COMPLETE) {
                return result;
            }
        }

        return STATE_OK;
    }

    public byte[] getRawData() {
        int dataBytes = this.dataSectors * 512;
        byte[] result = new byte[dataBytes];
        System.arraycopy(this.sectorData, 0, result, 0, dataBytes);

        // Reversal runs before smoothing, so rows are averaged in their reversed order.
        if (this.reversed) {
            result = reverseSectors(result, this.dataSectors, 512);
        }

        // Average each row with the following one
        if (this.smoothed) {
            byte[] temp = new byte[this.dataSectors * 512];
            // The averages read from this unchanged copy, so each row mixes original values. The
            // last row keeps its own values, and 3 and 4 average to 3 because the division
            // truncates.
            System.arraycopy(result, 0, temp, 0, temp.length);

            for (int row = 0; row < this.dataSectors - 1; row++) {
                for (int col = 0; col < 512; col++) {
                    int offset = row * 512;
                    int sum = (temp[offset + col] & 0xFF) + (temp[offset + 512 + col] & 0xFF);
                    result[offset + col] = (byte)((sum / 2) & 0xFF);
                }
            }
        }

        return result;
    }

    public byte[] getParityData() {
        if (this.paritySectors <= 0) {
            return null;
        }

        int parityBytes = this.paritySectors * 512;
        byte[] result = new byte[parityBytes];
        // Parity bytes start right after the dataSectors * 512 data bytes.
        System.arraycopy(this.sectorData, this.dataSectors * 512, result, 0, parityBytes);

        if (this.reversed) {
            result = reverseSectors(result, this.paritySectors, 512);
        }

        return result;
    }

    public byte[] getCorrectedData() {
        if (this.paritySectors <= 0) {
            return null;
        }

        // Returns the same parity bytes as getParityData but never applies the reversed order.
        int parityBytes = this.paritySectors * 512;
        byte[] result = new byte[parityBytes];
        System.arraycopy(this.sectorData, this.dataSectors * 512, result, 0, parityBytes);
        return result;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public byte[] reverseSectors(byte[] data, int sectorCount, int sectorSize) {
        // Sector i lands in slot sectorCount - 1 - i, so with 3 sectors the order 0, 1, 2 becomes
        // 2, 1, 0; data must hold at least sectorCount * sectorSize bytes.
        byte[] result = new byte[sectorCount * sectorSize];
        for (int i = 0; i < sectorCount; i++) {
            System.arraycopy(data, i * sectorSize, result, (sectorCount - 1 - i) * sectorSize, sectorSize);
        }
        return result;
    }

    public void setReversed(boolean flag) {
        this.reversed = flag;
    }

    public byte getLastHeader() {
        return this.lastHeader;
    }

    public void setSmoothed(boolean flag) {
        this.smoothed = flag;
    }
}
