package com.gardarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.StoreForTests;
import com.gardarix.activity.fragments_FMs.Fr_DeviceList;
import com.gardarix.data.MyType;
import com.gardarix.stubs.S6Unit;
import com.gardarix.stubs.S7Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * The last byte, 21, is one above ADDRESS_DEFAULT's 20, so the unit's serial is 0270001300001,
     * one above the default's.
     */
    static final String S7 = "00:3E:DD:54:E2:21";

    @After
    public void emptyStore() {
        StoreForTests.empty();
    }

    static AppHost hostWithUnits() {
        AppHost host = AppHost.start();
        host.near(new S7Unit(S7, 120)::advertise);
        host.near(new S6Unit("00:3E:DD:56:68:C2", 1, 7)::advertise);
        // At one advert round per 250 ms, 1.5 s gives each unit about six adverts before the list
        // is read.
        host.idle(1500);
        return host;
    }

    static int position(ListView list, String address) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((MyType.TMessageAdv) list.getItemAtPosition(i)).address.equals(address)) {
                return i;
            }
        }
        // A missing unit fails the test with its address rather than returning a bad index.
        throw new AssertionError(address + " not listed");
    }

    /** The row the list shows: it keeps what each advert of the unit set in it. */
    static View row(ListView list, String address) {
        // getChildAt counts only the rows on screen, so the first visible position is subtracted:
        // item 3 with item 2 at the top is child 1.
        return list.getChildAt(position(list, address) - list.getFirstVisiblePosition());
    }

    /** Taps the unit's row on the device list. */
    static void tap(AppHost host, String address) {
        ListView list = host.activity().findViewById(R.id.lV_deviceList);
        int position = position(list, address);
        // The position doubles as the row id.
        list.performItemClick(row(list, address), position, position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void unitsShowWithTheirReadings() {
        AppHost host = hostWithUnits();
        ListView list = host.activity().findViewById(R.id.lV_deviceList);
        // The count is read from the whole window, since it sits outside the list.
        assertEquals("2 sensors found", text(host.activity().getWindow().getDecorView(), R.id.tV_devList_sensorsFound));
        View s7 = row(list, S7);
        assertEquals("0270001300001", text(s7, R.id.tV_deviceListItem_serial));
        assertEquals("-60 dBm", text(s7, R.id.tV_deviceListItem_rssi));
        // The S7 unit was made with 120, shown here with two decimals.
        assertEquals("120.00 L/h", text(s7, R.id.tV_deviceListItem_fuelRate));
        assertEquals("25°C", text(s7, R.id.tV_deviceListItem_temp));
        assertEquals("Self-diagnostics: OK", text(s7, R.id.tV_deviceListItem_selfDiag));
        assertEquals("Operating mode", text(s7, R.id.tV_deviceListItem_mode));
        assertNotNull(((android.widget.ImageView) s7.findViewById(R.id.iV_deviceListItem_status)).getDrawable());
        View s6 = row(list, "00:3E:DD:56:68:C2");
        // The S6 row shows the bootloader icon and hides the fuel rate field.
        assertEquals(View.VISIBLE, s6.findViewById(R.id.iV_deviceListItem_bootloaderService).getVisibility());
        assertEquals(View.GONE, s6.findViewById(R.id.tV_deviceListItem_fuelRate).getVisibility());
    }

    @Test
    public void pullToRefreshClearsAndRefills() throws Exception {
        AppHost host = hostWithUnits();
        ListView list = host.activity().findViewById(R.id.lV_deviceList);
        // mListener is SwipeRefreshLayout's private listener; calling its onRefresh directly does
        // what a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.activity().findViewById(R.id.swRL_devList))).onRefresh();
        // The list empties at once and refills from the adverts of the following second.
        assertEquals(0, list.getCount());
        host.idle(1000);
        assertEquals(2, list.getCount());
    }

    @Test
    public void longPressRenamesAndResetGivesTheSerialBack() {
        AppHost host = hostWithUnits();
        ListView list = host.activity().findViewById(R.id.lV_deviceList);
        // Typing a name and pressing OK replaces the serial in the row.
        rename(host, list, null, "Tank truck");
        assertEquals("Tank truck", text(row(list, S7), R.id.tV_deviceListItem_serial));
        // The neutral button, then OK, resets the name, and the row shows the serial again.
        rename(host, list, AlertDialog.BUTTON_NEUTRAL, null);
        assertEquals("0270001300001", text(row(list, S7), R.id.tV_deviceListItem_serial));
    }

    private static void rename(AppHost host, ListView list, Integer firstButton, String name) {
        int position = position(list, S7);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, S7), position, position);
        host.idle(50);
        DialogFragment dialog = (DialogFragment) host.activity().getSupportFragmentManager().findFragmentByTag("NameDialogFragment");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // With a button given, it is pressed in place of typing a name; OK is pressed in both
        // cases.
        if (firstButton != null) {
            alert.getButton(firstButton).performClick();
        } else {
            ((EditText) alert.findViewById(R.id.eT_newName)).setText(name);
        }
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(50);
    }

    @Test
    public void tappingAnS7UnitWithoutSubscriptionOffersThePurchaseOnly() {
        AppHost host = hostWithUnits();
        tap(host, S7);
        // With the store empty there is no subscription, so the tap opens the purchase dialog and
        // the page stays on the device list.
        host.idle(200);
        DialogFragment purchase = (DialogFragment) host.activity().getSupportFragmentManager().findFragmentByTag("Acquire dialog DFM");
        assertTrue(purchase != null && purchase.getDialog().isShowing());
        assertTrue(host.page() instanceof Fr_DeviceList);
    }
}
