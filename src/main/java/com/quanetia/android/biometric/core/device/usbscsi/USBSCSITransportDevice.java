/*
 * Opens and drives USB devices that expose a SCSI mass-storage interface, found by the vendor and
 * product IDs held in parameters. init scans the attached devices into a filtered list, and
 * open(index) turns one entry into a USBSCSIHandler stored at the same index. That handler has its
 * bulk endpoints and connection set, and its serial string read. control, controlEx, read and
 * write then delegate to the handler at an index, and the overloads without an index use the index
 * of the last successful open. Control failures in a row raise the flag that isConnectExcepted
 * reports. mZKUSBHOSTAPIService is shared across opens and holds the last matched device's
 * details, which getConnectionService exposes and reset uses. close, free and destroy tear this
 * state down in increasing scope.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.quanetia.android.biometric.ZKUSBDeviceCtl;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.device.usbhid.exception.USBHIDTransportException;
import com.quanetia.android.biometric.core.device.usbscsi.exception.USBSCSITransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handle the USB transport operation implement class
 */
public class USBSCSITransportDevice extends TransportDevice {

	// START: The following are private constants for the class
	// The default interface should use for the USB FPScanner
	private static final int INTERFACE_SUBCLASS = 0x06;
	/**
	 * Together with the mass-storage class check in startUSBHandler, subclass 0x06 and protocol
	 * 0x50 select a SCSI transparent command set interface using bulk-only transport, the standard
	 * USB mass storage pairing.
	 */
	private static final int INTERFACE_PROTOCOL = 0x50;
    // Max ctl exception count
	static final int MAX_CTL_EXCEPT_CNT = 10;
	// START: The following are private members for the class
	// List of USBHandlers.
	private List<USBSCSIHandler> usbHandlerList = new ArrayList<USBSCSIHandler>();
	// Filter list of USB devices which meet the specified VID/PID
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
	/**
	 * Set once control failures run past MAX_CTL_EXCEPT_CNT in a row, and cleared by any
	 * successful control or controlEx.
	 */
	private boolean mbConnectExcept = false;
	/**
	 * Counts failed control transfers in a row and is reset to zero on success. The check uses
	 * post-increment, so the flag is set on the twelfth failure in a row: failures one to eleven
	 * see the values 0 to 10, which are not above 10.
	 */
	private int mCtlExceptCnt = 0;
	/**
	 * Last interface that matched in startUSBHandler, and the one claimed on the connection.
	 */
	private UsbInterface mUsbInterface = null;
	/**
	 * Each successful interface match overwrites its VID, PID, file descriptor, bus and device
	 * numbers and endpoints.
	 */
	private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();

	// END: The following are private members for the class
    int getString_descriptor(USBSCSIHandler usbHandler,byte desc_index, short langid, byte[] data, int length) {
    	// Standard GET_DESCRIPTOR request. Request type 0x80 is device-to-host and request 0x06,
    	// and the value puts descriptor type 3 (string) in the high byte and the index in the low
    	// byte, so index 3 gives 0x0303. Returns the handler's transfer result, a byte count or a
    	// negative value, with a one second timeout.
    	return usbHandler.control(0x80, 0x06, desc_index | 0x300, langid, data, length,1000);
    }

