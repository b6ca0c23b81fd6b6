package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

/**
 * The IC card command frame is 02, a big-endian LEN, CMD, data, BCC, 03. LEN counts CMD and the
 * data; BCC is the XOR of every byte from LEN to the last data byte.
 */
public class ICCardReaderSendData {

    byte cmd = 0;
    byte[] data = null;

    public void free() {
        this.cmd = 0;
        this.data = null;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    /**
     * Copies the input. Null or empty input leaves earlier data in place; free() clears it.
     */
    public void setData(byte[] data) {
        if (data != null && data.length > 0) {
            this.data = data.clone();
        }
    }

    private int getDataLength() {
        return this.data == null ? 0 : this.data.length;
    }

    /**
     * Returns data + 6: STX, 2 LEN bytes, CMD, BCC and ETX.
     */
    public int getPacketLen() {
        return getDataLength() + 6;
    }

    public boolean Packet(byte[] buffer) {
        int length = 1 + getDataLength();
        if (buffer == null || buffer.length < getPacketLen()) {
            LogHelper.e("ICCardReaderSendData Packet fail, buffer length not enough, length=" + getPacketLen());
            return false;
        }

        buffer[0] = 0x02;
        buffer[1] = (byte) ((0xff00 & length) >> 8);
        buffer[2] = (byte) (0xff & length);
        buffer[3] = this.cmd;
        if (this.data != null) {
            System.arraycopy(this.data, 0, buffer, 4, this.data.length);
        }
        byte bcc = 0;
        for (int i = 1; i < 3 + length; i++) {
            bcc ^= buffer[i];
        }
        buffer[3 + length] = bcc;
        buffer[4 + length] = 0x03;
        return true;
    }
}
