package com.gardarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardarix.bluetooth.VerifyDataManager;
import com.gardarix.data.MyConst;
import com.gardarix.myclasses.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    /** A unit's reply is the request's mirror: 80 F1 addr, with its own length and CRC. */
    static byte[] reply(byte addr, byte... payload) {
        byte[] frame = Common.buildRequest(addr, payload);
        frame[1] = (byte) 0xF1;
        frame[2] = addr;
        System.arraycopy(Common.toBytes(Common.Crc16(java.util.Arrays.copyOf(frame, frame.length - 2), (short) 0xFFFF), 2),
                0, frame, frame.length - 2, 2);
        return frame;
    }

    @Test
    public void requestFrameLayoutIsWhatTheVerifierAcceptsBack() {
        byte[] request = Common.buildRequestConnect((byte) 0x6F);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x6F, (byte) 0xF1, 1, 0, (byte) 0x81}, java.util.Arrays.copyOf(request, 6));
        byte[] answer = reply((byte) 0x6F, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F);
        assertTrue(VerifyDataManager.verifyStartCommunication((byte) 0x6F, answer));
        answer[answer.length - 1] ^= 1;
        assertFalse(VerifyDataManager.verifyStartCommunication((byte) 0x6F, answer));
        assertFalse(VerifyDataManager.verifyStartCommunication((byte) 0x70, reply((byte) 0x6F, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F)));
    }

    @Test
    public void serialAndMacAreExactInverses() {
        assertEquals("0270001300000", Common.getSerialFromMAC(MyConst.Const.ADDRESS_DEFAULT));
        assertEquals("0270001300002", Common.getSerialFromMAC(MyConst.Const.ADDRESS_DEFAULT, 2));
        assertEquals(MyConst.Const.ADDRESS_DEFAULT, Common.getMACFromSerial("0270001300000"));
        assertTrue(Common.getSerialFromMAC(MyConst.Const.ADDRESS_DEFAULT).startsWith(Common.LINE_NUMBER));
        assertArrayEquals(new byte[]{0, 0x3E, (byte) 0xDD, 0x54, (byte) 0xE2, 0x20}, Common.getBytesFromMAC(MyConst.Const.ADDRESS_DEFAULT));
    }

    @Test
    public void settingsKeepEachKindAndNullRemoves() {
        Context context = RuntimeEnvironment.getApplication();
        Common.saveAppSettings(context, "Login", "7");
        Common.saveAppSettings(context, "Total", 4294967295L);
        Common.saveAppSettings(context, "Units", (byte) 2);
        assertEquals("7", Common.loadAppSettings(context, "Login", null));
        assertEquals(4294967295L, Common.loadAppSettings(context, "Total", 0L));
        assertEquals(2, Common.loadAppSettings(context, "Units", (byte) 0));
        Common.saveAppSettings(context, "Login", null);
        assertNull(Common.loadAppSettings(context, "Login", null));
    }

    /** Profile files escape bytes as \xN or \xNN; a literal hex digit may follow an escape. */
    @Test
    public void profileBytesComeBackFromTheirHexEscapes() throws Exception {
        File folder = Files.createTempDirectory("profile").toFile();
        Profile profile = new Profile(folder.getPath());
        profile.reset();
        byte[] data = profile.getPGNData((short) -2227).clone();
        data[0] = 0x1F;
        data[1] = 'a';
        data[2] = 5;
        data[3] = '7';
        data[4] = (byte) 0xC8;
        profile.setPGNData((short) -2227, data);
        String path = folder.getPath() + "/p.prf7";
        profile.saveToFile(path);
        Profile loaded = new Profile(folder.getPath());
        assertEquals(Profile.PROF_LOAD_SUCCESS, loaded.loadFromFile(path));
        assertArrayEquals(data, loaded.getPGNData((short) -2227));
    }
}
