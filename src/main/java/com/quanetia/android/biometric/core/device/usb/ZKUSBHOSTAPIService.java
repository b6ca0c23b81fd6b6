/*
 * Holds one opened USB device's IDs, file descriptor, bus and device numbers, endpoints and
 * connection. A transport's open sets it through the setters, and reset and the native SDK read it
 * through the getters; before the first open every field is 0 or null.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * What a transport's open found out about the device, for the native USB calls.
 */
public class ZKUSBHOSTAPIService {
    private int vendorID = 0;
    private int productID = 0;
    /**
     * The descriptor of the opened UsbDeviceConnection.
     */
    private int fd = 0;
    private int busNum = 0;
    /**
     * The device number that open parses from the device path.
     */
    private int devAddr = 0;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private UsbDeviceConnection usbDevConn = null;

    /**
     * The five numbers are set together, so they describe the same device.
     */
    public void setUSBInfo(int vendorID, int productID, int fd, int busNum, int devAddr) {
        this.vendorID = vendorID;
        this.productID = productID;
        this.fd = fd;
        this.busNum = busNum;
        this.devAddr = devAddr;
    }

    public void setInEndpoint(UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    public void setUSBDevConn(UsbDeviceConnection usbDevConn) {
        this.usbDevConn = usbDevConn;
    }

    public int getVendorID() {
        return vendorID;
    }

    public int getProductID() {
        return productID;
    }

    public int getFD() {
        return fd;
    }

    public int getBusNum() {
        return busNum;
    }

    public int getDevAddr() {
        return devAddr;
    }

    /**
     * The IN endpoint's address, 0 before an open.
     */
    public int getInEndPointAddr() {
        return inEndpoint == null ? 0 : inEndpoint.getAddress();
    }

    public int getOutEndPointAddr() {
        // 0 before an open, like the IN address.
        return outEndpoint == null ? 0 : outEndpoint.getAddress();
    }
}
