/*
 * Finds attached readers whose VID and PID match the parameters, opens them by index and moves
 * bytes over their control and bulk endpoints. init must run first to fill the filtered device
 * list. open then claims the first interface with a bulk IN and a bulk OUT endpoint, stores a
 * handler at that device's index, and records the connection in the shared ZKUSBHOSTAPIService for
 * the native calls. control, read and write look the handler up by the same index, and failed
 * control transfers are counted to flag a broken connection. destroy closes the handlers and drops
 * the parameters and context.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.quanetia.android.biometric.ZKUSBDeviceCtl;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain bulk USB transport: a reader whose serial line runs over a bulk IN and a bulk OUT
 * endpoint. Its connection can be handed to the native SDK, and its line set by SetConfigUsb.
 */
public class USBTransportDevice extends TransportDevice {
    // Max ctl exception count
    static final int MAX_CTL_EXCEPT_CNT = 10;
    // CDC SET_LINE_CODING request and the size of its line coding structure
    private static final int SET_LINE_CODING = 0x20;
    /**
     * wLength of the request; the lineCoding array built in SetConfigUsb holds exactly these 7
     * bytes.
     */
    private static final int LINE_CODING_SIZE = 7;

    /**
     * Kept by the index of the device in filterUSBDeviceList; a place is null until that device is
     * opened and again after free.
     */
    private List<USBHandler> usbHandlerList = new ArrayList<USBHandler>();
    // Attached USB devices which meet the specified VID/PID
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
    /**
     * Set once control failures pass the limit, cleared by the next good transfer;
     * isConnectExcepted reports it.
     */
    private boolean mbConnectExcept = false;
    /**
     * Control failures in a row, across all devices of this transport.
     */
    private int mCtlExceptCnt = 0;
    /**
     * Interface claimed by the most recent open, whatever its index; SetConfigUsb sends its
     * request to it.
     */
    private UsbInterface mUsbInterface = null;
    /**
     * One instance for all devices: each open overwrites it, so reset and getConnectionService see
     * the device opened last.
     */
    private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();

    public USBTransportDevice(Context context) {
        super(context);
    }

    /**
     * Rebuilds the list on each call, so indexes from an earlier init stop holding. parameters
     * must be set with both keys, since unboxing a missing Integer throws a NullPointerException.
     */
    @Override
    public int init() throws USBTransportException {
        // Falls back to the application context when none was given.
        if (context == null && (context = ToolUtils.getApplicationContext()) == null) {
            throw USBTransportException.initUSBDeviceFailed();
        }
        usbHandlerList.clear();
        filterUSBDeviceList.clear();
        int filterVID = (Integer) parameters.get("param.key.vid");
        int filterPID = (Integer) parameters.get("param.key.pid");
        for (UsbDevice usbDevice : USBHandler.getUSBDeviceList(context).values()) {
            if (usbDevice.getVendorId() == filterVID && usbDevice.getProductId() == filterPID) {
                filterUSBDeviceList.add(usbDevice);
                LogHelper.w("This usb device confirms with specific [VID=" + filterVID + ", PID=" + filterPID + "]");
            }
        }
        // No match is an error rather than a count of 0, so a returned count is at least 1.
        if (filterUSBDeviceList.isEmpty()) {
            throw USBTransportException.initUSBDeviceFailed();
        }
        LogHelper.i("found " + filterUSBDeviceList.size() + " devices");
        return filterUSBDeviceList.size();
    }

    /**
     * An index past the list gives openInvaliedUSBDevice; a device that can't be opened or has no
     * usable interface gives openUSBDeviceFailed.
     */
    @Override
    public void open(int index) throws USBTransportException {
        if (index >= filterUSBDeviceList.size()) {
            LogHelper.e("Invalid usb device " + index + " !");
            throw USBTransportException.openInvaliedUSBDevice();
        }
        if (!startUSBHandler(index)) {
            throw USBTransportException.openUSBDeviceFailed();
        }
    }

