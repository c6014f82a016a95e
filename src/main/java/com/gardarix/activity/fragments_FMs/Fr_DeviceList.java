/*
 * Lists nearby Bluetooth devices and runs the checks needed before scanning: adapter present,
 * Android 12 Bluetooth permissions, adapter switched on, fine location permission on Android 6 and
 * later, and GPS provider enabled. initBluetooth runs these checks in that order and stops at the
 * first that fails. Each permission or enable callback calls back into initBluetooth or the next
 * check, so the chain resumes where it left off. A failed check calls changeScanningStatus(false);
 * only passing the last applicable check calls it with true. Messages, list updates and row clicks
 * go through one DeviceListHelper, started in onResume and stopped in onPause.
 */
package com.gardarix.activity.fragments_FMs;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.data.MyConst.WorkState;
import com.gardarix.data.MyType;
import com.gardarix.dialogs.NameDialogFragment;
import com.gardarix.myclasses.DeviceListHelper;
import com.gardarix.myclasses.ViewHandler;

import java.util.Locale;
import java.util.Map;

public class Fr_DeviceList extends FrBase implements DeviceListHelper.DeviceListMainOnItemClickListener {

    /**
     * Fine location permission, checked and requested only on Android 6 and later, before scanning
     * can start.
     */
    private final String LOCATION_ACCESS = Manifest.permission.ACCESS_FINE_LOCATION;

    private ProgressBar progressBar;
    /**
     * Created lazily in onCreateView; because the fragment is retained, the same helper object is
     * reused when the view is rebuilt.
     */
    private DeviceListHelper deviceListHelper;
    private TextView tV_sensorsFound;


