package com.quanetia.android.biometric.core.device;

public enum TransportType {
    // Plain bulk USB, a serial line over USB
    USB,
    USBHID,
    // USB mass storage, SCSI transparent command set
    USBSCSI
}
