/*
 * Drives a card reader that reads identity cards and runs contactless IC-card commands, either
 * through a transport device or through a native handle from SDTAPIService. Public operations lock
 * deviceLock and then take one of two paths. On the native path, used when mbLibusb is set and
 * open produced a nonzero mHandle, they make a direct SDTAPIService call. Otherwise they fill the
 * shared send/return packet objects and hand them to controlDevice or ic_controlDevice, which pick
 * a USB, HID or serial exchange routine by transport type. All exchanges reuse three 4096-byte
 * buffers. A non-success status byte is turned into an exception coded -21000 minus that byte, and
 * parsed card data is kept for getLastIDCardInfo and getLastPRPIDCardInfo.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.SDTAPIService;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.util.Arrays;
import java.util.Formatter;
import java.util.Map;

/**
 * One instance keeps a single mHandle and one set of buffers, so native-path calls always act on
 * the device from the most recent successful open, whatever index they are given.
 */
public class IDCardReader extends BiometricDevice implements IDCardReaderInterface {
    /**
     * VID and PID are used only when the host API is switched off, in which case open passes them
     * to SDTAPIService.OpenDevice with fd -1; setUsedHostAPI can replace them.
     */
    private int VID = 0x0400; //1024
    private int PID = 0xC35A;
    /**
     * Every public device operation in this class synchronizes on this lock, so commands never
     * interleave on the shared buffers or packet objects; the private exchange helpers assume the
     * caller already holds it.
     */
    protected Object deviceLock = new Object();
    private String version = "NIDReader 2.0.21\t20180820";


    /**
     * These two hold the result of the last readCard_Imp attempt. Each attempt first sets both to
     * null and then sets at most one of them, depending on the card type detected.
     */
    private IDCardInfo mIDCardInfo = null;
    private IDPRPCardInfo mPRPIDCardInfo = null;

    /**
     * -1 means no baud rate has been set. While it is -1, open skips port configuration, and every
     * IC-card command refuses to run over plain USB transport with code -20011.
     */
    private int BaudRate = -1;


    /**
     * When true, reset, getStatus, getSAMID, findCard, selectCard, readCardManageNum and readCard
     * go through SDTAPIService with mHandle. The IC-card (MF_, ISO, GetDNCode, GetBankCardNum)
     * methods never read this flag.
     */
    private boolean mbLibusb = false; /* libsdtapi */
    /**
     * When false, open skips the transport device entirely and opens by VID/PID through
     * SDTAPIService; close then skips the transport close/free as well.
     */
    private boolean mbUSBHostAPI = true;

    /**
     * 0 means no native device is open; the native-path methods throw their own failure with code
     * -20001 when they see 0.
     */
    private long mHandle = 0;
    /**
     * mOutBuffer collects device responses (and the native read result in readCard_Imp), mInBuffer
     * holds the outgoing packet, and mTempBuffer receives each raw read chunk and any drained
     * stale input.
     */
    private byte[] mOutBuffer = new byte[4096];
    private byte[] mInBuffer = new byte[4096];
    private byte[] mTempBuffer = new byte[4096];


    /**
     * These packet objects are reused by every command instead of being allocated per call; the
     * free helpers reset them before each new command is built.
     */
    IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
    IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
    ICCardReaderSendData icCardReaderSendData = new ICCardReaderSendData();
    ICCardReaderRetData icCardReaderRetData = new ICCardReaderRetData();


    public IDCardReader(Context context, TransportType transportType, Map<String, Object> config) {
        super(context, transportType, config);
    }

    /**
     * Called before every ID-card command so fields set by the previous exchange are cleared
     * before setCmd/setPara fill in the new request.
     */
    private void freeIDCardData() {
        idCardReaderSendData.free();
        idCardReaderRetData.free();
    }

    /**
     * IC-card counterpart of freeIDCardData, called at the start of each IC-card command.
     */
    private void freeICCardData() {
        icCardReaderSendData.free();
        icCardReaderRetData.free();
    }


    public IDCardInfo getLastIDCardInfo() {
        return mIDCardInfo;
    }


    public IDPRPCardInfo getLastPRPIDCardInfo() {
        return mPRPIDCardInfo;
    }


    /**
     * Only takes effect at the next open, because open decides whether to create mHandle. Setting
     * it after a transport-only open leaves mHandle at 0, and the native-path methods then fail
     * with -20001.
     */
    public void setLibusbFlag(boolean blibUsb) {
        this.mbLibusb = blibUsb;
    }


    /**
     * Turning the host API off also stores the given VID/PID and forces mbLibusb on, so every
     * ID-card command afterwards uses the native handle. Turning it on leaves mbLibusb and the
     * stored IDs as they were.
     */
    public void setUsedHostAPI(boolean bUSBHostAPI, int vid, int pid) {
        this.mbUSBHostAPI = bUSBHostAPI;
        if (!this.mbUSBHostAPI) {
            VID = vid;
            PID = pid;
            this.mbLibusb = true;
        }
    }


