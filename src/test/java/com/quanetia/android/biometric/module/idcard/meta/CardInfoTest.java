/*
 * Builds the reader's mode 0 and mode 1 answer buffers around sample card texts and checks two
 * things: how IDCardInfo.unPacket decodes them, and how IDPRPCardInfo.CheckType and CheckTypeEx
 * classify them. The helpers write big-endian two-byte lengths ahead of the text. decode wraps a
 * text with no photo and passes the whole buffer length to unPacket. The tests cover fields cut at
 * a NUL, nation codes, validity formatting, type detection, and buffers that are too short or
 * shorter than their header claims.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import static com.quanetia.android.biometric.SampleCards.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decoding a card's text (IDCardInfo) and telling the card types apart (IDPRPCardInfo).
 */
@RunWith(RobolectricTestRunner.class)
public class CardInfoTest {

    /** The mode 0 layout: text length, photo length, text, photo. */
    private static byte[] mode0(byte[] text, int photoLength) {
        // The photo bytes stay zero because only their length matters in the header; a 256-byte
        // text with no photo gives a 260-byte buffer starting 01 00 00 00.
        byte[] buffer = new byte[4 + text.length + photoLength];
        buffer[0] = (byte) (text.length >> 8);
        buffer[1] = (byte) text.length;
        buffer[2] = (byte) (photoLength >> 8);
        buffer[3] = (byte) photoLength;
        System.arraycopy(text, 0, buffer, 4, text.length);
        return buffer;
    }

    /** The mode 1 layout: the same with the fingerprint length third. */
    private static byte[] mode1(byte[] text) {
        // Six header bytes, the text, then a two-byte zeroed fingerprint block; bytes 4-5 hold
        // that block's length of 2, and the photo length at bytes 2-3 stays 0.
        byte[] buffer = new byte[6 + text.length + 2];
        buffer[0] = (byte) (text.length >> 8);
        buffer[1] = (byte) text.length;
        buffer[5] = 2;
        System.arraycopy(text, 0, buffer, 6, text.length);
        return buffer;
    }

    private static IDCardInfo decode(byte[] text) {
        IDCardInfo card = new IDCardInfo();
        byte[] buffer = mode0(text, 0);
        card.unPacket(buffer, buffer.length);
        return card;
    }

    private static String nation(String code) {
        return decode(residentCard("王五", "1", code, "2015010120350101")).getNation();
    }

    @Test
    public void cutsNameAndAddressAtTheFirstNul() {
        // The sample pads name and address with spaces. Swapping part of that padding for a NUL
        // plus junk keeps each string's length, so field offsets stay put, and shows the decoded
        // field ends at the first NUL.
        String text = new String(residentCard("赵六", "2", "01", "2015010120350101"), StandardCharsets.UTF_16LE)
                .replace("赵六   ", "赵六\0AB").replace("4号  ", "4号\0X");
        IDCardInfo card = decode(text.getBytes(StandardCharsets.UTF_16LE));
        assertEquals("赵六", card.getName());
        assertEquals("北京市东城区景山前街4号", card.getAddress());
        // The sex field sits at its own offset, so editing the name and address padding leaves it
        // intact.
        assertEquals("女", card.getSex());
    }

    @Test
    public void namesNationsByCode() {
        assertEquals("汉", nation("01"));
        assertEquals("基诺", nation("56"));
        // Codes 57 and 00 give an empty string, while codes past 56 such as 59, 95, 97 and 98
        // still have names of their own.
        assertEquals("", nation("57"));
        assertEquals("", nation("00"));
        assertEquals("穿青人族", nation("59"));
        assertEquals("摩梭人", nation("95"));
        assertEquals("其他", nation("97"));
        assertEquals("外籍人士", nation("98"));
    }

    @Test
    public void formatsValidityWithAnEndDateOrLongTerm() {
        assertEquals("2015.01.01-2035.01.01", decode(sampleResidentCard()).getValidityTime());
        // Here the end part is the long-term text rather than eight digits, and it appears after
        // the dash as it stands.
        assertEquals("2015.01.01-长期", decode(residentCard("王五", "1", "01", "20150101长期")).getValidityTime());
    }

    @Test
    public void leavesFieldsAloneForAShortTextOrAnOverrunningHeader() {
        // A text cut to 248 bytes is refused, so no field is set and the name stays null.
        assertNull(decode(Arrays.copyOf(sampleResidentCard(), 248)).getName());

        IDCardInfo card = new IDCardInfo();
        byte[] buffer = mode0(sampleResidentCard(), 16);
        // Passing one byte less than the buffer holds makes the header's text-plus-photo length
        // overrun it, so nothing is decoded, content length included.
        card.unPacket(buffer, buffer.length - 1);
        assertNull(card.getName());
        assertNull(card.getPhoto());
        assertEquals(0, card.getContentLength());
    }

    @Test
    public void checkTypeTellsTheCardTypes() {
        byte[] resident = mode0(sampleResidentCard(), 0);
        assertEquals(1, IDPRPCardInfo.CheckType(resident, resident.length));
        byte[] permanent = mode0(permanentResidenceCard(), 0);
        assertEquals(2, IDPRPCardInfo.CheckType(permanent, permanent.length));
        byte[] permit = mode0(residencePermit(), 0);
        assertEquals(3, IDPRPCardInfo.CheckType(permit, permit.length));
        byte[] permanentWithFingerprint = mode1(permanentResidenceCard());
        assertEquals(2, IDPRPCardInfo.CheckTypeEx(permanentWithFingerprint, permanentWithFingerprint.length));
        // Read by CheckType as mode 0, the mode 1 header puts the text at the wrong offset, so the
        // permanent residence card comes out as type 1; the caller must pick the check that
        // matches the layout.
        assertEquals(1, IDPRPCardInfo.CheckType(permanentWithFingerprint, permanentWithFingerprint.length));
    }

    @Test
    public void checkTypeRefusesAShortTextOrAnOverrunningHeader() {
        // 254 bytes of text is too short, and CheckType answers 0 for no type.
        byte[] shortText = mode0(Arrays.copyOf(permanentResidenceCard(), 254), 0);
        assertEquals(0, IDPRPCardInfo.CheckType(shortText, shortText.length));
        byte[] overrun = mode0(permanentResidenceCard(), 8);
        assertEquals(0, IDPRPCardInfo.CheckType(overrun, overrun.length - 1));
        byte[] withFingerprint = mode1(permanentResidenceCard());
        assertEquals(0, IDPRPCardInfo.CheckTypeEx(withFingerprint, withFingerprint.length - 1));
        // Three bytes cannot hold even the four-byte length header.
        assertEquals(0, IDPRPCardInfo.CheckType(new byte[3], 3));
    }
}
