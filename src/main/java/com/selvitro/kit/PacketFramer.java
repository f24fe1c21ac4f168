/*
 * Splits a byte stream into 525-byte blocks that follow an eight-byte sync marker and groups them
 * into packets for listener. feed appends data to inputBuffer, alignToSync drops bytes before the
 * marker, and each block moves to outputBuffer. A block whose byte 8 is 0xFF first flushes the
 * blocks gathered so far, so a packet is delivered only once the next one starts.
 */
package com.selvitro.kit;

public class PacketFramer {
    private static final int BUFFER_SIZE = 672000;
    private int readState;
    private int skipCount;
    private int scratch;
    private byte[] inputBuffer = new byte[BUFFER_SIZE];
    private int inputLength = 0;
    private byte[] outputBuffer = new byte[BUFFER_SIZE];
    private int outputLength = 0;
    private static final int ZERO = 0;
    private static final int BYTE_MASK = 0xff;

    // Drops bytes in front of the first 5A A5 FF 00 5A A5 FF 00 sync marker.
    private void alignToSync() {
        // Only the first inputLength-533 start positions are searched, and if no marker is found,
        // or it is already at 0, nothing is dropped.
        if (inputLength <= 525) {
            return;
        }
        int offset = 0;
        for (int i = 0; i < inputLength - 525 - 8; i++) {
            if (inputBuffer[i] == (byte) 0x5a && inputBuffer[i + 1] == (byte) 0xa5 &&
                inputBuffer[i + 2] == (byte) 0xff && inputBuffer[i + 3] == (byte) 0x00 &&
                inputBuffer[i + 4] == (byte) 0x5a && inputBuffer[i + 5] == (byte) 0xa5 &&
                inputBuffer[i + 6] == (byte) 0xff && inputBuffer[i + 7] == (byte) 0x00) {
                offset = i;
                break;
            }
        }
        if (offset > 0) {
            inputLength = inputLength - offset;
            if (inputLength > 0) {
                for (int j = 0; j < inputLength; j++) {
                    inputBuffer[j] = inputBuffer[j + offset];
                }
            }
        }
    }

    // Collects 525-byte blocks; a block whose byte 8 is 0xFF starts a new packet,
    // so the blocks gathered so far are handed to the listener first.
    public void feed(byte[] data) {
        int consumed = 0;
        do {
            // Copies only as much as inputBuffer has room for, and the outer loop repeats after
            // blocks have drained until all of data is in.
            int count = Math.min(data.length - consumed, inputBuffer.length - inputLength);
            System.arraycopy(data, consumed, inputBuffer, inputLength, count);
            inputLength = inputLength + count;
            consumed += count;
            alignToSync();
            // Strictly greater, so exactly 525 buffered bytes wait for more input before becoming
            // a block.
            while (inputLength > 525) {
                int flag = inputBuffer[8] & 0xff;
                if (flag == 255) {
                    if (outputLength > 0) {
                        byte[] packet = new byte[outputLength];
                        System.arraycopy(outputBuffer, 0, packet, 0, outputLength);
                        deliver(packet);
                    }
                    outputLength = 0;
                }
                // 672000 bytes hold 1280 blocks, and a packet that would grow past that is thrown
                // away so gathering restarts with this block.
                if (outputLength + 525 > outputBuffer.length) {
                    outputLength = 0;
                }
                System.arraycopy(inputBuffer, 0, outputBuffer, outputLength, 525);
                outputLength += 525;
                inputLength -= 525;
                if (inputLength > 0) {
                    for (int k = 0; k < inputLength; k++) {
                        inputBuffer[k] = inputBuffer[k + 525];
                    }
                }
                alignToSync();
            }
        } while (consumed < data.length);
    }

    private void deliver(byte[] packet) {
        // With no listener set, the packet is dropped.
        if (listener != null) {
            listener.onPacket(packet);
        }
    }

    public void reset() {
        // Clears both buffer lengths but keeps listener.
        inputLength = 0;
        outputLength = 0;
        readState = 0;
        skipCount = 0;
    }

    public interface PacketListener {
        void onPacket(byte[] packet);
    }

    public PacketListener listener;
}
