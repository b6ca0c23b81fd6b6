/*
 * Checks the static HHDeviceControl helpers through SerialPort. SerialPort's isRailOn,
 * getGpioLevel, getPortBaudRate and isPortOpen report what the helpers set: power rails switched
 * by a comma-separated name list, GPIO levels, and the serial switch on port 11.
 */
package com.quanetia.android.biometric.core.utils;

import static org.junit.Assert.*;

import cn.pda.serialport.SerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HHDeviceControlTest {

    @Test
    public void switchesTheNamedRailsOnAndOff() {
        HHDeviceControl.HHDevicePowerOn("3.3V,scan power,psam power, 5V,rfid");
        assertTrue(SerialPort.isRailOn(SerialPort.RAIL_3V3));
        assertTrue(SerialPort.isRailOn(SerialPort.RAIL_SCANNER));
        assertTrue(SerialPort.isRailOn(SerialPort.RAIL_PSAM));
        // Names must match exactly
        assertFalse(SerialPort.isRailOn(SerialPort.RAIL_5V));
        assertFalse(SerialPort.isRailOn(SerialPort.RAIL_RFID));

        // A second power-on call adds rails and leaves the ones already on as they are.
        HHDeviceControl.HHDevicePowerOn("5V,rfid power");
        assertTrue(SerialPort.isRailOn(SerialPort.RAIL_5V));
        assertTrue(SerialPort.isRailOn(SerialPort.RAIL_RFID));

        // Power off takes the same kind of name list and leaves all five rails off.
        HHDeviceControl.HHDevicePowerOff("3.3V,5V,scan power,psam power,rfid power");
        for (String rail : new String[]{SerialPort.RAIL_3V3, SerialPort.RAIL_5V, SerialPort.RAIL_SCANNER,
                SerialPort.RAIL_PSAM, SerialPort.RAIL_RFID}) {
            assertFalse(rail, SerialPort.isRailOn(rail));
        }
    }

    @Test
    public void setsGpioLevels() {
        HHDeviceControl.HHDeviceGpioHigh(64);
        // getGpioLevel returns a Boolean, so TRUE and FALSE are compared as objects.
        assertEquals(Boolean.TRUE, SerialPort.getGpioLevel(64));
        HHDeviceControl.HHDeviceGpioLow(64);
        assertEquals(Boolean.FALSE, SerialPort.getGpioLevel(64));
    }

    @Test
    public void switchSerialOpensAndClosesPort11() {
        // The test expects port 11 to have been opened at 115200 baud and closed again by the time
        // the call returns.
        HHDeviceControl.HHDeviceSwitchSerial(11);
        assertEquals(Integer.valueOf(115200), SerialPort.getPortBaudRate(11));
        assertFalse(SerialPort.isPortOpen(11));
    }
}
