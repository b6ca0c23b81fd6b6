/*
 * Parses reader response frames in two framings and verifies their XOR checksum. The serial
 * framing starts with five fixed preamble bytes, then a big-endian length, three status bytes,
 * optional data and a checksum byte. The HID framing drops the preamble and starts with the
 * length. preGetDataLen and preGetHIDDataLen read only the length, so a caller can learn how many
 * bytes a whole frame needs before calling unPacket or unPacketHID, which fill the fields the
 * getters read.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class IDCardReaderRetData {

    // The minimum length packet is that LEN=00 00, DATA is empty, at this time
    // the total length of the packet is 11 bytes
    public final static int min_len = 11;

    /**
     * Two length bytes, three status bytes and a checksum make the smallest HID frame.
     */
    public final static int min_hid_len = 6;
    byte len1 = 0;
    byte len2 = 0;
    byte sw1 = 0;
    byte sw2 = 0;
    byte sw3 = 0;
    byte[] data = null;
    byte checksum = 0;

    public void free() {
        this.checksum = 0;
        this.sw3 = 0;
        this.sw2 = 0;
        this.sw1 = 0;
        this.len2 = 0;
        this.len1 = 0;
        this.data = null;
    }

    public byte getSw1() {
        return sw1;
    }

    public byte getSw2() {
        return sw2;
    }

    public byte getSw3() {
        return sw3;
    }

    public byte getChecksum() {
        return checksum;
    }

    /**
     * XOR of both length bytes, the three status bytes and every data byte. For length 4, status
     * 90 00 9F and no data: 0x00^0x04^0x90^0x00^0x9F = 0x0B.
     */
    public byte calcCheckSum() {
        byte cs = 0;

        cs ^= this.len1;
        cs ^= this.len2;
        cs ^= this.sw1;
        cs ^= this.sw2;
        cs ^= this.sw3;
        if (this.data != null && this.data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                cs ^= data[i];
            }
        }

        return cs;
    }

    public int getDataLen() {
        int length = 0;
        if (this.data != null) {
            length = this.data.length;
        }
        return length;
    }

    /**
     * The caller's buffer must hold getDataLen() bytes; nothing is copied when data is null or
     * empty.
     */
    public void getData(byte[] buffer) {
        if (this.data != null && this.data.length > 0) {
            System.arraycopy(this.data, 0, buffer, 0, this.data.length);
        }
    }

    /**
     * Returns the whole frame size, which is the length field plus the 7 preamble and length
     * bytes. A short or unframed buffer returns 0. Length 4 gives 11, matching min_len.
     */
    public int preGetDataLen(byte[] buffer) {
        int length = 0;

        if (buffer == null || buffer.length < min_len) {
            LogHelper.e("invalid buffer1");
        } else if (buffer[0] == (byte) 0xaa && buffer[1] == (byte) 0xaa && buffer[2] == (byte) 0xaa && buffer[3] == (byte) 0x96 && buffer[4] == (byte) 0x69) {
            byte _len1 = buffer[5];
            byte _len2 = buffer[6];
            length += (((_len1 << 8) & 0xff00));
            length += (_len2 & 0xff);
            return length + 7;
        } else {
            LogHelper.e("invalid buffer1");
        }
        return length;
    }

    /**
     * Returns the length field plus its own 2 bytes, or 0 when the buffer is shorter than
     * min_hid_len.
     */
    public int preGetHIDDataLen(byte[] buffer) {
        int length = 0;

        if (buffer == null || buffer.length < min_hid_len) {
            LogHelper.e("invalid buffer1");
        } else {
            byte _len1 = buffer[0];
            byte _len2 = buffer[1];
            length += (((_len1 << 8) & 0xff00));
            length += (_len2 & 0xff);
            return length + 2;
        }
        return length;
    }

    public boolean unPacket(byte[] buffer) {
        int length = 0;
        int nPos = 0;

        if (buffer == null || buffer.length < min_len) {
            LogHelper.e("invalid buffer1");
        } else if (buffer[0] == (byte) 0xaa && buffer[1] == (byte) 0xaa && buffer[2] == (byte) 0xaa && buffer[3] == (byte) 0x96 && buffer[4] == (byte) 0x69) {
            this.len1 = buffer[5];
            this.len2 = buffer[6];
            length += (((this.len1 << 8) & 0xff00));
            length += (this.len2 & 0xff);
            // The length field counts the three status bytes, the data and the checksum, so the
            // data is length - 4 bytes and the checksum sits at index length + 6.
            if (7 + length > buffer.length) {
                LogHelper.e("invalid buffer2");
            } else {
                this.sw1 = buffer[7];
                this.sw2 = buffer[8];
                this.sw3 = buffer[9];
                nPos = 10;
                if (length > 4) {
                    this.data = new byte[length - 4];
                    System.arraycopy(buffer, nPos, this.data, 0, length - 4);
                    nPos = length - 4 + 10;
                }
                // With length 4 or less no data is copied and the checksum is read at index 10,
                // which min_len keeps inside the buffer.
                this.checksum = buffer[nPos];
                byte calcCheck = calcCheckSum();
                if (calcCheck == checksum) {
                    return true;
                }
            }
        } else {
            LogHelper.e("invalid buffer1");
        }
        return false;
    }


    public boolean unPacketHID(byte[] buffer) {
        int length = 0;
        int nPos = 0;

        if (buffer == null || buffer.length < min_hid_len) {
            LogHelper.e("invalid buffer1");
        } else {
            this.len1 = buffer[0];
            this.len2 = buffer[1];
            length += (((this.len1 << 8) & 0xff00));
            length += (this.len2 & 0xff);
            // Same layout shifted back by the 5 preamble bytes, so the checksum sits at index
            // length + 1, or at 5 when there is no data.
            if (2 + length > buffer.length) {
                LogHelper.e("invalid buffer2");
            } else {
                this.sw1 = buffer[2];
                this.sw2 = buffer[3];
                this.sw3 = buffer[4];
                nPos = 5;
                if (length > 4) {
                    this.data = new byte[length - 4];
                    System.arraycopy(buffer, nPos, this.data, 0, length - 4);
                    nPos = length - 4 + 5;
                }
                this.checksum = buffer[nPos];
                byte calcCheck = calcCheckSum();
                if (calcCheck != checksum) {
                    LogHelper.e("Unpack buffer failed, because checksum is incorrect, check-read=" + this.checksum + ",but check-calc=" + calcCheck);
                } else {
                    return true;
                }
            }
        }
        return false;
    }
}
