/*
 * Finds attached USB devices that match the configured VID and PID, opens one as a HID device over
 * a pair of interrupt endpoints, and moves bytes to and from it through USBHIDHandler objects kept
 * in a list indexed like the matched-device list. init must come first because it builds the
 * matched-device list. open(index) then asks for permission, opens the connection, picks the
 * endpoints, fills mZKUSBHOSTAPIService with bus and endpoint details, reads the serial string and
 * stores the handler. control, controlEx, read and write look the handler up by index, and the
 * overloads without an index use the index recorded by the most recent successful open. Failed
 * control transfers in a row are counted across both control paths to flag a broken connection,
 * and destroy closes every handler and drops context and parameters.
 */
package com.quanetia.android.biometric.core.device.usbhid;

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
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Per-instance state is shared by all indices: the failure counter, the connection service and the
 * claimed interface describe whichever device was opened last.
 */
public class USBHIDTransportDevice extends TransportDevice {
    /**
     * Interface protocol.
     */
    private static final int INTERFACE_PROTOCOL = 0x50;
    /**
     * Interface sub class.
     */
    private static final int INTERFACE_SUBCLASS = 0x06;
    /**
     * {@link USBHIDHandler} list.
     */
    private List<USBHIDHandler> usbHandlerList = new ArrayList<USBHIDHandler>();
    /**
     * Valid device list,contains {@link UsbDevice}
     */
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
    /**
     * Set once more than MAX_CTL_EXCEPT_CNT control failures occur without a success in between;
     * it is cleared by the next successful control transfer and reported by isConnectExcepted.
     */
    private boolean mbConnectExcept = false;
    /**
     * Counts failed control transfers in a row; control and controlEx share it, and any success
     * resets it to zero.
     */
    private int mCtlExceptCnt = 0;
    static final int MAX_CTL_EXCEPT_CNT = 10;

    /**
     * startUSBHandler fills this with the vendor and product IDs, file descriptor, bus and device
     * numbers and endpoints of the last opened device; reset and getConnectionService read it
     * back.
     */
    private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();

    /**
     * Holds the HID interface chosen in startUSBHandler, which is claimed once both endpoints are
     * known.
     */
    private UsbInterface mUsbInterface = null;

    private Context mContext = null;
    /**
     * The same action string is used for the PendingIntent and for the receiver filter, so the
     * permission answer reaches mUsbReceiver.
     */
    private final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usbscsi.USB_PERMISSION";

    public USBHIDTransportDevice(Context context) {
        super(context);
    }

    /**
     * Issues a standard GET_DESCRIPTOR request: 0x80 is a device-to-host standard request, 0x06 is
     * GET_DESCRIPTOR, and the high byte 0x03 of wValue selects a string descriptor whose index is
     * desc_index. It returns the handler's result, either bytes received or a negative value,
     * using a 1000 ms timeout.
     */
    int getString_descriptor(USBHIDHandler usbHandler, byte desc_index, short langid, byte[] data, int length) {
        return usbHandler.control(0x80, 0x06, 0x03 << 8 | desc_index, langid, data, length, 1000/*default_timeout*/);
    }

    /**
     * Reads string descriptor desc_index and turns it into ASCII; any failed step logs and falls
     * out of the do-while, so the method returns the empty string.
     */
    private String getUsbdescriptor_ascii(USBHIDHandler usbHandler, byte desc_index) {
        String rtnStr = "";
        int rtn = 0;
        byte[] data = new byte[256];

        do {
            // Descriptor zero lists the supported language IDs; at least 4 bytes are needed to
            // hold the length, the type and the first ID.
            rtn = getString_descriptor(usbHandler, (byte) 0, (short) 0, data, 256);
            if (rtn < 4) {
                LogHelper.e("getUsbdescriptor_ascii failed, ret:" + rtn);
                break;
            }
            // The first language ID sits little-endian in bytes 2 and 3, so 0x09, 0x04 gives
            // 0x0409, and it is passed as wIndex for the second request.
            int langid = ((data[3] << 8) | data[2]);
            rtn = getString_descriptor(usbHandler, desc_index, (short) langid, data, 256);
            if (rtn < 0) {
                LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + rtn);
                break;
            }

            // Byte 1 is bDescriptorType, which must be 3 for a string descriptor.
            if (data[1] != 0x03) {
                LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
                break;
            }
            // Byte 0 is bLength, which may not claim more bytes than the transfer returned.
            if (data[0] > rtn) {
                LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
                break;
            }
            // Holds at most 127 characters, and the loop walks UTF-16 units from byte 2 up to
            // bLength. For example, bytes 8, 3, 'A', 0, 'B', 0, 'C', 0 give "ABC", and any unit
            // whose high byte is nonzero becomes a single '?'.
            byte buffer[] = new byte[128];
            int j = 0;
            // UTF-16LE descriptor to ASCII, non-ASCII characters become '?'
            for (int i = 2; i < data[0] && j < (buffer.length - 1); i += 2) {
                if (data[i + 1] != 0) {
                    buffer[j++] = '?';
                } else {
                    buffer[j++] = data[i];
                }
            }

            LogHelper.i("getUsbdescriptor_ascii2 data length:" + j);
            return new String(buffer, 0, j);
        } while (false);

