/*
 * Holds nine one-byte command parameters plus an address and turns them into a 16-byte or a
 * 24-byte packet, each protected by a checksum byte. Every setter raises the dirty flag and both
 * builders clear it, so the first build after any change yields a packet and a repeated build
 * returns null until something changes again. The short packet carries all nine parameters; the
 * long one carries only the address, param5, param8 and param7.
 */
package com.selvitro.kit;

public class CommandPacket {
    private byte param1;
    private byte param2;
    private int address;
    private byte param4;
    private byte param5;
    private byte param6;
    private byte param9;
    private byte param8;
    private byte param7;
    private boolean dirty;

    /**
     * Lets the caller force the next build to produce a packet, or suppress one, without changing
     * any value.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setParam2(byte value) {
        this.param2 = value;
        this.dirty = true;
    }

    public void setParam5(byte value) {
        this.param5 = value;
        this.dirty = true;
    }

    public void setParam9(byte value) {
        this.param9 = value;
        this.dirty = true;
    }

    public void setParam8(byte value) {
        this.param8 = value;
        this.dirty = true;
    }

    public void setParam4(byte value) {
        this.param4 = value;
        this.dirty = true;
    }

    public void setParam1(byte value) {
        this.param1 = value;
        this.dirty = true;
    }

    public void setParam7(byte value) {
        this.param7 = value;
        this.dirty = true;
    }

    public int getAddress() {
        return this.address;
    }

    /**
     * Returns null when nothing changed since the last build; only the low 8 bits of address are
     * sent, and bytes 2, 3, 13 and 14 stay zero.
     */
    public byte[] buildShortPacket() {
        if (!this.dirty) {
            return null;
        }
        this.dirty = false;

        byte[] cmd = new byte[] {0x5F, (byte)0xF5, 0x00, 0x00,
            this.param1, this.param2, (byte)(this.address & 0xFF),
            this.param4, this.param5, this.param6, this.param7, this.param8, this.param9,
            (byte)0x00, (byte)0x00, (byte)0x00};

        // Last byte makes the unsigned byte sum of the packet zero
        int sum = 0;
        for (int i = 0; i <= 15; i++) {
            sum += (cmd[i] & 0xFF);
        }
        // With every value zero the bytes sum to 0x154, so the low byte 0x54 gives a checksum of
        // 0xAC and the total becomes 0x200.
        int checksum = 0 - (sum & 0xFF);
        cmd[15] = (byte)(checksum & 0xFF);

        return cmd;
    }

    public byte[] buildLongPacket() {
        if (!this.dirty) {
            return null;
        }
        this.dirty = false;

        byte[] cmd = new byte[24];
        cmd[0] = (byte)0x55;
        cmd[1] = (byte)0xAA;
        cmd[2] = (byte)0xFF;
        cmd[3] = (byte)0x00;
        cmd[4] = (byte)24;
        cmd[5] = (byte)0x00;
        cmd[6] = (byte)16;
        cmd[7] = (byte)0x00;
        cmd[8] = (byte)(this.address & 0xFF);
        cmd[9] = this.param5;
        cmd[10] = this.param8;
        cmd[11] = this.param7;

        for (int i = 12; i < 24; i++) {
            cmd[i] = (byte)0x00;
        }

        // Checksum is stored at index 5 over the signed byte sum
        int sum = 0;
        for (int i = 0; i < 24; i++) {
            sum += cmd[i];
        }
        // Signed and unsigned sums agree modulo 256, so this also zeroes the packet's byte sum;
        // with every value zero the signed sum is 38 and index 5 becomes 218.
        cmd[5] = (byte)(0 - sum & 0xFF);

        return cmd;
    }

    public void setAddress(int address) {
        this.address = address;
        this.dirty = true;
    }

    public byte getParam2() {
        return this.param2;
    }

    public byte getParam5() {
        return this.param5;
    }

    public byte getParam9() {
        return this.param9;
    }

    public byte getParam8() {
        return this.param8;
    }

    public byte getParam4() {
        return this.param4;
    }

    public byte getParam1() {
        return this.param1;
    }

    public byte getParam7() {
        return this.param7;
    }

    public void setParam6(byte value) {
        this.param6 = value;
        this.dirty = true;
    }

    public byte getParam6() {
        return this.param6;
    }
}