    private boolean startUSBHandler(int index) {
        UsbDevice usbDevice = filterUSBDeviceList.get(index);
        // openDevice returns null when the device can't be opened.
        UsbDeviceConnection usbDeviceConnection = USBHandler.getUsbManager(context).openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
            return false;
        }
        USBHandler usbHandler = new USBHandler(context);
        // The first interface with a bulk IN and a bulk OUT endpoint is used.
        for (int i = 0; i < usbDevice.getInterfaceCount() && usbHandler.getInEndpoint() == null; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            UsbEndpoint epIN = null;
            UsbEndpoint epOUT = null;
            // Within one interface the last bulk endpoint of each direction is kept.
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOUT = endpoint;
                } else {
                    epIN = endpoint;
                }
            }
            // An interface with only one bulk direction is passed over; once a pair is set,
            // getInEndpoint is no longer null and the outer loop stops.
            if (epIN != null && epOUT != null) {
                usbHandler.setInEndpoint(epIN);
                usbHandler.setOutEndpoint(epOUT);
                mUsbInterface = usbInterface;
            }
        }
        if (usbHandler.getInEndpoint() == null) {
            LogHelper.e("Opening device " + index + " failed because no interface has bulk endpoints!");
            return false;
        }
        // Device names end in the bus and device numbers, as in /dev/bus/usb/001/002.
        int busnum = 0;
        int devnum = 0;
        String deviceName = usbDevice.getDeviceName();
        if (!TextUtils.isEmpty(deviceName)) {
            String[] deviceStrings = deviceName.split("/");
            // For "/dev/bus/usb/001/002" the last two parts are "001" and "002", giving busnum 1
            // and devnum 2; an empty name leaves both 0.
            busnum = Integer.parseInt(deviceStrings[deviceStrings.length - 2]);
            devnum = Integer.parseInt(deviceStrings[deviceStrings.length - 1]);
        }
        int fd = usbDeviceConnection.getFileDescriptor();
        // Overwrites the shared service with this device's numbers, used later by reset and the
        // native SDK.
        mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(), fd, busnum, devnum);
        mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
        mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
        mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
        // The handler keeps its own copy, which getUsbConnectionConfig returns for this index.
        usbHandler.setUsbConnectionConfig(usbDevice.getVendorId(), usbDevice.getProductId(), fd,
                usbHandler.getInEndpoint().getAddress(), usbHandler.getOutEndpoint().getAddress());

        // With force true, a kernel driver bound to the interface is detached before the claim.
        usbDeviceConnection.claimInterface(mUsbInterface, true);
        usbHandler.setUsbDeviceConnection(usbDeviceConnection);
        USBHandler.setCurrentDeviceIndex(index);
        // setHandlerAt pads with nulls, so opening device 2 into an empty list gives [null, null,
        // handler].
        setHandlerAt(usbHandlerList, index, usbHandler);
        // Read last, because the descriptor requests go through the connection set on the handler
        // just above.
        usbHandler.setStrSerialNumber(getSerialNumberDescriptor(usbHandler));
        LogHelper.i("Open usb device " + index + " OK");
        return true;
    }

    /**
     * String descriptor 3, the serial number, in the device's first language, as ASCII with '?'
     * for other characters; "" when the device has none.
     */
    private String getSerialNumberDescriptor(USBHandler usbHandler) {
        // 256 bytes covers any string descriptor, whose length field is a single byte.
        byte[] buf = new byte[256];
        // GET_DESCRIPTOR of string index 0, the language table
        int ret = usbHandler.control(0x80, 0x06, 0x300, 0, buf, buf.length, 1000);
        // The first language ID sits in bytes 2 and 3, so a reply under 4 bytes has none.
        if (ret < 4) {
            LogHelper.e("getSerialNumberDescriptor failed, ret:" + ret);
            return "";
        }
        // Little-endian: bytes 09 04 give 0x0409.
        int langid = (buf[2] & 0xff) | ((buf[3] & 0xff) << 8);
        // 0x303 asks for string index 3 in that language.
        ret = usbHandler.control(0x80, 0x06, 0x303, langid, buf, buf.length, 1000);
        // Rejects a short reply, a type byte other than 3 (string), or a length byte beyond what
        // was received.
        if (ret < 2 || buf[1] != 3 || (buf[0] & 0xff) > ret) {
            LogHelper.e("getSerialNumberDescriptor failed, ret:" + ret);
            return "";
        }
        StringBuilder serialNumber = new StringBuilder();
        // UTF-16LE pairs after the 2-byte header: a length byte of 10 gives i = 2, 4, 6, 8, four
        // characters, and a pair with a non-zero high byte becomes '?'.
        for (int i = 2; i + 1 < (buf[0] & 0xff); i += 2) {
            serialNumber.append(buf[i + 1] != 0 ? '?' : (char) buf[i]);
        }
        return serialNumber.toString();
    }

    /**
     * A place that was never opened or was freed throws operateInvalidUSBDevice; an index past a
     * non-empty list throws IndexOutOfBoundsException from get.
     */
    private USBHandler getHandler(int index) throws USBTransportException {
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            throw USBTransportException.operateInvalidUSBDevice();
        }
        return usbHandlerList.get(index);
    }

    // A null buffer passes, so control transfers with no data stage are allowed.
    private void checkBufferLength(byte[] buffer, int size) throws USBTransportException {
        if (buffer != null && buffer.length < size) {
            LogHelper.e("Buffer length is less than specified length!");
            throw USBTransportException.invalidBufferLength();
        }
    }

    // Counts a failed control transfer: the twelfth in a row marks the connection as broken, and
    // any good one clears it.
    private void checkControlResult(int index, int ret) throws USBTransportException {
        if (ret < 0) {
            if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
                mbConnectExcept = true;
            }
            LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
            // The exception's error code is the negative value the handler returned.
            throw USBTransportException.controlUSBDeviceFailed(ret);
        }
        mbConnectExcept = false;
        mCtlExceptCnt = 0;
    }

    @Override
    public void control(int index, byte[] ctrl, int size, int timeout) throws USBTransportException {
        USBHandler usbHandler = getHandler(index);
        checkBufferLength(ctrl, size);
        // The handler is looked up and the buffer checked before any transfer is made.
        checkControlResult(index, usbHandler.control(ctrl, size, timeout));
    }

    /**
     * index picks the device; index2 goes into the request itself, as SetConfigUsb's interface
     * number shows.
     */
    @Override
    public void controlEx(int index, int requestType, int request, int value, int index2, byte[] ctrl, int size, int timeout) throws USBTransportException {
        USBHandler usbHandler = getHandler(index);
        checkBufferLength(ctrl, size);
        checkControlResult(index, usbHandler.control(requestType, request, value, index2, ctrl, size, timeout));
    }

    /**
     * Retries every 10 ms until data comes or timeout ms have passed; returns 0 on a timeout.
     */
    @Override
    public int read(int index, byte[] data, int size, int timeout) throws USBTransportException {
        USBHandler usbHandler = getHandler(index);
        checkBufferLength(data, size);
        int ret;
        long lStartStamp = System.currentTimeMillis();
        // With timeout 500, tries repeat with 10 ms pauses until one returns a positive count or
        // 500 ms have passed since the start.
        while ((ret = usbHandler.read(data, size, timeout)) <= 0
                && Math.abs(System.currentTimeMillis() - lStartStamp) < timeout) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends only the current pause; waiting goes on until the deadline.
                e.printStackTrace();
            }
        }
        // A negative result is also reported as 0, so a caller sees a failed transfer and a
        // timeout alike.
        if (ret <= 0) {
            LogHelper.w("Read USB device " + index + " timout! ret is " + ret);
            return 0;
        }
        // Only the bytes received are logged.
        ToolUtils.outputHexString(data, 0, ret);
        return ret;
    }

    @Override
    public void write(int index, byte[] data, int size, int timeout) throws USBTransportException {
        USBHandler usbHandler = getHandler(index);
        checkBufferLength(data, size);
        ToolUtils.outputHexString(data, 0, size);
        // Only a result of 0 or less fails; a positive count smaller than size is accepted.
        int ret = usbHandler.write(data, size, timeout);
        if (ret <= 0) {
            LogHelper.e("Write USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is " + ret);
            throw USBTransportException.writeUSBDeviceFailed(ret);
        }
    }

    @Override
    public void close(int index) throws USBTransportException {
        // With no handler in the list this only logs; an index past a non-empty list throws with
        // code -9.
        if (usbHandlerList.size() > 0) {
            try {
                // close leaves the handler in the list; only free empties its place.
                USBHandler usbHandler = usbHandlerList.get(index);
                if (usbHandler != null) {
                    usbHandler.close();
                }
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is " + index);
                throw USBTransportException.closeUSBTransportException(-9);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }
    }

    @Override
    public void free(int index) throws USBTransportException {
        // An index past a non-empty list throws with code -10; freeing an empty place succeeds.
        if (usbHandlerList.size() > 0) {
            try {
                // The place stays, empty, so that later devices keep their index.
                usbHandlerList.set(index, null);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is " + index);
                throw USBTransportException.freeUSBDeviceFailed(-10);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to free");
        }
    }

    @Override
    public void destroy() {
        for (USBHandler usbHandler : usbHandlerList) {
            if (usbHandler != null) {
                usbHandler.close();
            }
        }
        usbHandlerList.clear();
        USBHandler.reset();
        filterUSBDeviceList.clear();
        // With parameters cleared, the VID and PID must be supplied again before the next init.
        parameters = null;
        context = null;
    }

    @Override
    public TransportType getType() {
        return TransportType.USB;
    }

    @Override
    public Object getConnectionService() {
        // Whatever the most recent open recorded, or zeros before any open.
        return mZKUSBHOSTAPIService;
    }

    @Override
    public void setCtlRetryFlag(boolean bFlag) {
    }

    @Override
    public String getSerialNumber(int index) {
        // Returns an empty string when no device is open.
        return usbHandlerList.size() > 0 && usbHandlerList.get(index) != null ? usbHandlerList.get(index).getStrSerialNumber() : "";
    }

    @Override
    public boolean isConnectExcepted() {
        return mbConnectExcept;
    }

    @Override
    public void reset2(int index) throws BiometricTransportException {
        // Vendor request, host to device, to the device recipient, with no data stage.
        controlEx(index, 0x40, 0xF0, 0x0, 0x30, null, 0, 1000);
    }

    @Override
    public void reset(int index) throws USBTransportException {
        // Uses what the last successful open recorded; index is not used.
        ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), mZKUSBHOSTAPIService.getProductID(),
                mZKUSBHOSTAPIService.getFD(), mZKUSBHOSTAPIService.getBusNum(), mZKUSBHOSTAPIService.getDevAddr(),
                mZKUSBHOSTAPIService.getInEndPointAddr(), mZKUSBHOSTAPIService.getOutEndPointAddr());
    }

    @Override
    public void getUsbConnectionConfig(int index, int[] vid, int[] pid, int[] fd, int[] inEndpoint, int[] outEndpoint) {
        usbHandlerList.get(index).getUsbConnectionConfig(vid, pid, fd, inEndpoint, outEndpoint);
    }

    /**
     * Sets the serial line over USB with a CDC SET_LINE_CODING request to the claimed interface:
     * the baud rate little-endian in 4 bytes, one stop bit, no parity, 8 data bits.
     */
    @Override
    public void SetConfigUsb(int index, int baudRate) throws USBTransportException {
        // 115200 is 0x0001C200, giving bytes 00 C2 01 00, then stop bits 0, parity 0 and data bits
        // 8.
        byte[] lineCoding = new byte[]{(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), 0, 0, 8};
        // The interface id comes from the most recent open rather than from index, so an open must
        // come first.
        controlEx(index, USBHandler.USB_TYPE_CLASS | USBHandler.USB_RECIP_INTERFACE, SET_LINE_CODING, 0,
                mUsbInterface.getId(), lineCoding, LINE_CODING_SIZE, 1000);
    }
}
