package com.quanetia.android.biometric.module.idcard.meta;

import java.nio.charset.StandardCharsets;

/**
 * A foreigner's permanent residence card. It comes in the same layout as a resident ID card, and
 * its 256-byte UTF-16LE text holds, by character: English name 0-60, sex 60, card number 61-76,
 * nationality code 76-79, Chinese name 79-94, validity 94-110, birth date 110-118, card version
 * 118-120, issuing authority code 120-124 and card type 124.
 */
public class IDPRPCardInfo {

    private static final int TEXT_LENGTH = 256;
    // Card type character 124, the one IDCardInfo keeps as its licence type
    private static final int CARD_TYPE_OFFSET = 124 * 2;

    /**
     * Card type of a readCard mode 0 answer: 1 resident ID card, 2 foreigner's permanent
     * residence card ('I'), 3 HK/Macau/Taiwan residence permit ('J'), 0 when the header overruns
     * len or the text is shorter than 256 bytes.
     */
    public static int CheckType(byte[] buf, int len) {
        return checkType(buf, len, 2);
    }

    /**
     * The same for a mode 1 answer, whose header has a third length, the fingerprint data's.
     */
    public static int CheckTypeEx(byte[] buf, int len) {
        return checkType(buf, len, 3);
    }

    private static int checkType(byte[] buf, int len, int lengthCount) {
        int nPos = lengthCount * 2;
        int limit = Math.min(len, buf.length);
        if (limit < nPos) {
            return 0;
        }
        int total = nPos;
        for (int i = 0; i < nPos; i += 2) {
            total += ((buf[i] << 8) & 0xff00) + (buf[i + 1] & 0xff);
        }
        int textLength = ((buf[0] << 8) & 0xff00) + (buf[1] & 0xff);
        if (total > limit || textLength < TEXT_LENGTH) {
            return 0;
        }
        char type = (char) ((buf[nPos + CARD_TYPE_OFFSET] & 0xff) | ((buf[nPos + CARD_TYPE_OFFSET + 1] & 0xff) << 8));
        if (type == 'I') {
            return 2;
        } else if (type == 'J') {
            return 3;
        }
        return 1;
    }

    private String englishName;
    private String sex;
    private String cardNum;
    private String nationality;
    private String chineseName;
    private String validityTime;
    private String birth;
    private String cardVersion;
    private String issuingAuthority;
    private String cardType;
    private byte[] photo;
    private byte[] fpdata;

    public String getEnglishName() {
        return englishName;
    }

    public String getSex() {
        return sex;
    }

    public String getCardNum() {
        return cardNum;
    }

    public String getNationality() {
        return nationality;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getValidityTime() {
        return validityTime;
    }

    public String getBirth() {
        return birth;
    }

    public String getCardVersion() {
        return cardVersion;
    }

    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    public String getCardType() {
        return cardType;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getFpdata() {
        return fpdata;
    }

    /**
     * Text and photo, with IDCardInfo.unPacket's header rules.
     */
    public void unPacket(byte[] buffer, int length) {
        IDCardInfo blocks = newBlocks();
        blocks.unPacket(buffer, length);
        decode(blocks);
    }

    /**
     * Text, photo and fingerprint data, with IDCardInfo.unPacketExt's header rules.
     */
    public void unPacketExt(byte[] buffer, int length) {
        IDCardInfo blocks = newBlocks();
        blocks.unPacketExt(buffer, length);
        decode(blocks);
    }

    private static IDCardInfo newBlocks() {
        IDCardInfo blocks = new IDCardInfo();
        // IDCardInfo splits the blocks; type 2 keeps it from reading the resident card's nation
        // and pass fields out of this text.
        blocks.setCardType(2);
        return blocks;
    }

    private void decode(IDCardInfo blocks) {
        photo = blocks.getPhoto();
        fpdata = blocks.getFpdata();
        if (blocks.getContent() == null) {
            return;
        }
        String text = new String(blocks.getContent(), StandardCharsets.UTF_16LE);
        if (text.length() < 125) {
            return;
        }
        englishName = text.substring(0, 60).trim();
        sex = IDCardInfo.getSex(text.substring(60, 61));
        cardNum = text.substring(61, 76).trim();
        nationality = text.substring(76, 79);
        chineseName = text.substring(79, 94).trim();
        validityTime = IDCardInfo.getValidityTime(text.substring(94, 110));
        birth = IDCardInfo.getBirthDay(text.substring(110, 118));
        cardVersion = text.substring(118, 120);
        issuingAuthority = text.substring(120, 124);
        cardType = text.substring(124, 125);
    }
}
