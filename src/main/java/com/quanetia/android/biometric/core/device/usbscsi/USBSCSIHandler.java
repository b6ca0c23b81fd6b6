/*
 * Adds nothing to USBHandler, so SCSI devices run on the plain USB handler's code.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.USBHandler;

public class USBSCSIHandler extends USBHandler {

    public USBSCSIHandler(Context context) {
        super(context);
    }
}
