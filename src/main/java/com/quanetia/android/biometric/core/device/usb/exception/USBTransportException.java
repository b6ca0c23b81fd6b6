/*
 * Exceptions of the bulk USB transport, built through the static factories. Factories with no
 * argument use the fixed negative codes of BiometricTransportException, -1 to -5; those taking
 * errorCode keep the value given.
 */
package com.quanetia.android.biometric.core.device.usb.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBTransportException extends BiometricTransportException {

    /**
     * Public, so other code can pair any code with any message.
     */
    public USBTransportException(int errorCode, String message) {
        super(errorCode, message);
    }

    public static USBTransportException initUSBDeviceFailed() {
        return new USBTransportException(INIT_USB_DEVICE_FAILED, "Init USB device failed, no matching device");
    }

    public static USBTransportException openInvaliedUSBDevice() {
        return new USBTransportException(OPEN_INVALID_USB_DEVICE, "Open invalid USB device");
    }

    public static USBTransportException openUSBDeviceFailed() {
        return new USBTransportException(OPEN_USB_DEVICE_FAILED, "Open USB device failed");
    }

    public static USBTransportException operateInvalidUSBDevice() {
        return new USBTransportException(OPERATE_INVALID_USB_DEVICE, "Operate invalid USB device");
    }

    public static USBTransportException invalidBufferLength() {
        return new USBTransportException(INVALID_BUFFER_LENGTH, "Buffer length is less than specified length");
    }

    /**
     * USBTransportDevice passes the negative result of the control transfer.
     */
    public static USBTransportException controlUSBDeviceFailed(int errorCode) {
        return new USBTransportException(errorCode, "Control USB device failed");
    }

    /**
     * USBTransportDevice passes the write result, 0 or negative.
     */
    public static USBTransportException writeUSBDeviceFailed(int errorCode) {
        return new USBTransportException(errorCode, "Write USB device failed");
    }

    /**
     * USBTransportDevice passes -9 for an index past its handler list.
     */
    public static USBTransportException closeUSBTransportException(int errorCode) {
        return new USBTransportException(errorCode, "Close USB device failed");
    }

    /**
     * USBTransportDevice passes -10 for an index past its handler list.
     */
    public static USBTransportException freeUSBDeviceFailed(int errorCode) {
        return new USBTransportException(errorCode, "Free USB device failed");
    }
}
