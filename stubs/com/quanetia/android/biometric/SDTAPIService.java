/*
 * Stand-in for the reader's native SDK (a JNI library built only for devices), which IDCardReader
 * uses after setLibusbFlag(true) or setUsedHostAPI(false, vid, pid). This one gives the simulated
 * reader (see standin.SimulatedReader) the same SAM commands as the host path, and answers with
 * the reader's SW3.
 */
package com.quanetia.android.biometric;

import com.quanetia.android.biometric.standin.SimulatedReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class SDTAPIService {
    // Answer of a call on a handle that is not open or whose reader is gone
    private static final int NO_DEVICE = -1;

    private static final Map<Long, SimulatedReader> openDevices = new HashMap<Long, SimulatedReader>();
    private static long nextHandle = 1;

    /**
     * A handle for the reader attached at vid and pid, 0 when none is.
     */
    public static synchronized long OpenDevice(int vid, int pid, int fd, int inEndpoint, int outEndpoint) {
        SimulatedReader reader = SimulatedReader.find(vid, pid);
        if (reader == null) {
            return 0;
        }
        openDevices.put(nextHandle, reader);
        return nextHandle++;
    }

    public static synchronized int CloseDevice(long handle) {
        return openDevices.remove(handle) == null ? NO_DEVICE : 0;
    }

    public static int Reset(long handle) {
        return command(handle, 0x10, 0xFF, null, null);
    }

    public static int Status(long handle) {
        return command(handle, 0x11, 0xFF, null, null);
    }

    /**
     * The SAM ID as text, as the host path formats it.
     */
    public static int GetSAMIDStr(long handle, byte[] buffer, int[] size) {
        byte[] samId = new byte[16];
        int ret = command(handle, 0x12, 0xFF, samId, new int[1]);
        if (ret == 0x90) {
            ByteBuffer numbers = ByteBuffer.wrap(samId).order(ByteOrder.LITTLE_ENDIAN);
            byte[] text = ("" + samId[1] + samId[0] + samId[3] + samId[2] + numbers.getInt(4) + "000"
                    + numbers.getInt(8) + numbers.getInt(12)).getBytes();
            size[0] = Math.min(text.length, buffer.length);
            System.arraycopy(text, 0, buffer, 0, size[0]);
        }
        return ret;
    }

    public static int FindIDCard(long handle, byte[] buffer) {
        return command(handle, 0x20, 0x01, buffer, null);
    }

    public static int SelectIDCard(long handle, byte[] buffer) {
        return command(handle, 0x20, 0x02, buffer, null);
    }

    public static int ReadCardManage(long handle, byte[] buffer) {
        return command(handle, 0x30, 0x05, buffer, null);
    }

    public static int ReadBaseMsgBuffer(long handle, byte[] buffer, int[] size) {
        return command(handle, 0x30, 0x01, buffer, size);
    }

    public static int ReadBaseFPMsgBuffer(long handle, byte[] buffer, int[] size) {
        return command(handle, 0x30, 0x10, buffer, size);
    }

    /**
     * Returns the reader's SW3, with the answer's data copied into buffer and its length into
     * size[0].
     */
    private static int command(long handle, int cmd, int para, byte[] buffer, int[] size) {
        SimulatedReader reader;
        synchronized (SDTAPIService.class) {
            reader = openDevices.get(handle);
        }
        if (reader == null || !reader.isAttached()) {
            return NO_DEVICE;
        }
        byte[] answer = reader.samCommand(cmd, para);
        int length = answer.length - 1;
        if (buffer != null) {
            System.arraycopy(answer, 1, buffer, 0, Math.min(length, buffer.length));
        }
        if (size != null) {
            size[0] = length;
        }
        return answer[0] & 0xFF;
    }
}
