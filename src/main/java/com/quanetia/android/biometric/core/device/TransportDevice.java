package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.List;
import java.util.Map;

/**
 * One kind of connection to the reader. The parameters hold the VID and PID to look for, as
 * Integer values under "param.key.vid" and "param.key.pid".
 */
public abstract class TransportDevice {
    protected Context context;
    protected Map<String, Object> parameters;

    public TransportDevice(Context context) {
        this.context = context;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * Puts an opened device's handler at its index in a list kept by device index, with null in
     * the places of devices not open.
     */
    protected static <T> void setHandlerAt(List<T> handlerList, int index, T handler) {
        while (handlerList.size() <= index) {
            handlerList.add(null);
        }
        handlerList.set(index, handler);
    }

    /**
     * Lists the attached devices that match the parameters and returns their count.
     */
    public abstract int init() throws BiometricTransportException;

    public abstract void open(int index) throws BiometricTransportException;

    public abstract void control(int index, byte[] buffer, int size, int timeout) throws BiometricTransportException;

    public abstract void controlEx(int index, int requestType, int request, int value, int index2, byte[] buffer, int size, int timeout) throws BiometricTransportException;

    /**
     * Returns the count of bytes read, 0 on a timeout or an error.
     */
    public abstract int read(int index, byte[] buffer, int size, int timeout) throws BiometricTransportException;

    public abstract void write(int index, byte[] buffer, int size, int timeout) throws BiometricTransportException;

    public abstract void close(int index) throws BiometricTransportException;

    public abstract void free(int index) throws BiometricTransportException;

    public abstract void destroy();

    public abstract TransportType getType();

    public abstract Object getConnectionService();

    public abstract void setCtlRetryFlag(boolean bFlag);

    public abstract String getSerialNumber(int index);

    public abstract boolean isConnectExcepted();

    public abstract void reset2(int index) throws BiometricTransportException;

    public abstract void reset(int index) throws BiometricTransportException;

    /**
     * Fills element 0 of each array with the connection of the device at index. Only a transport
     * that hands its connection to the native SDK has one; here nothing is written.
     */
    public void getUsbConnectionConfig(int index, int[] vid, int[] pid, int[] fd, int[] inEndpoint, int[] outEndpoint) {
    }

    /**
     * Sets the baud rate of a serial line over USB. Only such a transport has one; here it does
     * nothing.
     */
    public void SetConfigUsb(int index, int baudRate) throws BiometricTransportException {
    }
}
