package com.quanetia.android.biometric;

import java.nio.charset.StandardCharsets;

/**
 * Card texts as a reader's SAM gives them: 128 UTF-16LE characters, each field padded with
 * spaces to its width.
 */
public final class SampleCards {

    /** Lays out fields of the given widths, then pads to 125 characters and puts cardType last. */
    public static byte[] text(char cardType, String[] fields, int[] widths) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            builder.append(pad(fields[i], widths[i]));
        }
        builder.append(pad("", 124 - builder.length())).append(cardType).append(pad("", 3));
        return builder.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    /** A resident ID card: name, sex, nation, birth, address, id, issuing office, validity. */
    public static byte[] residentCard(String name, String sex, String nation, String birth, String address,
                                      String id, String depart, String validity) {
        return text(' ', new String[]{name, sex, nation, birth, address, id, depart, validity},
                new int[]{15, 1, 2, 8, 35, 18, 15, 16});
    }

    public static byte[] sampleResidentCard() {
        return residentCard("张三", "1", "01", "19900102", "北京市东城区景山前街4号", "110101199001021234",
                "北京市公安局东城分局", "2015010120350101");
    }

    public static final byte[] SAM_ID = {5, 0, 1, 0, 0x22, 0x2F, 0x33, 0x01, 0x15, (byte) 0xCD, 0x5B, 0x07, 0x12, 0x34, 0x56, 0x00};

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
