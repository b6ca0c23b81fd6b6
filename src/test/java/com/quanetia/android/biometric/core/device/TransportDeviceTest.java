/*
 * Drives the three transport classes directly, without IDCardReader, against SimulatedReader
 * devices under Robolectric with the connection shadow. A transport is built for a type and given
 * a VID/PID config. init then counts the matching devices, open(index) claims one, and write and
 * read exchange raw frames; close, free and destroy release it. The tests cover index bookkeeping
 * with two devices, the error codes for no match, a bad index, a short buffer and an unplugged
 * reader, the twelve-failure connection flag, and USB reset and endpoint config. Each loop
 * detaches its devices, so the next transport type starts with none matching.
 */
package com.quanetia.android.biometric.core.device;

import static com.quanetia.android.biometric.SampleCards.*;
import static org.junit.Assert.*;

import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.device.usbhid.USBHIDTransportDevice;
import com.quanetia.android.biometric.core.device.usbscsi.USBSCSITransportDevice;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.standin.ShadowReaderConnection;
import com.quanetia.android.biometric.standin.SimulatedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The transports used directly, and the error paths that IDCardReader rests on, on each of the
 * three.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class TransportDeviceTest {
    // SAM status command, HID form, and its answer: LEN 00 04, SW 00 00 90, checksum 94
    private static final byte[] STATUS_COMMAND = {0x00, 0x03, 0x11, (byte) 0xFF, (byte) 0xED};
    /**
     * Each frame's last byte is the XOR of the bytes before it: 00^03^11^FF gives ED for the
     * command, and 00^04^00^00^90 gives 94 for the answer.
     */
    private static final byte[] STATUS_ANSWER = {0x00, 0x04, 0x00, 0x00, (byte) 0x90, (byte) 0x94};
    // The same with the preamble, as the other transports send it
    private static final byte[] STATUS_FRAME = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x11,
            (byte) 0xFF, (byte) 0xED};

    /**
     * Any type other than USBHID and USBSCSI gets the plain USB transport; the result is
     * configured but neither initialised nor opened.
     */
    private static TransportDevice transport(TransportType type, int pid) {
        TransportDevice transport;
        if (type == TransportType.USBHID) {
            transport = new USBHIDTransportDevice(RuntimeEnvironment.getApplication());
        } else if (type == TransportType.USBSCSI) {
            transport = new USBSCSITransportDevice(RuntimeEnvironment.getApplication());
        } else {
            transport = new USBTransportDevice(RuntimeEnvironment.getApplication());
        }
        // init, called after this, matches devices against these VID and PID values, as the PID +
        // 1 case shows.
        transport.setParameters(config(VID, pid));
        return transport;
    }

    private static TransportDevice openTransport(TransportType type) throws BiometricTransportException {
        TransportDevice transport = transport(type, PID);
        // init returns the number of matching devices; exactly one is expected here, and open(0)
        // then claims it.
        assertEquals(1, transport.init());
        transport.open(0);
        return transport;
    }

    /**
     * Passes only if call throws BiometricTransportException with errorCode. fail throws an
     * AssertionError, which this catch does not take, so a call that returns normally fails the
     * test.
     */
    private static void assertFails(int errorCode, ThrowingRunnable call) {
        try {
            call.run();
            fail("expected error " + errorCode);
        } catch (BiometricTransportException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    /**
     * Lets lambdas and method references such as other::init, which throw the checked transport
     * exception, be passed to assertFails.
     */
    private interface ThrowingRunnable {
        void run() throws BiometricTransportException;
    }

    @Test
    public void aHidTransportUsedDirectly() throws Exception {
        SimulatedReader device = SimulatedReader.attach(RuntimeEnvironment.getApplication(), TransportType.USBHID, VID, PID, SERIAL_NUMBER);
        TransportDevice transport = openTransport(TransportType.USBHID);
        // getSerialNumber gives back the serial number the device was attached with.
        assertEquals(SERIAL_NUMBER, transport.getSerialNumber(0));

        transport.write(0, STATUS_COMMAND, STATUS_COMMAND.length, 500);
        byte[] answer = new byte[64];
        // read returns the count of bytes it placed; the 64-byte buffer is larger than the
        // six-byte answer, so the count is six.
        assertEquals(STATUS_ANSWER.length, transport.read(0, answer, answer.length, 500));
        assertArrayEquals(STATUS_ANSWER, Arrays.copyOf(answer, STATUS_ANSWER.length));

        // A shorter read takes only the length asked for, a null buffer none
        transport.write(0, STATUS_COMMAND, STATUS_COMMAND.length, 500);
        byte[] head = new byte[4];
        assertEquals(4, transport.read(0, head, head.length, 500));
        assertArrayEquals(Arrays.copyOf(STATUS_ANSWER, 4), head);
        transport.write(0, STATUS_COMMAND, STATUS_COMMAND.length, 500);
        assertEquals(0, transport.read(0, null, 0, 500));

        // reset2 drops an answer not yet read
        transport.write(0, STATUS_COMMAND, STATUS_COMMAND.length, 500);
        transport.reset2(0);
        // The 50 ms timeout bounds the wait, and 0 means no byte arrived.
        assertEquals(0, transport.read(0, answer, answer.length, 50));

        transport.close(0);
        // close releases the device claim; free then clears index 0, after which its serial number
        // reads as an empty string.
        assertFalse(device.isClaimed());
        transport.free(0);
        assertEquals("", transport.getSerialNumber(0));
        transport.destroy();
    }

    @Test
    public void eachTransportOpensOnlyTheDevicesThatMatch() throws Exception {
        for (TransportType type : TransportType.values()) {
            SimulatedReader device = SimulatedReader.attach(RuntimeEnvironment.getApplication(), type, VID, PID, SERIAL_NUMBER);
            final TransportDevice other = transport(type, PID + 1);
            // A transport for PID + 1 matches no attached device, so init throws error -1 rather
            // than returning 0.
            assertFails(-1, other::init);

            final TransportDevice transport = transport(type, PID);
            assertEquals(1, transport.init());
            // Only one device matches, so index 1 does not exist and open(1) throws -2.
            assertFails(-2, () -> transport.open(1));
            transport.open(0);
            // getType reports the type the transport was built for.
            assertEquals(type, transport.getType());
            assertEquals(SERIAL_NUMBER, transport.getSerialNumber(0));
            transport.destroy();
            device.detach();
        }
    }

    @Test
    public void eachTransportKeepsEachDeviceAtItsIndex() throws Exception {
        for (TransportType type : TransportType.values()) {
            SimulatedReader first = SimulatedReader.attach(RuntimeEnvironment.getApplication(), type, VID, PID, "FIRST");
            SimulatedReader second = SimulatedReader.attach(RuntimeEnvironment.getApplication(), type, VID, PID, "SECOND");
            TransportDevice transport = transport(type, PID);
            // Two devices with the same VID and PID both match, so init counts 2.
            assertEquals(2, transport.init());
            // Opening index 1 before index 0 checks that an index does not depend on the order of
            // opening.
            transport.open(1);
            transport.open(0);
            String serialNumber0 = transport.getSerialNumber(0);
            String serialNumber1 = transport.getSerialNumber(1);
            // Which device lands at which index is not fixed, so the two serials are sorted before
            // comparing; the check requires only that indexes 0 and 1 hold different devices.
            assertEquals(type.toString(), "FIRSTSECOND", serialNumber0.compareTo(serialNumber1) < 0
                    ? serialNumber0 + serialNumber1 : serialNumber1 + serialNumber0);

            // Closing device 0 leaves device 1 where it was, and device 0 opens there again
            transport.close(0);
            transport.free(0);
            // After device 0 is freed, index 1 still names the second device.
            assertEquals(serialNumber1, transport.getSerialNumber(1));
            // HID takes the command without the AA AA AA 96 69 preamble, and the other transports
            // take it with the preamble.
            byte[] command = type == TransportType.USBHID ? STATUS_COMMAND : STATUS_FRAME;
            transport.write(1, command, command.length, 100);
            // Any non-empty answer on index 1 shows that its connection survived the closing of
            // index 0.
            assertTrue(type.toString(), transport.read(1, new byte[64], 64, 100) > 0);
            transport.open(0);
            assertEquals(serialNumber0, transport.getSerialNumber(0));
            // Reopening index 0 claims the first device again while the second stays claimed, and
            // destroy then releases both.
            assertTrue(first.isClaimed() && second.isClaimed());
            transport.destroy();
            assertFalse(first.isClaimed() || second.isClaimed());
            first.detach();
            second.detach();
        }
    }

    @Test
    public void eachTransportRefusesAShortBufferAndAnUnpluggedReader() throws Exception {
        for (TransportType type : TransportType.values()) {
            SimulatedReader device = SimulatedReader.attach(RuntimeEnvironment.getApplication(), type, VID, PID, SERIAL_NUMBER);
            final TransportDevice transport = openTransport(type);
            // A length of 8 with a 4-byte buffer is refused with -5 on both write and read.
            assertFails(-5, () -> transport.write(0, new byte[4], 8, 100));
            assertFails(-5, () -> transport.read(0, new byte[4], 8, 100));

            device.detach();
            // After detach, write throws -1, while read does not throw and returns 0.
            assertFails(-1, () -> transport.write(0, STATUS_COMMAND, STATUS_COMMAND.length, 100));
            assertEquals(0, transport.read(0, new byte[64], 64, 20));
            transport.destroy();
        }
    }

    @Test
    public void theTwelfthFailedControlMarksTheConnectionUntilAGoodOne() throws Exception {
        for (TransportType type : TransportType.values()) {
            SimulatedReader device = SimulatedReader.attach(RuntimeEnvironment.getApplication(), type, VID, PID, SERIAL_NUMBER);
            final TransportDevice transport = openTransport(type);
            // The reader stalls the vendor request that control() sends
            for (int i = 1; i <= 12; i++) {
                // The flag is checked before each control call, so it must stay false through the
                // first eleven failures; the message gives the number of failures so far.
                assertFalse(type + " after " + (i - 1), transport.isConnectExcepted());
                assertFails(-1, () -> transport.control(0, new byte[1], 1, 100));
            }
            // The flag is set only after the twelfth failure, and reset2 then clears it.
            assertTrue(type.toString(), transport.isConnectExcepted());
            transport.reset2(0);
            assertFalse(type.toString(), transport.isConnectExcepted());
            transport.destroy();
            device.detach();
        }
    }

    @Test
    public void resetAsksTheNativeLibraryToResetTheOpenReader() throws Exception {
        SimulatedReader.attach(RuntimeEnvironment.getApplication(), TransportType.USB, VID, PID, SERIAL_NUMBER);
        TransportDevice transport = openTransport(TransportType.USB);
        // reset(0) drops the answer that this write produced, so the read after it gets nothing.
        transport.write(0, STATUS_FRAME, STATUS_FRAME.length, 100);
        transport.reset(0);
        assertEquals(0, transport.read(0, new byte[64], 64, 20));
        transport.write(0, STATUS_FRAME, STATUS_FRAME.length, 100);
        // After the reset the reader answers again, and a USB read of this answer returns one byte
        // more than STATUS_FRAME holds.
        assertEquals(STATUS_FRAME.length + 1, transport.read(0, new byte[64], 64, 20));

        int[] vid = new int[1], pid = new int[1], fd = new int[1], in = new int[1], out = new int[1];
        // Each one-element array is an out-parameter for VID, PID, file descriptor and the IN and
        // OUT endpoint addresses. By the USB rule that bit 7 marks IN, 0x81 is IN endpoint 1 and
        // 0x02 is OUT endpoint 2.
        transport.getUsbConnectionConfig(0, vid, pid, fd, in, out);
        assertEquals(VID, vid[0]);
        assertEquals(PID, pid[0]);
        assertEquals(0x81, in[0]);
        assertEquals(0x02, out[0]);
        transport.destroy();
    }
}
