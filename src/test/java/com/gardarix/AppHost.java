package com.gardarix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import com.gardarix.activity.MainActivity;
import com.gardarix.bluetooth.BluetoothBroadcastReceiver;
import com.gardarix.bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * Does for the app what Android does and Robolectric leaves out: the user has granted the
 * permissions, Bluetooth and location are on, the service the activity binds and starts is
 * created and gets each start intent, and the service's explicit broadcasts reach the receiver.
 */
public final class AppHost {
    public final ActivityController<MainActivity> controller;
    public final BluetoothLeService service;
    private final ShadowApplication shadowApplication;

    private AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowApplication = shadowOf(app);
        shadowApplication.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.setupService(BluetoothLeService.class);
        shadowApplication.setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BluetoothLeService.ACTION_STATE_CHANGE, BluetoothLeService.ACTION_SCAN_CALLBACK_PACKET,
                BluetoothLeService.ACTION_SCAN_INTENT_PACKET}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BluetoothBroadcastReceiver(), filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
    }

    public static AppHost start() {
        return new AppHost();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /**
     * Lets the app run for the given time: the main looper turns and the service gets every
     * intent the app started it with.
     */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BluetoothLeService.class.getName())) {
                    service.onStartCommand(intent, 0, 0);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Common.delay(10);
        } while (System.currentTimeMillis() < end);
    }
}