    /**
     * open usb device. If failed,throw IDCardReaderException.openIDCardReaderFailed();
     */
    @Override
    public void open(int index) throws IDCardReaderException {
        // With the host API on, the transport is always initialised and opened first. A native
        // handle is then created on top of the already-open USB connection only when libusb mode
        // is set; otherwise the port is optionally configured. Transport failures are logged and
        // rethrown as openIDCardReaderFailed with the transport's error code.
        synchronized (deviceLock) {
            try {
                if (this.mbUSBHostAPI) {
                    transportDevice.init();
                    transportDevice.open(index);


                    // The native handle can reuse the transport's open connection only for
                    // TransportType.USB, since that is the only type for which the connection
                    // details are requested.
                    if (mbLibusb && (transportDevice.getType() == TransportType.USB)) {
                        int[] vid = new int[1];
                        int[] pid = new int[1];
                        int[] fd = new int[1];
                        int[] inPoint = new int[1];
                        int[] outPoint = new int[1];

                        // Each one-element array is an out-parameter that receives the vendor ID,
                        // product ID, file descriptor and the in/out endpoint numbers of the open
                        // connection.
                        transportDevice.getUsbConnectionConfig(index, vid, pid, fd, inPoint, outPoint);

                        // A returned handle of 0 means the native open failed and is reported as
                        // -30001.
                        this.mHandle = SDTAPIService.OpenDevice(vid[0], pid[0], fd[0], inPoint[0], outPoint[0]);
                        if (0 == mHandle) {
                            LogHelper.e("Open idcardreader failed, because libusb open failed");
                            throw (IDCardReaderException.openIDCardReaderFailed(-30001));
                        }
                    } else {
                        // serial-over-USB: apply the configured baud rate and drain pending input
                        if (BaudRate != -1) {
                            // Port 0 gets the stored baud rate; the read of up to 4096 bytes with
                            // a 1000 ms timeout then discards whatever the reader had already
                            // sent.
                            transportDevice.SetConfigUsb(0, BaudRate);
                            byte[] bufBuffer = new byte[8192];
                            transportDevice.read(index, bufBuffer, 4096, 1000);
                        }

                    }
                } else {
                    // Native-only open: the -1 file descriptor and zero endpoints make
                    // SDTAPIService locate the device by VID/PID on its own.
                    this.mHandle = SDTAPIService.OpenDevice(VID, PID, -1, 0, 0);
                    if (0 == mHandle) {
                        LogHelper.e("Open idcardreader failed, because libusb open failed");
                        throw (IDCardReaderException.openIDCardReaderFailed(-30001));
                    }
                }
            } catch (BiometricTransportException e) {
                LogHelper.e("Open idcardreader " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Internal error code: " + e.getErrorCode());
                throw (IDCardReaderException.openIDCardReaderFailed(e.getErrorCode()));

            }
        }

    }


    /**
     * close usb device. If failed,throw IDCardReaderException.closeIDCardReaderFailed();
     */
    @Override
    public void close(int index) throws IDCardReaderException {
        // The native handle is closed only in libusb mode and only if one exists, but mHandle is
        // always zeroed afterwards. That way the native-path methods fail fast with -20001 until
        // the next open.
        synchronized (deviceLock) {
            try {
                if (mbLibusb && (0 != mHandle)) {
                    SDTAPIService.CloseDevice(mHandle);
                }
                this.mHandle = 0;

                // Transport close and free are skipped when the host API is off, because open
                // never opened the transport in that mode.
                if (this.mbUSBHostAPI) {
                    transportDevice.close(index);
                    transportDevice.free(index);
                }
            } catch (BiometricTransportException e) {
                LogHelper.e("Close idcardreader " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Internal error code: " + e.getErrorCode());
                throw (IDCardReaderException.closeIDCardReaderFailed(e.getErrorCode()));
            }
        }
    }


    /**
     * send data to usb device. If failed,throw IDCardReaderException.controlIDCardDeviceFailed();
     */
    private void controlDevice(int index, IDCardReaderSendData sendData, IDCardReaderRetData retData, int timeout) throws IDCardReaderException {
        // USB exchanges report failures by throwing; the HID and serial routines return false
        // instead, and any false becomes -20012. Every transport type other than USB and USBHID
        // takes the serial route.
        if (transportDevice.getType() == TransportType.USB) {
            controlDevice_usb(index, sendData, retData, timeout);
        } else if (transportDevice.getType() == TransportType.USBHID) {
            if (!controlDevice_HID(index, sendData, retData, timeout)) {
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20012));
            }
        } else if (!controlDevice_serial(index, sendData, retData, timeout)) {
            throw (IDCardReaderException.controlIDCardDeviceFailed(-20012));
        }
    }


    /**
     * send data to usb device. If failed,throw IDCardReaderException.controlIDCardDeviceFailed();
     */
    private void ic_controlDevice(int index, ICCardReaderSendData sendData, ICCardReaderRetData retData, int timeout) throws IDCardReaderException {
        // The IC-card exchange has no HID variant, so a USBHID transport goes through
        // ic_controlDevice_serial.
        if (transportDevice.getType() == TransportType.USB) {
            ic_controlDevice_usb(index, sendData, retData, timeout);
        } else if (!ic_controlDevice_serial(index, sendData, retData, timeout)) {
            throw (IDCardReaderException.controlIDCardDeviceFailed(-20012));
        }
    }


    private void controlDevice_usb(int index, IDCardReaderSendData sendData, IDCardReaderRetData retData, int timeout) throws IDCardReaderException {
        // Both buffers are zeroed so that unPacket cannot pick up bytes left over from a longer
        // earlier response when this one is shorter.
        Arrays.fill(mTempBuffer, (byte) 0);
        Arrays.fill(mOutBuffer, (byte) 0);

        try {
            // A 5 ms read drains any unsolicited bytes waiting on the port, so the next read
            // returns only this command's reply; failures of this drain are only printed.
            transportDevice.read(index, mTempBuffer, mTempBuffer.length, 5);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
        }

        try {
            // The packet length is taken from sendData, and packet() then writes the framed
            // command into mInBuffer; a false return means the request could not be framed and
            // maps to -20004.
            int nLenPacket = sendData.getPacketLen();

            if (sendData.packet(mInBuffer) == false) {
                LogHelper.e("controlDevice faile! Reason: invalid data");
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20004));
            }

            transportDevice.write(index, mInBuffer, nLenPacket, timeout);