    public Fr_DeviceList() {
        title = R.string.app_welcome;
        layout = R.layout.fragment_device_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps deviceListHelper and the registered launchers on this
        // object when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Opening the device list closes the navigation drawer at the start edge whenever the host
        // activity is attached.
        if (getActivity() != null) {
            DrawerLayout drawerLayout = getActivity().findViewById(R.id.dL_main);
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // Created only once per instance; on every view creation the helper then gets the current
        // activity context, the new root view and this listener, in that order, before the checks
        // run.
        if (deviceListHelper == null) {
            deviceListHelper = new DeviceListHelper(R.layout.item_device_list_main);
        }

        deviceListHelper.updateContext(getActivity());
        deviceListHelper.initViews(rootView);
        deviceListHelper.setMainListener(this);

        // The full check chain runs each time the view is created, not only on the first creation.
        initBluetooth();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Units are refreshed before the redraw so rows use the current converter;
        // startUpdatingList is paired with stopUpdatingList in onPause.
        setUnits(false);

        deviceListHelper.notifyDataSetChanged();
        deviceListHelper.startUpdatingList();
    }

    @Override
    public void onPause() {
        super.onPause();

        deviceListHelper.stopUpdatingList();
    }

    @Override
    protected void initViews(@NonNull View rootView) {
        tV_sensorsFound = rootView.findViewById(R.id.tV_devList_sensorsFound);
        // Shows a count of 0 until onCountChanged reports the real number; Locale.US keeps the
        // digit formatting the same whatever the device language.
        tV_sensorsFound.setText(String.format(Locale.US, getString(R.string.bt_sensorsFound), 0));

        progressBar = rootView.findViewById(R.id.progress_search);
        // Tapping the progress bar empties the list and reruns the whole check chain, which sets
        // scanning again only if every check passes.
        progressBar.setOnClickListener(v -> {
            deviceListHelper.clearList();
            initBluetooth();
        });
    }

    @Override
    public void onItemClick(MyType.TMessageAdv item) {
        // With no adapter a click does nothing; with Bluetooth off it reruns initBluetooth, which
        // asks to enable it; only with Bluetooth on is the unit opened.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                initBluetooth();
            }
            else {
                // The host is cast to MainActivity, which receives the clicked advertising
                // message.
                if (getActivity() != null)
                    ((MainActivity)getActivity()).unitSelected(item);

            }
        }
    }

    @Override
    public void onItemLongClick(String Address) {
        // A long press opens the inherited rename dialog for that device address.
        createNewNameDialog(this, Address);
    }

    @Override
    public void onCountChanged(int NewCount) {

        // getString needs the fragment attached, so count changes reported while detached are not
        // shown.
        if (isAdded()) {
            ViewHandler.textViewSetText(tV_sensorsFound,
                    String.format(Locale.US, getString(R.string.bt_sensorsFound), NewCount));
        }
    }

    @Override
    public void onRefreshList() {
        initBluetooth();
    }

    /**
     * Feeds one advertising message into the list; messages arriving before the first onCreateView
     * are dropped because the helper does not exist yet.
     */
    public void analyseMessage(MyType.TMessageAdv MessData) {
        if (deviceListHelper != null) {
            deviceListHelper.addMessage(MessData);
        }
    }


    private void initBluetooth() {

        // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // check if Bluetooth is available
        if (mBluetoothAdapter == null) {
            // No Bluetooth hardware: after the toast the whole host activity is finished, not just
            // this screen.
            Common.showToast(getActivity(), R.string.bt_notAvailable, Toast.LENGTH_LONG);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        else if (!checkBle12Permissions()) { //android 12
            // checkBle12Permissions has already launched a request or a rationale dialog, and
            // their callbacks resume the chain.
            changeScanningStatus(false);
        }
        else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer arrives in bluetoothOnLauncher, which reruns initBluetooth on success;
            // until then scanning is marked stopped.
            bluetoothOnLauncher.launch(enableBluetoothIntent);

            changeScanningStatus(false);
        }
        else {
            // Before Android 6 location permission is not requested and scanning starts at once;
            // from Android 6 on, scanning starts only from checkLocationEnabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkLocationPermission();
            }
            else {
                changeScanningStatus(true);
            }
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. On success the chain restarts from the top and now passes the
     * enable check.
     */
    private final ActivityResultLauncher<Intent> bluetoothOnLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK) {
                    // User chose not to enable Bluetooth.
                    Common.showToast(getActivity(), R.string.bt_toast_notEnabled, Toast.LENGTH_LONG);
                    changeScanningStatus(false);
                }
                else {
                    initBluetooth();
                }
            });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the rename dialog
        if (requestCode == REQUEST_NEW_NAME) {
            // Only a confirmed rename is saved, passing the device address and the new name to
            // Common.saveAppSettings.
            if (resultCode == Activity.RESULT_OK && getActivity() != null) {

                String returnNewDevName = data.getStringExtra(NameDialogFragment.NEW_NAME);
                String returnDevAddress = data.getStringExtra(NameDialogFragment.MAC_ADDRESS);

                Common.saveAppSettings(getActivity(), returnDevAddress, returnNewDevName);
            }
            // The list is redrawn whatever the result code, so a cancelled rename also refreshes
            // it.
            deviceListHelper.notifyDataSetChanged();
        }
    }

    /**
     * Granted leads on to the GPS check; denied shows the deny dialog, whose dismissal marks
     * scanning stopped.
     */
    private final ActivityResultLauncher<String> requestLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    checkLocationEnabled();
                }
                else {
                    createDialogLocationPermissionDeny();
                }
            });

    /**
     * true means scanning: WS_ADVERTISING and a visible progress bar. false gives
     * WS_ADVERTISING_STOP and hides the bar. Nothing changes while no activity is attached.
     */
    private void changeScanningStatus(boolean isScan) {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) {
            activity.setWorkState(isScan ? WorkState.WS_ADVERTISING : WorkState.WS_ADVERTISING_STOP);

            progressBar.setVisibility(isScan ? View.VISIBLE : View.INVISIBLE);
        }
    }


    private void checkLocationPermission() {
        Activity activity = getActivity();

        if (activity != null) {
            // Already granted goes straight to the GPS check; if the system asks for a rationale
            // an explanation dialog comes first; otherwise the system request launches at once.
            // Both request paths mark scanning stopped until a result arrives.
            if (ContextCompat.checkSelfPermission(activity, LOCATION_ACCESS) == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnabled();
            }
            else {
                if (shouldShowRequestPermissionRationale(LOCATION_ACCESS)) {
                    changeScanningStatus(false);
                    createDialogLocationPermission();
                }
                else {
                    changeScanningStatus(false);
                    requestLocationPermissionLauncher.launch(LOCATION_ACCESS);
                }
            }
        }
    }

    /**
     * The first denied entry ends the loop and shows the deny dialog once; only when every entry
     * is granted does initBluetooth run again. An empty result map counts as all granted.
     */
    private final ActivityResultLauncher<String[]> requestBlePermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // check all returned are true
                boolean isAllAllowed = true;

                for (Map.Entry<String, Boolean> item : result.entrySet()) {
                    if (!item.getValue()) {
                        isAllAllowed = false;
                        createDialogBle12PermissionsDeny();
                        break;
                    }
                }

                if (isAllAllowed) {
                    initBluetooth();
                }
            });


    // checks the Bluetooth permissions needed on android 12 or higher and requests them if missing
    private boolean checkBle12Permissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getActivity() == null) {
                // Without an attached activity the permissions cannot be checked, so this reports
                // success and lets initBluetooth continue.
                return true;
            }

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            // If neither permission needs a rationale the system request launches at once; if
            // either needs one, the explanation dialog is shown and its OK launches the same
            // request.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {

                requestBlePermissionsLauncher.launch(Common.ANDROID_12_BLE_PERMISSIONS);

            } else {
                createDialogConnectPermission();
            }

            // false while a request or dialog is pending; initBluetooth then marks scanning
            // stopped.
            return false;
        }
        else {
            return true;
        }
    }


    private void checkLocationEnabled() {
        Activity activity = getActivity();
        if (activity != null) {
            final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            if (manager != null) {
                // Only the GPS provider is checked, so a device with network location on but GPS
                // off still gets this dialog.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    changeScanningStatus(false);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle));
                    builder.setMessage(getString(R.string.gps_disabled));
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.default_buttonYes),
                            (d, id) -> {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Opens the system location settings; neither button restarts
                                // scanning itself.
                                startActivity(intent);
                            });

                    builder.setNegativeButton(getString(R.string.default_buttonNo),
                            (dia, id) -> {
                                //noinspection ConstantConditions
                                Common.showToast(activity, R.string.gps_toast_notEnabled, Toast.LENGTH_LONG);
                                dia.cancel();
                            });

                    final AlertDialog alertGPS = builder.create();
                    alertGPS.show();
                }
                else {
                    // GPS on means the last check passed, so scanning starts.
                    changeScanningStatus(true);
                }
            }
        }
    }

    /**
     * Explains why location is needed; OK launches the system permission request, Cancel leads to
     * the deny dialog.
     */
    private void createDialogLocationPermission() {

        if (getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.gps_permission_dialog_title));
            builder.setMessage(getString(R.string.gps_permission_dialog_message));

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();

                requestLocationPermissionLauncher.launch(LOCATION_ACCESS);
            });

            builder.setNegativeButton(R.string.default_buttonCancel, (dialog, which) -> {
                dialog.dismiss();
                createDialogLocationPermissionDeny();
            });

            builder.show();
        }
    }

    /**
     * Informational only; any way of closing it, including OK, fires the dismiss listener and
     * marks scanning stopped.
     */
    private void createDialogLocationPermissionDeny() {
        if (getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.permissionNotGranted));
            builder.setMessage(getString(R.string.gps_permission_dialog_message_deny));

            builder.setPositiveButton(android.R.string.ok, null);

            builder.setOnDismissListener(dialog -> changeScanningStatus(false));

            builder.show();
        }
    }

    /**
     * Same pattern as the location rationale dialog, for the Android 12 Bluetooth permissions: OK
     * requests them, Cancel leads to the deny dialog.
     */
    private void createDialogConnectPermission() {

        if (getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.ble_permission_dialog_title));
            builder.setMessage(getString(R.string.ble_permission_dialog_message));

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                requestBlePermissionsLauncher.launch(Common.ANDROID_12_BLE_PERMISSIONS);

            });

            builder.setNegativeButton(R.string.default_buttonCancel, (dialog, which) -> {
                dialog.dismiss();

                createDialogBle12PermissionsDeny();
            });

            builder.show();
        }
    }

    /**
     * Closing this dialog in any way marks scanning stopped, as the location deny dialog does.
     */
    private void createDialogBle12PermissionsDeny() {

        if (getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.permissionNotGranted));
            builder.setMessage(getString(R.string.ble_permission_dialog_message_deny));

            builder.setPositiveButton(android.R.string.ok, null);

            builder.setOnDismissListener(dialog -> {
                changeScanningStatus(false);
            });

            builder.show();
        }
    }

    @Override
    public void setUnits(boolean newUnits) {
        super.setUnits(newUnits);
        // Forwards the converter set by the base class so list values use the chosen units; this
        // needs deviceListHelper, which exists from onCreateView onward.
        deviceListHelper.setUnitsConverter(converter);
    }
}
