/*
 * Robolectric shadow of UsbDeviceConnection that carries a connection's transfers to the
 * simulated reader of its device (see SimulatedReader). Name it in @Config(shadows = ...) wherever
 * the reader is used. A connection whose reader is not attached fails every transfer with -1.
 */
package com.quanetia.android.biometric.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Unlike Android's UsbDeviceConnection, claimInterface ignores which interface and the force flag
 * and only marks the reader claimed, and close only clears that mark.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private SimulatedReader reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return SimulatedReader.of(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        SimulatedReader reader = reader();
        if (reader == null) {
            return false;
        }
        reader.setClaimed(true);
        return true;
    }

    @Implementation
    protected void close() {
        SimulatedReader reader = reader();
        if (reader != null) {
            reader.setClaimed(false);
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SimulatedReader reader = reader();
        if (reader == null) {
            return -1;
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? reader.write(buffer, offset, length) : reader.read(buffer, offset, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        SimulatedReader reader = reader();
        return reader == null ? -1 : reader.control(requestType, request, value, index, buffer, length);
    }
}
