/*
 * Runs IDCardReader end to end the way an app does. Each test attaches a SimulatedReader loaded by
 * attachLoadedReader and builds the reader from a context, a type and a VID/PID config. It opens
 * index 0 and checks one command's result against the SampleCards values. The device and reader
 * fields carry the current pair from open to tearDown, which destroys any reader that is left.
 * Beyond the SAM commands, the tests cover the M1, ISO 15693, version, DN code and bank card
 * commands, the USB baud rate and native SDK paths, and the error codes for a missing card, a bad
 * key, no baud rate and a silent reader.
 */
package com.quanetia.android.biometric.module.idcard;

import static com.quanetia.android.biometric.SampleCards.*;
import static org.junit.Assert.*;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;
import com.quanetia.android.biometric.standin.ShadowReaderConnection;
import com.quanetia.android.biometric.standin.SimulatedReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The reader's jobs as an app runs them: new IDCardReader(context, type, config), so that
 * BiometricDevice picks the transport, against a simulated reader loaded with the sample cards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class IDCardReaderTest {
    private SimulatedReader device;
    private IDCardReader reader;

    /**
     * Stores the new device and reader in the fields, so the test and tearDown can reach them.
     * Each call replaces the previous pair, so the loops close and detach before calling it again.
     */
    private IDCardReader open(TransportType type) throws IDCardReaderException {
        device = attachLoadedReader(type);
        reader = new IDCardReader(RuntimeEnvironment.getApplication(), type, config(VID, PID));
        reader.open(0);
        return reader;
    }

    @After
    public void tearDown() {
        // A test that destroys its own reader sets the field to null, so the reader is not
        // destroyed twice.
        if (reader != null) {
            reader.destroy();
        }
    }

    @Test
    public void opensAndClosesOnEachTransport() throws Exception {
        for (TransportType type : TransportType.values()) {
            open(type);
            assertTrue(type + " claimed", device.isClaimed());
            // getStatus returning true shows that the claimed device also answers SAM commands on
            // this transport.
            assertTrue(type + " answers", reader.getStatus(0));
            reader.close(0);
            assertFalse(type + " released", device.isClaimed());
            device.detach();
        }
    }

    @Test
    public void resetsTheSam() throws Exception {
        assertTrue(open(TransportType.USBHID).reset(0));
    }

    @Test
    public void getsTheStatus() throws Exception {
        assertTrue(open(TransportType.USBSCSI).getStatus(0));
    }

    @Test
    public void getsTheSamId() throws Exception {
        open(TransportType.USBHID);
        // getSAMID gives the ID as text, while getSAMIDBuffer returns the very bytes loaded into
        // the device.
        assertEquals("050120120101000123456789987654321", reader.getSAMID(0));
        assertArrayEquals(SAM_ID, reader.getSAMIDBuffer(0));
    }

    @Test
    public void findsAndSelectsTheCard() throws Exception {
        open(TransportType.USBHID);
        assertTrue(reader.findCard(0));
        assertTrue(reader.selectCard(0));
    }

    @Test
    public void readsTheTextAndPhoto() throws Exception {
        // Mode 0 with a null info makes the reader create its own IDCardInfo, which
        // getLastIDCardInfo then returns.
        assertTrue(open(TransportType.USBHID).readCard(0, 0, null));
        IDCardInfo card = reader.getLastIDCardInfo();
        assertEquals("张三", card.getName());
        // Code fields come back translated: sex "1" as 男, nation "01" as 汉, birth 19900102 as
        // 1990年01月02日, and validity 2015010120350101 as 2015.01.01-2035.01.01.
        assertEquals("男", card.getSex());
        assertEquals("汉", card.getNation());
        assertEquals("1990年01月02日", card.getBirth());
        assertEquals("北京市东城区景山前街4号", card.getAddress());
        assertEquals("110101199001021234", card.getId());
        assertEquals("北京市公安局东城分局", card.getDepart());
        assertEquals("2015.01.01-2035.01.01", card.getValidityTime());
        assertArrayEquals(PHOTO, card.getPhoto());
    }

    @Test
    public void readsTheFingerprintData() throws Exception {
        IDCardInfo card = new IDCardInfo();
        // Mode 1 also returns fingerprint data, and a caller-supplied IDCardInfo is filled in
        // place and becomes the last info, as assertSame shows.
        assertTrue(open(TransportType.USBSCSI).readCard(0, 1, card));
        assertSame(card, reader.getLastIDCardInfo());
        assertArrayEquals(FINGERPRINT, card.getFpdata());
        assertArrayEquals(PHOTO, card.getPhoto());
    }

    @Test
    public void readsAResidencePermit() throws Exception {
        open(TransportType.USBHID);
        // Loading a new card into the open device changes what the next read sees, with no reopen
        // needed.
        device.loadIdCard(residencePermit(), PHOTO, null);
        // readCardEx returns the card type: 3 here, because the permit text has J at character
        // 124. Its pass number and visa count "02" come from fields past the resident layout, the
        // count read as the number 2.
        assertEquals(3, reader.readCardEx(0, 0));
        IDCardInfo card = reader.getLastIDCardInfo();
        assertEquals("李四", card.getName());
        assertEquals("H01234567", card.getPassNum());
        assertEquals(2, card.getVisaTimes());
        assertEquals("J", card.getLicType());
    }

    @Test
    public void readsAPermanentResidenceCard() throws Exception {
        open(TransportType.USBHID);
        device.loadIdCard(permanentResidenceCard(), PHOTO, null);
        assertEquals(2, reader.readCardEx(0, 0));
        assertNull(reader.getLastIDCardInfo());
        IDPRPCardInfo card = reader.getLastPRPIDCardInfo();
        assertEquals("SMITH, JOHN", card.getEnglishName());
        assertEquals("男", card.getSex());
        assertEquals("USA840085010180", card.getCardNum());
        assertEquals("USA", card.getNationality());
        assertEquals("史密斯", card.getChineseName());
        assertEquals("2017.01.01-2027.01.01", card.getValidityTime());
        assertEquals("1980年01月01日", card.getBirth());
        assertEquals("01", card.getCardVersion());
        assertEquals("1100", card.getIssuingAuthority());
        assertEquals("I", card.getCardType());
        assertArrayEquals(PHOTO, card.getPhoto());
    }

    @Test
    public void readsTheManagementNumbers() throws Exception {
        byte[] icSerialNumber = new byte[8];
        byte[] cardSerialNumber = new byte[16];
        // The 24 loaded bytes split in order: the first 8 go into icSerialNumber and the next 16
        // into cardSerialNumber.
        assertTrue(open(TransportType.USBHID).readCardManageNum(0, icSerialNumber, cardSerialNumber));
        assertArrayEquals(Arrays.copyOf(MANAGE_NUMBERS, 8), icSerialNumber);
        assertArrayEquals(Arrays.copyOfRange(MANAGE_NUMBERS, 8, 24), cardSerialNumber);
    }

    @Test
    public void readsBackAWrittenM1Block() throws Exception {
        open(TransportType.USBSCSI);
        byte[] block = bytes(16, 5);
        byte[] uid = new byte[4];
        // MF_Write and MF_Read take the same key mode, block, count and key. Each call also fills
        // the caller's buffer with the card's four-byte UID, and the block written reads back
        // equal.
        assertTrue(reader.MF_Write(0, (byte) 0x60, (byte) 4, (byte) 1, M1_KEY, block, uid));
        assertArrayEquals(M1_UID, uid);

        byte[] readUid = new byte[4];
        byte[] data = new byte[16];
        assertTrue(reader.MF_Read(0, (byte) 0x60, (byte) 4, (byte) 1, M1_KEY, readUid, data));
        assertArrayEquals(M1_UID, readUid);
        assertArrayEquals(block, data);
    }

    @Test
    public void getsTheCardSerialAndPhysicalNumbers() throws Exception {
        open(TransportType.USBHID);
        byte[] serialNumber = new byte[4];
        // MF_GET_SNR fills the buffer with the M1 UID, and MF_GET_NIDCardNum fills it with the ID
        // card's physical number.
        assertTrue(reader.MF_GET_SNR(0, (byte) 0x26, (byte) 0, serialNumber));
        assertArrayEquals(M1_UID, serialNumber);
        byte[] physicalNumber = new byte[8];
        assertTrue(reader.MF_GET_NIDCardNum(0, (byte) 0x26, (byte) 0, physicalNumber));
        assertArrayEquals(PHYSICAL_NUMBER, physicalNumber);
    }

    @Test
    public void getsTheVersion() throws Exception {
        byte[] version = new byte[VERSION.length];
        assertTrue(open(TransportType.USBSCSI).Get_VersionNum(0, version));
        assertArrayEquals(VERSION, version);
    }

    @Test
    public void haltsTheCardOnlyForTypesNAndA() throws Exception {
        open(TransportType.USBHID);
        assertTrue(reader.ISO14443A_SetHalt(0, (byte) 'A'));
        // Type B makes ISO14443A_SetHalt return false rather than throw.
        assertFalse(reader.ISO14443A_SetHalt(0, (byte) 'B'));
    }

    @Test
    public void inventoriesAnIso15693Tag() throws Exception {
        byte[] uid = new byte[8];
        // With a null mask the inventory still finds the loaded tag and fills the eight-byte uid.
        assertTrue(open(TransportType.USBHID).ISO15693_Inventory(0, (byte) 0x26, (byte) 0, (byte) 0, null, uid));
        assertArrayEquals(TAG_UID, uid);
    }

    @Test
    public void getsTheDnCode() throws Exception {
        byte[] dnCode = new byte[DN_CODE.length];
        assertTrue(open(TransportType.USBSCSI).GetDNCode(0, dnCode));
        assertArrayEquals(DN_CODE, dnCode);
    }

    @Test
    public void getsTheBankCardNumber() throws Exception {
        assertEquals(BANK_CARD, open(TransportType.USBHID).GetBankCardNum(0));
    }

    @Test
    public void setsTheBaudRateOnUsbAndRunsIcCommands() throws Exception {
        device = attachLoadedReader(TransportType.USB);
        reader = new IDCardReader(RuntimeEnvironment.getApplication(), TransportType.USB, config(VID, PID));
        // The baud rate is set before open, and the USB device reports that rate once open; only
        // with it set does the IC command below run on USB.
        reader.SetBaudRate(115200);
        reader.open(0);
        assertEquals(115200, device.getBaudRate());

        byte[] uid = new byte[4];
        byte[] data = new byte[32];
        // A count of 2 fills the 32-byte buffer with two 16-byte blocks, which stay zero because
        // the loaded M1 memory is all zero.
        assertTrue(reader.MF_Read(0, (byte) 0x60, (byte) 0, (byte) 2, M1_KEY, uid, data));
        assertArrayEquals(M1_UID, uid);
        assertArrayEquals(new byte[32], data);
    }

    @Test
    public void readsACardThroughTheNativeSdk() throws Exception {
        device = attachLoadedReader(TransportType.USB);
        reader = new IDCardReader(RuntimeEnvironment.getApplication(), TransportType.USB, config(VID, PID));
        // With the libusb flag the mode 1 read still yields text and fingerprint data, and close
        // still releases the claim.
        reader.setLibusbFlag(true);
        reader.open(0);
        assertTrue(reader.findCard(0));
        assertTrue(reader.readCard(0, 1, null));
        assertEquals("张三", reader.getLastIDCardInfo().getName());
        assertArrayEquals(FINGERPRINT, reader.getLastIDCardInfo().getFpdata());
        reader.close(0);
        assertFalse(device.isClaimed());

        // Without the host API the SDK finds the reader by VID and PID alone
        IDCardReader sdkReader = new IDCardReader(RuntimeEnvironment.getApplication(), TransportType.USBHID, config(VID, PID));
        // Here the reader is found and read with the host API turned off, given only the VID and
        // PID.
        sdkReader.setUsedHostAPI(false, VID, PID);
        sdkReader.open(0);
        assertEquals("050120120101000123456789987654321", sdkReader.getSAMID(0));
        assertTrue(sdkReader.readCard(0, 0, null));
        assertEquals("110101199001021234", sdkReader.getLastIDCardInfo().getId());
        sdkReader.close(0);
    }

    @Test
    public void destroyReleasesTheReader() throws Exception {
        open(TransportType.USBHID);
        reader.destroy();
        reader = null;
        // destroy on its own, without close, releases the claim.
        assertFalse(device.isClaimed());
    }

    @Test
    public void findAndSelectFailWithTheReadersStatusWhenNoCardIsThere() throws Exception {
        device = SimulatedReader.attach(RuntimeEnvironment.getApplication(), TransportType.USBHID, VID, PID, SERIAL_NUMBER);
        reader = new IDCardReader(RuntimeEnvironment.getApplication(), TransportType.USBHID, config(VID, PID));
        reader.open(0);
        try {
            reader.findCard(0);
            fail("found a card that is not there");
        } catch (IDCardReaderException e) {
            // The code is -21000 minus the reader's signed status byte: (byte) 0x80 is -128, so
            // the code is -20872. The internal code identifies it as a find-card failure.
            assertEquals(-21000 - (byte) 0x80, e.getErrorCode());
            assertEquals(IDCardReaderException.findCardIDCardDeviceFailed(0).getInternalErrorCode(), e.getInternalErrorCode());
        }
        try {
            reader.selectCard(0);
            fail("selected a card that is not there");
        } catch (IDCardReaderException e) {
            // Select's status 0x81 is -127 as a byte, giving -21000 + 127 = -20873.
            assertEquals(-21000 - (byte) 0x81, e.getErrorCode());
        }
        // readCard reports the missing card by returning false rather than throwing, and it leaves
        // no last info.
        assertFalse(reader.readCard(0, 0, null));
        assertNull(reader.getLastIDCardInfo());
    }

    @Test
    public void icCommandsAreRefusedOnUsbWithoutABaudRate() throws Exception {
        open(TransportType.USB);
        try {
            reader.MF_Read(0, (byte) 0x60, (byte) 0, (byte) 1, M1_KEY, new byte[4], new byte[16]);
            fail("IC command ran on USB without a baud rate");
        } catch (IDCardReaderException e) {
            // On USB an IC command throws -20011 when no baud rate was set before open.
            assertEquals(-20011, e.getErrorCode());
        }
        // The SAM commands need none
        assertTrue(reader.readCard(0, 0, null));
    }

    @Test
    public void mfReadFailsWithAWrongKey() throws Exception {
        open(TransportType.USBHID);
        byte[] wrongKey = {1, 2, 3, 4, 5, 6};
        try {
            reader.MF_Read(0, (byte) 0x60, (byte) 0, (byte) 1, wrongKey, new byte[4], new byte[16]);
            fail("read with a wrong key");
        } catch (IDCardReaderException e) {
            // A key the card rejects gives -21000 minus IC_FAILED, the status the device answers
            // with, and carries MF_Read's internal code.
            assertEquals(-21000 - SimulatedReader.IC_FAILED, e.getErrorCode());
            assertEquals(IDCardReaderException.MFReadICCardDeviceFailed(0).getInternalErrorCode(), e.getInternalErrorCode());
        }
        try {
            reader.MF_Read(0, (byte) 0x60, (byte) 0, (byte) 1, new byte[5], new byte[4], new byte[16]);
            fail("read with a short key");
        } catch (IDCardReaderException e) {
            // A five-byte key gives -20018, a code of its own rather than one built from a card
            // status.
            assertEquals(-20018, e.getErrorCode());
        }
    }

    @Test
    public void aCommandWhoseAnswerNeverComesTimesOut() throws Exception {
        for (TransportType type : TransportType.values()) {
            open(type);
            // setSilent stops the device from answering, so on every transport the command fails
            // with -20012 instead of hanging.
            device.setSilent(true);
            try {
                reader.getStatus(0);
                fail(type + " status without an answer");
            } catch (IDCardReaderException e) {
                assertEquals(type.toString(), -20012, e.getErrorCode());
            }
            // The IC command is checked on HID only; on plain USB it would first fail with -20011,
            // because no baud rate is set.
            if (type == TransportType.USBHID) {
                try {
                    reader.MF_Read(0, (byte) 0x60, (byte) 0, (byte) 1, M1_KEY, new byte[4], new byte[16]);
                    fail("IC command without an answer");
                } catch (IDCardReaderException e) {
                    assertEquals(-20012, e.getErrorCode());
                }
            }
            // Closing and detaching before the next type leaves the next open with only its own
            // device to match.
            reader.close(0);
            device.detach();
        }
    }
}
