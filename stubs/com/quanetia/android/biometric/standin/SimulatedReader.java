/*
 * Stand-in for the reader device itself: the USB resident-ID-card and IC-card reader with its SAM.
 * attach() plugs a simulated reader into Robolectric's UsbManager; ShadowReaderConnection carries
 * the transfers of a UsbDeviceConnection to it. It holds only what its caller loads, and answers
 * each command frame written to its OUT endpoint with one answer frame on its IN endpoint.
 */
package com.quanetia.android.biometric.standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportType;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimulatedReader {
    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final int HID_REPORT_SIZE = 64;
    // SAM status words (SW3)
    public static final int SW3_OK = 0x90;
    public static final int SW3_CARD_FOUND = 0x9F;
    public static final int SW3_NO_CARD = 0x80;
    public static final int SW3_SELECT_FAILED = 0x81;
    public static final int SW3_READ_FAILED = 0x41;
    public static final int SW3_CHECKSUM_ERROR = 0x10;
    public static final int SW3_UNKNOWN_COMMAND = 0x21;
    // IC command status, and the error byte that follows a failure
    public static final int IC_FAILED = 0x01;
    public static final int IC_ERROR_NO_CARD = 0x01;
    public static final int IC_ERROR_AUTH = 0x02;
    public static final int IC_ERROR_ADDRESS = 0x03;
    public static final int IC_ERROR_FRAME = 0x04;
    public static final int IC_ERROR_UNKNOWN_COMMAND = 0x05;

    // Readers attached now, by device name
    private static final Map<String, SimulatedReader> attached = new LinkedHashMap<String, SimulatedReader>();

    private final TransportType type;
    private final UsbDevice device;
    private final String serialNumber;
    private final ShadowUsbManager usbManager;
    private boolean isAttached = true;
    private boolean isClaimed = false;
    private boolean isSilent = false;
    private byte[] pending = new byte[0];
    private int pendingPos = 0;
    private int baudRate = 0;

    private byte[] samId;
    private byte[] text;
    private byte[] photo;
    private byte[] fingerprint;
    private byte[] physicalNumber;
    private byte[] dnCode;
    private byte[] manageNumbers;
    private byte[] m1Uid;
    private byte[] m1Key;
    private byte[] m1Blocks;
    private byte[] tagUid;
    private String bankCardNumber;
    private byte[] version;

    private SimulatedReader(TransportType type, UsbDevice device, String serialNumber, ShadowUsbManager usbManager) {
        this.type = type;
        this.device = device;
        this.serialNumber = serialNumber;
        this.usbManager = usbManager;
    }

    /**
     * Plugs in a reader of the given transport, with permission granted: HID class with interrupt
     * endpoints for USBHID, mass storage (SCSI, bulk-only) for USBSCSI, vendor class with bulk
     * endpoints for USB.
     */
    public static synchronized SimulatedReader attach(Context context, TransportType type, int vid, int pid, String serialNumber) {
        ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(UsbManager.class));
        // Robolectric empties the UsbManager between tests: readers it no longer lists are gone.
        Map<String, UsbDevice> listed = context.getSystemService(UsbManager.class).getDeviceList();
        attached.keySet().retainAll(listed.keySet());

        int endpointType = type == TransportType.USBHID ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK;
        UsbInterface usbInterface;
        if (type == TransportType.USBHID) {
            usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        } else if (type == TransportType.USBSCSI) {
            usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_MASS_STORAGE, 0x06, 0x50);
        } else {
            usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        }
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, endpointType, HID_REPORT_SIZE, 1),
                new UsbEndpoint(0x02, endpointType, HID_REPORT_SIZE, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});

        String name = String.format("/dev/bus/usb/001/%03d", 2 + attached.size());
        IUsbSerialReader serialReader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serialNumber;
            }
        };
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "Simulated", "ID card reader", "1.0",
                new UsbConfiguration[]{configuration}, serialNumber, false, false, false, false, false).build(serialReader);
        SimulatedReader reader = new SimulatedReader(type, device, serialNumber, usbManager);
        attached.put(name, reader);
        usbManager.addOrUpdateUsbDevice(device, true);
        return reader;
    }

    /**
     * Unplugs the reader: from now on every transfer to it returns -1.
     */
    public synchronized void detach() {
        synchronized (SimulatedReader.class) {
            attached.remove(device.getDeviceName());
        }
        isAttached = false;
        usbManager.removeUsbDevice(device);
    }

    public boolean isAttached() {
        return isAttached;
    }

    /**
     * Whether a connection holds the reader's interface: claimed by an open, released when that
     * connection closes.
     */
    public boolean isClaimed() {
        return isClaimed;
    }

    synchronized void setClaimed(boolean claimed) {
        isClaimed = claimed;
    }

    /**
     * A silent reader takes every frame and answers none, as one whose SAM hangs.
     */
    public synchronized void setSilent(boolean silent) {
        isSilent = silent;
    }

    public static synchronized SimulatedReader of(UsbDevice device) {
        return attached.get(device.getDeviceName());
    }

    /**
     * The reader attached at vid and pid, null when there is none.
     */
    public static synchronized SimulatedReader find(int vid, int pid) {
        for (SimulatedReader reader : attached.values()) {
            if (reader.device.getVendorId() == vid && reader.device.getProductId() == pid) {
                return reader;
            }
        }
        return null;
    }

    /**
     * The baud rate of the last SET_LINE_CODING request, 0 before any.
     */
    public int getBaudRate() {
        return baudRate;
    }

    public SimulatedReader loadSamId(byte[] samId) {
        this.samId = samId;
        return this;
    }

    /**
     * The ID card on the reader: 256 bytes of UTF-16LE text, the photo and the fingerprint data.
     */
    public SimulatedReader loadIdCard(byte[] text, byte[] photo, byte[] fingerprint) {
        this.text = text;
        this.photo = photo;
        this.fingerprint = fingerprint;
        return this;
    }

    /**
     * The ID card's 8-byte physical number, its DN code and its 24 bytes of management numbers.
     */
    public SimulatedReader loadIdCardNumbers(byte[] physicalNumber, byte[] dnCode, byte[] manageNumbers) {
        this.physicalNumber = physicalNumber;
        this.dnCode = dnCode;
        this.manageNumbers = manageNumbers;
        return this;
    }

    /**
     * An M1 card: its 4-byte UID, its 6-byte key and its 16-byte blocks one after the other.
     */
    public SimulatedReader loadM1Card(byte[] uid, byte[] key, byte[] blocks) {
        this.m1Uid = uid;
        this.m1Key = key;
        this.m1Blocks = blocks.clone();
        return this;
    }

    public SimulatedReader loadIso15693Tag(byte[] uid) {
        this.tagUid = uid;
        return this;
    }

    public SimulatedReader loadBankCard(String number) {
        this.bankCardNumber = number;
        return this;
    }

    public SimulatedReader loadVersion(byte[] version) {
        this.version = version;
        return this;
    }

    /**
     * Drops the pending answer, as a reset of the USB port does.
     */
    public synchronized void reset() {
        pending = new byte[0];
        pendingPos = 0;
    }

    // The OUT endpoint: takes one command frame and prepares its answer.
    synchronized int write(byte[] buffer, int offset, int length) {
        byte[] frame = Arrays.copyOfRange(buffer, offset, offset + length);
        byte[] answer = null;
        if (startsWith(frame, PREAMBLE)) {
            answer = answerSamFrame(frame, PREAMBLE.length);
        } else if (length > 0 && frame[0] == 0x02) {
            answer = answerIcFrame(frame);
        } else if (type == TransportType.USBHID) {
            answer = answerSamFrame(frame, 0);
        }
        if (answer != null && !isSilent) {
            pending = answer;
            pendingPos = 0;
        }
        return length;
    }

    // The IN endpoint: hands out what is pending, at most one report a read on HID.
    synchronized int read(byte[] buffer, int offset, int length) {
        int count = Math.min(length, pending.length - pendingPos);
        if (type == TransportType.USBHID) {
            count = Math.min(count, HID_REPORT_SIZE);
        }
        if (count <= 0) {
            return -1;
        }
        System.arraycopy(pending, pendingPos, buffer, offset, count);
        pendingPos += count;
        return count;
    }

    // Control requests: string descriptors, the vendor reset (0xF0) and CDC SET_LINE_CODING.
    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == 0x80 && request == 0x06 && (value >> 8) == 3) {
            byte[] descriptor;
            if ((value & 0xFF) == 0) {
                descriptor = new byte[]{4, 3, 0x09, 0x04};
            } else if ((value & 0xFF) == 3) {
                byte[] chars = serialNumber.getBytes(StandardCharsets.UTF_16LE);
                descriptor = new byte[2 + chars.length];
                descriptor[0] = (byte) descriptor.length;
                descriptor[1] = 3;
                System.arraycopy(chars, 0, descriptor, 2, chars.length);
            } else {
                return -1;
            }
            int count = Math.min(length, descriptor.length);
            System.arraycopy(descriptor, 0, buffer, 0, count);
            return count;
        } else if (requestType == 0x40 && request == 0xF0) {
            reset();
            return 0;
        } else if (requestType == 0x21 && request == 0x20 && length == 7) {
            baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
            return length;
        }
        return -1;
    }

    /**
     * Runs one SAM command and returns its SW3 followed by the answer's data.
     */
    public synchronized byte[] samCommand(int cmd, int para) {
        boolean hasCard = text != null;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        switch (cmd << 8 | para) {
            case 0x10FF:
            case 0x11FF:
                answer.write(SW3_OK);
                break;
            case 0x12FF:
                writeStatusAndData(answer, samId);
                break;
            case 0x2001:
                answer.write(hasCard ? SW3_CARD_FOUND : SW3_NO_CARD);
                break;
            case 0x2002:
                answer.write(hasCard ? SW3_OK : SW3_SELECT_FAILED);
                break;
            case 0x3001:
            case 0x3010:
                if (!hasCard) {
                    answer.write(SW3_READ_FAILED);
                    break;
                }
                boolean withFingerprint = para == 0x10;
                byte[] fp = withFingerprint && fingerprint != null ? fingerprint : new byte[0];
                answer.write(SW3_OK);
                writeLength(answer, text.length);
                writeLength(answer, photo.length);
                if (withFingerprint) {
                    writeLength(answer, fp.length);
                }
                answer.write(text, 0, text.length);
                answer.write(photo, 0, photo.length);
                answer.write(fp, 0, fp.length);
                break;
            case 0x3005:
                writeStatusAndData(answer, manageNumbers);
                break;
            default:
                answer.write(SW3_UNKNOWN_COMMAND);
                break;
        }
        return answer.toByteArray();
    }

    // SW3 90 and the data, or a read failure when the data was never loaded
    private static void writeStatusAndData(ByteArrayOutputStream answer, byte[] data) {
        answer.write(data != null ? SW3_OK : SW3_READ_FAILED);
        if (data != null) {
            answer.write(data, 0, data.length);
        }
    }

    // LEN counts CMD/PARA (or the status words), the data and the checksum, and the checksum
    // makes the XOR of everything from LEN on come to 0.
    private byte[] answerSamFrame(byte[] frame, int start) {
        if (frame.length < start + 5) {
            return null;
        }
        int length = (frame[start] & 0xFF) << 8 | (frame[start + 1] & 0xFF);
        if (frame.length < start + 2 + length) {
            return null;
        }
        byte[] result = xor(frame, start, start + 2 + length) == 0
                ? samCommand(frame[start + 2] & 0xFF, frame[start + 3] & 0xFF)
                : new byte[]{(byte) SW3_CHECKSUM_ERROR};
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(frame, 0, start);
        writeLength(answer, result.length + 3);
        answer.write(0);
        answer.write(0);
        answer.write(result, 0, result.length);
        byte[] body = answer.toByteArray();
        answer.write(xor(body, start, body.length));
        return answer.toByteArray();
    }

    // 02, LEN, CMD, data, BCC, 03 in; the same with the status in CMD's place out.
    private byte[] answerIcFrame(byte[] frame) {
        int length = frame.length >= 6 ? (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) : -1;
        byte[] result;
        if (length < 1 || frame.length < length + 5 || frame[length + 4] != 0x03 || xor(frame, 1, length + 4) != 0) {
            result = new byte[]{IC_FAILED, IC_ERROR_FRAME};
        } else {
            result = icCommand(frame[3] & 0xFF, Arrays.copyOfRange(frame, 4, 3 + length));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(0x02);
        writeLength(answer, result.length);
        answer.write(result, 0, result.length);
        byte[] body = answer.toByteArray();
        answer.write(xor(body, 1, body.length));
        answer.write(0x03);
        return answer.toByteArray();
    }

    // Returns the status followed by the answer's data.
    private byte[] icCommand(int cmd, byte[] data) {
        byte[] answer;
        switch (cmd) {
            case 0x20: // M1 read: mode, block, count, key
            case 0x21: // M1 write: the same, then the blocks
                if (m1Uid == null) {
                    return icError(IC_ERROR_NO_CARD);
                }
                if (data.length < 9 || !Arrays.equals(m1Key, Arrays.copyOfRange(data, 3, 9))) {
                    return icError(IC_ERROR_AUTH);
                }
                int from = (data[1] & 0xFF) * 16;
                int to = from + (data[2] & 0xFF) * 16;
                if (to > m1Blocks.length || (cmd == 0x21 && data.length - 9 > to - from)) {
                    return icError(IC_ERROR_ADDRESS);
                }
                if (cmd == 0x21) {
                    System.arraycopy(data, 9, m1Blocks, from, data.length - 9);
                    answer = m1Uid;
                } else {
                    answer = concat(m1Uid, Arrays.copyOfRange(m1Blocks, from, to));
                }
                break;
            case 0x25: // serial number: its length, then the UID
                answer = m1Uid == null ? null : concat(new byte[]{(byte) m1Uid.length}, m1Uid);
                break;
            case 0x26:
                answer = physicalNumber;
                break;
            case 0x86:
                answer = version;
                break;
            case 0x06: // halt
                answer = m1Uid == null ? null : new byte[0];
                break;
            case 0x10: // ISO15693 inventory
                answer = tagUid;
                break;
            case 0x29:
                answer = dnCode;
                break;
            case 0x27: // bank card: the digit count, then the digits two a byte
                if (bankCardNumber == null) {
                    return icError(IC_ERROR_NO_CARD);
                }
                String digits = bankCardNumber.length() % 2 == 0 ? bankCardNumber : bankCardNumber + "F";
                answer = new byte[1 + digits.length() / 2];
                answer[0] = (byte) bankCardNumber.length();
                for (int i = 0; i < digits.length(); i += 2) {
                    answer[1 + i / 2] = (byte) Integer.parseInt(digits.substring(i, i + 2), 16);
                }
                break;
            default:
                return icError(IC_ERROR_UNKNOWN_COMMAND);
        }
        return answer == null ? icError(IC_ERROR_NO_CARD) : concat(new byte[]{0}, answer);
    }

    private static byte[] icError(int error) {
        return new byte[]{IC_FAILED, (byte) error};
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        out.write(length >> 8);
        out.write(length);
    }

    private static int xor(byte[] buffer, int from, int to) {
        int result = 0;
        for (int i = from; i < to; i++) {
            result ^= buffer[i];
        }
        return result & 0xFF;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static boolean startsWith(byte[] frame, byte[] prefix) {
        return frame.length >= prefix.length && Arrays.equals(Arrays.copyOf(frame, prefix.length), prefix);
    }
}
