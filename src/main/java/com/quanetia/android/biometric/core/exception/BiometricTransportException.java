package com.quanetia.android.biometric.core.exception;

/**
 * A failed transport operation: the error code tells which, or carries the code that the USB stack
 * returned.
 */
public class BiometricTransportException extends Exception {
    // Codes of the transport factories that are given none
    protected static final int INIT_USB_DEVICE_FAILED = -1;
    protected static final int OPEN_INVALID_USB_DEVICE = -2;
    protected static final int OPEN_USB_DEVICE_FAILED = -3;
    protected static final int OPERATE_INVALID_USB_DEVICE = -4;
    protected static final int INVALID_BUFFER_LENGTH = -5;

    private final int errorCode;

    public BiometricTransportException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
