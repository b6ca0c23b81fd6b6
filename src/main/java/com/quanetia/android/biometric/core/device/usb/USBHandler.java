/*
 * Wraps one Android USB device connection and its bulk IN and OUT endpoints so callers can send
 * control requests and do bulk reads and writes, with -1 returned when the connection or needed
 * endpoint is not set. Static state is shared by all instances: a UsbManager fetched lazily, the
 * last device map and a selected device index, all cleared by reset(). Each instance holds a
 * connection, endpoints, a serial number and integer connection settings that callers store and
 * read back. The connection and endpoints must be set before transfers, and close() releases the
 * connection so later transfers return -1.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

public class USBHandler {
	/**
	 * -1 means no device is selected; reset() restores this value.
	 */
	private static final int DEFAULT_DEVICE_INDEX = -1;
	private static UsbManager usbManager = null;
	private static Map<String, UsbDevice> usbDeviceList = null;
    /**
     * USB setup packet constants. Please refer to the USB specificaton for more details.
     */
    //Recipients
    protected static final int USB_RECIP_DEVICE    = 0x00;
    protected static final int USB_RECIP_INTERFACE = 0x01;
    protected static final int USB_RECIP_ENDPOINT  = 0x02;
    protected static final int USB_RECIP_OTHER     = 0x03;

    //Types
    protected static final int USB_TYPE_STANDARD   = (0x00 << 5);
    protected static final int USB_TYPE_CLASS      = (0x01 << 5);
    protected static final int USB_TYPE_VENDOR     = (0x02 << 5);
    protected static final int USB_TYPE_RESERVED   = (0x03 << 5);
	private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;
	private Context context = null;
	
	private UsbDeviceConnection usbDeviceConnection = null;
	private	UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	private String strSerialNumber = "";
	private int    nPid             = 0;
	private int    nVID             = 0;
	private int    nFd              = 0;
	private int    nInEndPoint      = 0;
	private int    nOutEndpoint     = 0;
	
	public USBHandler(Context context) {
		this.context = context;
	}

	public static void reset() {
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		usbDeviceList = null;
		usbManager = null;
	}
	
	/**
	 * Only stores the values for getUsbConnectionConfig; nothing here opens a device with them.
	 */
	public void setUsbConnectionConfig(int nVid, int nPid,int nFd, int nInEndPoint, int nOutEndpoint){
		this.nPid          = nPid;
		this.nVID          = nVid;
		this.nFd           = nFd;
		this.nInEndPoint   = nInEndPoint;
		this.nOutEndpoint  = nOutEndpoint;
	}
	
	/**
	 * Writes each value into index 0 of its array as an out-parameter; if any array is null none
	 * are written, and a zero-length array throws ArrayIndexOutOfBoundsException.
	 */
	public void getUsbConnectionConfig(int[] nVid, int[] nPid, int[] nFd, int[] nInEndPoint, int[] nOutEndpoint){
		if(nVid != null && nPid != null && nFd != null && nInEndPoint != null && nOutEndpoint != null) {
			nVid[0]         = this.nVID;
			nPid[0]         = this.nPid;
			nFd[0]          = this.nFd;
			nInEndPoint[0]  = this.nInEndPoint;
			nOutEndpoint[0] = this.nOutEndpoint;
		}
	}
	
	public static int getCurrentDeviceIndex() {
		return currentDeviceIndex;
	}

	public static void setCurrentDeviceIndex(int currentDeviceIndex) {
		USBHandler.currentDeviceIndex = currentDeviceIndex;
	}
	
	/**
	 * The first non-null result is cached, so later context arguments are ignored until reset()
	 * clears the cache.
	 */
	public static UsbManager getUsbManager(Context context){
		if (usbManager == null) {
			usbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
		}
		
		return usbManager;
	}
	
	/**
	 * Re-queries the device map on each call; if no manager is available it logs and returns the
	 * previous map, which is null before any successful call or after reset().
	 */
	public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
		if(getUsbManager(context) != null){
			usbDeviceList	= usbManager.getDeviceList();
		}else{
			LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
		}
		
		return usbDeviceList;
	} 
	
	public UsbDeviceConnection getUsbDeviceConnection() {
		return usbDeviceConnection;
	}

	public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
		this.usbDeviceConnection = usbDeviceConnection;
	}
	
	public UsbEndpoint getInEndpoint() {
		return inEndpoint;
	}

	public void setInEndpoint(UsbEndpoint inEndpoint) {
		this.inEndpoint = inEndpoint;
	}

	public UsbEndpoint getOutEndpoint() {
		return outEndpoint;
	}

	public void setOutEndpoint(UsbEndpoint outEndpoint) {
		this.outEndpoint = outEndpoint;
	}

	/**
	 * A null argument is ignored and the previous serial number is kept, so the getter never
	 * returns null.
	 */
	public void setStrSerialNumber(String strSerialNumber) {
		if(strSerialNumber != null) {
			this.strSerialNumber = strSerialNumber;
		}
	}

	public String getStrSerialNumber() {
		return strSerialNumber;
	}

	/**
	 * Returns -1 when no connection is set; otherwise returns controlTransfer's result, the byte
	 * count on success or a negative value on failure.
	 */
	public int control(int requestType, int request, int value, int index,
			byte[] buffer, int length, int timeout) {
		if(usbDeviceConnection == null){
			return -1;
		}
		return usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
	}
	
	/**
	 * Request type 0x40 has the direction bit clear and recipient bits 0, so this sends vendor
	 * request 250 host-to-device with value and index 0.
	 */
	public int control(byte[] buffer, int length, int timeout) {
		return control(USB_TYPE_VENDOR, 250, 0, 0, buffer, length, timeout);
	}

    /**
     * Needs both the IN endpoint and the connection; the result is the byte count read, or
     * negative on failure.
     */
    public int read(byte[] buffer, int length, int timeout) {
		if(inEndpoint == null || usbDeviceConnection == null){
			return -1;
		}
        return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length, timeout);
    }

    /**
     * Needs both the OUT endpoint and the connection; the result is the byte count written, or
     * negative on failure.
     */
    public int write(byte[] buffer, int length, int timeout) {
		if(outEndpoint == null || usbDeviceConnection == null){
			return -1;
		}
        return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length, timeout);
    }
	
	/**
	 * Nulling the field makes a second close() do nothing and makes later transfers return -1; the
	 * endpoints are kept and must be reset before reuse.
	 */
	public void close()	{
		if(usbDeviceConnection != null) {
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
	}
	
}
