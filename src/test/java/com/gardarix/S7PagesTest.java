/*
 * Opens an S7Unit stub with a monthly subscription in the test store and checks the pages shown
 * for it: dashboard, self-diagnostic, log, settings and records book. The @Before method gives
 * each test a fresh connection, and the @After method empties the store. The store is reached
 * through static calls, so without emptying it the subscription would carry into other tests. open
 * moves through the drawer and waits 1.2 s so the page has received data from the stub before it
 * is read.
 */
package com.gardarix;

import static com.gardarix.DeviceListTest.S7;
import static com.gardarix.DeviceListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.StoreForTests;
import com.gardarix.activity.fragments_FMs.S7.Fr_Dashboard;
import com.gardarix.activity.fragments_FMs.S7.Fr_Log;
import com.gardarix.activity.fragments_FMs.S7.Fr_RecordsBook;
import com.gardarix.activity.fragments_FMs.S7.Fr_SelfDiagnostic;
import com.gardarix.activity.fragments_FMs.S7.Fr_Settings;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.Unit;
import com.gardarix.stubs.S7Unit;
import com.gardarix.subscription.billing.BillingConstants;
import com.jjoe64.graphview.GraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class S7PagesTest {
    /**
     * The 120 given here reappears in the log file as 120.00.
     */
    private final S7Unit unit = new S7Unit(S7, 120);
    private AppHost host;

    /** Opens the unit, as a subscriber, on its Dashboard. */
    static AppHost openWithSubscription(S7Unit unit) throws Exception {
        // The subscription is put in the store before AppHost.start, so it is already there when
        // the app starts.
        StoreForTests.subscribe(BillingConstants.SKU_MONTHLY);
        AppHost host = AppHost.start();
        host.near(unit::advertise);
        host.idle(1000);
        DeviceListTest.tap(host, S7);
        // 1.5 s after the tap, the connection has finished and the first page is showing.
        host.idle(1500);
        return host;
    }

    @Before
    public void openTheUnitWithASubscription() throws Exception {
        host = openWithSubscription(unit);
    }

    @After
    public void emptyStore() {
        StoreForTests.empty();
    }

    private View open(int navigationEntry) {
        host.activity().findViewById(navigationEntry).performClick();
        host.idle(1200);
        return host.page().getView();
    }

    @Test
    public void dashboardShowsTheAdverts() {
        // This second Dashboard is never attached, so it has no views when the message arrives.
        // The call must return without throwing for the test to go on.
        Fr_Dashboard notShownYet = new Fr_Dashboard(Common.getFileLocation(host.activity()), S7, host.activity());
        Unit shown = new Unit();
        shown.setAddress(S7);
        notShownYet.initUnit(shown);
        notShownYet.analyseMessage(new MyType.TMessageAdv(S7, (short) 0xF739, new byte[20])); // hours before its views
        assertTrue(host.page() instanceof Fr_Dashboard);
        View page = host.page().getView();
        // These values come from the stub's adverts received since connecting.
        assertEquals("25°C", text(page, R.id.tV_dashboard_ValTemperature));
        assertEquals("Optimal", text(page, R.id.tV_dashboard_ValMode));
        assertFalse(((GraphView) page.findViewById(R.id.graph_dashboard_fuelRateMain)).getSeries().get(0).isEmpty());
        ((TabHost) page.findViewById(R.id.tH_dashboard)).setCurrentTab(1);
        host.idle(1000);
        // Tab 1 shows totals; a freshly started stub has used less than 1 L, shown with three
        // decimals.
        assertTrue(text(page, R.id.tV_dfm_hResEngineTotalFuelUsed).matches("0\\.\\d{3} L"));
        // The operating time so far is under ten seconds.
        assertTrue(text(page, R.id.tV_dfm_flowmeterHoursOfOperation).matches("0 h 00 min 0\\d s"));
    }

    @Test
    public void selfDiagnosticShowsTheUnitAndItsTroubleCodes() {
        // Only bit 2 of the trouble code mask is set, so exactly one code is listed.
        unit.dtcMask = 1 << 2;
        View page = open(R.id.tV_nav_fm_selfDiag);
        assertTrue(host.page() instanceof Fr_SelfDiagnostic);
        assertEquals("0270001300001", text(page, R.id.tV_selfDiag_serial));
        assertEquals("S7 250", text(page, R.id.tV_selfDiag_type));
        assertEquals("-60 dBm", text(page, R.id.tV_selfDiag_rssiVal));
        assertEquals("3", text(page, R.id.tV_selfDiag_fw));
        assertEquals("90", text(page, R.id.tV_selfDiag_batteryChargeLevel));
        ListView codes = page.findViewById(R.id.lV_selfDiag_dtc);
        assertEquals(1, codes.getCount());
        assertEquals(View.VISIBLE, codes.getVisibility());
    }

    @Test
    public void logWritesRowsToTheTableAndAFile() throws Exception {
        View page = open(R.id.tV_nav_fm_log);
        assertTrue(host.page() instanceof Fr_Log);
        ((SwitchCompat) page.findViewById(R.id.sw_log_on)).setChecked(true);
        // After 1.5 s with logging on, the table has rows beyond its first, and one file exists
        // under Logs.
        host.idle(1500);
        assertTrue(((TableLayout) page.findViewById(R.id.tL_log)).getChildCount() > 1);
        File[] logs = new File(host.activity().getExternalFilesDir(null), "Logs").listFiles();
        assertEquals(1, logs.length);
        // The first line of the file holds the stub's 120, formatted as 120.00.
        assertTrue(Files.readAllLines(logs[0].toPath()).get(0).contains("120.00"));
    }

    /** The slave search dialog, recreated with the screen, goes on listing the units around. */
    @Test
    public void slaveSearchDialogListsUnitsAfterTheScreenIsRecreated() {
        // A second unit, advertising at another address, is what the search should find.
        host.near(new S7Unit("00:3E:DD:54:E2:22", 60)::advertise);
        open(R.id.tV_nav_fm_settings).findViewById(R.id.but_settings_searchSlave).performClick();
        host.idle(1000);
        // The activity is recreated while the search dialog is open, so the dialog is then looked
        // up in the new page's child fragment manager.
        host.controller.recreate();
        host.idle(1500);
        DialogFragment search = (DialogFragment) host.page().getChildFragmentManager().findFragmentByTag("Device dialog fragment");
        // Exactly one unit is listed after the recreation.
        assertEquals(1, ((ListView) search.getDialog().findViewById(R.id.lV_deviceList)).getCount());
    }

    @Test
    public void settingsAndRecordsBookOpenForTheUnit() {
        View settings = open(R.id.tV_nav_fm_settings);
        assertTrue(host.page() instanceof Fr_Settings);
        assertEquals("0270001300001", text(settings, R.id.tV_settings_serialName));
        View records = open(R.id.tV_nav_fm_records);
        assertTrue(host.page() instanceof Fr_RecordsBook);
        records.findViewById(R.id.but_recording_add).performClick();
        host.idle(200);
        ListView list = records.findViewById(R.id.lV_records);
        assertEquals(1, list.getCount());
        // Adding a record writes a CSV named after the unit's serial under Records.
        assertTrue(new File(host.activity().getExternalFilesDir(null), "Records/0270001300001.csv").exists());
        // Clicking the record opens its detail dialog, whose first row is labelled total fuel
        // used.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.idle(100);
        TableLayout data = ShadowDialog.getLatestDialog().findViewById(R.id.tL_dialogEvent_data);
        assertEquals("total fuel used", ((TextView) ((android.widget.TableRow) data.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(1, ((android.widget.Spinner) records.findViewById(R.id.spinner_records)).getCount());
        // Clearing empties the shown list.
        records.findViewById(R.id.but_recording_clear).performClick();
        host.idle(100);
        assertEquals(0, list.getCount());
    }
}