	/**
	 * Reads string descriptor desc_index as ASCII in two requests: first index 0 to learn the
	 * first supported language ID, then the string itself in that language. Any failed check
	 * returns an empty string, so callers never get null.
	 */
	private String getUsbdescriptor_ascii(USBSCSIHandler usbHandler,byte desc_index) {
		String retData = "";
		byte[] buf = new byte[256];
		int ret, di, si;
		int langid;

		/* Asking for the zero'th index is special - it returns a string
		 * descriptor that contains all the language IDs supported by the
		 * device. Typically there aren't many - often only one. The
		 * language IDs are 16 bit numbers, and they start at the third byte
		 * in the descriptor. There's also no point in asking for more than
		 * 255 bytes of descriptor - the device can't send more than that.
		 */

		ret = getString_descriptor(usbHandler,(byte) 0, (short) 0, buf, 256);

		// A language-ID descriptor needs at least 4 bytes: length, type and one 16-bit ID.
		if (ret < 4) {
			LogHelper.e("getUsbdescriptor_ascii failed, ret:" + ret);
			return retData;
		}
		// The first language ID is little-endian in bytes 2 and 3.
		langid = buf[2] | (buf[3] << 8);

		ret = getString_descriptor(usbHandler,desc_index, (short) langid, buf, 256);
		if (ret < 0) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + ret);
			return retData;
		}
		/* Check to make sure the descriptor is of type 3 */
		if (buf[1] != 3) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
			return retData;
		}

		/* If the descriptor is longer than we have is an error */
		if (buf[0] > ret) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
			return retData;
		}
		/* Convert the UTF-16LE string to ASCII */
		di = 0;
		byte[] data = new byte[128];
        // Byte 0 is the descriptor length, and the characters are 2-byte UTF-16LE units from byte
        // 2 on. The low byte is kept when the high byte is zero, else '?' is stored, and at most
        // 127 characters are kept. For example, 0x0A 0x03 'A' 0 'B' 0 'C' 0 'D' 0 gives si = 2, 4,
        // 6, 8 and the string "ABCD".
        for (si = 2; si < buf[0] && di < 127; si += 2) {
            if (buf[si + 1] != 0)	/* Non-Latin1 */
            	data[di++] = '?';
            else			/* Ordinary Latin 1 case */
            	data[di++] = buf[si];
        }
        LogHelper.i("getUsbdescriptor_ascii2 data length:" + di);
        retData = new String(data, 0, di);
        return retData;
	}


	// Context of the USB application
	private Context mContext = null;
	
	public USBSCSITransportDevice(Context context) {
		super(context);
	}

	@Override
	public int init() throws USBSCSITransportException {
		// With no context, the application context is fetched, so init still works after destroy
		// has nulled the context.
		if (context == null) {
			context = ToolUtils.getApplicationContext();
			if (context == null) {
				throw USBSCSITransportException.initUSBDeviceFailed();
			}
		}
		// Both lists are rebuilt on each init, so the indexes used by open, read and write refer
		// to the order of this latest scan.
		usbHandlerList.clear();
		filterUSBDeviceList.clear();
		filterUSBDevice();
		
		int usbCount = countValidDevice();
		// Finding no matching device is an error, not a zero return.
		if (usbCount <=0) {
			throw USBSCSITransportException.initUSBDeviceFailed();
		}
		LogHelper.i("found " + usbCount + " devices");
		return usbCount;
	}

	// Within the class, we can use it to check user permissions
	private final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usbscsi.USB_PERMISSION";
	// Within the class, we can check the user permissions, the receiving condition information
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// Only logs the permission outcome and changes no state here.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						LogHelper.i("have permission!");
					} else {
						LogHelper.e("not permission!");
					}
				}
			}
		}
	};
	
	// Request permission to use of USB devices
	private void requestPermission(UsbDevice usbDevice) {
		mContext = this.context;

		// Gets the UsbManager instance
		UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction(ACTION_USB_PERMISSION);
	    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	    // The receiver is registered again on every call.
	    mContext.registerReceiver(mUsbReceiver,filter);	   
	    // UsbManager.requestPermission returns without waiting for the user, whose answer arrives
	    // later as an ACTION_USB_PERMISSION broadcast.
	    if (!usbManager.hasPermission(usbDevice)){
	    	LogHelper.i("need request permission...");
	    	Intent intent = new Intent(ACTION_USB_PERMISSION);
	    	PendingIntent mIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
	    	usbManager.requestPermission(usbDevice,mIntent);   
	    }
	    else {
	    	LogHelper.i("has permission...");
	    }
	}

	// According to the VID and PID within the class to filter out the specified USB device
	private void filterUSBDevice() {
		Map<String, UsbDevice> usbDeviceList = USBSCSIHandler.getUSBDeviceList(context); // Android android.hardware.UsbDevice obtained in the USB list
		// Both values must be present in parameters as Integer, since unboxing a missing entry
		// throws NullPointerException.
		int filterVID = (Integer)parameters.get("param.key.vid");
		int filterPID = (Integer)parameters.get("param.key.pid");

		UsbDevice usbDevice = null;
		int vid = 0;
		int pid = 0;
		for (Iterator<UsbDevice> iter = usbDeviceList.values().iterator(); iter.hasNext();){
			usbDevice = iter.next();
			vid = usbDevice.getVendorId();
			pid = usbDevice.getProductId();
			
			// Matching devices are kept in the map's iteration order, and that order fixes the
			// index each one gets.
			if (vid == filterVID && pid == filterPID){
				filterUSBDeviceList.add(usbDevice);
				LogHelper.w("This usb device confirms with specific [VID=" + filterVID + ", PID=" + filterPID + "]"
						+ "\nDevice info: " + usbDevice.toString());
			}
			else {
				LogHelper.w("Those usb device don't confirm with specific [VID=" + filterVID + ", PID=" + filterPID + "]" 
						+ "\nDevice info: " + usbDevice.toString());
			}
		}
	}
	
	
	public int countValidDevice() {
		return filterUSBDeviceList.size();
	}

	
	@Override 
	public void open(int index) throws USBSCSITransportException {
		// validate the index to open the specific USB deviceid
		if (index >= countValidDevice()) {
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBSCSITransportException.openInvaliedUSBDevice();
		}
		if (!startUSBHandler(index)) {
			throw USBSCSITransportException.openUSBDeviceFailed();
		}
	}
	
	
	private boolean startUSBHandler(int index) {
		boolean isOpenSussess = false;
		UsbDevice usbDevice = filterUSBDeviceList.get(index);
		if (usbDevice == null) {
			LogHelper.e("invalid device!");
			return isOpenSussess;
		}
		requestPermission(usbDevice);
		UsbDeviceConnection usbDeviceConnection = USBSCSIHandler.getUsbManager(context).openDevice(usbDevice);
		if (usbDeviceConnection == null) {
			LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
			return isOpenSussess;
		}
		USBSCSIHandler usbHandler = new USBSCSIHandler(context);
		/*
		 * you can use lsusb -v on your usb interface class 08 is USB
		 * MASS Storage Device
		 */		
		if (usbDevice.getInterfaceCount() <= 0) {
			LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
			return isOpenSussess;
		}
		UsbInterface usbInterface = null;
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			usbInterface = usbDevice.getInterface(i);
			LogHelper.i("found usb interface: " + usbInterface);
			// Every interface is tested and the loop does not stop at a match. A later matching
			// interface with both bulk endpoints overwrites the endpoints, service info and
			// mUsbInterface taken from an earlier one.
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
					&& usbInterface.getInterfaceSubclass() == INTERFACE_SUBCLASS
					&& usbInterface.getInterfaceProtocol() == INTERFACE_PROTOCOL
					) {
				UsbEndpoint epIN  = null;
				UsbEndpoint epOUT = null;
				int epCount = usbInterface.getEndpointCount();
				if (epCount != 2)
					LogHelper.w("inteface endpoint count != 2");
				// Only bulk endpoints are taken, split by direction. If there are more than two,
				// the last one of each direction wins.
				for (int j = 0; j < epCount; j++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(j);
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) // findbulk endpoint
					{
						if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) { // find the out endpoint
							epOUT = endpoint;
						} else { // find the in endpoint
							epIN = endpoint;
						}
					}
				}
				LogHelper.w("inteface inEndpoint:" + epIN + ",outEndpoint:" + epOUT);
				// An interface without both bulk directions is skipped and leaves any earlier
				// values in place.
				if (epIN == null || epOUT == null) // only if bulk transfer both the
					continue;

				String deviceName = usbDevice.getDeviceName();
				String[] deviceStrings = null;
				if (!TextUtils.isEmpty(deviceName)) {
					deviceStrings = deviceName.split("/");
				}
				int busnum = 0;
				int devnum = 0;
				if (deviceStrings != null) {
					// Android device names end in the bus and device numbers, so
					// /dev/bus/usb/001/005 gives busnum 1 and devnum 5. Both stay 0 when the name
					// is empty.
					busnum = Integer.parseInt(deviceStrings[deviceStrings.length - 2]);
					devnum = Integer.parseInt(deviceStrings[deviceStrings.length - 1]);
				}
				mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(),
						usbDeviceConnection.getFileDescriptor(), busnum, devnum);
				// Interface suitable for the USB endpoint settings
				usbHandler.setInEndpoint(epIN);
				usbHandler.setOutEndpoint(epOUT);
				// The service copies the handler's endpoints so that reset can use their addresses
				// later.
				mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
				mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
				mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
				mUsbInterface = usbInterface;
			} else {
				LogHelper.w("device interface not suitable!");
				continue;
			}
		}
		/**
		 * here must support both the
		 * otherwise return false
		 * and more may cause some other problems
		 */
		if ((usbHandler.getInEndpoint() == null)
			|| (usbHandler.getOutEndpoint() == null)) {
			LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
			return isOpenSussess;
		}
		boolean bForce = true;
		// Forcing the claim lets Android detach a kernel driver already bound to the interface.
		usbDeviceConnection.claimInterface(mUsbInterface, bForce);
		usbHandler.setUsbDeviceConnection(usbDeviceConnection);
		// The stored index makes the overloads without an index act on this most recently opened
		// device.
		USBSCSIHandler.setCurrentDeviceIndex(index);
		setHandlerAt(usbHandlerList, index, usbHandler);
		// Index 3 is read after the connection is set on the handler, because the descriptor
		// request goes through it. A failure gives an empty serial, not a failed open.
		String strSerialNumber = getUsbdescriptor_ascii(usbHandler, (byte)3);
		usbHandler.setStrSerialNumber(strSerialNumber);
		isOpenSussess = true;
		LogHelper.i("Open usb device " + index + " OK");
		return isOpenSussess;
	}

	
	@Override 
	public void control(int index, byte[] ctrl, int size, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start control USB device " + index);
		// An empty list means nothing was opened, and a null slot means that index was freed.
		if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) { // If usbHandlerList sizes for the following reasons 0, prove no open the device
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(ctrl, size)) {
			throw USBSCSITransportException.invalidBufferLength();
		}
		if (ctrl != null && ctrl.length > 0) {
			ToolUtils.outputHexString(ctrl);
		}
		// Only a negative result counts as failure; zero is accepted.
		int ret = usbHandlerList.get(index).control(ctrl, size, timeout);
		if (ret < 0) {
			if(mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
				mbConnectExcept = true;
			}
			LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
			throw USBSCSITransportException.controlUSBDeviceFailed(ret);
		}
		// Any success clears the failure run, so only failures in a row can set the flag.
		mbConnectExcept = false;
		mCtlExceptCnt = 0;
	}
	
	public void control(byte[] ctrl, int size, int timeout) throws USBSCSITransportException {
		control(USBSCSIHandler.getCurrentDeviceIndex(), ctrl, size, timeout);
	}
	
	@Override 
	public void controlEx(int index, int requestType,int request, int value,int index2, byte[] ctrl, int size, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start control USB device Extension" + index);
		if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) { // If usbHandlerList sizes for the following reasons 0, prove no open the device
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(ctrl, size)) {
			throw USBSCSITransportException.invalidBufferLength();
		}
		if (ctrl != null && ctrl.length > 0) {
			ToolUtils.outputHexString(ctrl);
		}
		// Same checks and failure counting as control, but the caller supplies the setup fields of
		// the handler's control transfer.
		int ret = usbHandlerList.get(index).control(requestType, request, value, index2, ctrl, size, timeout);
		if (ret < 0) {
			if(mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
				mbConnectExcept = true;
			}
			LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
			throw USBSCSITransportException.controlUSBDeviceFailed(ret);
		}
		mbConnectExcept = false;
		mCtlExceptCnt = 0;
	}
	
	public void controlEx(int requestType,int request, int value,int index, byte[] ctrl, int size, int timeout) throws USBSCSITransportException {
		controlEx(USBSCSIHandler.getCurrentDeviceIndex(), requestType, request, value, index, ctrl, size, timeout);
	}	
	
	// Verify the incoming parameter size is the actual length of the buffer is less
	private boolean isValidBufferLength(byte[] dataBuffer, int size) throws USBSCSITransportException {
		boolean isSussess = true;
		// A null buffer passes. Only a non-null buffer shorter than size fails, for example length
		// 8 with size 10.
		if (dataBuffer != null && dataBuffer.length < size) {
			isSussess = false;
			LogHelper.e("Buffer length is less than specified length!");
		}
		return isSussess;
	}

	
	@Override 
	public int read(int index, byte[] data, int size, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start read USB device " + index + ",length=" + size);
		if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(data, size)) {
			throw USBSCSITransportException.invalidBufferLength();
		}
		int ret = -1;
		long lStartStamp = System.currentTimeMillis();
		// Retries while the read gives zero or less and fewer than timeout milliseconds have
		// passed, sleeping 10 ms between tries. An interrupt is logged and the loop keeps going.
		// With timeout 500, a device that answers after 120 ms ends the loop with a positive
		// count.
		while ( ((ret = usbHandlerList.get(index).read(data, size, timeout)) <=0 )
				&& ((Math.abs(System.currentTimeMillis() - lStartStamp)) < timeout)) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Callers never see a negative value: a final -1 and any other non-positive result both
		// become 0, so 0 means nothing was read.
		if (ret == -1) {
			LogHelper.w("Read USB device " + index + " timout!");
			ret = 0;
		}
		else if (ret <= 0) {
			LogHelper.e("Read USB device " + index + " failed!" + "Android UsbDeviceConnection return ret is " + ret);
			ret = 0;
		}
		else {
			ToolUtils.outputHexString(data, 0, ret);
		}
		return ret;
	}
	
	public int read(byte[] data, int size, int timeout) throws USBSCSITransportException {
		return read(USBSCSIHandler.getCurrentDeviceIndex(), data, size, timeout);
	}	
	

	
	@Override 
	public void write(int index, byte[] data, int size,int timeout)	throws USBSCSITransportException {
		LogHelper.d("Start write USB device " + index);
		if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(data, size)) {
			throw USBSCSITransportException.invalidBufferLength();
		}
		ToolUtils.outputHexString(data, 0, size);
		int ret = usbHandlerList.get(index).write(data, size, timeout);
		// Unlike control, a zero-byte write is treated as failure.
		if (ret <= 0) {
			LogHelper.e("Write USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is " + ret);
			throw USBSCSITransportException.writeUSBDeviceFailed(ret);
		}
	}
	
	public void write(byte[] data, int size,int timeout)
			throws USBSCSITransportException {
		write(USBSCSIHandler.getCurrentDeviceIndex(), data, size, timeout);
	}	
	
	@Override 
	public void close(int index) throws USBSCSITransportException {
		// Closing an index outside the list is reported as error -9, and with an empty list
		// nothing is done.
		if (usbHandlerList.size() > 0) {
			try {
				// close leaves the handler in the list; only free empties its place.
				USBSCSIHandler usbHandler = usbHandlerList.get(index);
				if (usbHandler != null) {
					usbHandler.close();
				}
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! Your invalid index is " + index);
				throw USBSCSITransportException.closeUSBTransportException(-9);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to close");
		}
	}

	
	@Override 
	public void free(int index) throws USBSCSITransportException {
		// An index outside the list is reported as error -10.
		if (usbHandlerList.size() > 0) {
			try {
				// The place stays, empty, so that later devices keep their index.
				usbHandlerList.set(index, null);
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to free! Your invalid index is " + index);
				throw USBSCSITransportException.freeUSBDeviceFailed(-10);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to free");
		}
	}

	
	@Override 
	public void destroy() {
		if (usbHandlerList.size() > 0) {
			// Handlers are closed before the list is cleared, and freed slots hold null and are
			// skipped.
			for (USBSCSIHandler usbHandler : usbHandlerList) {
				if (usbHandler != null) {
					usbHandler.close();
				}
			}
			usbHandlerList.clear();
		}
		USBSCSIHandler.reset();
		filterUSBDeviceList.clear();

		// With context null, a later init falls back to the application context. filterUSBDevice
		// reads parameters, so a later init needs them set again.
		parameters = null;
		context = null;
	}

	
	@Override 
	public TransportType getType() {
		return TransportType.USBSCSI;
	}

	@Override
	public Object getConnectionService() {
		// Returns the one shared service, which describes the last opened device whatever index
		// the caller uses.
		return mZKUSBHOSTAPIService;
	}

	@Override
	public void setCtlRetryFlag(boolean bFlag) {

	}
	
	@Override
	public String getSerialNumber(int index) {
		// Gives an empty string when nothing is open or the slot was freed.
		return usbHandlerList.size() > 0 && usbHandlerList.get(index) != null?usbHandlerList.get(index).getStrSerialNumber():"";
	}

	
	@Override 
	public boolean isConnectExcepted() {
		return mbConnectExcept;
	}
	
	@Override 
	public void reset2(int index) throws BiometricTransportException{
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }
        // Host-to-device vendor request: request type 0x40, request 0xF0, value 0 and index 0x30,
        // with no data stage.
        int iRequestType = 0x40;
        int iRequest = 0xF0;
        int iValue = 0x0000;
        int iIndex = 0x0030;
        byte[] pData = null;
        int iSize = 0;
        int iTimeout = 1000; // wait atmost 1000 mSec
	    controlEx(index, iRequestType,iRequest, iValue,iIndex, pData, iSize, iTimeout);
	}

	@Override
	public void reset(int index) throws USBSCSITransportException {
		// The index is not used. The reset acts on the device details last stored in the shared
		// service by startUSBHandler.
		ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(),
				mZKUSBHOSTAPIService.getProductID(),
				mZKUSBHOSTAPIService.getFD(),
				mZKUSBHOSTAPIService.getBusNum(),
				mZKUSBHOSTAPIService.getDevAddr(),
				mZKUSBHOSTAPIService.getInEndPointAddr(),
				mZKUSBHOSTAPIService.getOutEndPointAddr());
	}
}