            // A single read must bring back the whole reply, because no length-driven accumulation
            // is done on USB. A read of 0 bytes is treated as a timeout (-20012).
            int nLenRead = transportDevice.read(index, mOutBuffer, mOutBuffer.length, timeout);
            if (nLenRead == 0) {
                LogHelper.e("controlDevice faile! Reason: read timeout");
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20012));
            }

            // The whole 4096-byte buffer is logged as hex, not just the nLenRead bytes that were
            // received.
            ToolUtils.outputHexString(mOutBuffer);

            // unPacket parses the frame, and the checksum it carries is then compared with one
            // recomputed from the parsed fields. A failed parse gives -20004, a checksum mismatch
            // -20005.
            if (retData.unPacket(mOutBuffer) == false) {
                LogHelper.e("controlDevice faile! Reason: unpacket fail");
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20004));
            }

            if (retData.calcCheckSum() != retData.getChecksum()) {
                LogHelper.e("controlDevice faile! Reason: wrong checksum");
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20005));
            }
        } catch (BiometricTransportException e) {
            // Transport-level exceptions keep their own error code but are rethrown as
            // controlIDCardDeviceFailed, so callers only ever see IDCardReaderException from here.
            LogHelper.e("controlDevice " + index + " failed!" + "Reason: " + e.getMessage() +
                    "Internal error code: " + e.getErrorCode());
            throw (IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode()));
        }
    }


    /**
     * Same drain, send, single read and checksum sequence as controlDevice_usb, using the IC-card
     * packet methods Packet and UnPacket.
     */
    private void ic_controlDevice_usb(int index, ICCardReaderSendData sendData, ICCardReaderRetData retData, int timeout) throws IDCardReaderException {
        Arrays.fill(mTempBuffer, (byte) 0);
        Arrays.fill(mOutBuffer, (byte) 0);

        try {
            transportDevice.read(index, mTempBuffer, mTempBuffer.length, 5);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
        }

        try {
            int nLenPacket = sendData.getPacketLen();

            if (sendData.Packet(mInBuffer) == false) {
                LogHelper.e("controlDevice faile! Reason: invalid data");
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20004));
            }

            transportDevice.write(index, mInBuffer, nLenPacket, timeout);

            int nLenRead = transportDevice.read(index, mOutBuffer, mOutBuffer.length, timeout);
            if (nLenRead == 0) {
                LogHelper.e("controlDevice faile! Reason: read timeout");
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20012));
            }

            ToolUtils.outputHexString(mOutBuffer);

            if (retData.UnPacket(mOutBuffer) == false) {
                LogHelper.e("controlDevice faile! Reason: unpacket fail");
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20004));
            }

            if (retData.calcCheckSum() != retData.getChecksum()) {
                LogHelper.e("controlDevice faile! Reason: wrong checksum");
                throw (IDCardReaderException.controlIDCardDeviceFailed(-20005));
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("controlDevice " + index + " failed!" + "Reason: " + e.getMessage() +
                    "Internal error code: " + e.getErrorCode());
            throw (IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode()));
        }
    }


    /**
     * Drains pending input with a 10 ms read into mTempBuffer before a serial or HID command is
     * sent; read errors are swallowed so a quiet port does not abort the command.
     */
    private void resetPort(int index) {
        try {
            transportDevice.read(index, mTempBuffer, mTempBuffer.length, 10);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
        }
    }


    /**
     * Converts a transport write exception into false, so the serial and HID routines can report
     * failure without a try block.
     */
    private boolean sendBuffer(int index, byte[] buffer, int len, int timeout) {
        try {
            transportDevice.write(index, buffer, len, timeout);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Returns 0 both on timeout and on a transport exception, so callers cannot tell the two apart
     * and simply keep polling until their own deadline.
     */
    private int readBuffer(int index, byte[] buffer, int len, int timeout) {
        int nCount = 0;
        try {
            nCount = transportDevice.read(index, buffer, len, timeout);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
            return 0;
        }
        return nCount;
    }


    /**
     * Reassembles a framed reply that may arrive in pieces. Reads are polled in 200 ms slices
     * until the overall timeout, first until 11 header bytes are in, then until the total length
     * that preGetDataLen derives from that header. Example: after 11 bytes preGetDataLen returns
     * 1295, so nTotalSize becomes 1295. If 500 bytes have arrived, the next read asks for at most
     * 795.
     */
    private boolean controlDevice_serial(int index, IDCardReaderSendData sendData, IDCardReaderRetData retData, int timeout) {
        int nCount = 0;
        // 11 is the number of bytes that must be received before preGetDataLen is asked for the
        // full frame length.
        int nTotalSize = 11;
        int nRealLen = 0;
        long nTickStart = 0;
        int nReadSize = 0;


        int nLenPacket = sendData.getPacketLen();

        if (sendData.packet(mInBuffer) == false) {
            return false;
        }

        int nLenMaxRead = mTempBuffer.length;
        resetPort(index);
        if (sendBuffer(index, mInBuffer, nLenPacket, 500) == false) {
            return false;
        }

        nTickStart = System.currentTimeMillis();

        while (Math.abs(System.currentTimeMillis() - nTickStart) < timeout) {
            // The request size is also capped by the space left in mOutBuffer, so the arraycopy
            // below can never run past its 4096 bytes.
            nCount = readBuffer(index, mTempBuffer, Math.min(nLenMaxRead, mOutBuffer.length - nReadSize), 200);
            if (nCount > 0) {
                System.arraycopy(mTempBuffer, 0, mOutBuffer, nReadSize, nCount);
                nReadSize += nCount;
            }

            // The length is derived only once, the first time at least nTotalSize header bytes are
            // present. A derived length of 0 or less makes nTotalSize no larger than nReadSize, so
            // the loop ends and unPacket decides the result.
            if (nRealLen == 0 && (nReadSize >= nTotalSize)) {
                nRealLen = retData.preGetDataLen(mOutBuffer);
                // A frame longer than mOutBuffer (4096) cannot be held, so the exchange fails at
                // once instead of reading on.
                if (nRealLen > mOutBuffer.length) {
                    return false;
                }
                nTotalSize = nRealLen;
            }

            // Once the frame length is known, each later read asks only for the bytes still
            // missing, so bytes of a following frame are not pulled into this one.
            if (nCount > 0 && nRealLen > 0) {
                nLenMaxRead = nTotalSize - nReadSize;
            }

            if (nReadSize >= nTotalSize) {
                break;
            }
        }

        // The timeout ran out before the full frame arrived.
        if (nReadSize < nTotalSize) {
            return false;
        }

        return retData.unPacket(mOutBuffer);
    }


    /**
     * HID variant of controlDevice_serial: the request is framed with packetHID/getHIDPacketLen,
     * and the reply length is taken from a 6-byte header via preGetHIDDataLen. Accumulation, the
     * 4096-byte cap and the timeout work the same way.
     */
    private boolean controlDevice_HID(int index, IDCardReaderSendData sendData, IDCardReaderRetData retData, int timeout) {
        int nCount = 0;
        int nTotalSize = 6;
        int nRealLen = 0;
        long nTickStart = 0;
        int nReadSize = 0;


        int nLenPacket = sendData.getHIDPacketLen();

        if (sendData.packetHID(mInBuffer) == false) {
            return false;
        }

        int nLenMaxRead = mTempBuffer.length;
        resetPort(index);
        if (sendBuffer(index, mInBuffer, nLenPacket, 500) == false) {
            return false;
        }

        nTickStart = System.currentTimeMillis();

        while (Math.abs(System.currentTimeMillis() - nTickStart) < timeout) {
            nCount = readBuffer(index, mTempBuffer, Math.min(nLenMaxRead, mOutBuffer.length - nReadSize), 200);
            if (nCount > 0) {
                System.arraycopy(mTempBuffer, 0, mOutBuffer, nReadSize, nCount);
                nReadSize += nCount;
            }

            if (nRealLen == 0 && (nReadSize >= nTotalSize)) {
                nRealLen = retData.preGetHIDDataLen(mOutBuffer);
                if (nRealLen > mOutBuffer.length) {
                    return false;
                }
                nTotalSize = nRealLen;
            }

            if (nCount > 0 && nRealLen > 0) {
                nLenMaxRead = nTotalSize - nReadSize;
            }

            if (nReadSize >= nTotalSize) {
                break;
            }
        }

        if (nReadSize < nTotalSize) {
            return false;
        }

        return retData.unPacketHID(mOutBuffer);
    }


    /**
     * IC-card variant of the serial reassembly loop: the header is 6 bytes, its length comes from
     * PreGetLen, and the finished frame is parsed with UnPacket.
     */
    private boolean ic_controlDevice_serial(int index, ICCardReaderSendData sendData, ICCardReaderRetData retData, int timeout) {
        int nCount = 0;
        int nTotalSize = 6;
        int nRealLen = 0;
        long nTickStart = 0;
        int nReadSize = 0;


        int nLenPacket = sendData.getPacketLen();

        if (sendData.Packet(mInBuffer) == false) {
            return false;
        }

        int nLenMaxRead = mTempBuffer.length;
        resetPort(index);
        if (sendBuffer(index, mInBuffer, nLenPacket, 500) == false) {
            return false;
        }

        nTickStart = System.currentTimeMillis();

        while (Math.abs(System.currentTimeMillis() - nTickStart) < timeout) {
            nCount = readBuffer(index, mTempBuffer, Math.min(nLenMaxRead, mOutBuffer.length - nReadSize), 200);
            if (nCount > 0) {
                System.arraycopy(mTempBuffer, 0, mOutBuffer, nReadSize, nCount);
                nReadSize += nCount;
            }

            if (nRealLen == 0 && (nReadSize >= nTotalSize)) {
                nRealLen = retData.PreGetLen(mOutBuffer);
                if (nRealLen > mOutBuffer.length) {
                    return false;
                }
                nTotalSize = nRealLen;
            }

            if (nCount > 0 && nRealLen > 0)
                nLenMaxRead = nTotalSize - nReadSize;


            if (nReadSize >= nTotalSize)
                break;

        }

        if (nReadSize < nTotalSize)
            return false;

        return retData.UnPacket(mOutBuffer);
    }


    /**
     * reset usb device. If failed,throw IDCardReaderException.resetIDCardDeviceFailed();
     */
    @Override
    public boolean reset(int index) throws IDCardReaderException {
        // 0x90 in the low byte of the result counts as success. Example: a native result of 0x41
        // gives -21000 - 65 = -21065, and 0x80 is the signed byte -128, giving -20872.
        synchronized (deviceLock) {
            if (mbLibusb) {
                if (0 == mHandle) {
                    throw (IDCardReaderException.resetIDCardDeviceFailed(-20001));
                }

                int nRet = SDTAPIService.Reset(mHandle);
                if (((byte) nRet) != (byte) 0x90) {
                    throw (IDCardReaderException.resetIDCardDeviceFailed(-21000 - ((byte) nRet)));
                }

                return true;
            } else {
                try {
                    // Command 0x10 with parameter 0xFF is sent with a 2000 ms exchange timeout.
                    freeIDCardData();
                    idCardReaderSendData.setCmd((byte) 0x10);
                    idCardReaderSendData.setPara((byte) 0xff);
                    controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                    if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                        throw (IDCardReaderException.resetIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3()));
                    }
                } catch (IDCardReaderException e) {
                    LogHelper.e("sdtapiReset " + index + " failed!" + "Reason: " + e.getMessage() +
                            "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                    throw (IDCardReaderException.resetIDCardDeviceFailed(e.getErrorCode()));
                }

                return true;
            }
        }
    }

    /**
     * get status of usb device. If failed,throw IDCardReaderException.getstatusIDCardDeviceFailed()
     */
    @Override
    public boolean getStatus(int index) throws IDCardReaderException {
        // Same structure as reset: the native Status call or command 0x11, with 0x90 as the only
        // accepted status.
        synchronized (deviceLock) {
            if (mbLibusb) {
                if (0 == mHandle) {
                    throw (IDCardReaderException.getstatusIDCardDeviceFailed(-20001));
                }

                int nRet = SDTAPIService.Status(mHandle);
                if (((byte) nRet) != (byte) 0x90) {
                    throw (IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - ((byte) nRet)));
                }

                return true;
            } else {
                try {
                    freeIDCardData();
                    idCardReaderSendData.setCmd((byte) 0x11);
                    idCardReaderSendData.setPara((byte) 0xff);
                    controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                    if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                        throw (IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3()));
                    }
                } catch (IDCardReaderException e) {
                    LogHelper.e("sdtapiStatus " + index + " failed!" + "Reason: " + e.getMessage() +
                            "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                    throw (IDCardReaderException.getstatusIDCardDeviceFailed(e.getErrorCode()));
                }

                return true;

            }
        }
    }

    /**
     * Sends the same command as getSAMID (0x12) but returns the reply's data bytes unformatted. It
     * returns null when the reply carries no data, and it does not go through the native path.
     */
    public byte[] getSAMIDBuffer(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            byte[] bufRet = null;

            if (mbLibusb) {


                return bufRet;
            } else {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 0x12);
                idCardReaderSendData.setPara((byte) 0xFF);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw (IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3()));
                }

                // getDataLen sizes the copy, so the returned array holds exactly the payload and
                // nothing more.
                int nLen = idCardReaderRetData.getDataLen();
                if (nLen > 0) {
                    bufRet = new byte[nLen];
                    idCardReaderRetData.getData(bufRet);
                    return bufRet;
                }
            }

            return bufRet;
        }
    }

    /**
     * get SAMID from usb device. If failed,throw IDCardReaderException.getstatusIDCardDeviceFailed()
     */
    @Override
    public String getSAMID(int index) throws IDCardReaderException {
        // In native mode the SAM ID comes back as text. Otherwise the reply's first 16 payload
        // bytes are decoded and printed as one concatenated decimal string.
        synchronized (deviceLock) {
            if (mbLibusb) {
                if (0 == mHandle) {
                    throw (IDCardReaderException.getstatusIDCardDeviceFailed(-20001));
                }

                byte[] bufSAMID = new byte[256];
                int[] size = new int[1];
                // size is in/out: on entry it is the capacity of bufSAMID (256), and after the
                // call it is the number of bytes to turn into the String.
                size[0] = 256;
                int nRet = SDTAPIService.GetSAMIDStr(mHandle, bufSAMID, size);
                if ((byte) nRet != (byte) 0x90) {
                    throw (IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - nRet));
                }
                return (new String(bufSAMID, 0, size[0]));
            } else {
                try {
                    freeIDCardData();
                    idCardReaderSendData.setCmd((byte) 0x12);
                    idCardReaderSendData.setPara((byte) 0xFF);
                    controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                    if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                        throw (IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3()));
                    }

                    int nLen = idCardReaderRetData.getDataLen();
                    byte[] bufSamid = new byte[nLen];
                    idCardReaderRetData.getData(bufSamid);

                    Formatter fmt = new Formatter();

                    // Bytes 4..7 are combined little-endian into one int. For example 0x10 0x27
                    // 0x00 0x00 gives 0x2710 = 10000. Masking the top shift with 0xFFFFFF00 keeps
                    // only the high byte, because the low three bytes of b << 24 are already zero.
                    int date = bufSamid[4] & 0xFF;
                    date += (bufSamid[5] << 8) & 0xFF00;
                    date += (bufSamid[6] << 16) & 0xFF0000;
                    date += (bufSamid[7] << 24) & 0xFFFFFF00;


                    int unknow1 = bufSamid[8] & 0xFF;
                    unknow1 += (bufSamid[9] << 8) & 0xFF00;
                    unknow1 += (bufSamid[10] << 16) & 0xFF0000;
                    unknow1 += (bufSamid[11] << 24) & 0xFFFFFF00;

                    int unknow2 = bufSamid[12] & 0xFF;
                    unknow2 += (bufSamid[13] << 8) & 0xFF00;
                    unknow2 += (bufSamid[14] << 16) & 0xFF0000;
                    unknow2 += (bufSamid[15] << 24) & 0xFFFFFF00;

                    // Bytes 1, 0, 3, 2 are printed in that order as signed bytes, then the three
                    // ints follow, with a literal "000" between the second and third values.
                    // Example: first bytes 05 00 01 00 produce "0501", and a byte 0xC8 would print
                    // as -56. There is no separator between fields.
                    fmt.format("%d" + "%d" + "%d" + "%d" + "%d000%d" + "%d",
                            bufSamid[1], bufSamid[0], bufSamid[3], bufSamid[2],
                            date,
                            unknow1,
                            unknow2
                    );

                    return fmt.toString();


                } catch (IDCardReaderException e) {
                    LogHelper.e("sdtapiSAMID " + index + " failed!" + "Reason: " + e.getMessage() +
                            "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                    throw (IDCardReaderException.getstatusIDCardDeviceFailed(e.getErrorCode()));
                }

            }
        }
    }

    /**
     * find card of usb device. If failed,throw IDCardReaderException.findCardIDCardDeviceFailed()
     */
    @Override
    public boolean findCard(int index) throws IDCardReaderException {
        // Unlike the other commands, finding a card expects status 0x9F, in both the native call
        // and command 0x20/0x01.
        synchronized (deviceLock) {
            if (mbLibusb) {
                if (0 == mHandle) {
                    throw (IDCardReaderException.findCardIDCardDeviceFailed(-20001));
                }

                byte[] buffer = new byte[32];
                int nRet = SDTAPIService.FindIDCard(mHandle, buffer);
                if (((byte) nRet) != (byte) 0x9F) {
                    throw (IDCardReaderException.findCardIDCardDeviceFailed(-21000 - nRet));
                }
            } else {
                try {
                    freeIDCardData();
                    idCardReaderSendData.setCmd((byte) 0x20);
                    idCardReaderSendData.setPara((byte) 0x01);
                    controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                    if (idCardReaderRetData.getSw3() != (byte) 0x9F) {
                        throw (IDCardReaderException.findCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3()));
                    }
                } catch (IDCardReaderException e) {
                    LogHelper.e("sdtapiFind " + index + " failed!" + "Reason: " + e.getMessage() +
                            "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                    throw (IDCardReaderException.findCardIDCardDeviceFailed(e.getErrorCode()));
                }

            }
        }
        // This line is reached only when no exception was thrown, because every failure above
        // throws.
        return true;
    }

    /**
     * Selects the card found by findCard, through the native SelectIDCard or command 0x20 with
     * parameter 0x02. It expects status 0x90 and throws selectCardIDCardDeviceFailed otherwise.
     */
    @Override
    public boolean selectCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            if (mbLibusb) {
                if (mHandle == 0) {
                    throw (IDCardReaderException.selectCardIDCardDeviceFailed(-20001));
                }

                byte[] buffer = new byte[32];
                int nRet = SDTAPIService.SelectIDCard(mHandle, buffer);
                if (((byte) nRet) != (byte) 0x90) {
                    throw (IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - nRet));
                }

                return true;
            } else {
                try {
                    freeIDCardData();
                    idCardReaderSendData.setCmd((byte) 0x20);
                    idCardReaderSendData.setPara((byte) 0x02);
                    controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                    if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                        throw (IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3()));
                    }
                } catch (IDCardReaderException e) {
                    LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage() +
                            "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                    throw (IDCardReaderException.selectCardIDCardDeviceFailed(e.getErrorCode()));
                }
                return true;

            }
        }
    }


    /**
     * Fills the caller's arrays from a single 24-byte reply: 8 bytes go to ICSerialNumber and the
     * next 16 to cardSerialNum. It returns false without contacting the device when either array
     * is null or too short.
     */
    public boolean readCardManageNum(int index, byte[] ICSerialNumber, byte[] cardSerialNum) throws IDCardReaderException {
        synchronized (deviceLock) {
            if (ICSerialNumber != null && cardSerialNum != null) {

            } else
                return false;

            // The minimum sizes match the two fixed arraycopy lengths below, so a caller must pass
            // at least 8 and 16 bytes.
            if (ICSerialNumber.length < 8 || cardSerialNum.length < 16) {
                return false;
            }

            if (mbLibusb) {
                if (mHandle == 0) {
                    throw (IDCardReaderException.ReadCardManageFaile(-20001));
                }

                byte[] buffer = new byte[24];
                int nRet = SDTAPIService.ReadCardManage(mHandle, buffer);
                if (((byte) nRet) != (byte) 0x90) {
                    throw (IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - nRet));
                }
                System.arraycopy(buffer, 0, ICSerialNumber, 0, 8);
                System.arraycopy(buffer, 8, cardSerialNum, 0, 16);
                return true;
            } else {
                try {
                    freeIDCardData();
                    idCardReaderSendData.setCmd((byte) 0x30);
                    idCardReaderSendData.setPara((byte) 0x05);
                    controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                    if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                        throw (IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3()));
                    }

                    // The buffer is fixed at 24 bytes whatever getDataLen reports, so the split
                    // below always uses bytes 0..7 and 8..23.
                    byte[] buffer = new byte[24];

                    idCardReaderRetData.getData(buffer);

                    System.arraycopy(buffer, 0, ICSerialNumber, 0, 8);
                    System.arraycopy(buffer, 8, cardSerialNum, 0, 16);
                    return true;
                } catch (IDCardReaderException e) {
                    LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage() +
                            "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                    throw (IDCardReaderException.ReadCardManageFaile(e.getErrorCode()));
                }

            }
        }

    }


    /**
     * Makes one read attempt and returns the detected card type (1, 2 or 3) or 0. Mode 0 and mode
     * 1 choose different reads and parsers (CheckType/unPacket versus CheckTypeEx/unPacketExt);
     * any other mode fails with -20011. Type 2 is parsed into a new IDPRPCardInfo, while types 1
     * and 3 are parsed into the caller's IDCardInfo or a new one. Every IDCardReaderException is
     * logged and reported as 0.
     */
    private int readCard_Imp(int index, int mode, IDCardInfo idCardInfo) {
        int nRet = 0;
        // Clearing the previous results first means that, after a failed attempt, the getLast
        // accessors return null instead of an older card.
        mIDCardInfo = null;
        mPRPIDCardInfo = null;


        try {
            if (mbLibusb) {
                if (0 == mHandle) {
                    throw (IDCardReaderException.readCardIDCardDeviceFailed(-20001));
                }

                int[] size = new int[1];
                // size is in/out: the capacity of mOutBuffer going in, and the number of bytes the
                // native read produced coming back. The parsers only look at that many bytes.
                size[0] = 4096;

                if (mode == 0) {
                    nRet = SDTAPIService.ReadBaseMsgBuffer(mHandle, mOutBuffer, size);
                } else if (mode == 1) {
                    nRet = SDTAPIService.ReadBaseFPMsgBuffer(mHandle, mOutBuffer, size);
                } else {
                    throw (IDCardReaderException.readCardIDCardDeviceFailed(-20011));
                }

                if (((byte) nRet) != (byte) 0x90) {
                    throw (IDCardReaderException.readCardIDCardDeviceFailed(-21000 - nRet));
                }

                if (mode == 0) {
                    // In this branch CheckType's result becomes the return value directly, so a
                    // recognised type is returned as 1, 2 or 3, and any other value is turned into
                    // 0 below.
                    nRet = IDPRPCardInfo.CheckType(mOutBuffer, size[0]);

                    if (nRet == 2) {
                        mPRPIDCardInfo = new IDPRPCardInfo();
                        mPRPIDCardInfo.unPacket(mOutBuffer, size[0]);
                    } else if (nRet == 1 || nRet == 3) {
                        // A caller-supplied IDCardInfo is filled in place and also becomes the
                        // stored last result, so the caller's object and getLastIDCardInfo refer
                        // to the same instance.
                        if (idCardInfo != null) {
                            mIDCardInfo = idCardInfo;
                        } else {
                            mIDCardInfo = new IDCardInfo();
                        }
                        mIDCardInfo.setCardType(nRet);
                        mIDCardInfo.unPacket(mOutBuffer, size[0]);
                    } else {
                        nRet = 0;
                    }
                } else if (mode == 1) {
                    int nType = IDPRPCardInfo.CheckTypeEx(mOutBuffer, size[0]);

                    if (nType == 2) {
                        mPRPIDCardInfo = new IDPRPCardInfo();
                        mPRPIDCardInfo.unPacketExt(mOutBuffer, size[0]);
                        nRet = nType;
                    } else if (nType == 1 || nType == 3) {
                        if (idCardInfo != null) {
                            mIDCardInfo = idCardInfo;
                        } else {
                            mIDCardInfo = new IDCardInfo();
                        }
                        mIDCardInfo.setCardType(nType);
                        mIDCardInfo.unPacketExt(mOutBuffer, size[0]);
                        nRet = nType;
                    } else {
                        nRet = 0;
                    }
                }
            } else {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 0x30);

                if (mode == 0) {
                    // The parameter byte selects the read: 0x01 for mode 0 and 0x10 for mode 1,
                    // always with command 0x30.
                    idCardReaderSendData.setPara((byte) 0x01);
                } else if (mode == 1) {
                    idCardReaderSendData.setPara((byte) 0x10);
                } else {
                    throw (IDCardReaderException.readCardIDCardDeviceFailed(-20011));
                }

                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw (IDCardReaderException.readCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3()));
                }

                // The payload is copied into a buffer of exactly getDataLen bytes before parsing,
                // so the parsers see only this reply.
                int nLen = idCardReaderRetData.getDataLen();
                byte[] buffer = new byte[nLen];
                idCardReaderRetData.getData(buffer);

                if (mode == 0) {
                    int nType = IDPRPCardInfo.CheckType(buffer, nLen);

                    if (nType == 2) {
                        mPRPIDCardInfo = new IDPRPCardInfo();
                        mPRPIDCardInfo.unPacket(buffer, nLen);
                        nRet = nType;
                    } else if (nType == 1 || nType == 3) {
                        if (idCardInfo != null) {
                            mIDCardInfo = idCardInfo;
                        } else {
                            mIDCardInfo = new IDCardInfo();
                        }
                        mIDCardInfo.setCardType(nType);
                        mIDCardInfo.unPacket(buffer, nLen);
                        nRet = nType;
                    } else {
                        nRet = 0;
                    }
                } else if (mode == 1) {
                    int nType = IDPRPCardInfo.CheckTypeEx(buffer, nLen);

                    if (nType == 2) {
                        mPRPIDCardInfo = new IDPRPCardInfo();
                        mPRPIDCardInfo.unPacketExt(buffer, nLen);
                        nRet = nType;
                    } else if (nType == 1 || nType == 3) {
                        if (idCardInfo != null) {
                            mIDCardInfo = idCardInfo;
                        } else {
                            mIDCardInfo = new IDCardInfo();
                        }
                        mIDCardInfo.setCardType(nType);
                        mIDCardInfo.unPacketExt(buffer, nLen);
                        nRet = nType;
                    } else {
                        nRet = 0;
                    }
                }
            }

        } catch (IDCardReaderException e) {
            LogHelper.e("readCard " + index + " failed!" + "Reason: " + e.getMessage() +
                    "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
            // Failures are reported as 0 rather than thrown, so the retry loops in readCard and
            // readCardEx can keep trying until their deadline.
            nRet = 0;
        }


        return nRet;
    }


    /**
     * read card of usb device, retrying for up to 500 ms. Returns true only for card type 1.
     */

    @Override
    public boolean readCard(int index, int mode, IDCardInfo idCardInfo) throws IDCardReaderException {
        synchronized (deviceLock) {
            long nTickSet = System.currentTimeMillis();
            int nRet = 0;

            // Retries for about 500 ms. Each readCard_Imp may itself wait up to the 2000 ms
            // exchange timeout, so a slow attempt that starts just before the deadline can stretch
            // the call beyond 500 ms.
            while ((Math.abs(System.currentTimeMillis() - nTickSet)) < 500) {
                nRet = readCard_Imp(index, mode, idCardInfo);
                if (nRet > 0) {
                    break;
                }
            }

            if (1 == nRet) {
                getLastIDCardInfo();
                return true;
            }

            return false;
        }
    }


    /**
     * Same 500 ms retry as readCard, but it returns the card type (0 when nothing was read) and
     * always lets readCard_Imp allocate the info object. The result is then read through
     * getLastIDCardInfo or getLastPRPIDCardInfo.
     */
    public int readCardEx(int index, int mode) throws IDCardReaderException {
        synchronized (deviceLock) {
            int nRet = 0;

            long nTickSet = System.currentTimeMillis();

            while ((Math.abs(System.currentTimeMillis() - nTickSet)) < 500) {
                nRet = readCard_Imp(index, mode, null);
                if (nRet > 0) {
                    break;
                }
            }

            return nRet;
        }
    }


    @Override
    public void destroy() {
        // Destroys the transport and drops all buffers, packet objects and stored results. Any
        // later command on this instance would therefore reach null fields, so it cannot be reused
        // after this call.
        synchronized (deviceLock) {
            transportDevice.destroy();

            mOutBuffer = null;
            mInBuffer = null;
            mTempBuffer = null;

            idCardReaderSendData = null;
            idCardReaderRetData = null;
            icCardReaderSendData = null;
            icCardReaderRetData = null;

            mIDCardInfo = null;
            mPRPIDCardInfo = null;
        }
    }


    /**
     * Request payload: authmode, block, count, then the 6-byte key (9 bytes). The
     * USB-without-baud-rate check here sits inside the try, so that refusal is rethrown as
     * MFReadICCardDeviceFailed rather than TransportDeviceNotSupport.
     */
    @Override
    public boolean MF_Read(int index, byte authmode, byte icCardblock, byte bytCount, byte[] bytKey, byte[] CardSnr, byte[] bytRecbuff) throws
            IDCardReaderException {
        synchronized (deviceLock) {
            try {
                if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {

                    LogHelper.e("Check transportDevice type " + index + " failed!" +
                            "Reason: not support!");
                    throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
                }
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 0x20);
                byte[] dataIn = new byte[9];
                dataIn[0] = authmode;
                dataIn[1] = icCardblock;
                dataIn[2] = bytCount;
                // Keys of any length other than 6 are rejected with -20018 before anything is
                // sent.
                if (bytKey.length == 6)
                    System.arraycopy(bytKey, 0, dataIn, 3, 6);
                else {
                    LogHelper.e("MF_Read " + index + " failed!" + "Reason: ERROR KEY");
                    throw (IDCardReaderException.MFReadICCardDeviceFailed(-20018));
                }
                icCardReaderSendData.setData(dataIn);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

                // The IC-card replies use getStatus, where 0 means success, instead of the 0x90
                // status word used by the ID-card commands.
                if (icCardReaderRetData.getStatus() != 0) {
                    throw (IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - icCardReaderRetData.getStatus()));
                }

                // first 4 bytes are the card UID, the rest is block data
                int Len = icCardReaderRetData.getDataLen();
                // One fewer byte than getDataLen reports is taken. Example: a reported length of
                // 21 gives 20 bytes, of which 4 go to CardSnr and 16 must fit in bytRecbuff, or
                // the call fails with -20017.
                byte[] dataOut = new byte[Len - 1];

                System.arraycopy(icCardReaderRetData.getData(), 0, dataOut, 0, Len - 1);

                System.arraycopy(dataOut, 0, CardSnr, 0, 4);

                if (bytRecbuff.length < Len - 1 - 4) {
                    LogHelper.e("MF_Read " + index + " failed!" + "Reason: dataCard space is empty or enough!");
                    throw (IDCardReaderException.MFReadICCardDeviceFailed(-20017));
                } else
                    System.arraycopy(dataOut, 4, bytRecbuff, 0, Len - 1 - 4);

            } catch (IDCardReaderException e) {
                LogHelper.e("MF_Read " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw (IDCardReaderException.MFReadICCardDeviceFailed(e.getErrorCode()));
            }
            return true;
        }
    }

    /**
     * Sends authmode, block, count and the 6-byte key followed by all of bytRecbuff, so the
     * request is 9 + bytRecbuff.length bytes. The transport check runs before the try, so its
     * TransportDeviceNotSupport reaches the caller unchanged.
     */
    @Override
    public boolean MF_Write(int index, byte authmode, byte icCardblock, byte bytCount, byte[] bytKey, byte[] bytRecbuff, byte[] CardSnr) throws
            IDCardReaderException {
        synchronized (deviceLock) {
            if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
            }
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 0x21);
                byte[] dataIn = new byte[9 + bytRecbuff.length];
                dataIn[0] = authmode;
                dataIn[1] = icCardblock;
                dataIn[2] = bytCount;
                if (bytKey.length == 6)
                    System.arraycopy(bytKey, 0, dataIn, 3, 6);
                else {
                    LogHelper.e("MF_Read " + index + " failed!" + "Reason: ERROR KEY");
                    throw (IDCardReaderException.MFWriteICCardDeviceFailed(-20018));
                }
                System.arraycopy(bytRecbuff, 0, dataIn, 9, bytRecbuff.length);

                icCardReaderSendData.setData(dataIn);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

                if (icCardReaderRetData.getStatus() != 0) {
                    throw (IDCardReaderException.MFWriteICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus()));
                }

                //UID
                int Len = icCardReaderRetData.getDataLen();
                // CardSnr receives getDataLen minus 1 bytes, so the caller's array must have room
                // for that many.
                System.arraycopy(icCardReaderRetData.getData(), 0, CardSnr, 0, Len - 1);
            } catch (IDCardReaderException e) {
                LogHelper.e("MF_Write " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw (IDCardReaderException.MFWriteICCardDeviceFailed(e.getErrorCode()));
            }
            return true;
        }

    }

    /**
     * Sends authmode and nSnr and copies the reply starting at offset 1, taking getDataLen minus 2
     * bytes. Example: a reported length of 6 copies data bytes 1..4 into a buffer of at least 4
     * bytes.
     */
    @Override
    public boolean MF_GET_SNR(int index, byte authmode, byte nSnr, byte[] bytRecbuff) throws IDCardReaderException {
        synchronized (deviceLock) {
            if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
            }
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 0x25);
                byte[] dataIn = new byte[2];
                dataIn[0] = authmode;
                dataIn[1] = nSnr;
                icCardReaderSendData.setData(dataIn);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

                if (icCardReaderRetData.getStatus() != 0) {
                    throw (IDCardReaderException.MF_GET_SNRICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus()));
                }

                int Len = icCardReaderRetData.getDataLen();

                if (bytRecbuff.length < Len - 1 - 1) {
                    LogHelper.e("MF_GET_SNR " + index + " failed!" + "Reason: cardNum space is empty or not enough!");
                    throw (IDCardReaderException.MF_GET_SNRICCardDeviceFailed(-20017));
                } else
                    System.arraycopy(icCardReaderRetData.getData(), 1, bytRecbuff, 0, Len - 1 - 1);
            } catch (IDCardReaderException e) {
                LogHelper.e("MF_GET_SNR " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw (IDCardReaderException.MF_GET_SNRICCardDeviceFailed(e.getErrorCode()));
            }
            return true;
        }
    }

    /**
     * Command 0x26 with authmode and nSnr. Copies getDataLen minus 1 bytes from offset 0 into
     * bytRecbuff and fails with -20017 when bytRecbuff is shorter.
     */
    public boolean MF_GET_NIDCardNum(int index, byte authmode, byte nSnr, byte[] bytRecbuff) throws
            IDCardReaderException {
        synchronized (deviceLock) {
            if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
            }
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 0x26);
                byte[] dataIn = new byte[2];
                dataIn[0] = authmode;
                dataIn[1] = nSnr;
                icCardReaderSendData.setData(dataIn);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

                if (icCardReaderRetData.getStatus() != 0) {
                    throw (IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus()));
                }
                int Len = icCardReaderRetData.getDataLen();

                if (bytRecbuff.length < Len - 1) {
                    LogHelper.e("MF_GET_PhysicalCardNum " + index + " failed!" + "Reason: physicalCardNum space is empty or not enough!");
                    throw (IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-20017));
                } else
                    System.arraycopy(icCardReaderRetData.getData(), 0, bytRecbuff, 0, Len - 1);
            } catch (IDCardReaderException e) {
                LogHelper.e("MF_GET_PhysicalCardNum " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw (IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(e.getErrorCode()));
            }
            return true;
        }

    }

    /**
     * Command 0x86 is sent with no payload. As with the other IC-card copies, getDataLen minus 1
     * bytes must fit in bytRecbuff.
     */
    @Override
    public boolean Get_VersionNum(int index, byte[] bytRecbuff) throws IDCardReaderException {
        synchronized (deviceLock) {
            if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
            }
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) (0x86));
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

                if (icCardReaderRetData.getStatus() != 0) {
                    throw (IDCardReaderException.Get_VersionNumICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus()));
                }
                int Len = icCardReaderRetData.getDataLen();
                if (bytRecbuff.length < Len - 1) {
                    LogHelper.e("Get_VersionNum " + index + " failed!" + "Reason: dataVersion space is empty or not enough!");
                    throw (IDCardReaderException.Get_VersionNumICCardDeviceFailed(-20017));
                } else
                    System.arraycopy(icCardReaderRetData.getData(), 0, bytRecbuff, 0, Len - 1);
            } catch (IDCardReaderException e) {
                LogHelper.e("Get_VersionNum " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw (IDCardReaderException.Get_VersionNumICCardDeviceFailed(e.getErrorCode()));
            }
            return true;
        }

    }


    /**
     * Zero and negative rates are ignored, so once a rate is set it cannot go back to -1 through
     * this method. It only affects port setup at the next open, but it lifts the USB refusal in
     * the IC-card commands straight away.
     */
    public void SetBaudRate(int BaudRate) {
        if (BaudRate > 0) {
            this.BaudRate = BaudRate;
        }
    }

    /**
     * Any other datatype value returns false without sending anything. A device error is logged
     * with the first reply byte and then thrown as MF_SET_HaltFailed.
     */
    public boolean ISO14443A_SetHalt(int index, byte datatype) throws IDCardReaderException {
        synchronized (deviceLock) {
            if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
            }
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) (0x06));

                // 'N' or 'A'
                if (datatype == (byte) 78 || datatype == (byte) 65) {
                    byte[] dataIn = new byte[1];
                    dataIn[0] = datatype;
                    icCardReaderSendData.setData(dataIn);
                    ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

                    if (icCardReaderRetData.getStatus() != 0) {
                        icCardReaderRetData.getDataLen();
                        byte[] data = new byte[1];
                        System.arraycopy(icCardReaderRetData.getData(), 0, data, 0, 1);
                        LogHelper.e("SerHalt Erroor return code: " + data[0]);

                        throw (IDCardReaderException.MF_SET_HaltFailed(-21000 - icCardReaderRetData.getStatus()));

                    }
                } else {
                    LogHelper.e("Error  dateType ! Only select N or A");
                    return false;
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("SetHalt failed " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw (IDCardReaderException.MF_SET_HaltFailed(e.getErrorCode()));
            }
            return true;
        }
    }

    /**
     * Unlike most IC-card methods it has no catch block, so exceptions from ic_controlDevice reach
     * the caller with their own factory and code. Argument problems are reported as -9999.
     */
    public boolean ISO15693_Inventory(int index, byte nbFlag, byte NbAFI, byte nMaskLen, byte[] bytMaskValue, byte[] bytRecbuff) throws IDCardReaderException {
        synchronized (deviceLock) {

            if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
            }

            if (bytRecbuff == null || bytRecbuff.length < 8) {
                throw (IDCardReaderException.ISO15693_INVENTORY_Failed(-9999));
            }

            // A nonzero mask length needs a mask array of exactly that many bytes, since the whole
            // array is appended after the 3 header bytes.
            if (nMaskLen > 0 && (bytMaskValue == null || bytMaskValue.length != nMaskLen)) {
                throw (IDCardReaderException.ISO15693_INVENTORY_Failed(-9999));
            }

            freeICCardData();
            icCardReaderSendData.setCmd((byte) (0x10));

            // Layout: flag, AFI, mask length, then the mask. Example: nMaskLen 2 gives a 5-byte
            // request.
            byte[] dataIn = new byte[3 + nMaskLen];
            dataIn[0] = nbFlag;
            dataIn[1] = NbAFI;
            dataIn[2] = nMaskLen;
            if (nMaskLen > 0)
                System.arraycopy(bytMaskValue, 0, dataIn, 3, nMaskLen);
            icCardReaderSendData.setData(dataIn);
            ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

            if (icCardReaderRetData.getStatus() != 0) {

                icCardReaderRetData.getDataLen();

                byte[] data = new byte[1];
                System.arraycopy(icCardReaderRetData.getData(), 0, data, 0, 1);
                LogHelper.e("ISO15693_Inventory Erroor return code: " + data[0]);

                throw (IDCardReaderException.ISO15693_INVENTORY_Failed(-21000 - icCardReaderRetData.getStatus()));
            }
            // Only the first 8 bytes of the reply are copied. A reply shorter than 8 bytes returns
            // false instead of throwing.
            dataIn = icCardReaderRetData.getData();

            if (dataIn.length >= 8) {
                System.arraycopy(dataIn, 0, bytRecbuff, 0, 8);
                return true;
            }
            return false;
        }
    }

    /**
     * A null bytRecbuff returns false before any transport check or exchange. The fixed two-byte
     * request is sent with command 0x29, and getDataLen minus 1 bytes are copied out.
     */
    public boolean GetDNCode(int index, byte[] bytRecbuff) throws IDCardReaderException {
        synchronized (deviceLock) {
            boolean ret = false;

            if (bytRecbuff == null) {
                return ret;
            }

            if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
            }
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 0x29);
                byte[] data = new byte[2];
                data[0] = 0x26;
                data[1] = 0x00;
                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

                if (icCardReaderRetData.getStatus() != 0) {
                    throw (IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus()));
                }
                int Len = icCardReaderRetData.getDataLen();

                if (bytRecbuff.length < Len - 1) {
                    LogHelper.e("GetDNCode " + index + " failed!" + "Reason: dncode space is empty or not enough!");
                    throw (IDCardReaderException.GetDNCodeFail(-20017));
                } else
                    System.arraycopy(icCardReaderRetData.getData(), 0, bytRecbuff, 0, Len - 1);
            } catch (IDCardReaderException e) {
                LogHelper.e("GetDNCode " + index + " failed!" + "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw (IDCardReaderException.GetDNCodeFail(e.getErrorCode()));
            }
            return true;
        }
    }

    /**
     * Returns the card number as a hex digit string, or an empty string when the length byte is
     * out of range. Exchange failures are not wrapped and propagate as thrown by ic_controlDevice.
     */
    public String GetBankCardNum(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            String cardNum = "";
            if (transportDevice.getType() == TransportType.USB && (-1 == BaudRate)) {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw (IDCardReaderException.TransportDeviceNotSupport(-20011));
            }
            freeICCardData();
            icCardReaderSendData.setCmd((byte) (0x27));

            byte[] dataIn = new byte[2];
            dataIn[0] = 36;
            dataIn[1] = 0x00;
            icCardReaderSendData.setData(dataIn);
            ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

            // The first reply byte is logged as the device's error code before the status is
            // turned into an exception.
            if (icCardReaderRetData.getStatus() != 0) {
                byte[] data = new byte[1];
                System.arraycopy(icCardReaderRetData.getData(), 0, data, 0, 1);
                LogHelper.e("GetBankCardNum Error return code: " + data[0]);

                throw (IDCardReaderException.GetBankCardNumFail(-21000 - icCardReaderRetData.getStatus()));

            }

            byte[] cardNumValue = icCardReaderRetData.getData();
            icCardReaderRetData.getDataLen();

            // first byte is the number of hex digits in the card number
            byte cardNumLen = cardNumValue[0];

            // The declared length must be positive and at most two hex digits per remaining byte.
            // Example: 10 payload bytes allow up to 20 digits, so a length byte of 19 keeps the
            // first 19 of the 20 hex characters. A length byte of 0x80 or above is negative as a
            // byte and fails the check.
            if (cardNumLen > 0 && cardNumLen <= (cardNumValue.length - 1) * 2) {
                cardNum = ToolUtils.bytesToHexString(cardNumValue, 1, cardNumValue.length - 1);

                LogHelper.i("Org cardNum length = " + cardNum.length());

                cardNum = cardNum.substring(0, cardNumLen);

                LogHelper.i("carLen = :" + cardNumLen);
            } else {
                LogHelper.e("cardNumLen = " + cardNumLen + ",but dataLen = " + (cardNumValue.length - 1));
            }

            // On the rejected-length path the initial empty string is returned, so callers must
            // treat "" as no number read.
            return cardNum;
        }
    }
}
