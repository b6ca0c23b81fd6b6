/*
 * Base of a reader device: the constructor builds the transport for the requested type and hands
 * it the configuration map, so a subclass finds transportDevice holding its VID and PID parameters
 * before it calls init on it.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.device.usbhid.USBHIDTransportDevice;
import com.quanetia.android.biometric.core.device.usbscsi.USBSCSITransportDevice;

import java.util.Map;

/**
 * A device that talks to its hardware through the transport of the given type.
 */
public abstract class BiometricDevice {
    protected TransportDevice transportDevice;

    public BiometricDevice(Context context, TransportType transportType, Map<String, Object> config) {
        switch (transportType) {
            case USB:
                transportDevice = new USBTransportDevice(context);
                break;
            case USBHID:
                transportDevice = new USBHIDTransportDevice(context);
                break;
            // Any type other than USB or USBHID, USBSCSI included, gets the SCSI transport.
            default:
                transportDevice = new USBSCSITransportDevice(context);
                break;
        }
        transportDevice.setParameters(config);
    }
}
