/*
 * Stand-in for the native USB port reset library, which exists only as a device build. This one
 * resets the simulated reader (see standin.SimulatedReader) attached at the given VID and PID.
 */
package com.quanetia.android.biometric;

import com.quanetia.android.biometric.standin.SimulatedReader;

public class ZKUSBDeviceCtl {

    /**
     * Resets the reader attached at vid and pid, dropping the answer it had pending. Returns 0, or
     * -1 when no such reader is attached.
     */
    public static int resetDevice(int vid, int pid, int fd, int busNum, int devAddr, int inEndpoint, int outEndpoint) {
        SimulatedReader reader = SimulatedReader.find(vid, pid);
        if (reader == null) {
            return -1;
        }
        reader.reset();
        return 0;
    }
}
