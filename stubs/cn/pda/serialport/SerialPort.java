/*
 * Stand-in for the handheld's vendor driver cn.pda.serialport.SerialPort, which switches the
 * device's power rails and GPIOs and opens its serial ports through a native library that exists
 * only on that handheld. This one keeps each rail's, GPIO's and port's state and logs every change.
 */
package cn.pda.serialport;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SerialPort {
    private static final String TAG = "SerialPort";
    public static final String RAIL_3V3 = "3.3V";
    public static final String RAIL_5V = "5V";
    public static final String RAIL_SCANNER = "scanner";
    public static final String RAIL_PSAM = "psam";
    public static final String RAIL_RFID = "rfid";

    // The hardware's state, shared by every port object
    private static final Set<String> railsOn = new HashSet<String>();
    private static final Map<Integer, Boolean> gpioLevels = new HashMap<Integer, Boolean>();
    private static final Set<Integer> openPorts = new HashSet<Integer>();
    private static final Map<Integer, Integer> portBaudRates = new HashMap<Integer, Integer>();

    public SerialPort() {
    }

    /**
     * Opens port (ttyMT<port>) at baudRate; a baud rate of 0 or less is refused.
     */
    public SerialPort(int port, int baudRate, int flags) throws IOException {
        if (baudRate <= 0) {
            throw new IOException("invalid baud rate " + baudRate);
        }
        openPorts.add(port);
        portBaudRates.put(port, baudRate);
        Log.i(TAG, "port " + port + " open at " + baudRate + ", flags " + flags);
    }

    public void close(int port) {
        openPorts.remove(port);
        Log.i(TAG, "port " + port + " closed");
    }

    public static boolean isRailOn(String rail) {
        return railsOn.contains(rail);
    }

    /**
     * The level a GPIO was last set to, null for one never set.
     */
    public static Boolean getGpioLevel(int gpio) {
        return gpioLevels.get(gpio);
    }

    public static boolean isPortOpen(int port) {
        return openPorts.contains(port);
    }

    /**
     * The baud rate a port was last opened at, null for one never opened.
     */
    public static Integer getPortBaudRate(int port) {
        return portBaudRates.get(port);
    }

    private static void setRail(String rail, boolean on) {
        if (on) {
            railsOn.add(rail);
        } else {
            railsOn.remove(rail);
        }
        Log.i(TAG, rail + " power " + (on ? "on" : "off"));
    }

    public void power3v3on() {
        setRail(RAIL_3V3, true);
    }

    public void power3v3off() {
        setRail(RAIL_3V3, false);
    }

    public void power_5Von() {
        setRail(RAIL_5V, true);
    }

    public void power_5Voff() {
        setRail(RAIL_5V, false);
    }

    public void scaner_poweron() {
        setRail(RAIL_SCANNER, true);
    }

    public void scaner_poweroff() {
        setRail(RAIL_SCANNER, false);
    }

    public void psam_poweron() {
        setRail(RAIL_PSAM, true);
    }

    public void psam_poweroff() {
        setRail(RAIL_PSAM, false);
    }

    public void rfid_poweron() {
        setRail(RAIL_RFID, true);
    }

    public void rfid_poweroff() {
        setRail(RAIL_RFID, false);
    }

    public void setGPIOhigh(int gpio) {
        gpioLevels.put(gpio, true);
        Log.i(TAG, "GPIO " + gpio + " high");
    }

    public void setGPIOlow(int gpio) {
        gpioLevels.put(gpio, false);
        Log.i(TAG, "GPIO " + gpio + " low");
    }
}
