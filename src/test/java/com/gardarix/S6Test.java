/*
 * Runs the app against an S6Unit stub that advertises at ADDRESS, covering login, the service and
 * bootloader pages, link loss and firmware updates. connect scans for the stub, taps it in the
 * device list and returns the login dialog that follows the waiting dialog. login fills that
 * dialog and waits for the answer. Tests change fields of the stub, such as silent, pgns,
 * failsDiscovery or bootloader, and use long host.idle waits so retries and timeouts can run out.
 * blf3 builds a firmware file in FWReader's layout, using FWReader's own key and manufacturer name
 * read by reflection.
 */
package com.gardarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.gardarix.activity.fragments_FMs.Fr_DeviceList;
import com.gardarix.activity.fragments_FMs.S6.Fr_Bootloader;
import com.gardarix.activity.fragments_FMs.S6.Fr_Service;
import com.gardarix.myclasses.FWReader;
import com.gardarix.stubs.S6Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class S6Test {
    private static final String ADDRESS = "00:3E:DD:56:68:C2";
    private final S6Unit unit = new S6Unit(ADDRESS, 1, 7);
    private final AppHost host = AppHost.start();

    /**
     * Waits 1 s for the scan to see the advert, taps the unit, and checks that the waiting dialog
     * is up 100 ms later. After 1.5 s more, the newest dialog is the login dialog, which is
     * returned.
     */
    private AlertDialog connect() {
        host.near(unit::advertise);
        host.idle(1000);
        DeviceListTest.tap(host, ADDRESS);
        host.idle(100);
        assertTrue(host.activity().getSupportFragmentManager().findFragmentByTag("Waiting dialog").isAdded());
        host.idle(1500);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void login(AlertDialog dialog, String login, String password) {
        ((EditText) dialog.findViewById(R.id.eT_login)).setText(login);
        ((EditText) dialog.findViewById(R.id.eT_password)).setText(password);
        dialog.findViewById(R.id.button_auth_ok).performClick();
        // 2.5 s lets the request reach the stub and its answer come back before any result is
        // read.
        host.idle(2500);
    }

    private String shown(int id) {
        return DeviceListTest.text(host.page().getView(), id);
    }

    /**
     * Presses a button of the newest dialog, which here is always a confirmation prompt.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.idle(100);
    }

    @Test
    public void loginChecksItsFieldsThenShowsThePassport() {
        AlertDialog dialog = connect();
        login(dialog, "", "123456");
        assertEquals("Incorrect login", ShadowToast.getTextOfLatestToast());
        login(dialog, "0", "12345");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        login(dialog, "7", "1234");
        assertEquals("Incorrect login", ShadowToast.getTextOfLatestToast());
        // The toast record is reset so the next assertion can only see a toast from the next
        // attempt.
        ShadowToast.reset();
        login(dialog, "7", "abc999");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login(dialog, "99999999999", "abc123");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // After all the failures the dialog is still open with OK enabled, so another attempt is
        // possible.
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.button_auth_ok).isEnabled());
        ((CheckBox) dialog.findViewById(R.id.chB_rememberPassword)).setChecked(true);
        // Remember password is ticked before the successful login; the reconnect at the end checks
        // that both fields come back filled.
        login(dialog, "7", "abc123");
        assertTrue(host.page() instanceof Fr_Service);
        assertEquals("0270001400002", shown(R.id.tV_service_valSerialNumber));
        assertEquals("S6 model", shown(R.id.tV_service_ValModel));
        assertEquals("S6 line", shown(R.id.tV_service_valProductLine));
        assertEquals("Brand", shown(R.id.tV_service_valBrand));
        assertEquals("1.2.3", shown(R.id.tV_service_valFWVersion));
        // The expected date is built from the same instant in the default locale, so the check
        // holds in any time zone.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(1700000000000L)), shown(R.id.tV_service_valManufDate));
        assertEquals("111", shown(R.id.tV_service_valS6Address));

        host.page().getView().findViewById(R.id.but_service_disconnect).performClick();
        // Confirms the disconnect prompt; the 500 ms wait lets the link close before connecting
        // again.
        answer(AlertDialog.BUTTON_POSITIVE);
        host.idle(500);
        dialog = connect();
        assertEquals("7", ((EditText) dialog.findViewById(R.id.eT_login)).getText().toString());
        assertEquals("abc123", ((EditText) dialog.findViewById(R.id.eT_password)).getText().toString());
    }

    /** Both login requests carry their secret masked by the unit's seed, which it unmasks. */
    @Test
    public void loginRequestsOfBothPasswordKindsReachTheUnitIntact() {
        connect();
        // Each security request gets a fresh result from securityAccess0x81, passed as its last
        // argument.
        assertTrue(host.service.startCommunicationRequest((byte) 0x6F, (byte) 1));
        assertEquals(2, host.service.securityAccess0x82((byte) 0x6F, 7, "abc123".getBytes(), host.service.securityAccess0x81((byte) 0x6F)));
        assertEquals(3, host.service.securityAccess0x83((byte) 0x6F, new byte[]{1, 2, 3, 4}, host.service.securityAccess0x81((byte) 0x6F)));
        // The two 0x83 requests differ only in their last byte and get different answers, 3 and
        // 15, so the stub's answer depends on the unmasked bytes.
        assertEquals(15, host.service.securityAccess0x83((byte) 0x6F, new byte[]{1, 2, 3, 5}, host.service.securityAccess0x81((byte) 0x6F)));
    }

    /** The passport read is refused: the load still ends and the service page opens. */
    @Test
    public void profileLoadEndsWhenTheUnitLacksAPgn() {
        // Removing 0xF613 makes the stub refuse that read; 0xF613 is 62995, the number the toast
        // names.
        unit.pgns.remove(0xF613);
        login(connect(), "0", "1234");
        host.idle(11000); // the refused read is tried three times, 5 s apart
        assertTrue(ShadowToast.showedToast("PGN 62995 is not supported"));
        // The progress dialog is gone even though one read failed.
        assertEquals(null, host.activity().getSupportFragmentManager().findFragmentByTag("Progress dialog"));
        assertTrue(host.page() instanceof Fr_Service);
    }

    /** The stop request to a unit that fell silent waits on its own thread, not on the screen's. */
    @Test
    public void disconnectingFromASilentUnitKeepsTheAppResponsive() {
        login(connect(), "0", "1234");
        // Silencing the stub after login means the stop request gets no answer.
        unit.silent = true;
        host.page().getView().findViewById(R.id.but_service_disconnect).performClick();
        long start = System.currentTimeMillis();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The 3 s bound is below the 5 s stop timeout, so a click that waited out that timeout
        // would fail here.
        assertTrue(System.currentTimeMillis() - start < 3000);
        host.idle(7000); // the unanswered stop request times out after 5 s
        assertTrue(host.page() instanceof Fr_DeviceList);
    }

    /** The wait dialog, still behind the login when the screen closes, ends its thread with it. */
    @Test
    public void waitDialogThreadEndsWithTheScreen() {
        // Snapshot of the threads alive before connecting; any thread started later is one not in
        // this set.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        connect();
        // Pause, stop and destroy close the screen while the waiting dialog is still up.
        host.controller.pause().stop().destroy();
        host.idle(300);
        // Matching the class name's suffix finds the dialog's thread without referring to its
        // class.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !running.contains(t) && t.getClass().getName().endsWith("$WaitingThread")));
    }

    @Test
    public void aUnitWhoseServicesAreNotFoundIsLeft() {
        // With discovery failing, the app must give up on the unit rather than show the login.
        unit.failsDiscovery = true;
        host.near(unit::advertise);
        host.idle(1000);
        DeviceListTest.tap(host, ADDRESS);
        host.idle(1000);
        assertTrue(ShadowToast.showedToast("Unable to connect"));
        assertTrue(host.page() instanceof Fr_DeviceList);
    }

    @Test
    public void serviceClosesTheLinkWhenItIsDestroyed() {
        login(connect(), "0", "1234");
        // The shadow device keeps every GATT link made to the address, and the last one is the
        // newest.
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // onDestroy is called directly on the service, not through the activity.
        host.service.onDestroy();
        assertTrue(shadowOf(links.get(links.size() - 1)).isClosed());
    }

    @Test
    public void linkLivesOnHeartbeatsAndIsLostWhenTheUnitFallsSilent() {
        login(connect(), "0", "1234");
        // Five seconds with an answering stub leave the page in place, so heartbeats keep the link
        // up.
        host.idle(5000);
        assertTrue(host.page() instanceof Fr_Service);
        unit.silent = true;
        host.idle(9000); // up to 2 s to the next heartbeat, then three tries of 1.5 s
        assertTrue(ShadowToast.showedToast("Connection lost"));
        assertTrue(host.page() instanceof Fr_DeviceList);
    }

    /** A .blf3 file as FWReader reads it: header, one partition, sections, AES with its key. */
    static byte[] blf3(int version, byte[] firmware) throws Exception {
        // The manufacturer name and the key are read from FWReader's private static fields, so the
        // file matches what the reader checks.
        Field maker = FWReader.class.getDeclaredField("sNAME_MANUFACTURER");
        maker.setAccessible(true);
        Field key = FWReader.class.getDeclaredField("unitKey");
        key.setAccessible(true);
        // ECB without padding needs lengths that are multiples of 16. Each section payload is 256
        // bytes, and the whole file is rounded up below.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec spec = new SecretKeySpec((byte[]) key.get(null), "AES");
        // Only whole 256-byte blocks of the firmware are used; any tail is dropped.
        int sections = firmware.length / 256;
        // 93 header bytes, plus 55 partition bytes, plus 264 per section (8 of heading and 256 of
        // data), rounded up to 16. For 512 bytes that is 93 + 55 + 528 = 676, rounded to 688.
        int size = (93 + 55 + 264 * sections + 15) / 16 * 16;
        ByteBuffer file = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // The name plus " DFMS7" is cut or zero-padded to 20 bytes, followed by the version byte.
        // Everything up to offset 88 stays zero.
        file.put(Arrays.copyOf((maker.get(null) + " DFMS7").getBytes(), 20)).put((byte) version).position(88);
        // At offset 88 come the partition count of 1 and the total file size, both little-endian.
        file.put((byte) 1).putInt(size).position(93);
        // The partition record holds two zero ints, then the bytes 0, 1 and 3. Its section data
        // length sits 51 bytes into the record.
        file.putInt(0).putInt(0).put((byte) 0).put((byte) 1).put((byte) 3).position(93 + 51);
        file.putInt(264 * sections).position(93 + 55);
        // Each section payload is stored AES-decrypted, and the whole buffer is then encrypted
        // with the same key. The stub ends up receiving the firmware bytes exactly as they were
        // given.
        aes.init(Cipher.DECRYPT_MODE, spec);
        for (int i = 0; i < sections; i++) {
            // Each section heading holds its offset into the firmware, the length 256, a zero byte
            // and the section index.
            file.putInt(i * 256).putShort((short) 256).put((byte) 0).put((byte) i);
            file.put(aes.doFinal(Arrays.copyOfRange(firmware, i * 256, i * 256 + 256)));
        }
        aes.init(Cipher.ENCRYPT_MODE, spec);
        return aes.doFinal(file.array());
    }

    /**
     * Clicks the entries whose item id is 2, one by one, until the selector's file name field
     * shows the wanted name, then presses the load button. If no entry matches, the last one
     * clicked stays selected.
     */
    private void chooseFirmware(String name) {
        Dialog selector = ShadowDialog.getLatestDialog();
        ListView files = selector.findViewById(R.id.fileList);
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItemIdAtPosition(i) != 2) continue;
            files.performItemClick(null, i, 2);
            if (DeviceListTest.text(selector.getWindow().getDecorView(), R.id.tV_fileName).equals(name)) break;
        }
        selector.findViewById(R.id.fileSaveLoad).performClick();
        host.idle(500);
    }

    @Test
    public void firmwareUpdateFromServiceModeSwitchesToTheBootloaderAndSendsTheBlocks() throws Exception {
        byte[] firmware = new byte[512];
        // A seeded Random gives the same firmware bytes on every run.
        new java.util.Random(1).nextBytes(firmware);
        File folder = new File(Common.getFileLocation(host.activity()));
        // Both files hold the same firmware under versions 9 and 7, and this stub accepts only
        // version 7.
        Files.write(new File(folder, "other.blf3").toPath(), blf3(9, firmware));
        Files.write(new File(folder, "update.blf3").toPath(), blf3(7, firmware));
        login(connect(), "0", "1234");
        host.page().getView().findViewById(R.id.but_service_fwUpdate).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The file with version 9 is refused with a message before any block is sent.
        chooseFirmware("other");
        assertEquals("The firmware version does not suit this unit", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        host.page().getView().findViewById(R.id.but_service_fwUpdate).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        chooseFirmware("update");
        // Six seconds let the switch to the bootloader and both blocks finish.
        host.idle(6000);
        assertEquals("Firmware updated successfully", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The stub keeps 263 bytes per block received: two blocks, each of 256 firmware bytes plus
        // 7 more.
        assertEquals(2 * 263, unit.installedFirmware.length);
        // The firmware data starts at offset 7 of the first block.
        assertArrayEquals(Arrays.copyOf(firmware, 256), Arrays.copyOfRange(unit.installedFirmware, 7, 263));
    }

    @Test
    public void bootloaderUnitShowsThePassportAndItsDownloadCanBeAborted() throws Exception {
        unit.bootloader = true;
        // Eight zeroed sections, 2048 bytes in all, make a download long enough to abort midway.
        Files.write(new File(Common.getFileLocation(host.activity()), "update.blf3").toPath(), blf3(7, new byte[256 * 8]));
        login(connect(), "7", "abc123");
        assertTrue(host.page() instanceof Fr_Bootloader);
        assertEquals("S6 model", shown(R.id.tV_bootloader_ValModel));
        host.page().getView().findViewById(R.id.but_bootloader_selectFW).performClick();
        host.idle(100);
        chooseFirmware("update");
        // One second into the download, the progress dialog's abort button is pressed.
        host.idle(1000);
        androidx.fragment.app.DialogFragment progress = (androidx.fragment.app.DialogFragment)
                host.activity().getSupportFragmentManager().findFragmentByTag("Progress dialog");
        progress.getDialog().findViewById(R.id.progress_abort).performClick();
        host.idle(2000);
        assertEquals("Firmware update interrupted", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Because the download was aborted before the end, the stub has installed nothing.
        assertEquals(null, unit.installedFirmware);
    }
}
