package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

/**
 * What an app does with a reader: the ID card through the reader's SAM, and the IC card
 * commands. index is the reader's place among the attached ones.
 */
public interface IDCardReaderInterface {

    void open(int index) throws IDCardReaderException;

    void close(int index) throws IDCardReaderException;

    boolean reset(int index) throws IDCardReaderException;

    boolean getStatus(int index) throws IDCardReaderException;

    String getSAMID(int index) throws IDCardReaderException;

    boolean findCard(int index) throws IDCardReaderException;

    boolean selectCard(int index) throws IDCardReaderException;

    /**
     * mode 0 reads the text and the photo, mode 1 the fingerprint data too.
     */
    boolean readCard(int index, int mode, IDCardInfo idCardInfo) throws IDCardReaderException;

    void destroy();

    boolean MF_Read(int index, byte authmode, byte icCardblock, byte bytCount, byte[] bytKey, byte[] CardSnr, byte[] bytRecbuff) throws IDCardReaderException;

    boolean MF_Write(int index, byte authmode, byte icCardblock, byte bytCount, byte[] bytKey, byte[] bytRecbuff, byte[] CardSnr) throws IDCardReaderException;

    boolean MF_GET_SNR(int index, byte authmode, byte nSnr, byte[] bytRecbuff) throws IDCardReaderException;

    boolean Get_VersionNum(int index, byte[] bytRecbuff) throws IDCardReaderException;
}
