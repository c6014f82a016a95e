package com.gardarix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.gardarix.activity.MainActivity;
import com.gardarix.bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does for the app what Android does and Robolectric leaves out: the user has granted the
 * permissions, Bluetooth and location are on, the service the activity binds and starts is
 * created and gets each start intent.
 * Units of the stand-in (stubs/units) advertise while the app runs.
 */
public final class AppHost {
    public final ActivityController<MainActivity> controller;
    public final BluetoothLeService service;
    private final ShadowApplication shadowApplication;
    private final List<Runnable> units = new ArrayList<>();
    private long nextAdvert;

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
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
    }

    public static AppHost start() {
        return new AppHost();
    }

    /** Puts a unit near the phone: its advert runs four times a second while the app runs. */
    public void near(Runnable advertise) {
        units.add(advertise);
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** The page MainActivity shows. */
    public androidx.fragment.app.Fragment page() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.fm_layout);
    }

    /**
     * Lets the app run for the given time: the main looper turns and the service gets every
     * intent the app started it with.
     */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            if (System.currentTimeMillis() >= nextAdvert) {
                nextAdvert = System.currentTimeMillis() + 250;
                units.forEach(Runnable::run);
            }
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
