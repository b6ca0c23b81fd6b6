/*
 * Builds command frames for the card reader, either in the serial framing with a five-byte
 * preamble or in the HID framing without it. Callers set cmd, para and optional data, and size a
 * buffer with getPacketLen or getHIDPacketLen. They then call packet or packetHID, which computes
 * the length bytes and XOR checksum and writes the frame.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class IDCardReaderSendData {

    byte len1 = 0;
    byte len2 = 0;
    byte cmd = 0;
    byte para = 0;
    byte[] data = null;
    byte checksum = 0;

    public void free() {
        this.checksum = 0;
        this.para = 0;
        this.cmd = 0;
        this.len2 = 0;
        this.len1 = 0;
        this.data = null;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setPara(byte para) {
        this.para = para;
    }


    /**
     * Copies the array, so later changes by the caller do not alter the frame. Null or empty input
     * leaves any earlier data in place; free() drops it.
     */
    public void setData(byte[] data) {
        if (data != null && data.length > 0) {
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    /**
     * Gives data length + 10, the size packet writes: 5 preamble bytes, 2 length bytes, cmd, para
     * and checksum.
     */
    public int getPacketLen() {
        int length = 0;
        if (this.data != null && this.data.length > 0) {
            length += this.data.length;
        }
        length += 7 + 2 + 1;
        LogHelper.d("IDCardReader SendData getPacketLen length =" + length);
        return length;
    }

    /**
     * Gives data length + 5: two length bytes, cmd, para and checksum.
     */
    public int getHIDPacketLen() {
        int length = 0;
        if (this.data != null && this.data.length > 0) {
            length += this.data.length;
        }
        length += 2 + 2 + 1;
        LogHelper.d("IDCardReader SendData getPacketLen length =" + length);
        return length;
    }

    public boolean packet(byte[] buffer) {
        // The length field starts at 3 for cmd, para and checksum. With no data, cmd 0x20 and para
        // 0x01, the length bytes are 00 03 and the checksum is 0x00^0x03^0x20^0x01 = 0x22.
        int length = 3;
        int nPos = 0;

        /* checksum: XOR of len1, len2, cmd, para and data */
        this.checksum = 0;
        if (this.data != null && this.data.length > 0) {
            length += this.data.length;
        }

        this.len1 = (byte) ((0xff00 & length) >> 8);
        this.len2 = (byte) (0xff & length);
        this.checksum ^= this.len1;
        this.checksum ^= this.len2;
        this.checksum ^= this.cmd;
        this.checksum ^= this.para;
        if (this.data != null && this.data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                checksum ^= data[i];
            }
        }

        // Requires length + 7 bytes, the same total that getPacketLen returns.
        if (buffer == null || buffer.length < (length + (3 * 2) + 1)) {
            LogHelper.e("IDCardReaderSendData unPacket fail, buffer length not enough, length=" + (length + 7));
            return false;
        }

        buffer[0] = (byte) 0xaa;
        buffer[1] = (byte) 0xaa;
        buffer[2] = (byte) 0xaa;
        buffer[3] = (byte) 0x96;
        buffer[4] = (byte) 0x69;

        buffer[5] = this.len1;
        buffer[6] = this.len2;

        buffer[7] = this.cmd;
        buffer[8] = this.para;
        nPos = 9;

        if (this.data != null && this.data.length > 0) {
            System.arraycopy(data, 0, buffer, nPos, data.length);
            nPos += data.length;
        }

        // The checksum follows the data directly, at index 9 + data length.
        buffer[nPos] = this.checksum;
        return true;
    }

    public boolean packetHID(byte[] buffer) {
        int length = 3;
        int nPos = 0;

        /* checksum: XOR of len1, len2, cmd, para and data */
        this.checksum = 0;
        if (this.data != null && this.data.length > 0) {
            length += this.data.length;
        }

        this.len1 = (byte) ((0xff00 & length) >> 8);
        this.len2 = (byte) (0xff & length);
        this.checksum ^= this.len1;
        this.checksum ^= this.len2;
        this.checksum ^= this.cmd;
        this.checksum ^= this.para;
        if (this.data != null && this.data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                checksum ^= data[i];
            }
        }

        // The buffer must hold the data + 5 bytes written, as getHIDPacketLen gives.
        if (buffer == null || buffer.length < (length + 2)) {
            LogHelper.e("IDCardReaderSendData unPacket fail, buffer length not enough, length=" + (length + 2));
            return false;
        }

        buffer[0] = this.len1;
        buffer[1] = this.len2;

        buffer[2] = this.cmd;
        buffer[3] = this.para;
        nPos = 4;

        if (this.data != null && this.data.length > 0) {
            System.arraycopy(data, 0, buffer, nPos, data.length);
            nPos += data.length;
        }

        // Here the checksum lands at index 4 + data length.
        buffer[nPos] = this.checksum;
        return true;
    }
}
