/*
 * Checks what the app shows and does from its first start under Robolectric, each test getting a
 * fresh app from AppHost.start, which grants the permissions, switches Bluetooth and location on
 * and sets up MainActivity with its service. The tests tap drawer entries and buttons with
 * performClick, then call host.idle so the main looper runs the transactions and dialogs those
 * clicks post before anything is looked up. Plain dialogs are read through
 * ShadowDialog.getLatestDialog, dialog fragments by their tag in the support fragment manager.
 * Store products come from StoreForTests, whose lists outlive a single test.
 */
package com.gardarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.StoreForTests;
import com.gardarix.activity.MainActivity;
import com.gardarix.activity.fragments_FMs.Fr_DeviceList;
import com.gardarix.subscription.billing.BillingConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheDeviceListAndScans() {
        AppHost host = AppHost.start();
        MainActivity activity = host.activity();
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull((DrawerLayout) activity.findViewById(R.id.dL_main));
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fm_layout);
        assertTrue(page instanceof Fr_DeviceList);
        assertEquals(activity.getString(R.string.app_welcome), ((TextView) activity.findViewById(R.id.tV_title)).getText().toString());
        // A scan callback held by the shadow LE scanner shows that the app began scanning during
        // start-up alone, with no tap.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** A restarted process finds the static page list empty: the restored activity builds it again. */
    @Test
    public void pagesAreBuiltAgainWhenTheProcessIsRestarted() throws Exception {
        AppHost host = AppHost.start();
        Bundle state = new Bundle();
        // The bundle keeps the saved fragment state, as a killed process would leave it for the
        // next one.
        host.controller.saveInstanceState(state);
        // frList is private and static, so it is reached by reflection and read with a null
        // target; get(null) on an instance field would throw.
        Field pages = MainActivity.class.getDeclaredField("frList");
        pages.setAccessible(true);
        ((List<?>) pages.get(null)).clear();
        // setup(state) creates, starts and resumes a new activity from the saved bundle, as
        // Android does when it restores one in a new process.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // The device list must still come up here even though the page list was emptied under the
        // restored activity.
        restored.onUnitsChange();
        assertTrue(restored.getSupportFragmentManager().findFragmentById(R.id.fm_layout) instanceof Fr_DeviceList);
    }

    @Test
    public void drawerEntriesOpenTheirDialogs() {
        AppHost host = AppHost.start();
        MainActivity activity = host.activity();
        activity.findViewById(R.id.tV_nav_set_about).performClick();
        // The about entry opens a plain Dialog rather than a fragment, so it is read as the latest
        // dialog.
        host.idle(50);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.tV_about_version);
        assertEquals("v1.01.02", version.getText().toString());
        // Each pair holds the name used as the assertion message and the tag the dialog fragment
        // is added under; pairs and ids line up by index.
        String[][] entries = {{"help", "HelpDialog"}, {"language", "LanguageDialog"}, {"units", "UnitsDialogFragment"}};
        int[] ids = {R.id.tV_nav_set_help, R.id.tV_nav_set_language, R.id.tV_nav_set_units};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            // Without this wait the dialog's fragment transaction has not run yet and
            // findFragmentByTag returns null.
            host.idle(50);
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(entries[i][1]);
            assertTrue(entries[i][0], dialog != null && dialog.getDialog().isShowing());
        }
        // Opening the later dialogs leaves the help fragment in place, and its dialog still has
        // its content view.
        assertNotNull(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialog")).getDialog()
                .findViewById(android.R.id.content));
    }

    @Test
    public void helpTurnsItsPagesByButtonsAndSwipes() {
        AppHost host = AppHost.start();
        host.activity().findViewById(R.id.tV_nav_set_help).performClick();
        host.idle(50);
        android.app.Dialog help = ShadowDialog.getLatestDialog();
        ViewFlipper pages = help.findViewById(R.id.viewFlipper_help);
        // Back is hidden on the first page and visible on any later one.
        View back = help.findViewById(R.id.but_help_back);
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(View.INVISIBLE, back.getVisibility());
        help.findViewById(R.id.but_help_forward).performClick();
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(View.VISIBLE, back.getVisibility());
        int[] at = new int[2];
        pages.getLocationInWindow(at);
        View window = help.getWindow().getDecorView();
        // Touches go to the dialog's decor view at the flipper's vertical middle, so they are
        // routed down to the flipper as a real finger's would be.
        float y = at[1] + pages.getHeight() / 2f;
        // A 95 px drag to the right within 50 ms, starting 5 px inside the flipper's left edge,
        // must turn back one page.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + 100, y, 0));
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    @Test
    public void aboutTellsThereIsNoSubscriptionAndBuyListsTheOffers() throws Exception {
        // Prices are in micros: 2,000,000 is 2 USD a month and 12,000,000 is 12 USD a year; both
        // are offered before the app starts, so the catalogue already holds them when the app
        // reads it.
        StoreForTests.offer(BillingConstants.SKU_MONTHLY, "P1M", 2_000_000);
        StoreForTests.offer(BillingConstants.SKU_YEARLY, "P1Y", 12_000_000);
        AppHost host = AppHost.start();
        host.activity().findViewById(R.id.tV_nav_set_about).performClick();
        host.idle(50);
        android.app.Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("No subscription", ((TextView) about.findViewById(R.id.tV_about_subStatus)).getText().toString());
        about.findViewById(R.id.but_about_subChange).performClick();
        host.idle(100);
        DialogFragment purchase = (DialogFragment) host.activity().getSupportFragmentManager().findFragmentByTag("Acquire dialog DFM");
        ListView offers = purchase.getView().findViewById(R.id.lV_acquire);
        assertEquals(2, offers.getCount());
        // With no view to reuse, getView builds the second row, the yearly offer, afresh.
        View yearly = offers.getAdapter().getView(1, null, offers);
        // 12 USD spread over twelve months gives 1.00 per month.
        assertEquals("USD 1.00 per month", ((TextView) yearly.findViewById(R.id.tV_sku_pricePerMonth)).getText().toString());
        // StoreForTests gives every offer the trial period P1W, shown as seven days.
        assertEquals("Free trial: 7 days", ((TextView) yearly.findViewById(R.id.tV_sku_freeTrial)).getText().toString());
        yearly.findViewById(R.id.but_sku_buy).performClick();
        host.idle(100);
        // The about dialog is opened anew so its status is read again after the buy tap.
        host.activity().findViewById(R.id.tV_nav_set_about).performClick();
        host.idle(50);
        assertEquals("No subscription", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tV_about_subStatus)).getText().toString());
        // The store's lists are static, so they are emptied for the tests that follow.
        StoreForTests.empty();
    }
}
