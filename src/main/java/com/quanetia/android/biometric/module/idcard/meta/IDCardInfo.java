/*
 * Holds the decoded fields of an identity card read and splits a raw reader response into its
 * text, photo and fingerprint parts. unPacket or unPacketExt reads big-endian length prefixes and
 * copies each part into its own array. It passes the text part to decodeIdCardBaseInfo, which
 * slices it at fixed character offsets, runs the pieces through the formatting helpers and stores
 * them through the private setters. setCardType must be called before unpacking, because it
 * decides whether the nation field or the pass number and visa count are filled.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.io.UnsupportedEncodingException;

public class IDCardInfo {

    private final static String BOY_CODE = "1";
    /**
     * Indexed directly by nation code: the empty entry at position 0 keeps code 1 at index 1, so
     * codes 1 to 56 each land on their own entry.
     */
    private final static String[] NATION_ARRAY = new String[]{
            "", "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜",
            "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯",
            "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * 1 makes decoding fill the nation field and 3 makes it fill the pass number and visa count;
     * any other value fills neither.
     */
    private int cardType = 1;

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    //姓名
    private String name;

    public String getName() {
        return name;
    }

    private void setName(String name) {
        // Cuts the value at the first zero byte of its platform-default encoding, because the
        // fixed-width slice may be padded with NULs. When there is no zero byte, or the very first
        // byte is zero, nLen fails the range check and the value is trimmed instead.
        byte[] buf = name.getBytes();
        int nLen = buf.length;
        for (int i = 0; i < nLen; i++) {
            if (buf[i] == 0x00) {
                nLen = i;
                break;
            }
        }

        if (0 < nLen && nLen < buf.length) {
            this.name = new String(buf, 0, nLen);
        } else this.name = name.trim();
    }

    //出生日期
    private String birth;

    public String getBirth() {
        return birth;
    }

    private void setBirth(String birth) {
        this.birth = birth;
    }

    //身份证号码
    private String id;

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    //住址
    private String address;

    public String getAddress() {
        return address;
    }

    private void setAddress(String address) {
        // Same zero-byte cut as setName, applied to the 35-character address slice.
        byte[] buf = address.getBytes();
        int nLen = buf.length;
        for (int i = 0; i < nLen; i++) {
            if (buf[i] == 0x00) {
                nLen = i;
                break;
            }
        }

        if (0 < nLen && nLen < buf.length) {
            this.address = new String(buf, 0, nLen);
        } else this.address = address.trim();
    }

    //签发机关
    private String depart;

    public String getDepart() {
        return depart;
    }

    private void setDepart(String depart) {
        byte[] buf = depart.getBytes();
        int nLen = buf.length;
        for (int i = 0; i < nLen; i++) {
            if (buf[i] == 0x00) {
                nLen = i;
                break;
            }
        }

        if (0 < nLen && nLen < buf.length) {
            this.depart = new String(buf, 0, nLen);
        } else this.depart = depart.trim();
    }

    //性别
    private String sex;

    public String getSex() {
        return sex;
    }

    private void setSex(String sex) {
        this.sex = sex;
    }

    //民族
    private String nation;

    public String getNation() {
        return nation;
    }

    private void setNation(String nation) {
        this.nation = nation;
    }

    //身份证有效期
    private String validityTime;


    public String getValidityTime() {
        return validityTime;
    }

    private static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }

    private void setValidityTime(String validityTime) {
        this.validityTime = validityTime;
    }


    /**
     * Only the exact code "1" gives the first label; every other value, including null or an empty
     * string, gives the second.
     */
    static String getSex(String sexCodeString) {
        String sexCodeName = "";
        if (BOY_CODE.equals(sexCodeString)) {
            sexCodeName = "男";
        } else {
            sexCodeName = "女";
        }
        return sexCodeName;
    }

    private String getNation(String nationNumString) {
        // Integer.parseInt throws NumberFormatException on a non-numeric code, which
        // decodeIdCardBaseInfo does not catch, so it escapes unPacket. Codes 97, 98, 59 and 95
        // have their own labels and 1 to 56 index NATION_ARRAY. Anything else, such as 0 or 60,
        // yields an empty string.
        int nationNum = Integer.parseInt(nationNumString);
        String nationNumAllName = "";
        if (nationNum == 97) {
            nationNumAllName = "其他";
        } else if (nationNum == 98) {
            nationNumAllName = "外籍人士";
        } else if (nationNum == 59) {
            nationNumAllName = "穿青人族";
        } else if (nationNum == 95) {
            nationNumAllName = "摩梭人";
        } else if (nationNum > 0 && nationNum <= 56) {
            nationNumAllName = NATION_ARRAY[nationNum];
        }

        return nationNumAllName;
    }

    static String getBirthDay(String birthdayString) {
        // Expects at least eight characters in year, month, day order: "19900101" becomes
        // "1990年01月01日", and a shorter string throws StringIndexOutOfBoundsException.
        String year = birthdayString.substring(0, 4) + "年";
        String month = birthdayString.substring(4, 6) + "月";
        String day = birthdayString.substring(6, 8) + "日";
        StringBuilder birthdayBuilder = new StringBuilder();
        birthdayBuilder.append(year).append(month).append(day);
        return birthdayBuilder.toString();
    }

    static String getValidityTime(String validityTimeString) {
        String validityBeginTime = validityTimeString.substring(0, 4)
                + "." + validityTimeString.substring(4, 6)
                + "." + validityTimeString.substring(6, 8);
        String vilidityEndTime = "";
        StringBuilder validityTimeBuilder = new StringBuilder();
        // The marker check comes first so that an open-ended card never reaches the end-date cuts
        // at offsets 8 to 16. "20150101长期" gives "2015.01.01-长期", while "2015010120350101" gives
        // "2015.01.01-2035.01.01".
        if (validityTimeString.indexOf("长期") != -1) {
            vilidityEndTime = "长期";
            validityTimeBuilder.append(validityBeginTime).append("-").append(vilidityEndTime);
        } else {
            vilidityEndTime = validityTimeString.substring(8, 12)
                    + "." + validityTimeString.substring(12, 14)
                    + "." + validityTimeString.substring(14, 16);
            validityTimeBuilder.append(validityBeginTime).append("-").append(vilidityEndTime);
        }
        return validityTimeBuilder.toString();
    }
    private void setPassNum(String passNum){
        byte[] buf = passNum.getBytes();
        int nLen = buf.length;
        for (int i = 0; i < nLen; i++) {
            if (buf[i] == 0x00) {
                nLen = i;
                break;
            }
        }

        if (0 < nLen && nLen < buf.length) {
            this.passNum = new String(buf, 0, nLen);
        } else
            this.passNum=passNum.trim();
    }
    public String getPassNum(){
        return passNum;
    }
    private  void setVisaTimes(String stimes){
        // Throws NumberFormatException for a non-numeric slice, and like getNation this escapes
        // unPacket.
        visaTimes = Integer.parseInt(stimes);
    }
    public int getVisaTimes(){
        return  visaTimes;
    }
    private void setLicType(String licType) {
        this.licType = licType;
    }
    public String getLicType(){
        return  licType;
    }
    private String passNum;
    private int visaTimes;
    private String licType;
    private void decodeIdCardBaseInfo(byte[] dataByte) throws UnsupportedEncodingException {
        // The bytes are read as UTF-16LE, so the field widths below count characters, not bytes.
        // The text is then re-encoded as UTF-8 and read back with the platform default charset.
        String decodedText = new String(dataByte, "UTF-16LE");
        String text = new String(decodedText.getBytes("UTF-8"));
        // Text shorter than 125 characters leaves every field as it was, because the last slice
        // ends at 125.
        if (text.length() < 125) {
            return;
        }

        // Character offsets: name 0-15, sex 15, nation 16-18, birth 18-26, address 26-61, ID
        // 61-79, issuing office 79-94, validity 94-110, pass number 110-119, visa count 119-121,
        // and licType 124. Characters 121 to 123 are skipped.
        setName(text.substring(0, 15));
        setSex(getSex(text.substring(15, 16)));
        if(1 == cardType) {
            setNation(getNation(text.substring(16, 18)));
        }
        setBirth(getBirthDay(text.substring(18, 26)));
        setAddress(text.substring(26, 61));
        setId(text.substring(61, 79).trim());
        setDepart(text.substring(79, 94).trim());
        setValidityTime(getValidityTime(text.substring(94, 110)));
        if(3 == cardType){
            setPassNum(text.substring(110,119).trim());
            setVisaTimes(text.substring(119,121));
        }
        setLicType(text.substring(124,125));
    }


    private int contentLength;

    public int getContentLength() {
        return contentLength;
    }

    private int photolength;

    public int getPhotolength() {
        return photolength;
    }

    private int fplength;

    public int getFplength() {
        return fplength;
    }

    private byte[] content;

    public byte[] getContent() {
        return content;
    }

    private byte[] photo;

    public byte[] getPhoto() {
        return photo;
    }

    private byte[] fpdata;

    public byte[] getFpdata() {
        return fpdata;
    }

    /**
     * The buffer starts with two big-endian 16-bit lengths, for the text and then the photo, and
     * the parts follow back to back. The lengths are reset first, so a rejected packet reads as
     * zero lengths.
     */
    public void unPacket(byte[] buffer, int length) {
        int nPos = 0;

        contentLength = 0;
        photolength = 0;
        fplength = 0;
        if (length >= (2 + 2)) {
            // Masking with 0xff00 and 0xff undoes the sign extension of Java bytes: 0x01 0x00
            // gives 256, and 0x04 0x00 gives 1024.
            contentLength = (((buffer[0] << 8) & 0xff00));
            contentLength += (buffer[1] & 0xff);
            photolength = (((buffer[2] << 8) & 0xff00));
            photolength += (buffer[3] & 0xff);
            nPos = 2 + 2;
            // The bound uses the smaller of length and the array size, so neither a short array
            // nor a short length can push arraycopy out of range. With the lengths above, the
            // buffer needs 4 + 256 + 1024 = 1284 bytes.
            if ((nPos + contentLength + photolength) > Math.min(length, buffer.length)) {
                contentLength = 0;
                photolength = 0;
            } else {
                if (contentLength > 0) {
                    content = new byte[contentLength];
                    System.arraycopy(buffer, nPos, content, 0, contentLength);
                    try {
                        decodeIdCardBaseInfo(content);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (photolength > 0) {
                    photo = new byte[photolength];
                    System.arraycopy(buffer, nPos + contentLength, photo, 0, photolength);
                }
            }
        }
    }

    /**
     * Same as unPacket, with a third length for fingerprint data placed after the photo, so the
     * header is six bytes.
     */
    public void unPacketExt(byte[] buffer, int length) {
        int nPos = 0;

        contentLength = 0;
        photolength = 0;
        fplength = 0;
        if (length >= (3 * 2)) {
            contentLength = (((buffer[0] << 8) & 0xff00));
            contentLength += (buffer[1] & 0xff);
            photolength = (((buffer[2] << 8) & 0xff00));
            photolength += (buffer[3] & 0xff);
            fplength = (((buffer[4] << 8) & 0xff00));
            fplength += (buffer[5] & 0xff);
            nPos = 2 + 2 + 2;

            // All three parts must fit or none is copied: lengths 256, 1024 and 1024 need 6 + 2304
            // = 2310 bytes.
            if ((nPos + contentLength + photolength + fplength) > Math.min(length, buffer.length)) {
                contentLength = 0;
                photolength = 0;
                fplength = 0;
            } else {
                if (contentLength > 0) {
                    content = new byte[contentLength];
                    System.arraycopy(buffer, nPos, content, 0, contentLength);
                    try {
                        decodeIdCardBaseInfo(content);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (photolength > 0) {
                    photo = new byte[photolength];
                    System.arraycopy(buffer, nPos + contentLength, photo, 0, photolength);
                }
                if (fplength > 0) {
                    fpdata = new byte[fplength];
                    System.arraycopy(buffer, nPos + contentLength + photolength, fpdata, 0, fplength);
                }
            }
        }
    }
}
