package com.quanetia.android.biometric;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.standin.SimulatedReader;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sample cards, and a simulated reader loaded with them. Card texts are laid out as a reader's
 * SAM gives them: 128 UTF-16LE characters, each field padded with spaces to its width, the card
 * type at character 124.
 */
public final class SampleCards {
    public static final int VID = 0x0400;
    public static final int PID = 0xC35A;
    public static final String SERIAL_NUMBER = "SN2018";
    // Gives the SAM ID text 0501 20120101 000 123456789 987654321
    public static final byte[] SAM_ID = {5, 0, 1, 0, 0x25, 0x02, 0x33, 0x01, 0x15, (byte) 0xCD, 0x5B, 0x07,
            (byte) 0xB1, 0x68, (byte) 0xDE, 0x3A};
    public static final byte[] PHOTO = bytes(1024, 7);
    public static final byte[] FINGERPRINT = bytes(1024, 3);
    public static final byte[] PHYSICAL_NUMBER = {1, 2, 3, 4, 5, 6, 7, 8};
    public static final byte[] DN_CODE = {0x44, 0x4E, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35};
    public static final byte[] MANAGE_NUMBERS = bytes(24, 11);
    public static final byte[] M1_UID = {0x11, 0x22, 0x33, 0x44};
    public static final byte[] M1_KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final byte[] TAG_UID = {(byte) 0xE0, 0x04, 0x01, 0x50, 0x12, 0x34, 0x56, 0x78};
    public static final String BANK_CARD = "6222021234567890123";
    public static final byte[] VERSION = "V2.0.21".getBytes(StandardCharsets.US_ASCII);

    public static Map<String, Object> config(int vid, int pid) {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("param.key.vid", vid);
        config.put("param.key.pid", pid);
        return config;
    }

    /** Attaches a reader of the given transport at VID/PID, loaded with the sample resident card. */
    public static SimulatedReader attachLoadedReader(TransportType type) {
        Context context = RuntimeEnvironment.getApplication();
        return SimulatedReader.attach(context, type, VID, PID, SERIAL_NUMBER)
                .loadSamId(SAM_ID)
                .loadIdCard(sampleResidentCard(), PHOTO, FINGERPRINT)
                .loadIdCardNumbers(PHYSICAL_NUMBER, DN_CODE, MANAGE_NUMBERS)
                .loadM1Card(M1_UID, M1_KEY, new byte[16 * 64])
                .loadIso15693Tag(TAG_UID)
                .loadBankCard(BANK_CARD)
                .loadVersion(VERSION);
    }

    /** Lays out fields of the given widths, pads to 124 characters, then the card type. */
    public static byte[] text(char cardType, String[] fields, int[] widths) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            builder.append(pad(fields[i], widths[i]));
        }
        builder.append(pad("", 124 - builder.length())).append(cardType).append(pad("", 3));
        return builder.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    /** A resident ID card: name, sex, nation, birth, address, id, issuing office, validity. */
    public static byte[] residentCard(String name, String sex, String nation, String validity) {
        return text(' ', new String[]{name, sex, nation, "19900102", "北京市东城区景山前街4号", "110101199001021234",
                "北京市公安局东城分局", validity}, new int[]{15, 1, 2, 8, 35, 18, 15, 16});
    }

    public static byte[] sampleResidentCard() {
        return residentCard("张三", "1", "01", "2015010120350101");
    }

    /** An HK/Macau/Taiwan residence permit, with pass number H01234567 and visa count 02. */
    public static byte[] residencePermit() {
        return text('J', new String[]{"李四", "2", "", "19880808", "广东省深圳市福田区", "810000198808080022",
                "深圳市公安局", "2019010120240101", "H01234567", "02"}, new int[]{15, 1, 2, 8, 35, 18, 15, 16, 9, 2});
    }

    /** A foreigner's permanent residence card. */
    public static byte[] permanentResidenceCard() {
        return text('I', new String[]{"SMITH, JOHN", "1", "USA840085010180", "USA", "史密斯", "2017010120270101",
                "19800101", "01", "1100"}, new int[]{60, 1, 15, 3, 15, 16, 8, 2, 4});
    }

    public static byte[] bytes(int length, int seed) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (i * seed);
        }
        return result;
    }

    private static String pad(String value, int width) {
        StringBuilder builder = new StringBuilder(value);
        while (builder.length() < width) {
            builder.append(' ');
        }
        return builder.toString();
    }

    private SampleCards() {
    }
}
