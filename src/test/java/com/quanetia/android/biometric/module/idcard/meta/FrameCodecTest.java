/*
 * Packs and unpacks small hand-built frames in both of the reader's framings. A SAM frame is a
 * two-byte LEN counting body and checksum, then the body, then an XOR checksum over every byte
 * from LEN on. The long form puts a five-byte preamble in front; the HID form omits it. An IC
 * frame is 02, a two-byte length, the body, an XOR checksum over length and body, and 03. Each
 * answer is also tried corrupt, short, foreign or overrunning, and must be refused or give length
 * 0.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The SAM command frame (AA AA AA 96 69 and the HID form without it) and the IC card frame
 * (02 ... 03), both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {
    /**
     * Starts the long form of a SAM frame and is absent from the HID form.
     */
    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    @Test
    public void samCommandPacketsWithAndWithoutPreamble() {
        IDCardReaderSendData send = new IDCardReaderSendData();
        send.setCmd((byte) 0x30);
        send.setPara((byte) 0x01);
        send.setData(new byte[]{0x12, 0x34});
        // LEN 5 counts CMD, PARA, two data bytes and the checksum; the zero high byte of LEN drops
        // out of the XOR.
        byte[] hidFrame = {0x00, 0x05, 0x30, 0x01, 0x12, 0x34, (byte) (0x05 ^ 0x30 ^ 0x01 ^ 0x12 ^ 0x34)};

        byte[] buffer = new byte[32];
        assertTrue(send.packet(buffer));
        // 12 = 5 preamble bytes + the 7-byte HID form.
        assertEquals(12, send.getPacketLen());
        assertArrayEquals(concat(PREAMBLE, hidFrame), Arrays.copyOf(buffer, 12));

        buffer = new byte[32];
        assertTrue(send.packetHID(buffer));
        assertEquals(7, send.getHIDPacketLen());
        assertArrayEquals(hidFrame, Arrays.copyOf(buffer, 7));

        // 11 bytes is one short of the 12-byte long form.
        assertFalse(send.packet(new byte[11]));
        // A buffer of getHIDPacketLen() bytes holds the HID form, one less does not
        assertTrue(send.packetHID(new byte[7]));
        assertFalse(send.packetHID(new byte[6]));
    }

    @Test
    public void samAnswerUnpacksAndChecksItsChecksum() {
        // LEN 6 covers two zero status bytes, SW3 0x90, two data bytes and the checksum.
        byte[] hidFrame = {0x00, 0x06, 0x00, 0x00, (byte) 0x90, 0x55, 0x66, (byte) (0x06 ^ 0x90 ^ 0x55 ^ 0x66)};
        byte[] frame = concat(PREAMBLE, hidFrame);
        IDCardReaderRetData ret = new IDCardReaderRetData();

        // The answer is the whole frame length from the header, 5 + 2 + 6 = 13, not the 16-byte
        // buffer size.
        assertEquals(13, ret.preGetDataLen(Arrays.copyOf(frame, 16)));
        assertTrue(ret.unPacket(Arrays.copyOf(frame, 16)));
        assertEquals((byte) 0x90, ret.getSw3());
        byte[] data = new byte[ret.getDataLen()];
        ret.getData(data);
        assertArrayEquals(new byte[]{0x55, 0x66}, data);

        // The same object is reused after free for the HID form, whose length is 2 + 6 = 8 without
        // the preamble.
        ret.free();
        assertEquals(8, ret.preGetHIDDataLen(hidFrame));
        assertTrue(ret.unPacketHID(hidFrame));
        assertEquals(2, ret.getDataLen());

        byte[] corrupt = Arrays.copyOf(frame, 16);
        // Index 11 is the second data byte (0x66), so the stored checksum no longer matches.
        corrupt[11] ^= 1;
        assertFalse(new IDCardReaderRetData().unPacket(corrupt));
        hidFrame[7] ^= 1;
        assertFalse(new IDCardReaderRetData().unPacketHID(hidFrame));
    }

    @Test
    public void samAnswerRefusesShortAndForeignBuffers() {
        IDCardReaderRetData ret = new IDCardReaderRetData();
        // A frame starting with 02 lacks the preamble, so the SAM parser finds no length.
        byte[] foreign = {0x02, 0x00, 0x03, 0x00, 0x00, (byte) 0x90, 0x00, 0x00, 0x00, 0x00, 0x00};
        assertEquals(0, ret.preGetDataLen(foreign));
        assertFalse(ret.unPacket(foreign));
        assertEquals(0, ret.preGetDataLen(new byte[10]));
        assertEquals(0, ret.preGetHIDDataLen(new byte[5]));
        assertFalse(ret.unPacketHID(new byte[5]));
        // LEN announces more than the buffer holds
        byte[] overrun = concat(PREAMBLE, new byte[]{0x00, 0x20, 0x00, 0x00, (byte) 0x90, 0x00});
        assertFalse(ret.unPacket(overrun));
    }

    @Test
    public void icCommandPacket() {
        ICCardReaderSendData send = new ICCardReaderSendData();
        send.setCmd((byte) 0x25);
        send.setData(new byte[]{0x26, 0x00});
        byte[] buffer = new byte[16];
        assertTrue(send.Packet(buffer));
        // 8 = start byte, two length bytes, CMD, two data bytes, checksum and end byte.
        assertEquals(8, send.getPacketLen());
        assertArrayEquals(new byte[]{0x02, 0x00, 0x03, 0x25, 0x26, 0x00, (byte) (0x03 ^ 0x25 ^ 0x26), 0x03},
                Arrays.copyOf(buffer, 8));
        assertFalse(send.Packet(new byte[7]));

        send.free();
        send.setCmd((byte) 0x86);
        // After free no data is packed, so a CMD-only frame takes 6 bytes.
        assertEquals(6, send.getPacketLen());
    }

    @Test
    public void icAnswerUnpacksAndChecksItsFrame() {
        byte[] frame = {0x02, 0x00, 0x03, 0x00, 0x41, 0x42, (byte) (0x03 ^ 0x41 ^ 0x42), 0x03, 0x00, 0x00};
        ICCardReaderRetData ret = new ICCardReaderRetData();
        // The frame length comes from its header, 3 + 5 = 8, and the two trailing zero bytes are
        // ignored.
        assertEquals(8, ret.PreGetLen(frame));
        assertTrue(ret.UnPacket(frame));
        assertEquals(0, ret.getStatus());
        // getDataLen gives the raw length field, which counts the status byte, while getData
        // returns only the two bytes after it.
        assertEquals(3, ret.getDataLen());
        assertArrayEquals(new byte[]{0x41, 0x42}, ret.getData());
        // The checksum stored in the frame equals the one recomputed from its bytes.
        assertEquals(ret.getChecksum(), ret.calcCheckSum());

        byte[] badChecksum = frame.clone();
        badChecksum[6] ^= 1;
        assertFalse(new ICCardReaderRetData().UnPacket(badChecksum));
        byte[] noEnd = frame.clone();
        noEnd[7] = 0;
        assertFalse(new ICCardReaderRetData().UnPacket(noEnd));

        // A length of 1 holds only the status byte, and the data comes back as an empty array, not
        // null.
        byte[] statusOnly = {0x02, 0x00, 0x01, 0x05, 0x01 ^ 0x05, 0x03};
        assertTrue(ret.UnPacket(statusOnly));
        assertEquals(5, ret.getStatus());
        assertEquals(0, ret.getData().length);
    }

    @Test
    public void icAnswerRefusesShortAndForeignBuffers() {
        ICCardReaderRetData ret = new ICCardReaderRetData();
        // Five bytes are one short of the six that a status-only frame needs.
        assertEquals(0, ret.PreGetLen(new byte[]{0x02, 0x00, 0x01, 0x00, 0x01}));
        byte[] foreign = {(byte) 0xAA, 0x00, 0x01, 0x00, 0x01, 0x03};
        assertEquals(0, ret.PreGetLen(foreign));
        assertFalse(ret.UnPacket(foreign));
        // A length of 9 claims more bytes than the six present.
        assertFalse(ret.UnPacket(new byte[]{0x02, 0x00, 0x09, 0x00, 0x09, 0x03}));
    }
}
