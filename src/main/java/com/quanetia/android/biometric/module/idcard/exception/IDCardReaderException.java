/*
 * Failures of the ID card reader module, built only through the static factories because the
 * constructor is private. Each factory fixes an internal code naming the failed operation and
 * stores the caller's errorCode as given. A handler can switch on getInternalErrorCode to learn
 * which step failed and read getErrorCode for the cause below it.
 */
package com.quanetia.android.biometric.module.idcard.exception;

/**
 * A failed reader operation. The internal error code tells which operation failed; the error code
 * is the one the factory was given, such as the transport's code or -21000 minus the reader's
 * status, and survives a catch and rethrow.
 */
public class IDCardReaderException extends Exception {
    /**
     * From -1 for open to -19 for the bank card number, with no two factories sharing a value.
     */
    private final int internalErrorCode;
    /**
     * Taken as given: no factory checks or changes it.
     */
    private final int errorCode;

    /**
     * Only the factories can build one, which keeps each message tied to its internal code.
     */
    private IDCardReaderException(int internalErrorCode, int errorCode, String message) {
        super(message);
        this.internalErrorCode = internalErrorCode;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalErrorCode() {
        return internalErrorCode;
    }

    /**
     * -1, when the reader could not be opened.
     */
    public static IDCardReaderException openIDCardReaderFailed(int errorCode) {
        return new IDCardReaderException(-1, errorCode, "Open idcard reader failed");
    }

    public static IDCardReaderException closeIDCardReaderFailed(int errorCode) {
        return new IDCardReaderException(-2, errorCode, "Close idcard reader failed");
    }

    /**
     * -3, for a failed control request to the reader.
     */
    public static IDCardReaderException controlIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-3, errorCode, "Control idcard reader failed");
    }

    public static IDCardReaderException resetIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-4, errorCode, "Reset idcard reader failed");
    }

    /**
     * -5, when the reader's status could not be read.
     */
    public static IDCardReaderException getstatusIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-5, errorCode, "Get status of idcard reader failed");
    }

    public static IDCardReaderException findCardIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-6, errorCode, "Find card failed");
    }

    /**
     * -7, when the card was found but could not be selected.
     */
    public static IDCardReaderException selectCardIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-7, errorCode, "Select card failed");
    }

    public static IDCardReaderException readCardIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-8, errorCode, "Read card failed");
    }

    /**
     * -9, for the card's management numbers.
     */
    public static IDCardReaderException ReadCardManageFaile(int errorCode) {
        return new IDCardReaderException(-9, errorCode, "Read card management numbers failed");
    }

    /**
     * -10, when the transport can't carry the command.
     */
    public static IDCardReaderException TransportDeviceNotSupport(int errorCode) {
        return new IDCardReaderException(-10, errorCode, "Transport device does not support the command");
    }

    /**
     * -11 and -12, for reading and writing M1 card blocks.
     */
    public static IDCardReaderException MFReadICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-11, errorCode, "M1 card read failed");
    }

    public static IDCardReaderException MFWriteICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-12, errorCode, "M1 card write failed");
    }

    /**
     * -13, for the IC card's serial number.
     */
    public static IDCardReaderException MF_GET_SNRICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-13, errorCode, "Get IC card serial number failed");
    }

    /**
     * -14, for the ID card's physical number.
     */
    public static IDCardReaderException MF_GET_PhysicalCardNumICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-14, errorCode, "Get ID card physical number failed");
    }

    /**
     * -15, when the reader's version could not be read.
     */
    public static IDCardReaderException Get_VersionNumICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(-15, errorCode, "Get version failed");
    }

    /**
     * -16, when the card could not be halted.
     */
    public static IDCardReaderException MF_SET_HaltFailed(int errorCode) {
        return new IDCardReaderException(-16, errorCode, "Halt card failed");
    }

    /**
     * -17, for an ISO15693 inventory.
     */
    public static IDCardReaderException ISO15693_INVENTORY_Failed(int errorCode) {
        return new IDCardReaderException(-17, errorCode, "ISO15693 inventory failed");
    }

    /**
     * -18, when the DN code could not be read.
     */
    public static IDCardReaderException GetDNCodeFail(int errorCode) {
        return new IDCardReaderException(-18, errorCode, "Get DN code failed");
    }

    /**
     * -19, the last internal code, for the bank card number.
     */
    public static IDCardReaderException GetBankCardNumFail(int errorCode) {
        return new IDCardReaderException(-19, errorCode, "Get bank card number failed");
    }
}
