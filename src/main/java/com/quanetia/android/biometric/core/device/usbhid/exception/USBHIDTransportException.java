/*
 * Failures of the HID transport, with the same factories, messages and codes as the other
 * transport exceptions but a type of its own, so a catch can tell HID failures apart; being
 * BiometricTransportException subtypes, one catch of that type covers every transport.
 */
package com.quanetia.android.biometric.core.device.usbhid.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBHIDTransportException extends BiometricTransportException {

    public USBHIDTransportException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * -1, when no attached device matched the VID and PID.
     */
    public static USBHIDTransportException initUSBDeviceFailed() {
        return new USBHIDTransportException(INIT_USB_DEVICE_FAILED, "Init USB device failed, no matching device");
    }

    /**
     * -2, for an index past the matching devices.
     */
    public static USBHIDTransportException openInvaliedUSBDevice() {
        return new USBHIDTransportException(OPEN_INVALID_USB_DEVICE, "Open invalid USB device");
    }

    /**
     * -3, when a matching device could not be opened.
     */
    public static USBHIDTransportException openUSBDeviceFailed() {
        return new USBHIDTransportException(OPEN_USB_DEVICE_FAILED, "Open USB device failed");
    }

    /**
     * -4, for an operation on a device that is not open.
     */
    public static USBHIDTransportException operateInvalidUSBDevice() {
        return new USBHIDTransportException(OPERATE_INVALID_USB_DEVICE, "Operate invalid USB device");
    }

    /**
     * -5, when the buffer is shorter than the size asked for.
     */
    public static USBHIDTransportException invalidBufferLength() {
        return new USBHIDTransportException(INVALID_BUFFER_LENGTH, "Buffer length is less than specified length");
    }

    /**
     * Keeps the code given, unchanged.
     */
    public static USBHIDTransportException controlUSBDeviceFailed(int errorCode) {
        return new USBHIDTransportException(errorCode, "Control USB device failed");
    }

    public static USBHIDTransportException writeUSBDeviceFailed(int errorCode) {
        return new USBHIDTransportException(errorCode, "Write USB device failed");
    }

    public static USBHIDTransportException closeUSBTransportException(int errorCode) {
        return new USBHIDTransportException(errorCode, "Close USB device failed");
    }

    public static USBHIDTransportException freeUSBDeviceFailed(int errorCode) {
        return new USBHIDTransportException(errorCode, "Free USB device failed");
    }
}
