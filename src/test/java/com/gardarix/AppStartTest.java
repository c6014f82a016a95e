package com.gardarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gardarix.activity.MainActivity;
import com.gardarix.activity.fragments_FMs.Fr_DeviceList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void drawerEntriesOpenTheirDialogs() {
        AppHost host = AppHost.start();
        MainActivity activity = host.activity();
        activity.findViewById(R.id.tV_nav_set_about).performClick();
        host.idle(50);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.tV_about_version);
        assertEquals("v1.01.02", version.getText().toString());
        String[][] entries = {{"help", "HelpDialog"}, {"language", "LanguageDialog"}, {"units", "UnitsDialogFragment"}};
        int[] ids = {R.id.tV_nav_set_help, R.id.tV_nav_set_language, R.id.tV_nav_set_units};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            host.idle(50);
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(entries[i][1]);
            assertTrue(entries[i][0], dialog != null && dialog.getDialog().isShowing());
        }
    }
}
