/*
 * Drives the settings, profile and preference screens through Robolectric with no unit connected,
 * working on the default profile the activity holds. Each test opens a page through a drawer
 * entry, clicks rows and buttons and fills dialogs. It calls host.idle after each step so posted
 * work and dialog fragments settle before anything is read. Results are checked on screen and in
 * the profile itself, by decoding the bytes stored under a PGN id into the matching MyType
 * structure. Saving and loading go through the file selector dialog and real files under
 * Common.getFileLocation.
 */
package com.gardarix;

import static com.gardarix.DeviceListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.gardarix.activity.MainActivity;
import com.gardarix.activity.fragments_FMs.Fr_DeviceList;
import com.gardarix.activity.fragments_FMs.S7.Fr_Settings;
import com.gardarix.data.MyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OfflineProfileTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own host, and no page or
     * profile state carries over between tests.
     */
    private final AppHost host = AppHost.start();

    /**
     * Clicks the drawer entry and waits 300 ms for the fragment transaction. It then returns the
     * view of the current page, which is the one that entry opened.
     */
    private View open(int navigationEntry) {
        host.activity().findViewById(navigationEntry).performClick();
        host.idle(300);
        return host.page().getView();
    }

    /**
     * Waits 50 ms so the dialog fragment is committed before the lookup. If no fragment has the
     * tag, getDialog is called on null and the test fails at this point.
     */
    private AlertDialog dialogOf(FragmentManager manager, String tag) {
        host.idle(50);
        return (AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    /** Sets a settings row through its change dialog. */
    static void applySetting(AppHost host, View row, boolean on, String value) {
        row.performClick();
        host.idle(50);
        Dialog dialog = ((DialogFragment) host.activity().getSupportFragmentManager().findFragmentByTag("Setting change tag")).getDialog();
        ((SwitchCompat) dialog.findViewById(R.id.sW_changeSet_switch)).setChecked(on);
        ((EditText) dialog.findViewById(R.id.eT_changeSet_value)).setText(value);
        dialog.findViewById(R.id.button_changeSet_ok).performClick();
        host.idle(50);
    }

    /**
     * Returns the text the serial dialog held before it was overwritten, so a test can check the
     * suggested serial. OK is pressed only while it is enabled. When it is disabled nothing is
     * submitted, and the next call looks the same tag up again.
     */
    private String enterSerial(String serial) {
        AlertDialog dialog = dialogOf(host.page().getChildFragmentManager(), "Serial dialog fragment");
        String suggested = ((EditText) dialog.findViewById(R.id.eT_newName)).getText().toString();
        ((EditText) dialog.findViewById(R.id.eT_newName)).setText(serial);
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        host.idle(50);
        return suggested;
    }

    @Test
    public void aMenuPageOpensTheDefaultProfileWithoutSubscription() {
        View page = open(R.id.tV_nav_fm_settings);
        assertTrue(host.page() instanceof Fr_Settings);
        // With no unit, the page shows the serial of the default profile, and isChanged is false
        // because nothing has been edited yet.
        assertEquals("0270001300000", text(page, R.id.tV_settings_serialName));
        assertFalse(host.activity().getProfile().isChanged());
    }

    @Test
    public void eventRowsTakeOnOffAndThresholdInShownUnits() {
        View page = open(R.id.tV_nav_fm_settings);
        View cheating = page.findViewById(R.id.edV_settings_cheating);
        // The value is entered in litres, and "12.5" comes back with three decimals.
        applySetting(host, cheating, true, "12.5");
        assertEquals("On, 12.500 L", text(cheating, R.id.tV_setting_value));
        MyType.TPGN_EVENTS_CONFIG config = new MyType.TPGN_EVENTS_CONFIG();
        config.setPGNDataBytes(host.activity().getProfile().getPGNData((short) 0xF74D));
        // A mask of 1 has only the lowest bit set, matching the one event row switched on.
        assertEquals(1, config.eventsDetectMask);
        // The stored threshold is the shown value times 1000: 12.5 becomes 12500.
        assertEquals(12500, config.threshold[0]);
        assertTrue(host.activity().getProfile().isChanged());
        // 5000 is above this row's 1000.0 limit, so the dialog refuses it and shows a toast with
        // the range.
        applySetting(host, page.findViewById(R.id.edV_settings_interference), false, "5000");
        assertEquals("Enter a value from 0.0 to 1000.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diffTabTakesMasterModeCoefficientSmoothingAndSlave() {
        View page = open(R.id.tV_nav_fm_settings);
        ((TabHost) page.findViewById(R.id.tH_settings)).setCurrentTab(1);
        ((SwitchCompat) page.findViewById(R.id.sW_settings_masterMode)).setChecked(true);
        // Tab 1 holds the diff settings. Master mode is switched on first and given 50 ms before
        // the fields are edited.
        host.idle(50);
        EditText coefficient = page.findViewById(R.id.eT_settings_ValDiffCorCoeff);
        coefficient.setText("150");
        // The field checks and stores its text only when editing ends with IME_ACTION_DONE, so the
        // action is sent explicitly.
        coefficient.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // 150 is outside -100..100, so the field is reset to 0.0 and a toast gives the range.
        assertEquals("0.0", coefficient.getText().toString());
        assertEquals("Enter a value from -100.0 to 100.0", ShadowToast.getTextOfLatestToast());
        EditText smoothing = page.findViewById(R.id.eT_settings_ValSmoothingCapacity);
        smoothing.setText("12");
        smoothing.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        page.findViewById(R.id.but_settings_changeSlave).performClick();
        // The ten-digit serial is typed first and is submitted only if OK is enabled. The
        // thirteen-digit serial then goes through the same tagged dialog.
        enterSerial("0270001300");
        enterSerial("0270001300007");
        host.idle(50);
        MyType.TPGN_FLOW_DIFF_OPERATION_MODE mode = new MyType.TPGN_FLOW_DIFF_OPERATION_MODE();
        mode.setPGNDataBytes(host.activity().getProfile().getPGNData((short) 0xF6E4));
        assertTrue(mode.masterMode);
        // The smoothing value 12 is stored as hydraCompensator.
        assertEquals(12, mode.hydraCompensator);
        // The slave is kept in the profile as a Bluetooth address, not as the serial that was
        // typed.
        assertEquals("00:3E:DD:54:E2:27", mode.address);
        TableLayout pair = page.findViewById(R.id.tL_settings_diffPair);
        // Row 1, cell 0 of the pair table shows the serial of the slave just set.
        assertEquals("0270001300007", ((TextView) ((android.widget.TableRow) pair.getChildAt(1)).getChildAt(0)).getText().toString());
        Spinner records = open(R.id.tV_nav_fm_records).findViewById(R.id.spinner_records);
        // With master mode on and a slave set, the records page's spinner offers two entries.
        assertEquals(2, records.getAdapter().getCount());
    }

    @Test
    public void groupTabAddsBySerialRefusesDuplicatesAndCuts() {
        View page = open(R.id.tV_nav_fm_settings);
        ((TabHost) page.findViewById(R.id.tH_settings)).setCurrentTab(2);
        // Tab 2 is the group list. Its table already has one row before any serial is added, so
        // the counts below include that row.
        TableLayout group = page.findViewById(R.id.tL_settings_groupList);
        page.findViewById(R.id.but_settings_addNew).performClick();
        // The returned suggestion equals the typed serial, so the dialog already offered
        // 0270001300001 for the first member.
        assertEquals("0270001300001", enterSerial("0270001300001"));
        assertEquals(2, group.getChildCount());
        page.findViewById(R.id.but_settings_addNew).performClick();
        // Entering the same serial a second time is refused with a toast.
        enterSerial("0270001300001");
        assertEquals("This serial number is already in the group", ShadowToast.getTextOfLatestToast());
        ((android.widget.TableRow) group.getChildAt(1)).getChildAt(1).performClick();
        // The second cell of the added row removes that row, leaving only the first one.
        host.idle(50);
        assertEquals(1, group.getChildCount());
    }

    /**
     * Opens the profile menu, clicks one entry, waits, and returns the newest dialog, which is the
     * one that entry opened.
     */
    private Dialog profileMenuEntry(int entry) {
        host.activity().findViewById(R.id.button_profile).performClick();
        host.idle(50);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        host.idle(50);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileSavesToAFileLoadsBackAndLoadsDefault() throws Exception {
        View page = open(R.id.tV_nav_fm_settings);
        applySetting(host, page.findViewById(R.id.edV_settings_cheating), true, "7");
        // A copy of the edited bytes, kept apart from whatever the profile later does to the array
        // it returned.
        byte[] changed = host.activity().getProfile().getPGNData((short) 0xF74D).clone();
        Dialog selector = profileMenuEntry(R.id.tR_profile_saveToFile);
        // New folder opens a name prompt whose view is the EditText itself, which is why the
        // shadow's view is cast below.
        selector.findViewById(R.id.newFolder).performClick();
        host.idle(50);
        AlertDialog folder = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(folder).getView()).setText("trucks");
        folder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(50);
        File location = new File(Common.getFileLocation(host.activity()));
        // The folder is created inside the app's file location, the same place the save below
        // writes to.
        assertTrue(new File(location, "trucks").isDirectory());
        ((EditText) selector.findViewById(R.id.eT_fileName)).setText("");
        selector.findViewById(R.id.fileSaveLoad).performClick();
        // An empty file name is not saved; instead a message dialog asks for a name first.
        host.idle(50);
        assertEquals(host.activity().getString(R.string.fileNameFirstMessage),
                org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((EditText) selector.findViewById(R.id.eT_fileName)).setText("truck");
        // Saving with a name writes truck.prf7 at once, with no idle needed, and clears the
        // changed flag.
        selector.findViewById(R.id.fileSaveLoad).performClick();
        assertTrue(new File(location, "truck.prf7").exists());
        assertFalse(host.activity().getProfile().isChanged());

        // Loading the default sets the first byte of the events config to 0, so the load that
        // follows visibly restores the saved bytes.
        profileMenuEntry(R.id.tR_profile_loadDefault);
        assertEquals(0, host.activity().getProfile().getPGNData((short) 0xF74D)[0]);
        selector = profileMenuEntry(R.id.tR_profile_loadFromFile);
        ListView files = selector.findViewById(R.id.fileList);
        int last = files.getCount() - 1;
        // The last entry of the file list is chosen; an item click needs both the position and
        // that position's id.
        files.performItemClick(null, last, files.getItemIdAtPosition(last));
        selector.findViewById(R.id.fileSaveLoad).performClick();
        host.idle(50);
        assertTrue(java.util.Arrays.equals(changed, host.activity().getProfile().getPGNData((short) 0xF74D)));
        // The settings page shows the loaded value without being reopened.
        assertEquals("On, 7.000 L", text(page, R.id.tV_setting_value));

        // A file with the right extension but only a [Notes] section is rejected on load.
        Files.write(new File(location, "note.prf7").toPath(), "[Notes]\n".getBytes());
        selector = profileMenuEntry(R.id.tR_profile_loadFromFile);
        ((TextView) selector.findViewById(R.id.tV_fileName)).setText("note");
        // Here the name is typed into the selector's file name field rather than picked from the
        // list.
        selector.findViewById(R.id.fileSaveLoad).performClick();
        assertEquals("The file is incorrect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOffersToSaveAChangedProfileAndQuitsFromTheDeviceList() {
        View page = open(R.id.tV_nav_fm_settings);
        // The edit marks the profile as changed, and that is what makes back ask before leaving.
        applySetting(host, page.findViewById(R.id.edV_settings_cheating), true, "3");
        host.activity().onBackPressed();
        host.idle(50);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save and quit", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Of the three buttons, the test takes the negative one, and that leads back to the device
        // list.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(300);
        assertTrue(host.page() instanceof Fr_DeviceList);
        // On the device list, back asks whether to quit instead.
        host.activity().onBackPressed();
        host.idle(50);
        assertEquals("Quit the application?",
                org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void unitsDialogTurnsThePagesToGallonsAndFahrenheit() {
        // The log page stays open while the units change, so the header checked below is updated
        // in place.
        View log = open(R.id.tV_nav_fm_log);
        host.activity().findViewById(R.id.tV_nav_set_units).performClick();
        // The units dialog is hosted by the activity's fragment manager, not the page's.
        AlertDialog units = dialogOf(host.activity().getSupportFragmentManager(), "UnitsDialogFragment");
        units.findViewById(R.id.rB_units_gal).performClick();
        units.findViewById(R.id.rB_units_F).performClick();
        units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        android.widget.TableRow header = (android.widget.TableRow) ((TableLayout) log.findViewById(R.id.tL_log)).getChildAt(0);
        // Header columns 2 and 3 switch to °F and gal/h.
        assertEquals("Temperature, °F", ((TextView) header.getChildAt(2)).getText().toString());
        assertEquals("Fuel rate,  gal/h", ((TextView) header.getChildAt(3)).getText().toString());
        View settings = open(R.id.tV_nav_fm_settings);
        applySetting(host, settings.findViewById(R.id.edV_settings_cheating), true, "1");
        // New settings input is now read in gallons: "1" shows as 1.000 gal.
        assertEquals("On, 1.000 gal", text(settings, R.id.tV_setting_value));
    }

    @Test
    public void languageDialogBringsTheActivityBackInRussian() {
        host.activity().findViewById(R.id.tV_nav_set_language).performClick();
        AlertDialog language = dialogOf(host.activity().getSupportFragmentManager(), "LanguageDialog");
        language.findViewById(R.id.rB_languageRu).performClick();
        language.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK the activity comes back in Russian, so from here on it is reached through
        // MainActivity.getInstance instead of host.activity().
        host.idle(300);
        assertEquals("Список устройств", ((TextView) MainActivity.getInstance().findViewById(R.id.tV_title)).getText().toString());
        MainActivity.getInstance().findViewById(R.id.tV_nav_set_language).performClick();
        language = dialogOf(MainActivity.getInstance().getSupportFragmentManager(), "LanguageDialog");
        language.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK with no choice made
        host.idle(300);
        // Pressing OK without choosing a language keeps the current one.
        assertEquals("Список устройств", ((TextView) MainActivity.getInstance().findViewById(R.id.tV_title)).getText().toString());
    }
}
