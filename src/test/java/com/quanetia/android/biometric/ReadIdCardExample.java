/*
 * Runs one full app session on a SimulatedReader under Robolectric. It attaches a reader loaded
 * with the SAM ID and the sample resident card, then builds an IDCardReader with the same VID and
 * PID. The reader opens, prints the SAM ID, finds, selects and reads the card, and prints each
 * text field. It then closes and destroys the reader. The fields print only when readCard returns
 * true, and the example asserts nothing.
 */
package com.quanetia.android.biometric;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.standin.ShadowReaderConnection;
import com.quanetia.android.biometric.standin.SimulatedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a resident ID card as an app does, from a simulated HID reader. Run it with
 * mvn -B test -Dtest=ReadIdCardExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class ReadIdCardExample {

    @Test
    public void readIdCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The VID and PID given here must equal those in the config below; the transport tests
        // show that a transport with another PID finds no device.
        SimulatedReader.attach(context, TransportType.USBHID, 0x0400, 0xC35A, "0123456789")
                .loadSamId(SampleCards.SAM_ID)
                .loadIdCard(SampleCards.sampleResidentCard(), new byte[1024], null);

        // What an app does: VID and PID to look for, then open, find, select and read
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("param.key.vid", 0x0400);
        config.put("param.key.pid", 0xC35A);
        IDCardReader reader = new IDCardReader(context, TransportType.USBHID, config);
        // open(0) claims the first matching device, and the 0 passed to each later call names that
        // same device index.
        reader.open(0);
        System.out.println("SAM ID:    " + reader.getSAMID(0));
        reader.findCard(0);
        reader.selectCard(0);
        // Mode 0 reads the text and photo; when it returns false the printing is skipped but the
        // reader is still closed.
        if (reader.readCard(0, 0, null)) {
            IDCardInfo card = reader.getLastIDCardInfo();
            System.out.println("Name:      " + card.getName());
            System.out.println("Sex:       " + card.getSex());
            System.out.println("Nation:    " + card.getNation());
            System.out.println("Birth:     " + card.getBirth());
            System.out.println("Address:   " + card.getAddress());
            System.out.println("ID number: " + card.getId());
            System.out.println("Issued by: " + card.getDepart());
            System.out.println("Valid:     " + card.getValidityTime());
        }
        // close releases device 0's claim, then destroy tears down the reader itself.
        reader.close(0);
        reader.destroy();
    }
}