        return rtnStr;
    }

    /**
     * Resolves a context, falling back to the application context, then rebuilds the
     * matched-device list and returns how many devices match. Zero matches throws, so open is only
     * reached when at least one device matched.
     */
    @Override
    public int init() throws USBHIDTransportException {
        // Application context was set before calling init method.
        if (context == null) {
            // Maybe context wants to get application context implicitly. Let's
            // try.
            if ((context = ToolUtils.getApplicationContext()) == null) {
                // Complain
                throw USBHIDTransportException.initUSBDeviceFailed();
            }
        }

        // Both lists are cleared so that indices from an earlier init never mix with the new
        // device order.
        usbHandlerList.clear();
        filterUSBDeviceList.clear();

        filterUSBDevice();

        int usbCount = countValidDevice();
        if (usbCount <= 0) {
            throw USBHIDTransportException.initUSBDeviceFailed();
        }

        LogHelper.i("found " + usbCount + " devices");
        return usbCount;
    }

    /**
     * Registers mUsbReceiver on every call. If the app lacks permission, it sends an asynchronous
     * request whose answer arrives later as a broadcast; the method returns at once and does not
     * wait for that answer.
     */
    private void requestPermission(UsbDevice usbDevice) {
        mContext = this.context;
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        if (!manager.hasPermission(usbDevice)) {
            LogHelper.i("need request permission...");
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            PendingIntent mIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            manager.requestPermission(usbDevice, mIntent);
        } else {
            LogHelper.i("has permission...");
        }
    }

    /**
     * Only logs the granted flag from the permission broadcast; the result changes no state in
     * this class.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean usbAccessory = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (usbAccessory) {
                        LogHelper.i("have permission!");
                    } else {
                        LogHelper.e("not permission!");
                    }
                }
            }
        }
    };

    /**
     * Keeps only devices whose vendor and product IDs both equal the "param.key.vid" and
     * "param.key.pid" entries of parameters, which must hold Integer values before init. The
     * iteration order of the system's device map decides each device's index.
     */
    private void filterUSBDevice() {
        Map<String, UsbDevice> usbDeviceList = USBHIDHandler.getUSBDeviceList(context);
        int vid = (int) parameters.get("param.key.vid");
        int pid = (int) parameters.get("param.key.pid");
        int vid_usbdevice = 0;
        int pid_usbdevice = 0;
        for (Iterator<UsbDevice> iterator = usbDeviceList.values().iterator(); iterator
                .hasNext(); ) {
            UsbDevice usbDevice = iterator.next();

            vid_usbdevice = usbDevice.getVendorId();
            pid_usbdevice = usbDevice.getProductId();

            if (vid_usbdevice == vid && pid_usbdevice == pid) {
                filterUSBDeviceList.add(usbDevice);
                LogHelper.w("This usb device confirms with specific [VID=" + vid + ", PID=" + pid + "]\n" + "Device info: " + usbDevice.toString());
            } else {
                LogHelper.w("Those usb device don't confirm with specific [VID=" + vid + ", PID=" + pid + "]\n" + "Device info: " + usbDevice.toString());
            }
        }
    }

    /**
     * Returns the number of devices matched by the last init; valid indices for open run from 0 to
     * this value minus one.
     */
    public int countValidDevice() {
        return filterUSBDeviceList.size();
    }

    /**
     * Rejects indices at or past the matched count, then delegates to startUSBHandler and turns a
     * false result into an exception.
     */
    @Override
    public void open(int index) throws USBHIDTransportException {
        // Check valid index
        if (index >= countValidDevice()) {
            LogHelper.e("Invalid usb device " + index + " !");
            throw USBHIDTransportException.openInvaliedUSBDevice();
        }

        if (!startUSBHandler(index)) {
            throw USBHIDTransportException.openUSBDeviceFailed();
        } // if open failed
    }

    /**
     * Start {@link USBHIDHandler} for next session.
     *
     * @param: index Index of {@link USBHIDHandler}
     * @return ---true Start {@link USBHIDHandler}successfully ---false
     * Start {@link USBHIDHandler} unsuccessfully
     */
    private boolean startUSBHandler(int index) {
        boolean result = true;

        UsbDevice usbDevice = filterUSBDeviceList.get(index);
        if (usbDevice == null) {
            LogHelper.e("invalid device!");
            return false;
        }

        requestPermission(usbDevice);
        // The device is opened straight after the permission call, whose answer arrives
        // asynchronously.
        UsbDeviceConnection usbDeviceConnection = USBHIDHandler.getUsbManager(context).openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            // Open failed
            LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
            return false;
        }

        USBHIDHandler usbHandler = new USBHIDHandler(context);
        if (usbDevice.getInterfaceCount() <= 0) {
            // Complain
            LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
            return false;
        }

        UsbInterface usbInterface = null;
        // Every interface is scanned. Each HID interface that has both interrupt endpoints
        // overwrites the values set by an earlier one, so the last such interface is the one used.
        for (int icnt = 0; icnt < usbDevice.getInterfaceCount(); icnt++) {
            usbInterface = usbDevice.getInterface(icnt);
            LogHelper.i("found usb interface: " + usbInterface);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_HID) {
                LogHelper.w("device interface not suitable!");
                continue;
            }

            // Get endpoints from interface
            int numEndpoints = usbInterface.getEndpointCount();
            // Any other endpoint count is only logged; the endpoint scan below still decides
            // whether the interface is used.
            if (numEndpoints != 2) {
                LogHelper.w("inteface endpoint count != 2");
            }

            UsbEndpoint inEndpoint = null;  // IN
            UsbEndpoint outEndpoint = null; // OUT
            for (int i = 0; i < numEndpoints; ++i) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                // Only interrupt endpoints are kept, and a later endpoint in the same direction
                // replaces an earlier one.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint;
                    } else {
                        inEndpoint = endpoint;
                    }
                }
            }
            LogHelper.w("inteface inEndpoint:" + inEndpoint + ",outEndpoint:" + outEndpoint);
            // An interface missing either direction is skipped and leaves earlier settings
            // untouched.
            if (outEndpoint == null || inEndpoint == null) {
                continue;
            }

            int busnum = 0;
            int devnum = 0;

            // Device name looks like /dev/bus/usb/<bus>/<device>
            String deviceName = usbDevice.getDeviceName();
            String[] split = null;
            if (!TextUtils.isEmpty(deviceName)) {
                split = deviceName.split("/");
            }
            if (split != null) {
                // The last two path parts are parsed as decimal, so "/dev/bus/usb/001/007" gives
                // busnum 1 and devnum 7; with an empty name both stay 0.
                busnum = Integer.parseInt(split[split.length - 2]);
                devnum = Integer.parseInt(split[split.length - 1]);
            }

            // Records the identity and file descriptor that reset later passes to
            // ZKUSBDeviceCtl.resetDevice.
            mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(), usbDeviceConnection.getFileDescriptor(), busnum, devnum);

            usbHandler.setInEndpoint(inEndpoint);
            usbHandler.setOutEndpoint(outEndpoint);
            mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
            mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
            mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);

            mUsbInterface = usbInterface;
        }

        // If no interface qualified, the handler never received endpoints and open fails.
        if (usbHandler.getInEndpoint() == null || usbHandler.getOutEndpoint() == null) {
            // Start USB handler failed
            LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
            result = false;
        }

        if (result) {
            // The second argument, true, asks Android to detach any kernel driver bound to the
            // interface before claiming it.
            usbDeviceConnection.claimInterface(mUsbInterface, true);
            // Open successfully
            usbHandler.setUsbDeviceConnection(usbDeviceConnection);
            // Stored as the default index for the control, read and write overloads that take no
            // index.
            USBHIDHandler.setCurrentDeviceIndex(index);
            setHandlerAt(usbHandlerList, index, usbHandler);
            // Read last because getUsbdescriptor_ascii sends control requests through the handler,
            // which needs its connection set first; on failure the serial is "".
            String strSerialNumber = getUsbdescriptor_ascii(usbHandler, (byte) 0x03);
            usbHandler.setStrSerialNumber(strSerialNumber);

            LogHelper.i("Open usb device " + index + " OK");

            // Open successfully
            result = true;
        } // if start usbhandler successfully
        return result;
    }

    /**
     * Sends bufSend through the handler's default control request. A negative result counts as a
     * failure and throws, while zero or more clears the failure state.
     */
    @Override
    public void control(int index, byte[] bufSend, int length, int timeoutMS) throws USBHIDTransportException {
        LogHelper.d("Start control USB device " + index);

        // Check if handler is null
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            // Invalid device to operate
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        // Confirm buffer
        if (!isValidBufferLength(bufSend, length)) {
            throw USBHIDTransportException.invalidBufferLength();
        }

        // A null or empty buffer is not hex-logged, but a null buffer still passes
        // isValidBufferLength and goes on to the handler.
        if (bufSend != null && bufSend.length > 0) {
            ToolUtils.outputHexString(bufSend);
        }

        int writeBytes = usbHandlerList.get(index).control(bufSend, length, timeoutMS);
        if (writeBytes < 0) {
            // Too many failed control transfers in a row mark the connection as broken
            if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
                // Because of the post-increment, the test sees the values 0 to 10 first and stays
                // false, so the flag is first set on the twelfth failure in a row.
                mbConnectExcept = true;
            }

            LogHelper.e("Control USB device " + index + " failed!\n" + "Android UsbDeviceConnection return ret is" + writeBytes);
            throw USBHIDTransportException.controlUSBDeviceFailed(writeBytes);
        } else {
            // A single success clears both the flag and the count.
            mbConnectExcept = false;
            mCtlExceptCnt = 0;
        }
    }

    /**
     * Uses the index stored by the most recent successful open.
     */
    public void control(byte[] bufSend, int length, int timeoutMS) throws USBHIDTransportException {
        control(USBHIDHandler.getCurrentDeviceIndex(), bufSend, length, timeoutMS);
    }

    /**
     * Applies the same validation, logging and failure counting as control, but passes the
     * caller's request type, request, value and index fields straight to the handler. Failures
     * here and in control add to the same counter.
     */
    @Override
    public void controlEx(int index, int requestType, int request, int value, int index2, byte[] bufSend, int length, int timeoutMS) throws USBHIDTransportException {
        LogHelper.d("Start control USB device Extension" + index);

        // Check if handler is null
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            // Invalid device to operate
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        // Confirm buffer
        if (!isValidBufferLength(bufSend, length)) {
            throw USBHIDTransportException.invalidBufferLength();
        }

        if (bufSend != null && bufSend.length > 0) {
            ToolUtils.outputHexString(bufSend);
        }

        int writeBytes = usbHandlerList.get(index).control(requestType, request, value, index2, bufSend, length, timeoutMS);
        if (writeBytes < 0) {
            // Too many failed control transfers in a row mark the connection as broken
            if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
                mbConnectExcept = true;
            }
            LogHelper.e("Control USB device " + index + " failed!\n" + "Android UsbDeviceConnection return ret is" + writeBytes);
            throw USBHIDTransportException.controlUSBDeviceFailed(writeBytes);
        } else {
            mbConnectExcept = false;
            mCtlExceptCnt = 0;
        }
    }

    /**
     * Follows the same index rule as the control overload without an index.
     */
    public void controlEx(int requestType, int request, int value, int index2, byte[] bufSend, int length, int timeoutMS) throws USBHIDTransportException {
        controlEx(USBHIDHandler.getCurrentDeviceIndex(), requestType, request, value, index2, bufSend, length, timeoutMS);
    }
    /**
     * Confirm buffer length.
     *
     * @param buffer The specific buffer
     * @param length  Specified length
     */
    private boolean isValidBufferLength(byte[] buffer, int length)
            throws USBHIDTransportException {
        boolean bValid = true;

        // A null buffer is accepted with any length; only a non-null array shorter than length
        // fails, for example 8 bytes with length 10.
        if (buffer != null && (buffer.length < length)) {// If real buffer
            // length is less than
            // specified length
            LogHelper.e("Buffer length is less than specified length!");
            bValid = false;
        } // if real buffer length is less than specified length
        return bValid;
    }

    /**
     * Every read first pulls a full 64-byte report into this shared buffer, whatever length the
     * caller asked for, and then copies out of it.
     */
    private byte[] bufRecv = new byte[64];

    /**
     * Polls the handler until it returns data or timeoutMS has passed, then returns the number of
     * bytes copied. Timeouts and errors both return 0 instead of throwing.
     */
    @Override
    public int read(int index, byte[] buffer, int length, int timeoutMS) throws USBHIDTransportException {
        LogHelper.d("Start read USB device " + index + ",length=" + length);

        // Check if handler is null
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        // Confirm buffer
        if (!isValidBufferLength(buffer, length)) {
            throw USBHIDTransportException.invalidBufferLength();
        }

        int readBytes = 0;
        // timeoutMS is passed to every attempt and also bounds the loop. Quick empty reads are
        // retried every 10 ms until the elapsed time reaches timeoutMS, and a negative elapsed
        // time counts by its magnitude.
        long startTick = System.currentTimeMillis();

        // Poll until data arrives or the timeout has elapsed
        for (;;) {
            readBytes = usbHandlerList.get(index).read(bufRecv, bufRecv.length, timeoutMS);

            if (readBytes > 0) {
                break;
            } else {
                //failed
                if (Math.abs(System.currentTimeMillis() - startTick) < timeoutMS) {
                    try {
                        // An interrupt is printed and the loop continues.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{

                    break;
                }
            }
        }

        // Only the last attempt's result is checked: -1 is logged as a timeout and other
        // non-positive values as failures.
        if (readBytes == -1) {// No data and already time out
            LogHelper.w("Read USB device " + index + " timout!");
            readBytes = 0;

        } else if (readBytes <= 0) {
            LogHelper.e("Read USB device " + index + " failed!" + "Android UsbDeviceConnection return ret is " + readBytes);
            readBytes = 0;

        } else if (readBytes > 0) {
            // At most length bytes are copied and counted; the rest of the report is dropped.
            readBytes = Math.min(readBytes, length);
            // For example, a 64-byte report with length 10 copies and returns 10. With a null
            // buffer the count is still returned but nothing is copied.
            if (buffer != null) {
                System.arraycopy(bufRecv, 0, buffer, 0, readBytes);
                ToolUtils.outputHexString(buffer, 0, readBytes);
            }
        }

        return readBytes;
    }

    public int read(byte[] buffer, int length, int timeoutMS) throws USBHIDTransportException {
        return read(USBHIDHandler.getCurrentDeviceIndex(), buffer, length, timeoutMS);
    }

    /**
     * A result of zero is treated as a failure, just like a negative one; nothing is returned on
     * success.
     */
    @Override
    public void write(int index, byte[] bufSend, int length, int timeoutMS) throws USBHIDTransportException {
        LogHelper.d("Start write USB device " + index);

        // Check if handler is null
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        // Confirm buffer
        if (!isValidBufferLength(bufSend, length)) {
            throw USBHIDTransportException.invalidBufferLength();
        } // if buffer length is valid
        // Logs exactly the first length bytes of the outgoing buffer.
        ToolUtils.outputHexString(bufSend, 0, length);

        int writeBytes = usbHandlerList.get(index).write(bufSend, length, timeoutMS);
        if (writeBytes <= 0) {
            LogHelper.e("Write USB device " + index + " failed!" + "\n" + "Android UsbDeviceConnection return ret is "
                          + writeBytes);
            throw USBHIDTransportException.writeUSBDeviceFailed(writeBytes);
        }
    }

    public void write(byte[] bufSend, int length, int timeoutMS) throws USBHIDTransportException {
        write(USBHIDHandler.getCurrentDeviceIndex(), bufSend, length, timeoutMS);
    }

    /**
     * Closes the handler but leaves it in the list, so getSerialNumber and the transfer methods
     * still find it at that index; only free clears the slot.
     */
    @Override
    public void close(int index) throws USBHIDTransportException {

        if (usbHandlerList.size() > 0) {
            try {
                // Close usb device, unless its place is empty
                USBHIDHandler usbHandler = usbHandlerList.get(index);
                if (usbHandler != null) {
                    usbHandler.close();
                }
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is " + index);
                throw USBHIDTransportException.closeUSBTransportException(-9);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        } // if have initialized devices
    }

    /**
     * Only nulls the slot and does not close the handler, so close is a separate step.
     */
    @Override
    public void free(int index) throws USBHIDTransportException {

        if (usbHandlerList.size() > 0) {
            try {
                // Free usb device, leaving its place so that later devices keep their index
                usbHandlerList.set(index, null);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is " + index);
                throw USBHIDTransportException.freeUSBDeviceFailed(-10);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to free");
        } // if have initialized devices
    }

    /**
     * Closes every remaining handler, empties both lists, calls USBHIDHandler.reset and nulls
     * parameters and context. A later init can recover a context by itself, but parameters must be
     * set again because filterUSBDevice reads the IDs from them.
     */
    @Override
    public void destroy() {

        // Close all if we still have opened USB handler
        if (usbHandlerList.size() > 0) {
            // If have, close it
            for (Iterator<USBHIDHandler> iterator = usbHandlerList.iterator(); iterator
                    .hasNext(); ) {
                USBHIDHandler usbHandler = iterator.next();
                if (usbHandler != null) {
                    usbHandler.close();
                }
            }
            usbHandlerList.clear();

        } // if have initialized devices

        USBHIDHandler.reset();

        // Clear port list
        filterUSBDeviceList.clear();

        parameters = null;
        context = null;
    }

    @Override
    public TransportType getType() {
        return TransportType.USBHID;
    }

    /**
     * Returns the service that startUSBHandler fills; it is created with this object and never
     * replaced.
     */
    @Override
    public Object getConnectionService() {
        return mZKUSBHOSTAPIService;
    }

    /**
     * Does nothing.
     *
     * @param:bFlag
     * @返回值：void
     */
    @Override
    public void setCtlRetryFlag(boolean bFlag) {
        //Do nothing

    }

    /**
     * Returns the serial string read during open, or "" if the list is empty or the slot was
     * freed.
     */
    @Override
    public String getSerialNumber(int index) {
        return usbHandlerList.size() > 0 && usbHandlerList.get(index) != null ? usbHandlerList.get(index).getStrSerialNumber() : "";
    }

    /**
     * True after repeated control failures, as described for mbConnectExcept; it turns false again
     * after any successful control transfer.
     */
    @Override
    public boolean isConnectExcepted() {
        return mbConnectExcept;
    }

    /**
     * Does not use index. It resets the device whose details were last stored in
     * mZKUSBHOSTAPIService, passing its IDs, descriptor, bus, address and endpoint addresses to
     * ZKUSBDeviceCtl.resetDevice.
     */
    @Override
    public void reset(int index) throws USBHIDTransportException {
        ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), mZKUSBHOSTAPIService.getProductID(), mZKUSBHOSTAPIService.getFD(),
                mZKUSBHOSTAPIService.getBusNum(), mZKUSBHOSTAPIService.getDevAddr(),
                mZKUSBHOSTAPIService.getInEndPointAddr(), mZKUSBHOSTAPIService.getOutEndPointAddr());
    }

    /**
     * Sends a vendor-type host-to-device control request (type 0x40) with no data stage through
     * controlEx, so a failure throws and counts toward the control failure counter.
     */
    @Override
    public void reset2(int index) throws BiometricTransportException {
        // Check if handler is null
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            // Invalid device to operate
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }
        controlEx(index, 0x40, 0xF0, 0x0, 0x30, null, 0, 1000);
    }

}
