/*
 * Drives a handheld device's power rails, GPIO lines and serial port through the cn.pda.serialport
 * library. The power and GPIO methods share one SerialPort instance. The power methods split a
 * comma-separated list of rail names and switch each matching rail in order. HHDeviceSwitchSerial
 * opens and closes its own short-lived instance instead.
 */
package com.quanetia.android.biometric.core.utils;

import java.io.IOException;

public class HHDeviceControl {

    /**
     * Created once when the class loads and shared by all the static power and GPIO calls.
     */
    private static cn.pda.serialport.SerialPort mSerialPort = new cn.pda.serialport.SerialPort();

	public static void HHDevicePowerOn(String strPowser) {
		// Tokens must match exactly, so "3.3V, 5V" leaves " 5V" unmatched because of its space.
		// Unknown tokens are logged and skipped, and a null argument throws NullPointerException.
		String[] powers = strPowser.split(",");
		for (int i = 0;i<powers.length;i++) {
			LogHelper.i("SerialPort Power=" + powers[i]);
			if("3.3V".equals(powers[i])) {
				mSerialPort.power3v3on();
			} else if("5V".equals(powers[i])) {
				mSerialPort.power_5Von();
			} else if("scan power".equals(powers[i])) {
				mSerialPort.scaner_poweron();
			} else if("psam power".equals(powers[i])) {
				mSerialPort.psam_poweron();
			} else if("rfid power".equals(powers[i])) {
				mSerialPort.rfid_poweron();
			}
		}
	}

	public static void HHDevicePowerOff(String strPowser) {
		String[] powers = strPowser.split(",");
		for (int i = 0;i<powers.length;i++) {
			LogHelper.i("SerialPort Power=" + powers[i]);
			if("3.3V".equals(powers[i])) {
				mSerialPort.power3v3off();
			} else if("5V".equals(powers[i])) {
				mSerialPort.power_5Voff();
			} else if("scan power".equals(powers[i])) {
				mSerialPort.scaner_poweroff();
			} else if("psam power".equals(powers[i])) {
				mSerialPort.psam_poweroff();
			} else if("rfid power".equals(powers[i])) {
				mSerialPort.rfid_poweroff();
			}
		}
	}

	public static void HHDeviceGpioHigh(int nGpio) {
		mSerialPort.setGPIOhigh(nGpio);
	}

	public static void HHDeviceGpioLow(int nGpio) {
		mSerialPort.setGPIOlow(nGpio);
    }

    /**
     * Opens and closes port nPort; false when it cannot be opened.
     */
    public static boolean HHDeviceSwitchSerial(int nPort) {
        try {
            cn.pda.serialport.SerialPort serialPort = new cn.pda.serialport.SerialPort(nPort,115200,0);
            serialPort.close(nPort);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
