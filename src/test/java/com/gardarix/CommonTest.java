/*
 * Checks the helpers behind the app's unit protocol, stored settings, profile files, differential
 * calculator and CRC, run under Robolectric for a Context and Android classes. Request frames come
 * from Common's builders and answers from S6Unit.reply; VerifyDataManager's boolean or numeric
 * verdicts are then compared case by case. Profiles are written into new temporary folders, so
 * nothing carries over between runs. The differential calculator test runs in real time and sleeps
 * for over a minute.
 */
package com.gardarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardarix.bluetooth.VerifyDataManager;
import com.gardarix.data.MyConst;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.DiffModeCalculator;
import com.gardarix.myclasses.Profile;
import com.gardarix.stubs.S6Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void requestFrameLayoutIsWhatTheVerifierAcceptsBack() {
        // Only the first six bytes of the request are compared.
        byte[] request = Common.buildRequestConnect((byte) 0x6F);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x6F, (byte) 0xF1, 1, 0, (byte) 0x81}, java.util.Arrays.copyOf(request, 6));
        byte[] answer = S6Unit.reply((byte) 0x6F, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F);
        assertTrue(VerifyDataManager.verifyStartCommunication((byte) 0x6F, answer));
        // Flipping the low bit of the last byte must make the same answer fail.
        answer[answer.length - 1] ^= 1;
        assertFalse(VerifyDataManager.verifyStartCommunication((byte) 0x6F, answer));
        // An answer built for 0x6F is refused when 0x70 is expected, so the address in the reply
        // is checked as well.
        assertFalse(VerifyDataManager.verifyStartCommunication((byte) 0x70, S6Unit.reply((byte) 0x6F, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F)));
    }

    @Test
    public void serialAndMacAreExactInverses() {
        // ADDRESS_DEFAULT, 00:3E:DD:54:E2:20 by the bytes checked below, gives serial
        // 0270001300000; the two-argument form adds its offset, so 2 gives 0270001300002, and the
        // reverse mapping returns the address.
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
        // 4294967295 is 2^32 − 1, out of int range, so the long must be kept whole.
        Common.saveAppSettings(context, "Total", 4294967295L);
        Common.saveAppSettings(context, "Units", (byte) 2);
        assertEquals("7", Common.loadAppSettings(context, "Login", null));
        assertEquals(4294967295L, Common.loadAppSettings(context, "Total", 0L));
        assertEquals(2, Common.loadAppSettings(context, "Units", (byte) 0));
        // Saving null removes the key, so the next load falls back to its default, here null.
        Common.saveAppSettings(context, "Login", null);
        assertNull(Common.loadAppSettings(context, "Login", null));
    }

    /** Profile files escape bytes as \xN or \xNN; a literal hex digit may follow an escape. */
    @Test
    public void profileBytesComeBackFromTheirHexEscapes() throws Exception {
        File folder = Files.createTempDirectory("profile").toFile();
        Profile profile = new Profile(folder.getPath());
        profile.reset();
        // The copy is edited, and it must hold at least five bytes for the writes below.
        byte[] data = profile.getPGNData((short) -2227).clone();
        data[0] = 0x1F;
        data[1] = 'a';
        data[2] = 5;
        // If byte 5 were written as the one-digit escape \x5, the literal '7' after it could be
        // read as \x57; the same holds for 'a' after 0x1F.
        data[3] = '7';
        data[4] = (byte) 0xC8;
        profile.setPGNData((short) -2227, data);
        // The file gets the .prf7 ending profile files use, as in the next test.
        String path = folder.getPath() + "/p.prf7";
        profile.saveToFile(path);
        Profile loaded = new Profile(folder.getPath());
        // A new Profile reads the file, so the check covers only what was saved.
        assertEquals(Profile.PROF_LOAD_SUCCESS, loaded.loadFromFile(path));
        assertArrayEquals(data, loaded.getPGNData((short) -2227));
    }

    @Test
    public void profileFallsBackToDefaultsOnABadFileAndItsS6ListLeavesTheMapWhole() throws Exception {
        File folder = Files.createTempDirectory("profile").toFile();
        // The junk file has the name an S7 unit's profile would have: DFM_S7_ followed by the
        // unit's serial.
        Files.write(new File(folder, "DFM_S7_" + Common.getSerialFromMAC(DeviceListTest.S7) + ".prf7").toPath(), "not a profile\n".getBytes());
        Profile profile = new Profile(folder.getPath());
        profile.init(DeviceListTest.S7);
        // init still leaves data for PGN -2227, so a file that fails to parse falls back to
        // defaults.
        assertTrue(profile.getPGNData((short) -2227).length > 0);
        // The list is passed as a mutable ArrayList, not the fixed singleton list.
        profile.addS6PGNList(new java.util.ArrayList<>(java.util.Collections.singletonList((short) -2008)));
        assertFalse(profile.getS6PGNList().contains((short) -2500));
        // -2500 stays out of the S6 list, yet its data remains in the map.
        assertTrue(profile.getPGNData((short) -2500) != null);
    }

    /** One counter falls silent: after its 60 s timeout both the catch-up and the flow report an error. */
    @Test
    public void diffCalculatorReportsACounterThatFallsSilent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DiffModeCalculator flowing = new DiffModeCalculator(context, DeviceListTest.S7);
        flowing.init();
        flowing.calculateDiffFuelConsumption();
        flowing.setFuelConsumptionMaster(100);
        flowing.setFuelConsumptionSlave(100);
        flowing.setHoursOfOperationMaster(10);
        flowing.setHoursOfOperationSlave(10);
        flowing.calculateDiffFuelConsumption(); // takes and saves the baselines
        DiffModeCalculator catchingUp = new DiffModeCalculator(context, DeviceListTest.S7);
        catchingUp.init(); // restores them: its hours slave never reports
        MyType.TCounters flow = null, catchUp = null;
        // 124 rounds 500 ms apart span 62 s, past the 60 s timeout.
        for (int i = 1; i <= 124; i++) {
            flowing.setFuelConsumptionMaster(100 + i); // its slave has fallen silent
            catchingUp.setFuelConsumptionMaster(100 + i);
            catchingUp.setFuelConsumptionSlave(100 + i);
            // Its hours slave is never set, so in this calculator that counter is the silent one.
            catchingUp.setHoursOfOperationMaster(10 + i);
            flow = flowing.calculateDiffFuelConsumption();
            catchUp = catchingUp.calculateDiffFuelConsumption();
            Thread.sleep(500);
        }
        // Only the last round's results are checked; mode 12 is the error both must report.
        assertEquals(12, flow.mode);
        assertEquals(12, catchUp.mode);
    }

    @Test
    public void repliesFailVerificationForEachFault() {
        byte[] read = S6Unit.reply((byte) 0x6F, new byte[]{0x61, (byte) 0xFA, 1, 0x4C, (byte) 0xF6, 1, 2, 3, 4});
        // The same reply gives 1 with the flag false and 0 with it true.
        assertEquals(1, VerifyDataManager.verifyReadWritePGN((byte) 0x6F, read, false));
        assertEquals(0, VerifyDataManager.verifyReadWritePGN((byte) 0x6F, read, true));
        // A reply starting with 0x7F gives -1.
        assertEquals(-1, VerifyDataManager.verifyReadWritePGN((byte) 0x6F, S6Unit.reply((byte) 0x6F, new byte[]{0x7F, 0x21, 0x31, 0x4C, (byte) 0xF6}), false));
        // The right reply checked against address 0x70 gives -4.
        assertEquals(-4, VerifyDataManager.verifyReadWritePGN((byte) 0x70, read, false));
        // One extra byte at the end gives -3.
        assertEquals(-3, VerifyDataManager.verifyReadWritePGN((byte) 0x6F, java.util.Arrays.copyOf(read, read.length + 1), false));
        // The flip comes after the copies above, so those cases start from the intact reply; a
        // changed byte at index 9 gives -2.
        read[9] ^= 1;
        assertEquals(-2, VerifyDataManager.verifyReadWritePGN((byte) 0x6F, read, false));
        // A one-byte 0x7E reply gives -5 from the read check, yet verifyTesterPresent accepts it.
        assertEquals(-5, VerifyDataManager.verifyReadWritePGN((byte) 0x6F, S6Unit.reply((byte) 0x6F, (byte) 0x7E), false));
        assertTrue(VerifyDataManager.verifyTesterPresent((byte) 0x6F, S6Unit.reply((byte) 0x6F, (byte) 0x7E)));
        // verifyFWUpdate gives -1 for a 0x7F reply, 1 for 0x76 followed by the expected 4, and 0
        // when the reply is cut to five bytes or its last byte changed.
        assertEquals(-1, VerifyDataManager.verifyFWUpdate((byte) 0x6F, S6Unit.reply((byte) 0x6F, new byte[]{0x7F, 0x36, 0x72}), (byte) 4));
        byte[] update = S6Unit.reply((byte) 0x6F, (byte) 0x76, (byte) 4);
        assertEquals(1, VerifyDataManager.verifyFWUpdate((byte) 0x6F, update, (byte) 4));
        assertEquals(0, VerifyDataManager.verifyFWUpdate((byte) 0x6F, java.util.Arrays.copyOf(update, 5), (byte) 4));
        update[update.length - 1] ^= 1;
        assertEquals(0, VerifyDataManager.verifyFWUpdate((byte) 0x6F, update, (byte) 4));
    }

    /** A PGN read from the unit goes back to it unchanged: every threshold, an unsigned fuel rate. */
    @Test
    public void pgnDataComesBackAsItWasRead() {
        // 132 bytes, each set to its own index, so any byte moved or dropped in the round trip
        // shows; values above 127 wrap to negative bytes.
        byte[] events = new byte[4 + 4 * 32];
        for (int i = 0; i < events.length; i++) events[i] = (byte) i;
        MyType.TPGN_EVENTS_CONFIG config = new MyType.TPGN_EVENTS_CONFIG();
        assertTrue(config.setPGNDataBytes(events));
        assertArrayEquals(events, config.getPGNDataBytes());
        MyType.TPGN_AVERAGE_DATA average = new MyType.TPGN_AVERAGE_DATA();
        // Read as signed 16 bits, two 0xFF bytes would be -1; fuelRate must come back as 65535.
        assertTrue(average.setPGNDataBytes(new byte[]{-1, -1, (byte) 0xFA, 0, -1, -1, -1, -1}));
        assertEquals(0xFFFF, average.fuelRate);
    }

    @Test
    public void blockCrcChainsOverTheBlocks() {
        byte[] a = "first block".getBytes(), b = "second".getBytes();
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        // Seeding b's CRC with a's result equals the CRC of both blocks joined, so Crc32 returns
        // the running register and data can be fed in blocks.
        assertEquals(Common.Crc32(both, 0xFFFFFFFF), Common.Crc32(b, Common.Crc32(a, 0xFFFFFFFF)));
        // Complemented, the CRC of "123456789" matches the standard CRC-32 check value, so Crc32
        // leaves out the final inversion and the caller applies it.
        assertEquals(0xCBF43926, ~Common.Crc32("123456789".getBytes(), 0xFFFFFFFF));
    }
}
