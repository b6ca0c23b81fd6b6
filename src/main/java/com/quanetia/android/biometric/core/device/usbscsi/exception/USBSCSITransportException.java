/*
 * Failures of the SCSI transport, with the same factories, messages and codes as the other
 * transport exceptions but a type of its own, so a catch can tell SCSI failures apart; being
 * BiometricTransportException subtypes, one catch of that type covers every transport.
 */
package com.quanetia.android.biometric.core.device.usbscsi.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBSCSITransportException extends BiometricTransportException {

    public USBSCSITransportException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * -1, when no attached device matched the VID and PID.
     */
    public static USBSCSITransportException initUSBDeviceFailed() {
        return new USBSCSITransportException(INIT_USB_DEVICE_FAILED, "Init USB device failed, no matching device");
    }

    /**
     * -2, for an index past the matching devices.
     */
    public static USBSCSITransportException openInvaliedUSBDevice() {
        return new USBSCSITransportException(OPEN_INVALID_USB_DEVICE, "Open invalid USB device");
    }

    /**
     * -3, when a matching device could not be opened.
     */
    public static USBSCSITransportException openUSBDeviceFailed() {
        return new USBSCSITransportException(OPEN_USB_DEVICE_FAILED, "Open USB device failed");
    }

    /**
     * -4, for an operation on a device that is not open.
     */
    public static USBSCSITransportException operateInvalidUSBDevice() {
        return new USBSCSITransportException(OPERATE_INVALID_USB_DEVICE, "Operate invalid USB device");
    }

    /**
     * -5, when the buffer is shorter than the size asked for.
     */
    public static USBSCSITransportException invalidBufferLength() {
        return new USBSCSITransportException(INVALID_BUFFER_LENGTH, "Buffer length is less than specified length");
    }

    /**
     * Keeps the code given, unchanged.
     */
    public static USBSCSITransportException controlUSBDeviceFailed(int errorCode) {
        return new USBSCSITransportException(errorCode, "Control USB device failed");
    }

    public static USBSCSITransportException writeUSBDeviceFailed(int errorCode) {
        return new USBSCSITransportException(errorCode, "Write USB device failed");
    }

    public static USBSCSITransportException closeUSBTransportException(int errorCode) {
        return new USBSCSITransportException(errorCode, "Close USB device failed");
    }

    public static USBSCSITransportException freeUSBDeviceFailed(int errorCode) {
        return new USBSCSITransportException(errorCode, "Free USB device failed");
    }
}
