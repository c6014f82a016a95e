/*
 * Checks how the app reports the events of a live S7 unit: the notification, the alarm activity,
 * the event dialog and the Dashboard's event list. Before each test,
 * S7PagesTest.openWithSubscription opens the unit, both event settings are switched on through
 * OfflineProfileTest.applySetting, and the Dashboard is shown. Each event test sets the unit's
 * interference or cheating field, lets the app run, then clears the field and runs again so the
 * event ends. The last test drives AlarmActivity by touch events alone.
 */
package com.gardarix;

import static com.gardarix.DeviceListTest.S7;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.StoreForTests;
import com.gardarix.activity.AlarmActivity;
import com.gardarix.dialogs.EventDialogFragment;
import com.gardarix.stubs.S7Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * The single unit object the tests change; the setup hands it to the app.
     */
    private final S7Unit unit = new S7Unit(S7, 120);
    private AppHost host;

    /** Opens the live unit, switches both events on in its settings and goes to its Dashboard. */
    @Before
    public void openTheUnitWithEventsOn() throws Exception {
        host = S7PagesTest.openWithSubscription(unit);
        host.activity().findViewById(R.id.tV_nav_fm_settings).performClick();
        host.idle(300);
        for (int row : new int[]{R.id.edV_settings_cheating, R.id.edV_settings_interference}) {
            // The Settings page must be shown before its rows are looked up in host.page(), hence
            // the click and the wait above.
            OfflineProfileTest.applySetting(host, host.page().getView().findViewById(row), true, "1");
        }
        host.activity().findViewById(R.id.tV_nav_fm_dashboard).performClick();
        // 800 ms lets the Dashboard open before a test begins.
        host.idle(800);
    }

    @After
    public void emptyStore() {
        StoreForTests.empty();
    }

    private List<Notification> notifications() {
        // Every notification the app posted, as recorded by the shadow manager.
        return shadowOf((NotificationManager) host.activity().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private EventDialogFragment lastEventDialog() {
        EventDialogFragment last = null;
        for (Fragment fragment : host.activity().getSupportFragmentManager().getFragments()) {
            // Keeps the last one in the manager's list; null when there is none.
            if (fragment instanceof EventDialogFragment) last = (EventDialogFragment) fragment;
        }
        return last;
    }

    private String dataValue(EventDialogFragment dialog) {
        TableLayout data = dialog.getDialog().findViewById(R.id.tL_dialogEvent_data);
        // The value cell of the table's first row.
        return ((TextView) ((TableRow) data.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void interferenceRaisesTheEventWithAlarmDialogAndRow() {
        unit.interference = true;
        // Interference stays on for 2.5 s, enough for the notification and the AlarmActivity
        // start.
        host.idle(2500);
        assertEquals("Interference", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AlarmActivity.class.getName(), shadowOf(host.activity()).getNextStartedActivity().getComponent().getClassName());
        unit.interference = false;
        host.idle(1500);
        // The event lasted a few seconds, so the duration reads 0 h 00 min and 1 to 9 s.
        assertTrue(dataValue(lastEventDialog()).matches("0 h 00 min 0[1-9] s"));
        ListView events = host.page().getView().findViewById(R.id.lV_dashboard_eventsList);
        assertEquals(1, events.getCount());
        // The dialog is closed so that the row tap below has to open a new one.
        lastEventDialog().dismiss();
        host.idle(50);
        // A null view is enough for the list's item click.
        events.performItemClick(null, 0, 0);
        host.idle(50);
        assertTrue(lastEventDialog().getDialog().isShowing());
    }

    @Test
    public void cheatingRaisesTheEventWithTheFuelItTook() {
        unit.cheating = true;
        host.idle(2000);
        assertEquals("Cheating", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        unit.cheating = false;
        host.idle(1500);
        // The fuel taken shows in litres with three decimals and must not be zero.
        assertTrue(dataValue(lastEventDialog()).matches("0\\.\\d{3} L"));
        assertFalse(dataValue(lastEventDialog()).equals("0.000 L"));
    }

    /** The alarm, recreated as on a rotation, is dismissed by a drag upwards; closed otherwise, it stops too. */
    @Test
    public void alarmIsDismissedByADragUpwards() {
        Vibrator vibrator = (Vibrator) host.activity().getSystemService(Context.VIBRATOR_SERVICE);
        // An alarm closed through the normal lifecycle must leave the vibrator stopped.
        Robolectric.buildActivity(AlarmActivity.class).setup().pause().stop().destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
        // recreate rebuilds the activity as a rotation would, so the drag is handled by the new
        // instance.
        ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class).setup().recreate();
        View panel = alarm.get().findViewById(R.id.rL_alarm);
        long now = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 700, 0));
        // The finger moves 650 px up, from y 700 to y 50.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 50, 0));
        host.idle(100);
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 50, 0));
        // Release alone does not finish it; it finishes once the shared main looper has run for a
        // while, which host.idle does.
        assertFalse(alarm.get().isFinishing());
        host.idle(500);
        assertTrue(alarm.get().isFinishing());
    }
}
