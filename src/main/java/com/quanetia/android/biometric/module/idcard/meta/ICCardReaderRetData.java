package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

/**
 * The IC card answer frame is 02, a big-endian LEN, STATUS, data, BCC, 03: the command frame with
 * the status in CMD's place. Status 0 means success; LEN counts the status and the data, so the
 * shortest frame, with no data, is 6 bytes.
 */
public class ICCardReaderRetData {

    public final static int min_len = 6;
    byte len1 = 0;
    byte len2 = 0;
    byte status = 0;
    byte[] data = null;
    byte checksum = 0;

    public void free() {
        this.checksum = 0;
        this.status = 0;
        this.len2 = 0;
        this.len1 = 0;
        this.data = null;
    }

    public byte getStatus() {
        return status;
    }

    public byte getChecksum() {
        return checksum;
    }

    /**
     * XOR of both length bytes, the status and the data.
     */
    public byte calcCheckSum() {
        byte cs = (byte) (this.len1 ^ this.len2 ^ this.status);
        for (byte b : getData()) {
            cs ^= b;
        }
        return cs;
    }

    /**
     * Returns LEN, which counts the status byte as well as the data.
     */
    public int getDataLen() {
        return ((this.len1 << 8) & 0xff00) + (this.len2 & 0xff);
    }

    /**
     * The data after the status, an empty array when there is none.
     */
    public byte[] getData() {
        return this.data == null ? new byte[0] : this.data;
    }

    /**
     * Returns the whole frame size, LEN + 5, or 0 for a short buffer or one that does not start
     * with 02.
     */
    public int PreGetLen(byte[] buffer) {
        if (buffer == null || buffer.length < min_len || buffer[0] != 0x02) {
            LogHelper.e("invalid buffer1");
            return 0;
        }
        return (((buffer[1] << 8) & 0xff00) + (buffer[2] & 0xff)) + 5;
    }

    public boolean UnPacket(byte[] buffer) {
        int length = PreGetLen(buffer) - 5;
        if (length < 1 || 5 + length > buffer.length) {
            LogHelper.e("invalid buffer2");
            return false;
        }
        this.len1 = buffer[1];
        this.len2 = buffer[2];
        this.status = buffer[3];
        this.data = new byte[length - 1];
        System.arraycopy(buffer, 4, this.data, 0, length - 1);
        this.checksum = buffer[3 + length];
        if (buffer[4 + length] != 0x03 || calcCheckSum() != checksum) {
            LogHelper.e("Unpack buffer failed, because checksum or end byte is incorrect");
            return false;
        }
        return true;
    }
}
