/*
 * Runs the app's main screen, which finds BLE units, connects to them and drives every exchange
 * through one byte-valued work state. setWorkState is the hub: it forwards each new state to
 * BluetoothLeService, then opens dialogs, starts or stops scanning and swaps background workers.
 * Scan results go from onAdvertisingReceived into queueIn, and ProcessAdvertisingTask drains them
 * while scanning, feeding the device list or the S7 pages. For S6 units, requests queued in
 * outQueue are sent by ProcessRequestTask through the bound service, and the replies come back on
 * the UI thread. The static frList holds the pages at Const indexes and is rebuilt by
 * initFragmentList whenever the work mode changes.
 */
package com.gardarix.activity;

import static com.gardarix.data.MyConst.WorkMode.MODE_OFFLINE;
import static com.gardarix.data.MyConst.WorkMode.MODE_PROFILE;
import static com.gardarix.data.MyConst.WorkMode.MODE_S6_BOOTLOADER;
import static com.gardarix.data.MyConst.WorkMode.MODE_S6_SERVICE;
import static com.gardarix.data.MyConst.WorkMode.MODE_S7;
import static com.gardarix.data.MyConst.WorkState.WS_ADVERTISING;
import static com.gardarix.data.MyConst.WorkState.WS_ADVERTISING_STOP;
import static com.gardarix.data.MyConst.WorkState.WS_AUTHORIZATION_START;
import static com.gardarix.data.MyConst.WorkState.WS_AUTHORIZATION_SUCCESS;
import static com.gardarix.data.MyConst.WorkState.WS_BOOTLOADER_START;
import static com.gardarix.data.MyConst.WorkState.WS_BT_ADAPTER_CONNECT;
import static com.gardarix.data.MyConst.WorkState.WS_COMMUNICATION;
import static com.gardarix.data.MyConst.WorkState.WS_DISCONNECT_BT;
import static com.gardarix.data.MyConst.WorkState.WS_DISCONNECT_UNIT;
import static com.gardarix.data.MyConst.WorkState.WS_END;
import static com.gardarix.data.MyConst.WorkState.WS_FW_UPDATING;
import static com.gardarix.data.MyConst.WorkState.WS_LOADING_PROFILE;
import static com.gardarix.data.MyConst.WorkState.WS_LOADING_PROFILE_FINISHED;
import static com.gardarix.data.MyConst.WorkState.WS_PROFILE;
import static com.gardarix.data.MyConst.WorkState.WS_SAVING_PROFILE;
import static com.gardarix.data.MyConst.WorkState.WS_SAVING_PROFILE_FINISHED;
import static com.gardarix.data.MyConst.WorkState.WS_SAVING_PROFILE_QUIT;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.fragments_FMs.FrBase;
import com.gardarix.activity.fragments_FMs.FrBaseS6;
import com.gardarix.activity.fragments_FMs.FrBaseS7;
import com.gardarix.activity.fragments_FMs.Fr_DeviceList;
import com.gardarix.activity.fragments_FMs.S6.Fr_Bootloader;
import com.gardarix.activity.fragments_FMs.S6.Fr_Service;
import com.gardarix.activity.fragments_FMs.S7.Fr_Dashboard;
import com.gardarix.activity.fragments_FMs.S7.Fr_Log;
import com.gardarix.activity.fragments_FMs.S7.Fr_RecordsBook;
import com.gardarix.activity.fragments_FMs.S7.Fr_SelfDiagnostic;
import com.gardarix.activity.fragments_FMs.S7.Fr_Settings;
import com.gardarix.bluetooth.BluetoothLeService;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst;
import com.gardarix.data.MyConst.ADType;
import com.gardarix.data.MyConst.AccessLevel;
import com.gardarix.data.MyConst.CommandStatus;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyConst.ResponseCode;
import com.gardarix.data.MyConst.errCodes;
import com.gardarix.data.MyType;
import com.gardarix.data.MyType.FWUpdateResult;
import com.gardarix.data.MyType.InputResponse;
import com.gardarix.data.MyType.ResultMessage;
import com.gardarix.data.MyType.ScannedResult;
import com.gardarix.data.MyType.TMessage;
import com.gardarix.data.MyType.TMessageAdv;
import com.gardarix.data.MyType.TPGN_EVENT_SINGLE;
import com.gardarix.dialogs.EventDialogFragment;
import com.gardarix.dialogs.FileSelector;
import com.gardarix.dialogs.HelpDialogFragment;
import com.gardarix.dialogs.LanguageDialogFragment;
import com.gardarix.dialogs.ProgressDialogFragment;
import com.gardarix.dialogs.UnitsDialogFragment;
import com.gardarix.dialogs.WaitDialogFragment;
import com.gardarix.myclasses.AddedFragment;
import com.gardarix.myclasses.FWReader;
import com.gardarix.myclasses.FileHandler;
import com.gardarix.myclasses.MessageQueue;
import com.gardarix.myclasses.Profile;
import com.gardarix.myclasses.Unit;
import com.gardarix.myclasses.UnitsConverter;
import com.gardarix.myclasses.ViewHandler;
import com.gardarix.subscription.SubscriptionController;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Also listens for profile edits, page switches from AddedFragment and unit-system changes, so
 * those events arrive here and are passed on to the pages in frList.
 */
public class MainActivity extends AppCompatActivity implements Profile.ChangeProfileListener, AddedFragment.ChangeFragmentListener, UnitsDialogFragment.OnUnitsChangeListener {
    /**
     * Bundle keys for instance state; each one written in onSaveInstanceState is read back in the
     * restore branch of onCreate.
     */
    private static final String KEY_ADDRESS_S6 = "Address S6 DFM monitor";
    private static final String KEY_WORK_STATE = "Workstate DFM monitor";
    private static final String KEY_BT_ENABLED = "BT was enabled DFM monitor";
    private static final String KEY_PROFILE = "Profile DFM monitor";
    private static final String KEY_ADDED_FRAGMENT = "Added fragment DFM monitor";
    private static final String KEY_WORK_MODE = "Work mode DFM monitor";
    private static final String KEY_TIME_LAST = "Last message time DFM monitor";
    private static final String KEY_UNIT = "Unit DFM monitor";

    private static final String TAG_WAIT_DIALOG = "DFM monitor wait dialog";
    /**
     * Pages that handleEvents polls for events and alarms; each index must hold a Fr_Dashboard,
     * because handleEvents casts it.
     */
    private static final int[] eventFragmentIndexes = new int[]{Const.FR_DASHBOARD_INDEX};

    /**
     * Static, so the pages outlive activity recreation in the same process. The MODE_OFFLINE case
     * of initFragmentList always puts the device list first, and other modes insert their pages at
     * fixed Const indexes after it.
     */
    private static final ArrayList<FrBase> frList = new ArrayList<>();
    /**
     * Outgoing S6 messages: filled on the UI thread by addMessageToQueue and by the heartbeat
     * timer, and drained one at a time by ProcessRequestTask's background loop.
     */
    private static final MessageQueue outQueue = new MessageQueue();
    /**
     * Newest scan result per address. onAdvertisingReceived writes to it and the advertising
     * task's background thread polls it, so a concurrent queue is used.
     */
    private static final ConcurrentLinkedQueue<MyType.ScannedResult> queueIn = new ConcurrentLinkedQueue<>();

    /**
     * Set at the end of onCreate; the static ProcessRequestTask reaches the activity through
     * getInstance to change state.
     */
    private static MainActivity mInst;

    private static MyConst.WorkMode workMode;
    private Profile profile;
    private static Unit unit;
    private static AddedFragment addedFragment;
    private static ProcessAdvertisingTask processAdvertisingTask;
    private static ProcessRequestTask processRequestTask;
    private static ProgressDialogFragment progressDialogFragment;
    /**
     * Volatile because both background loops poll it to decide when to stop, while the UI thread
     * changes it in setWorkState.
     */
    private static volatile byte currentWorkState;
    private boolean bTWasEnabled;
    /**
     * S6 address byte attached to every queued message and to several service actions; it is set
     * on a fresh start and otherwise restored from the Bundle.
     */
    private static byte ads_S6;
    private static AlertDialog passwordDialog;
    private WaitDialogFragment waitDialogFragment;
    /**
     * Filled by FWLoadFileTask on its own thread, copied into FWDownloadTask when the state
     * becomes WS_FW_UPDATING, and then cleared.
     */
    private static byte[] fwBuffer;
    private BluetoothLeService bleService;
    private FileSelector fileSelector;
    private SubscriptionController mSubController;
    private long timeLast;
    private Toolbar toolbar;
    /**
     * Credentials: prefilled from settings when the authorization dialog opens, replaced by what
     * the user types on OK, and saved or cleared in onAuthorizationSuccess.
     */
    private String password;
    private String login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service binds asynchronously, so bleService stays null until
        // mConnection.onServiceConnected runs; request tasks created before then get a null
        // service reference.
        bindService(new Intent(this, BluetoothLeService.class), mConnection, BIND_AUTO_CREATE);
        setContentView(R.layout.actitity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSubController = new SubscriptionController(this);
        // Re-attaches any purchase fragment that survived recreation before the layout is used.
        mSubController.restoreAcquireFragment(getSupportFragmentManager());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkWritePermission();
        }

        initGUI();

        // Fresh start: offline mode with only the device list, a new profile, and scanning stopped
        // until something moves the state to WS_ADVERTISING.
        if (savedInstanceState == null) {
            Log.d(Common.TAG, "Main activity onCreate savedInstanceState = null");
            profile = new Profile(Common.getFileLocation(this));
            workMode = MODE_OFFLINE;
            initFragmentList(workMode);
            addedFragment = new AddedFragment(Const.FR_DEVLIST_INDEX);

            setFragment(Const.FR_DEVLIST_INDEX);
            // WS_END (-1) is the stop-service state. It is assigned directly, so no switch case
            // runs. It only makes the following setWorkState(WS_ADVERTISING_STOP) differ from the
            // current value, so that call is not skipped.
            currentWorkState = WS_END;
            setWorkState(WS_ADVERTISING_STOP);

            // This instance is never executed. It only keeps onResume from creating another, and
            // lets WS_DISCONNECT_BT wait on it, which returns at once because isRunning is false.
            // WS_ADVERTISING builds and starts its own task.
            processAdvertisingTask = new ProcessAdvertisingTask(this);

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Records whether Bluetooth was already on, so that quitting turns the adapter off
            // only if the app found it off.
            bTWasEnabled = bluetoothAdapter.isEnabled();

            ads_S6 = (byte) 0x6F;
        } else {
            // The restore path does not rebuild frList here: the static list still holds the pages
            // unless the process was restarted, and then onResume rebuilds them.
            workMode = (MyConst.WorkMode) savedInstanceState.getSerializable(KEY_WORK_MODE);
            profile = savedInstanceState.getParcelable(KEY_PROFILE);

            addedFragment = new AddedFragment(savedInstanceState.getByte(KEY_ADDED_FRAGMENT));
            changeVisibility();

            // Restoring the raw byte bypasses setWorkState, so the service is not told again and
            // no case of the switch runs.
            currentWorkState = savedInstanceState.getByte(KEY_WORK_STATE);
            bTWasEnabled = savedInstanceState.getBoolean(KEY_BT_ENABLED);
            timeLast = savedInstanceState.getLong(KEY_TIME_LAST);
            ads_S6 = savedInstanceState.getByte(KEY_ADDRESS_S6);
            unit = savedInstanceState.getParcelable(KEY_UNIT);
        }

        // Listeners are attached after either branch because both branches create new Profile and
        // AddedFragment objects.
        profile.setListener(this);
        addedFragment.setListener(this);

        // These dialogs are re-found by tag after recreation.
        waitDialogFragment = (WaitDialogFragment) getSupportFragmentManager().findFragmentByTag(WaitDialogFragment.WAITING_DIALOG_TAG);
        progressDialogFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.PROGRESS_DIALOG_TAG);

        mInst = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Billing state is refreshed on every resume, not only on create.
        mSubController.updateBillingManager();
        // A restarted process finds the static list empty: the device list comes first, then the
        // work mode's pages, and only the S7 pages take a message.
        if (frList.isEmpty()) {
            initFragmentList(MODE_OFFLINE);
            initFragmentList(workMode);
            setFragment(addedFragment.getCurrentFragment());
            // Only the S7 and profile modes have pages that take an advertising message; S6 pages
            // would fail setCurrentMessage's cast.
            if (workMode == MODE_S7 || workMode == MODE_PROFILE) setCurrentMessage(Common.DEFAULT_MESSAGE_ADV);
        }

        // The task is recreated only if missing, and it runs only while scanning. In any other
        // state its loop would exit at once.
        if (processAdvertisingTask == null) {
            processAdvertisingTask = new ProcessAdvertisingTask(this);
            if (currentWorkState == WS_ADVERTISING) {
                processAdvertisingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The billing manager is released and the service unbound before the superclass tears down
        // the activity.
        mSubController.destroyBillingManager();
        unbindService(mConnection);
        super.onDestroy();
    }

    public static MainActivity getInstance() {
        return mInst;
    }

    /**
     * Drops any queued result from the same address before adding the new one, so a unit that
     * advertises faster than the loop polls never has more than its newest packet waiting.
     * ConcurrentLinkedQueue allows remove while its iterator is walking the queue.
     */
    public void onAdvertisingReceived(byte[] data, String address, int rssi) {
        for (MyType.ScannedResult result : queueIn) {
            if (result.getAddress().equals(address)) {
                queueIn.remove(result);
            }
        }
        queueIn.add(new MyType.ScannedResult(data, address, rssi, new Date()));
    }

    /**
     * Maps result codes from BluetoothLeService to toasts and state changes. Every disconnect or
     * failure code ends in WS_DISCONNECT_BT, which returns the screen to scanning.
     */
    public void onBluetoothStateChanged(int state) {
        switch (state) {
            case BluetoothLeService.RESULT_BLE_DISCONNECTED:
                Common.showToast(this, R.string.bt_toast_connectionLoss, Toast.LENGTH_LONG);
                Log.d(Common.TAG, "Disconnecting from btBroadcastReceiver case STATE_DISCONNECTED");
                setWorkState(WS_DISCONNECT_BT);
                break;
            case BluetoothLeService.RESULT_BLE_CONNECTING:
                Common.showToast(this, R.string.bt_toast_connecting, Toast.LENGTH_SHORT);
                break;
            case BluetoothLeService.RESULT_BLE_CONNECTED:
                // Assumes unit was set by unitSelected before the connection started.
                Common.showToast(this, getString(R.string.bt_toast_connectedTo) + Common.getSerialFromMAC(unit.getAddress()), Toast.LENGTH_SHORT);
                break;
            case BluetoothLeService.RESULT_CHARACTERISTICS_FOUND:
                setWorkState(WS_AUTHORIZATION_START);
                break;
            case BluetoothLeService.RESULT_CONNECTION_FAILED:
                Common.showToast(this, R.string.bt_toast_unableToConnect, Toast.LENGTH_SHORT);
                Log.d(Common.TAG, "Disconnecting from btBroadcastReceiver case STATE_CONNECTION_FAILED");
                setWorkState(WS_DISCONNECT_BT);
                break;
            case BluetoothLeService.RESULT_STARTCOMM_SUCCESS:
                setWorkState(WS_COMMUNICATION);
                break;
            case BluetoothLeService.RESULT_STARTCOMM_FAILED:
                setWorkState(WS_DISCONNECT_BT);
                break;
            // A wrong password keeps the dialog open: the OK button disabled on submit is turned
            // back on and the spinner hidden, so the user can retry without reconnecting.
            case BluetoothLeService.RESULT_AUTH_FAIL:
                Common.showToast(this, R.string.toast_incorrect_password, Toast.LENGTH_LONG);
                if(passwordDialog!=null){
                    passwordDialog.findViewById(R.id.button_auth_ok).setEnabled(true);
                    passwordDialog.findViewById(R.id.pB_authorization).setVisibility(View.INVISIBLE);
                }
                break;
            case BluetoothLeService.RESULT_STOPCOMM_SUCCESS:
                Common.showToast(this, getString(R.string.bt_toast_disconnected) + Common.getSerialFromMAC(unit.getAddress()), Toast.LENGTH_LONG);
                setWorkState(WS_DISCONNECT_BT);
                break;
            // The unit is now in its bootloader. The queue is emptied and the mode switched so
            // that WS_FW_UPDATING streams the fwBuffer loaded before the switch.
            case BluetoothLeService.RESULT_BOOTLOADER_SWITCH_SUCCESS:
                clearQueue();
                workMode = MyConst.WorkMode.MODE_S6_BOOTLOADER;
                setWorkState(WS_FW_UPDATING);
                break;
            case BluetoothLeService.RESULT_BOOTLOADER_SWITCH_FAIL:
                Common.showToast(this, R.string.bt_toast_unableToConnect, Toast.LENGTH_SHORT);
                setWorkState(WS_DISCONNECT_BT);
                break;
        }
    }

    /**
     * Called after the service accepts the credentials. Saved credentials follow the checkbox:
     * checked stores both strings, unchecked stores null for both.
     */
    public void onAuthorizationSuccess(byte accessLevel, byte[] lineID) {
        if (passwordDialog != null) {
            CheckBox checkBox = passwordDialog.findViewById(R.id.chB_rememberPassword);
            Common.saveAppSettings(this, "Password", checkBox.isChecked() ? password : null);
            Common.saveAppSettings(this, "Login", checkBox.isChecked() ? login : null);
            passwordDialog.dismiss();
        }
        unit.accessLevel = accessLevel;
        // lineID holds the line ID followed by the firmware ID
        if (lineID.length == 8) {
            unit.line = (int) Common.fromByteArray(lineID, 0, 2);
            unit.fwID = (int) Common.fromByteArray(lineID, 2, 4);
        }

        // Starts at 1 so the device list, which is always first, is skipped; every other page gets
        // the authorized unit.
        for (byte index = 1; index < frList.size(); ++index) {
            FrBase fragment = frList.get(index);
            fragment.initUnit(unit);
        }

        setWorkState(WS_AUTHORIZATION_SUCCESS);
    }

    /**
     * The saved language, or the default one, is applied before the context is attached, so every
     * resource the activity loads uses it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = Common.loadAppSettings(newBase, "Language", Common.getDefaultLang());
        Context context = Common.changeLang(newBase, lang);
        super.attachBaseContext(context);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_WORK_MODE, workMode);
        outState.putParcelable(KEY_PROFILE, profile);
        outState.putByte(KEY_ADDED_FRAGMENT, addedFragment.getCurrentFragment());
        outState.putByte(KEY_WORK_STATE, currentWorkState);
        outState.putBoolean(KEY_BT_ENABLED, bTWasEnabled);
        outState.putLong(KEY_TIME_LAST, timeLast);
        outState.putByte(KEY_ADDRESS_S6, ads_S6);
        outState.putParcelable(KEY_UNIT, unit);
    }

    @Override
    public void onBackPressed() {
        if (workMode == MODE_S6_BOOTLOADER || workMode == MODE_S6_SERVICE) {
            createAlertDialogDisconnect();
        } else {
            if (addedFragment.getCurrentFragment() == Const.FR_DEVLIST_INDEX) {
                createAlertDialogQuit();
            } else {
                DrawerLayout drawerLayout = findViewById(R.id.dL_main);
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    backToScan();
                }
            }
        }
    }

    /**
     * Unsaved profile edits lead to a dialog that can save them to a file; with no edits only a
     * confirmation is shown.
     */
    private void backToScan() {
        if (profile.isChanged()) {
            createSaveProfileDialog();
        } else {
            createAlertDialogQuitMenu();
        }
    }

    @Override
    public void onChangeFragment(byte newFragment) {
        setFragment(newFragment);
        if (addedFragment.getCurrentFragment() == Const.FR_DEVLIST_INDEX) {
            unitUnselected();
        }
        changeVisibility();
    }

    @Override
    public void onProfileChanged(boolean isSend) {
        for (FrBase fm : frList) {
            if (fm instanceof FrBaseS7)
                ((FrBaseS7) fm).showProfileData(profile);
        }
        if (isSend) {
            Common.showToast(this, R.string.toast_profileChanged, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onUnitsChange() {
        FrBase fm = frList.get(addedFragment.getCurrentFragment());
        fm.setUnits(true);
        if (fm instanceof FrBaseS7) {
            FrBaseS7 fmS7 = (FrBaseS7) fm;
            fmS7.showProfileData(profile);
            fmS7.showCurrentMessage();
        }
    }

    /* WorkState:
     -1 - Stop the service;
      0 - BLE offline, back to scanning;
      1 - Stop communication;
      2 - Connect to BLE;
      4 - Authorization;
      5 - Authorized;
      6 - Loading of profile data from the unit;
      7 - Profile data loaded;
      8 - Online work;
      9, 11 - Saving profile to the unit;
      10 - Profile saved in the unit;
      13 - Switch to bootloader;
      14 - Firmware download;
      50 - Online scanning of BLE (DeviceListFragment is active);
      51, 52 - Scanning stopped;
     */
    public void setWorkState(byte newState) {
        // Asking for the current state is a no-op. This is why onCreate sets WS_END first, and why
        // a nested call with the same value does nothing.
        if (newState == currentWorkState) {
            return;
        }

        // This must be assigned before the switch runs. The background loops poll currentWorkState
        // to decide when to stop, and waitUntilStopped below depends on them seeing the new value.
        currentWorkState = newState;

        Log.d(Common.TAG, "WorkState changed to " + currentWorkState);
        // The service learns of every state, including WS_END and states that have no case below,
        // before any local action runs.
        sendIntentToService(BluetoothLeService.ACTION_MA_STATE_CHANGE, currentWorkState);

        switch (currentWorkState) {
            // Brings everything back to scanning: open dialogs close, the old advertising loop is
            // awaited, and the service drops the link. The unit is reset, the page list rebuilt
            // with only the device list, and the nested WS_ADVERTISING call starts a new scan. A
            // running ProcessRequestTask sees the state change and exits by itself.
            case WS_DISCONNECT_BT:
                if (waitDialogFragment != null) {
                    waitDialogFragment.dismiss();
                }
                if (passwordDialog != null) {
                    passwordDialog.dismiss();
                }
                if (fileSelector != null) {
                    fileSelector.dismiss();
                }

                if (processAdvertisingTask != null) {
                    // By now the state is 0, so the advertising loop, which runs only while the
                    // state is WS_ADVERTISING, is finishing. Waiting for it here means the old
                    // loop has stopped before the new one starts.
                    processAdvertisingTask.waitUntilStopped();
                }
                sendIntentToService(BluetoothLeService.ACTION_MA_DISCONNECT_BT);
                unitUnselected();
                initFragmentList(MODE_OFFLINE);
                setWorkState(WS_ADVERTISING);
                clearQueue();
                addedFragment.setFragment(Const.FR_DEVLIST_INDEX);
                break;
            // Waits for the request loop, which has already seen the new state, before asking the
            // service to disconnect the S6 address. Nothing in this case returns to scanning; that
            // goes through onBluetoothStateChanged.
            case WS_DISCONNECT_UNIT:
                if (processRequestTask != null) {
                    processRequestTask.waitUntilStopped();
                }
                sendIntentToService(BluetoothLeService.ACTION_MA_DISCONNECT_UNIT, ads_S6);
                break;
            // Scanning stops before the connect request. The wait dialog stays up until
            // WS_COMMUNICATION, WS_FW_UPDATING or WS_DISCONNECT_BT dismisses it.
            case WS_BT_ADAPTER_CONNECT:
                stopScan();
                Intent intent = new Intent(this, BluetoothLeService.class);
                intent.setAction(BluetoothLeService.ACTION_MA_CONNECT_BT);
                intent.putExtra(BluetoothLeService.KEY_STRING_DATA, unit.getAddress());
                startService(intent);
                initWaitDialog(R.string.wait_connecting);
                break;
            case WS_AUTHORIZATION_START:
                createAuthorizationDialog();
                break;
            case WS_AUTHORIZATION_SUCCESS:
                // In service mode the profile is loaded first; in bootloader mode the flow goes
                // straight to communication.
                addedFragment.setCurrentFragment(Const.FR_FIRST_S6_INDEX);
                setWorkState(workMode == MODE_S6_SERVICE ? WS_LOADING_PROFILE : WS_COMMUNICATION);
                break;
            case WS_LOADING_PROFILE:
                // result is the number of read requests queued. For example, five PGNs give a
                // progress dialog with a maximum of 5, and the fifth answered read moves the state
                // on to WS_LOADING_PROFILE_FINISHED.
                int result = loadingProfileRequest();
                if (result > 0) {
                    // The old task is awaited, which works because currentWorkState already
                    // differs from its workState; the new task then owns the queue.
                    if (processRequestTask != null) {
                        processRequestTask.waitUntilStopped();
                    }
                    processRequestTask = new ProcessRequestTask(currentWorkState, this, bleService, result);
                    processRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    setWorkState(WS_LOADING_PROFILE_FINISHED);
                }
                break;
            case WS_LOADING_PROFILE_FINISHED:
                ((FrBaseS6) frList.get(addedFragment.getCurrentFragment())).showProfileData(profile);
                setWorkState(WS_COMMUNICATION);
                break;
            case WS_COMMUNICATION:
                if (waitDialogFragment != null) {
                    waitDialogFragment.dismiss();
                }
                // A progress size of 0 means no progress dialog; this task runs until the state
                // changes and keeps the link alive with heartbeats.
                processRequestTask = new ProcessRequestTask(currentWorkState, this, bleService, 0);
                processRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case WS_SAVING_PROFILE:
            // The two saving states differ only in where they end: WS_SAVING_PROFILE returns to
            // communication, while WS_SAVING_PROFILE_QUIT disconnects the unit. If nothing is
            // writable, for example a list holding only the passport, the end state follows at
            // once.
            case WS_SAVING_PROFILE_QUIT:
                result = savingProfileRequest();
                if (result > 0) {
                    if (processRequestTask != null) {
                        processRequestTask.waitUntilStopped();
                    }
                    processRequestTask = new ProcessRequestTask(currentWorkState, this, bleService, result);
                    processRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    setWorkState(currentWorkState == WS_SAVING_PROFILE ? WS_SAVING_PROFILE_FINISHED : WS_DISCONNECT_UNIT);
                }
                break;
            case WS_SAVING_PROFILE_FINISHED:
                Common.showToast(this, R.string.toast_profileSaved, Toast.LENGTH_SHORT);
                // The profile counts as unchanged only after the unit has acknowledged every
                // write.
                profile.setChanged(false);
                ((FrBaseS6) frList.get(addedFragment.getCurrentFragment())).showProfileData(profile);
                setWorkState(WS_COMMUNICATION);
                break;
            // Stops the request loop so it cannot use the link, then asks the service to put the
            // unit into its bootloader. Success arrives as RESULT_BOOTLOADER_SWITCH_SUCCESS, which
            // leads to WS_FW_UPDATING.
            case WS_BOOTLOADER_START:
                if (processRequestTask != null) {
                    processRequestTask.waitUntilStopped();
                }
                intent = new Intent(this, BluetoothLeService.class);
                intent.setAction(BluetoothLeService.ACTION_MA_BOOTLOADER);
                intent.putExtra(BluetoothLeService.KEY_STRING_DATA, unit.getAddress());
                intent.putExtra(BluetoothLeService.KEY_BYTE_DATA, ads_S6);
                startService(intent);
                initWaitDialog(R.string.wait_bootloader);
                break;
            case WS_FW_UPDATING:
                if (waitDialogFragment != null) {
                    waitDialogFragment.dismiss();
                }
                if (processRequestTask != null) {
                    processRequestTask.waitUntilStopped();
                }
                // The FWDownloadTask constructor runs here on the UI thread. It copies the buffer
                // and shows the progress dialog, which is why fwBuffer can be cleared right after
                // the thread starts.
                Thread fwDownload = new Thread(new FWDownloadTask(fwBuffer, ads_S6));
                fwDownload.start();
                fwBuffer = null;
                break;
            case WS_ADVERTISING:
                startScan();
                // A new task on each entry. AsyncTask instances can execute only once, and the
                // previous one was stopped on the way out of scanning.
                processAdvertisingTask = new ProcessAdvertisingTask(this);
                processAdvertisingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case WS_PROFILE:
            // Both states only stop scanning; WS_PROFILE is used when working with a virtual unit
            // and no connection.
            case WS_ADVERTISING_STOP:
                stopScan();
                break;
            case WS_END:
                // Stopping the service is the last step; the quit dialog calls finish right after.
                stopService(new Intent(this, BluetoothLeService.class));
                break;
        }
    }

    private void startScan() {
        sendIntentToService(BluetoothLeService.ACTION_MA_START_SCAN);
    }

    private void stopScan() {
        sendIntentToService(BluetoothLeService.ACTION_MA_STOP_SCAN);
    }

    /**
     * The null check guards calls that come before onCreate has created the static AddedFragment.
     */
    public void changeFragment(byte newIndex) {
        if (addedFragment != null) {
            addedFragment.setCurrentFragment(newIndex);
        }
    }

    private void setFragment(byte newFragment) {
        // commitAllowingStateLoss lets the page swap go through even after onSaveInstanceState,
        // where commit would throw; the soft keyboard is hidden for every new page.
        getSupportFragmentManager().beginTransaction().replace(R.id.fm_layout, frList.get(newFragment)).commitAllowingStateLoss();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Confirms leaving the app. Yes stops the service through WS_END, cancels discovery and turns
     * Bluetooth off only if it was off at launch and BLUETOOTH_SCAN is granted.
     */
    private void createAlertDialogQuit() {
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        adb.setTitle(R.string.ad_titleQuit);
        adb.setMessage(R.string.ad_message_quit);
        adb.setPositiveButton(R.string.default_buttonYes, (dialog, which) -> {
            setWorkState(WS_END);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    bluetoothAdapter.cancelDiscovery();
                    if (!bTWasEnabled) {
                        bluetoothAdapter.disable();
                    }
                }
            }
            Log.d(Common.TAG, "Main activity quit");
            finish();
        });
        adb.setNegativeButton(R.string.default_buttonNo, null);
        adb.setCancelable(true);
        AlertDialog ad = adb.create();
        // The message view exists only once the dialog is shown, so its text size is changed in
        // the show listener; the other dialogs repeat this.
        ad.setOnShowListener(dialog -> {
            TextView messageText = ad.findViewById(android.R.id.message);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        });
        ad.show();
    }

    /**
     * Returns to the device list without disconnecting anything: the list is rebuilt and the first
     * page selected.
     */
    private void createAlertDialogQuitMenu() {
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        adb.setTitle(getString(R.string.ad_titleQuit));
        adb.setMessage(getString(R.string.ad_message_quitMenu));
        adb.setPositiveButton(getString(R.string.default_buttonYes), (dialog, which) -> {
            initFragmentList(MODE_OFFLINE);
            addedFragment.setCurrentFragment(Const.FR_DEVLIST_INDEX);
        });
        adb.setNegativeButton(getString(R.string.default_buttonNo), null);
        adb.setCancelable(true);
        AlertDialog ad = adb.create();
        ad.setOnShowListener(dialog -> {
            TextView messageText = ad.findViewById(android.R.id.message);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        });
        ad.show();
    }

    public void createAlertDialogDisconnect() {
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        adb.setTitle(getString(R.string.ad_titleQuit));
        adb.setMessage(getString(R.string.ad_message_disconnect));
        // Yes only starts WS_DISCONNECT_UNIT; scanning resumes later, through the service's
        // result.
        adb.setPositiveButton(getString(R.string.default_buttonYes), (dialog, which) -> setWorkState(WS_DISCONNECT_UNIT));
        adb.setNegativeButton(getString(R.string.default_buttonNo), null);
        adb.setCancelable(true);
        AlertDialog ad = adb.create();
        ad.setOnShowListener(dialog -> {
            TextView messageText = ad.findViewById(android.R.id.message);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        });
        ad.show();
    }

    /**
     * Offers three choices: save and quit, quit without saving, or cancel. Saving opens a file
     * selector, and the listener leaves for the device list only after the file is written, so a
     * missing write permission on Android M and later keeps the user on the page.
     */
    private void createSaveProfileDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        adb.setTitle(getString(R.string.ad_titleQuit));
        adb.setMessage(getString(R.string.ad_profile_message));
        FileSelector.OnHandleFileListener saveFileListener = (path, context) -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkWritePermission()) {
                profile.saveToFile(path);
                Common.showToast(context, R.string.toast_fileSaved, Toast.LENGTH_LONG);

                initFragmentList(MyConst.WorkMode.MODE_OFFLINE);
                addedFragment.setCurrentFragment(Const.FR_DEVLIST_INDEX);
            }
        };
        // The default file name is FILE_PREFIX plus the serial taken from the unit's address, with
        // extension .prf7.
        adb.setPositiveButton(getString(R.string.ad_profile_saveAndQuit), (dialog, which) -> new FileSelector(this, FileSelector.FileOperation.SAVE, saveFileListener, Common.getFileLocation(this), FileHandler.FILE_PREFIX + Common.getSerialFromMAC(unit.getAddress()), ".prf7").show());
        adb.setNegativeButton(getString(R.string.ad_profile_quitWithoutSaving), (dialog, which) -> {
            initFragmentList(MODE_OFFLINE);
            addedFragment.setCurrentFragment(Const.FR_DEVLIST_INDEX);
        });
        adb.setCancelable(true);
        adb.setNeutralButton(getString(R.string.default_buttonCancel), null);
        AlertDialog ad = adb.create();
        ad.setOnShowListener(dialog -> {
            TextView messageText = ad.findViewById(android.R.id.message);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        });
        ad.show();
    }

    /**
     * Yes opens the firmware file picker; the actual update starts only after a file loads
     * successfully.
     */
    public void createBootloaderDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        adb.setMessage(getString(R.string.ad_message_fw));
        adb.setPositiveButton(getString(R.string.default_buttonYes), (dialog, which) -> getFWFile());
        adb.setNegativeButton(getString(R.string.default_buttonNo), null);
        adb.setCancelable(true);
        AlertDialog ad = adb.create();
        ad.setOnShowListener(dialog -> {
            TextView messageText = ad.findViewById(android.R.id.message);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        });
        ad.show();
    }

    // Создание диалогового окна при нажатии кнопки PROFILE
    public void buttonProfile_Click(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        adb.setTitle(getString(R.string.profile));
        adb.setCancelable(true);
        LayoutInflater lInflater = LayoutInflater.from(this);
        View myView = lInflater.inflate(R.layout.dialog_profile, null);
        adb.setView(myView);
        AlertDialog dialog = adb.create();
        FileSelector.OnHandleFileListener loadFileListener = (path, context) -> {
            // Each of the three load results gets its own toast; only a successful load may switch
            // to offline profile mode.
            byte errorCode = profile.loadFromFile(path);
            switch (errorCode) {
                case Profile.PROF_LOAD_INCORRECT:
                    Common.showToast(context, R.string.toast_fileIncorrect, Toast.LENGTH_SHORT);
                    break;
                case Profile.PROF_LOAD_SUCCESS:
                    checkOfflineWork();
                    Common.showToast(context, R.string.toast_fileLoaded, Toast.LENGTH_SHORT);
                    break;
                case Profile.PROF_LOAD_FAILED:
                    Common.showToast(context, R.string.toast_fileLoadFailed, Toast.LENGTH_SHORT);
                    break;
            }
        };
        View.OnClickListener onClickListener = v -> {
            int id = v.getId();
            if (id == R.id.tR_profile_loadFromFile) {
                new FileSelector(this, FileSelector.FileOperation.LOAD, loadFileListener, Common.getFileLocation(this), "", ".prf7").show();
            } else if (id == R.id.tR_profile_saveToFile) {
                new FileSelector(this, FileSelector.FileOperation.SAVE, saveFileProfileListener, Common.getFileLocation(this), FileHandler.FILE_PREFIX + Common.getSerialFromMAC(unit.getAddress()), ".prf7").show();
            } else if (id == R.id.tR_profile_loadDefault) {
                profile.setDefault();
                // With no unit selected, the default profile moves the app onto a virtual unit so
                // the pages have something to show.
                checkOfflineWork();
            } else if (id == R.id.tR_profile_loadFromUnit) {
                setWorkState(WS_LOADING_PROFILE);
            } else if (id == R.id.tR_profile_saveToUnit) {
                setWorkState(WS_SAVING_PROFILE);
            }
            dialog.dismiss();
        };
        myView.findViewById(R.id.tR_profile_loadFromFile).setOnClickListener(onClickListener);
        if(addedFragment.getCurrentFragment() != Const.FR_DEVLIST_INDEX){
            myView.findViewById(R.id.tR_profile_saveToFile).setOnClickListener(onClickListener);
        }
        myView.findViewById(R.id.tR_profile_loadDefault).setOnClickListener(onClickListener);
        ViewHandler.viewSetEnable(myView.findViewById(R.id.tR_profile_saveToFile), addedFragment.getCurrentFragment() != Const.FR_DEVLIST_INDEX);
        dialog.show();
    }

    /**
     * Saves the profile without leaving the page, unlike the listener in createSaveProfileDialog.
     */
    final FileSelector.OnHandleFileListener saveFileProfileListener = (path, context) -> {
        profile.saveToFile(path);
        Common.showToast(context, R.string.toast_fileSaved, Toast.LENGTH_LONG);
    };

    private void initGUI() {
        // Initialize the toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Initialize the drawer layout
        DrawerLayout drawerLayout = findViewById(R.id.dL_main);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        changeVisibility();

        // Initialize the navigation texts
        TextView[] texts = new TextView[]{findViewById(R.id.tV_nav_fm_dashboard), findViewById(R.id.tV_nav_fm_selfDiag), findViewById(R.id.tV_nav_fm_log), findViewById(R.id.tV_nav_fm_settings), findViewById(R.id.tV_nav_fm_records), findViewById(R.id.tV_nav_set_about), findViewById(R.id.tV_nav_set_help), findViewById(R.id.tV_nav_set_language), findViewById(R.id.tV_nav_set_units)};
        // One listener serves all nine rows. The five page rows map to a page index; the other
        // four fall through to FR_NA and open the about, language, help or units dialog. The
        // drawer closes after every click.
        for (TextView text : texts) {
            text.setOnClickListener(v -> {
                int newFragmentIndex;
                int id = v.getId();
                if (id == R.id.tV_nav_fm_dashboard) {
                    newFragmentIndex = Const.FR_DASHBOARD_INDEX;
                } else if (id == R.id.tV_nav_fm_selfDiag) {
                    newFragmentIndex = Const.FR_SELFD_INDEX;
                } else if (id == R.id.tV_nav_fm_log) {
                    newFragmentIndex = Const.FR_LOG_INDEX;
                } else if (id == R.id.tV_nav_fm_settings) {
                    newFragmentIndex = Const.FR_SETTINGS_INDEX;
                } else if (id == R.id.tV_nav_fm_records) {
                    newFragmentIndex = Const.FR_RECORDS_INDEX;
                } else {
                    newFragmentIndex = Const.FR_NA;
                }

                if (newFragmentIndex != Const.FR_NA) {
                    // Choosing a page from the device list first loads the default profile and
                    // enters offline profile mode, which builds the S7 pages the index refers to.
                    if (addedFragment.getCurrentFragment() == Const.FR_DEVLIST_INDEX) {
                        profile.setDefault();
                        checkOfflineWork();
                    }
                    // Change the main fragment
                    if (frList.get(newFragmentIndex) != null) {
                        addedFragment.setCurrentFragment((byte) newFragmentIndex);
                    }
                } else {
                    if (id == R.id.tV_nav_set_about) {
                        createAboutDialog();
                    } else if (id == R.id.tV_nav_set_language) {
                        LanguageDialogFragment languageDialogFragment = new LanguageDialogFragment();
                        languageDialogFragment.show(getSupportFragmentManager(), "LanguageDialog");
                    } else if (id == R.id.tV_nav_set_help) {
                        HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
                        helpDialogFragment.show(getSupportFragmentManager(), "HelpDialog");
                    } else if (id == R.id.tV_nav_set_units) {
                        UnitsDialogFragment unitsDialogFragment = new UnitsDialogFragment();
                        unitsDialogFragment.show(getSupportFragmentManager(), UnitsDialogFragment.TAG_UNITS_DIALOG);
                    }
                }
                ((DrawerLayout) findViewById(R.id.dL_main)).closeDrawer(GravityCompat.START);
            });
        }

        // Initialize the navigation menu button
        findViewById(R.id.but_nav_back).setOnClickListener(v -> {
            drawerLayout.closeDrawer(Gravity.START);
            // An index above 0 means a unit page is open; on the device list this button only
            // closes the drawer.
            if (addedFragment.getCurrentFragment() > 0) {
                backToScan();
            }
        });
    }

    /**
     * This works only without a connected unit. It stops scanning (WS_PROFILE) and builds pages
     * for a virtual unit.
     */
    private void checkOfflineWork() {
        if (workMode == MODE_OFFLINE) {
            // Stops scanning; since the advertising loop runs only in WS_ADVERTISING, no more live
            // messages reach the pages.
            setWorkState(WS_PROFILE);
            unit = new Unit();
            unit.setAddress(Const.ADDRESS_DEFAULT); // Virtual MAC address (length = 17)
            // MODE_PROFILE is exempt from the subscription check in startWork, so offline work is
            // always allowed.
            startWork(MODE_PROFILE, Common.DEFAULT_MESSAGE_ADV);
        }
    }

    private void changeVisibility() {
        // Posted so it runs after the current UI work, reading workMode at that moment. S6 modes
        // hide both the navigation icon and the profile button.
        Handler handler = new Handler();
        handler.post(() -> {
            toolbar.setNavigationIcon(workMode == MODE_S6_BOOTLOADER || workMode == MODE_S6_SERVICE ? null : ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_navigation));
            findViewById(R.id.button_profile).setVisibility(workMode == MODE_S6_BOOTLOADER || workMode == MODE_S6_SERVICE ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Shows the app version, falling back to an unknown label, and the subscription state. An
     * active subscription is a green link to its management page; no subscription shows red text.
     * The button opens the purchase flow either way.
     */
    private void createAboutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        alertDialogBuilder.setCancelable(true); // Set this dialog cancelled when touched outside area
        LayoutInflater viewInflater = LayoutInflater.from(this);
        View linearLayout = viewInflater.inflate(R.layout.dialog_about, null); // Associate view with layout file

        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = getResources().getString(R.string.default_unknown);
        }
        ((TextView) linearLayout.findViewById(R.id.tV_about_version)).setText(String.format(Locale.US, "v%s", version));

        TextView tV_about_subStatus = linearLayout.findViewById(R.id.tV_about_subStatus);
        // The URL pattern comes from resources and is filled with the SKU ID and the package name.
        String subscriptionUrl = String.format(Locale.US, getString(R.string.about_subAddress), mSubController.getSkuID(), getPackageName());
        tV_about_subStatus.setText(mSubController.isAnySubscribed() ? Html.fromHtml("<a href=\"" + subscriptionUrl + "\">" + getString(R.string.about_sub_activeSub) + "</a>") : getString(R.string.about_sub_noSub));
        tV_about_subStatus.setTextColor(mSubController.isAnySubscribed() ? Color.GREEN : 0xFFD40000);
        if (mSubController.isAnySubscribed()) {
            tV_about_subStatus.setClickable(true);
            tV_about_subStatus.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Button but_about_subChange = linearLayout.findViewById(R.id.but_about_subChange);
        but_about_subChange.setText(mSubController.isAnySubscribed() ? R.string.button_change : R.string.button_buy);
        but_about_subChange.setOnClickListener(v -> mSubController.startPurchasing(getSupportFragmentManager()));

        alertDialogBuilder.setView(linearLayout);
        alertDialogBuilder.show();
    }

    /**
     * Manufacturer-data ads mean an S7 unit: the profile is set up for its address, and a refused
     * subscription check undoes the selection. A complete local name selects S6 service mode and a
     * shortened name S6 bootloader mode, and both start a BLE connection. Any other ad type leaves
     * just a new Unit with this address.
     */
    public void unitSelected(TMessageAdv message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkWritePermission();
        }
        unit = new Unit();
        unit.setAddress(message.address);
        MyConst.WorkMode mode;
        if (message.adType == ADType.AD_MANUFACTURER) {
            profile.init(message.address);
            if (!startWork(MODE_S7, message)) {
                unitUnselected();
            }
        } else if (message.adType == ADType.AD_COMPLETE_LOCAL_NAME || message.adType == ADType.AD_SHORTENED_LOCAL_NAME) {
            mode = message.adType == ADType.AD_COMPLETE_LOCAL_NAME ? MODE_S6_SERVICE : MODE_S6_BOOTLOADER;
            workMode = mode;
            initFragmentList(workMode);
            setWorkState(WS_BT_ADAPTER_CONNECT);
        }
    }

    /**
     * Keeps the Unit object but resets its address to the default and marks it offline, so later
     * reads of unit.getAddress do not fail.
     */
    public void unitUnselected() {
        profile.reset();
        unit.setAddress(Const.ADDRESS_DEFAULT);
        unit.setOnline(false);
        workMode = MODE_OFFLINE;
    }

    /**
     * Returns false and opens the purchase flow when there is no subscription, except in
     * MODE_PROFILE. Otherwise it builds the mode's pages, gives them the message and opens the
     * first S7 page.
     */
    private boolean startWork(MyConst.WorkMode mode, TMessageAdv message) {
        if (!mSubController.isSubscribed() && mode != MyConst.WorkMode.MODE_PROFILE) {
            mSubController.startPurchasing(getSupportFragmentManager());
            return false;
        }
        workMode = mode;
        initFragmentList(workMode);
        setCurrentMessage(message);
        addedFragment.setCurrentFragment(Const.FR_FIRST_S7_INDEX);
        return true;
    }

    /**
     * Clears the queue so only profile reads follow. It rebuilds the S6 PGN list from the first S6
     * page and queues one read per entry, so the count equals the list size, duplicates included.
     */
    private int loadingProfileRequest() {
        clearQueue();
        profile.initS6();
        profile.addS6PGNList(((FrBaseS6) frList.get(Const.FR_FIRST_S6_INDEX)).getPGNProfileList());
        int size = 0;
        for (short pgn : profile.getS6PGNList()) {
            addMessageToQueue(pgn, Const.CMD_READ_PGN);
            size++;
        }
        return size;
    }

    /**
     * Queues one write per PGN with its stored data, skipping the passport, and returns how many
     * were queued, which becomes the progress target.
     */
    private int savingProfileRequest() {
        clearQueue();
        int size = 0;
        for (short pgn : profile.getS6PGNList()) {
            // The passport is never written back to the unit.
            if (pgn != PGN.PGN_UNIT_PASSPORT) {
                addMessageToQueue(pgn, Const.CMD_WRITE_PGN, profile.getPGNData(pgn));
                size++;
            }
        }
        return size;
    }

    /**
     * Loads and decrypts a firmware file for the unit's fwID. The constructor runs on the caller's
     * thread and shows the wait dialog; run works on its own thread and then returns to the UI
     * thread.
     */
    private class FWLoadFileTask implements Runnable {
        private final String filePath;
        private final FWReader fwReader;
        private short errorCode;

        private FWLoadFileTask(String path) {
            filePath = path;
            fwReader = new FWReader();
            initWaitDialog(R.string.wait_fileLoading);
        }

        @Override
        public void run() {
            Log.d(Common.TAG, "FWLoadFileTask background start");

            fwBuffer = fwReader.decrypt(AccessLevel.ACCESS_INSTALLER, filePath, unit.fwID);
            errorCode = fwReader.getErrorCode();

            runOnUiThread(() -> {
                waitDialogFragment.dismiss();
                if (errorCode == errCodes.ERR_NO_ERROR) {
                    // Service mode must first switch the unit into its bootloader; in bootloader
                    // mode the download starts at once.
                    setWorkState(workMode == MODE_S6_SERVICE ? WS_BOOTLOADER_START : WS_FW_UPDATING);
                } else {
                    Common.showMessage(MainActivity.this, errorCode);
                    // If the state is still WS_COMMUNICATION, this call does nothing because of
                    // setWorkState's early return, and the running request loop simply continues.
                    setWorkState(WS_COMMUNICATION);
                }
            });
            Log.d(Common.TAG, "FWLoadFileTask background stop");
        }
    }

    /**
     * Streams the firmware to the unit in 263-byte blocks through the service, with a cancel check
     * and a running CRC. It always ends in WS_DISCONNECT_UNIT.
     */
    private class FWDownloadTask implements Runnable {
        private final byte[] fwBuffer;
        private final byte addressS6;
        private FWUpdateResult updateResult;

        private FWDownloadTask(byte[] fwBuffer, byte addressS6) {
            this.addressS6 = addressS6;
            this.fwBuffer = new byte[fwBuffer.length];
            System.arraycopy(fwBuffer, 0, this.fwBuffer, 0, fwBuffer.length);

            // The copy is private, so the shared fwBuffer can be cleared right away. The progress
            // maximum is the byte count divided by 263, rounded down; for example, 52600 bytes
            // give 200.
            progressDialogFragment = new ProgressDialogFragment(this.fwBuffer.length / 263);
            progressDialogFragment.show(getSupportFragmentManager(), WS_FW_UPDATING, ProgressDialogFragment.PROGRESS_DIALOG_TAG);
            updateResult = new FWUpdateResult();
            clearQueue();
        }

        @Override
        public void run() {
            Log.d(Common.TAG, "FWDownloadTask background start");

            updateResult.flag = true;
            updateResult.errorCode = errCodes.ERR_NOT_RESPONCE;
            // The CRC starts from all ones and is chained: each block's result seeds the next, and
            // only the final value is sent in stopFirmwareUpdate.
            int crc = 0xFFFFFFFF;

            updateResult = bleService.startFirmwareUpdate(addressS6, fwBuffer.length, currentWorkState);
            if (updateResult.flag) {
                final int blockSize = 263;
                for (int offset = 0; offset < fwBuffer.length; offset += blockSize) {
                    // The loop checks for cancel before each block and stops with
                    // FW_UPDATE_INTERRUPTED. Blocks already written stay written.
                    if (!progressDialogFragment.getProgressStatus()) {// Cancel button was pressed
                        updateResult.flag = false;
                        updateResult.errorCode = errCodes.FW_UPDATE_INTERRUPTED;
                        break;
                    }

                    // copyOfRange pads past the end with zeros, so the last block is always 263
                    // bytes long. For example, 600 bytes give blocks at 0, 263 and 526, the last
                    // holding 74 real bytes and 189 zeros, and the CRC covers the padding too.
                    byte[] dataBlock = Arrays.copyOfRange(fwBuffer, offset, offset + blockSize);
                    crc = Common.Crc32(dataBlock, crc);
                    // The flag is true only where the offset is a multiple of 256. With a step of
                    // 263 that happens at offset 0 and then every 256 blocks, first at 67328.
                    updateResult = bleService.writeBlockFirmwareUpdate(addressS6, dataBlock, offset % 256 == 0);
                    if (updateResult.flag) {
                        runOnUiThread(() -> progressDialogFragment.incrementProgress());
                    } else { // Break communication
                        break;
                    }
                }
            } else {
                updateResult.errorCode = 6;
            }

            if (updateResult.flag) {
                // The closing call with the CRC is sent only when every block was written without
                // cancel or error.
                bleService.stopFirmwareUpdate(addressS6, crc);
            }

            runOnUiThread(() -> {
                progressDialogFragment.dismiss();
                if (updateResult.flag) {
                    Common.showMessage(MainActivity.this, errCodes.FW_UPGRADE_SUCCESS);
                } else {
                    Common.showMessage(MainActivity.this, updateResult.errorCode);
                }
                // Whatever the result, the unit is disconnected afterwards, and the flow goes back
                // to scanning.
                setWorkState(WS_DISCONNECT_UNIT);
            });

            Log.d(Common.TAG, "FWDownloadTask background finished");
        }
    }

    /**
     * One task per work state: it stores the state it was started for and ends its loop once the
     * shared state differs. It is static and holds SoftReferences; the queue, state, dialog and
     * page list are reached through static fields.
     */
    private static class ProcessRequestTask extends AsyncTask<Void, ResultMessage, Void> {
        private final byte workState;
        private volatile boolean isRunning;
        private final SoftReference<MainActivity> mainActivitySoftReference;
        private final SoftReference<BluetoothLeService> bluetoothLeServiceSoftReference;
        private final int progressSize;

        private ProcessRequestTask(byte workState, MainActivity activity, BluetoothLeService bleService, int progressSize) {
            super();
            this.workState = workState;
            mainActivitySoftReference = new SoftReference<>(activity);
            isRunning = false;
            bluetoothLeServiceSoftReference = new SoftReference<>(bleService);
            this.progressSize = progressSize;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the loading and saving runs pass a positive size and so get a progress dialog
            // with that maximum.
            if (progressSize > 0) {
                progressDialogFragment = new ProgressDialogFragment(progressSize);
                progressDialogFragment.show(mainActivitySoftReference.get().getSupportFragmentManager(), workState, ProgressDialogFragment.PROGRESS_DIALOG_TAG);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(Common.TAG, "ProcessRequestThread start");

            isRunning = true;
            // The first heartbeat timer fires after 500 ms and queues a CMD_SEND_TP only if the
            // queue is still empty.
            ScheduledExecutorService compatThread = Executors.newSingleThreadScheduledExecutor();
            Runnable generateHeartBeatMessage = () -> {
                if (outQueue.isEmpty()) {
                    outQueue.addMessage(new TMessage(PGN.PGN_NOT_AVAILABLE, Const.CMD_SEND_TP, MainActivity.ads_S6, Common.emptyData));
                }
            };
            compatThread.schedule(generateHeartBeatMessage, 500L, TimeUnit.MILLISECONDS);

            while (true) {
                if (!outQueue.isEmpty()) {
                    // Any real message cancels a pending heartbeat. shutdownNow lets the executor
                    // terminate, so the idle branch can later start a fresh timer.
                    compatThread.shutdownNow();
                    TMessage outMessage = outQueue.getMessage();
                    try {
                        TMessage inMessage = processMessage(outMessage);
                        // A reply is published only if the state has not changed meanwhile and its
                        // PGN matches the request; anything else is dropped without being
                        // reported.
                        if (currentWorkState == workState && outMessage.pgn == inMessage.pgn) {
                            if (outMessage.cmd == Const.CMD_WRITE_PGN && outMessage.pgn == PGN.PGN_CMD) {
                                inMessage.data = new byte[]{(outMessage.data[0])}; // Write PGN's index after request - for identification of PGN
                            }
                            publishProgress(new ResultMessage(inMessage, CommandStatus.CMD_STAT_SUCCESS));
                        }
                    } catch (ResponseException e) {
                        if (currentWorkState == workState) {
                            if (outMessage.cmd == Const.CMD_WRITE_PGN && outMessage.pgn == PGN.PGN_CMD) {
                                outMessage.data = new byte[]{(outMessage.data[0])}; // Write PGN's index after request - for identification of PGN
                            }
                            publishProgress(new ResultMessage(outMessage, CommandStatus.CMD_STAT_FAIL));
                        }
                    }
                } else {
                    // Once the queue is empty again and the old timer has been shut down, a new
                    // 2000 ms timer starts. A heartbeat (CMD_SEND_TP) therefore goes out only after
                    // 2 s with no other message.
                    if (compatThread.isTerminated()) {
                        compatThread = Executors.newSingleThreadScheduledExecutor();
                        compatThread.schedule(generateHeartBeatMessage, 2000L, TimeUnit.MILLISECONDS);
                    }
                }
                // The state is checked after each pass, so a message taken just before a state
                // change is still sent, but its result is dropped by the state checks above.
                Common.delay(10);
                if (currentWorkState != workState) {
                    break;
                }
            }
            compatThread.shutdownNow();
            Log.d(Common.TAG, "ProcessRequestThread finish");
            isRunning = false;
            return null;
        }

        @Override
        protected void onProgressUpdate(ResultMessage... resultMessages) {
            super.onProgressUpdate(resultMessages);

            TMessage message = resultMessages[0].tMessage;
            switch (message.cmd) {
                case Const.CMD_READ_PGN:// from PGN_request
                    if (resultMessages[0].cmdStatus == CommandStatus.CMD_STAT_SUCCESS) {
                        if (currentWorkState == WS_LOADING_PROFILE || currentWorkState == WS_COMMUNICATION) {
                            // Empty data in a successful reply means the unit does not support the
                            // PGN. The PGN is shown unsigned; for example, PGN_CMD (-2456)
                            // displays as 63080.
                            if (message.data.length == 0) {
                                Common.showToast(mainActivitySoftReference.get(), String.format(mainActivitySoftReference.get().getString(R.string.toast_pgnNotSupported), message.pgn & 0xffff), Toast.LENGTH_SHORT);
                                // While the profile loads, an unsupported PGN still counts as answered.
                                if (currentWorkState == WS_LOADING_PROFILE) processResponse(message);
                            } else {
                                processResponse(message);
                            }
                        }
                    } else if (resultMessages[0].cmdStatus == CommandStatus.CMD_STAT_FAIL) {
                        // A failed read in any state empties the queue, closes the progress dialog
                        // and goes back to scanning.
                        Common.showToast(mainActivitySoftReference.get(), R.string.toast_errorReadPGN, Toast.LENGTH_LONG);
                        outQueue.clear();
                        if (progressDialogFragment != null) {
                            progressDialogFragment.dismiss();
                        }
                        getInstance().setWorkState(WS_DISCONNECT_BT);
                    }
                    break;
                case Const.CMD_WRITE_PGN:// from PGN_response_ACK/NACK
                    if (resultMessages[0].cmdStatus == CommandStatus.CMD_STAT_SUCCESS) {
                        // For PGN_CMD the data holds the request's index (see the existing note
                        // above). Only indexes 0 and 1 report a calibration result.
                        if (message.pgn == PGN.PGN_CMD) {
                            byte index = message.data[0];
                            if (index == 0 || index == 1) {
                                Common.showToast(mainActivitySoftReference.get(), R.string.toast_calComplete, Toast.LENGTH_SHORT);
                            }
                        } else if (currentWorkState == WS_COMMUNICATION) {
                            Common.showToast(mainActivitySoftReference.get(), R.string.toast_pgnWriteSuccess, Toast.LENGTH_SHORT);
                            // The reply's data is replaced with an empty array before the page
                            // sees it.
                            processResponse(new TMessage(message.pgn, message.cmd, Common.emptyData));
                        } else if (currentWorkState == WS_SAVING_PROFILE || currentWorkState == WS_SAVING_PROFILE_QUIT) {
                            // Each acknowledged write counts once. For example, with three writes
                            // queued the third takes the progress to 3 and ends the save.
                            progressDialogFragment.incrementProgress();
                            if (progressDialogFragment.getProgress() >= progressSize) {
                                progressDialogFragment.dismiss();
                                getInstance().setWorkState(currentWorkState == WS_SAVING_PROFILE ? WS_SAVING_PROFILE_FINISHED : WS_DISCONNECT_UNIT);
                            }
                        }
                    } else if (resultMessages[0].cmdStatus == CommandStatus.CMD_STAT_FAIL) {
                        // Calibration failures are reported only for the same two indexes as
                        // successes.
                        if (message.pgn == PGN.PGN_CMD) {
                            byte index = message.data[0];
                            if (index == 0 || index == 1) {
                                Common.showToast(mainActivitySoftReference.get(), R.string.toast_calFail, Toast.LENGTH_SHORT);
                            }
                        } else if (currentWorkState == WS_COMMUNICATION) {
                            Common.showToast(mainActivitySoftReference.get(), R.string.toast_pgnWriteFail, Toast.LENGTH_SHORT);
                            processResponse(message);
                        } else if (currentWorkState == WS_SAVING_PROFILE || currentWorkState == WS_SAVING_PROFILE_QUIT) {
                            if (progressDialogFragment != null) {
                                progressDialogFragment.dismiss();
                            }
                            outQueue.clear();
                            Common.showToast(mainActivitySoftReference.get(), R.string.toast_profileSavingFail, Toast.LENGTH_SHORT);
                            // A failed save returns to communication whether or not quitting was
                            // requested; remaining writes are discarded.
                            getInstance().setWorkState(WS_COMMUNICATION);
                        }
                    }
                    break;
                case Const.CMD_SEND_TP:// Вспомогательное сообщение  для Таймаута
                    if (resultMessages[0].cmdStatus == CommandStatus.CMD_STAT_FAIL) {
                        Common.showToast(mainActivitySoftReference.get(), R.string.bt_toast_connectionLoss, Toast.LENGTH_SHORT);
                        getInstance().setWorkState(WS_DISCONNECT_BT);
                    }
                    break;
            }
        }

        /**
         * Blocking service calls made on the background thread. RESP_OK and RESP_NEGATIVE both
         * count as a reply; any other result, an empty tester-present reply, a failed connect or
         * an unknown command throws ResponseException.
         */
        private TMessage processMessage(TMessage tMessage) throws ResponseException {
            TMessage inMessage;

            switch (tMessage.cmd) {
                case Const.CMD_READ_PGN:// PGN_request
                case Const.CMD_WRITE_PGN:// PGN_response
                    InputResponse input = bluetoothLeServiceSoftReference.get().pgnRequest(tMessage.da, tMessage.pgn, tMessage.data, currentWorkState);
                    if (input.result == ResponseCode.RESP_OK || input.result == ResponseCode.RESP_NEGATIVE) {
                        inMessage = new TMessage(input.pgn, tMessage.cmd, input.data);
                    } else {
                        throw new ResponseException();
                    }
                    break;
                case Const.CMD_SEND_TP:// Вспомогательное сообщение  для Таймаута или "heart beat"
                    byte[] result = bluetoothLeServiceSoftReference.get().sendTesterPresent(tMessage.da);
                    if (result.length == 0) {
                        throw new ResponseException();
                    }
                    inMessage = new TMessage(PGN.PGN_NOT_AVAILABLE, Const.CMD_SEND_TP, tMessage.da, result);
                    break;
                case Const.CMD_CONNECT:
                    if (bluetoothLeServiceSoftReference.get().startCommunicationRequest(tMessage.da, Const.MAX_CONNECT_ATTEMPTS)) {
                        inMessage = new TMessage(PGN.PGN_NOT_AVAILABLE, Const.CMD_CONNECT, tMessage.da, Common.emptyData);
                    } else {
                        throw new ResponseException();
                    }
                    break;
                case Const.CMD_DISCONNECT:
                    // Disconnect has no failure path here; it always yields a reply message.
                    bluetoothLeServiceSoftReference.get().stopCommunicationRequest(tMessage.da);
                    inMessage = new TMessage(PGN.PGN_NOT_AVAILABLE, Const.CMD_DISCONNECT, tMessage.da, Common.emptyData);
                    break;
                default:
                    throw new ResponseException();
            }
            return inMessage;
        }

        /**
         * While loading, every answer counts toward progress, including the firmware compatibility
         * PGN, which updates the unit instead of the profile. In communication, read and write
         * replies go to the S6 page on screen. NullPointerException and IndexOutOfBoundsException
         * are caught and passed over with a 1 ms delay.
         */
        private void processResponse(TMessage tMessage) {
            try {
                if (currentWorkState == WS_LOADING_PROFILE) {
                    // PGN_FIRMWARE_COMPATIBILITY uses the same layout as at login: bytes 0-1 hold
                    // the line and bytes 2-3 hold fwID.
                    if (tMessage.pgn == PGN.PGN_FIRMWARE_COMPATIBILITY) {
                        unit.line = (int) Common.fromByteArray(tMessage.data, 0, 2);
                        unit.fwID = (int) Common.fromByteArray(tMessage.data, 2, 4);
                    } else {
                        getInstance().setProfilePGNData(tMessage.pgn, tMessage.data);
                    }

                    progressDialogFragment.incrementProgress();
                    if (progressDialogFragment.getProgress() >= progressSize) {
                        progressDialogFragment.dismiss();
                        getInstance().setWorkState(WS_LOADING_PROFILE_FINISHED);
                    }
                } else if (currentWorkState == WS_COMMUNICATION) {
                    try {

                        if (tMessage.cmd == Const.CMD_READ_PGN || tMessage.cmd == Const.CMD_WRITE_PGN) {
                            FrBaseS6 fr = (FrBaseS6) frList.get(addedFragment.getCurrentFragment());
                            if (fr != null) {
                                fr.analysePGN(tMessage);
                            }
                        }
                    } catch (IllegalStateException e) {
                        Common.delay(1);
                    }
                }
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Common.delay(1);
            }
        }

        /**
         * Called on the UI thread; it closes the progress dialog and busy-waits in 5 ms steps for
         * the loop to clear isRunning. The caller must already have changed currentWorkState, or
         * the loop never ends. A task that has not yet started returns at once.
         */
        private void waitUntilStopped() {
            if (progressDialogFragment != null && progressDialogFragment.isAdded()) {
                progressDialogFragment.dismiss();
            }
            while (isRunning) {
                Common.delay(5);
            }
        }

        /**
         * Marks a request that got no usable reply; doInBackground turns it into a CMD_STAT_FAIL
         * result.
         */
        private static class ResponseException extends Exception {
        }
    }

    /**
     * Drains queueIn while the state is WS_ADVERTISING, parses each packet and publishes it to the
     * UI thread. Any other state ends the loop.
     */
    private static class ProcessAdvertisingTask extends AsyncTask<Void, TMessageAdv, Void> {
        private final SoftReference<MainActivity> mainActivitySoftReference;
        private volatile boolean isRunning;

        private ProcessAdvertisingTask(MainActivity activity) {
            super();
            mainActivitySoftReference = new SoftReference<>(activity);
            isRunning = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(Common.TAG, "ProcessAdvertisingTask background start");
            isRunning = true;
            while (currentWorkState == WS_ADVERTISING) {
                ScannedResult message = queueIn.poll();
                if (message != null) {
                    String address = message.getAddress();
                    byte[] data = message.getAdvertisement();
                    // Byte 4 is the ad type and byte 3 a length of at least 6. The payload runs
                    // from byte 10 up to byte 3's value plus 4; for example, a length of 12 takes
                    // bytes 10 to 15. A short read from bytes 8 and 9 and byte 7 also go into the
                    // message.
                    if (data != null && data.length >= 10 && data[4] == ADType.AD_MANUFACTURER && data[3] >= 6) {
                        TMessageAdv analiseMessage = new TMessageAdv(address, (short) Common.fromByteArray(data, 8, 10), Arrays.copyOfRange(data, 10, data[3] + 10 - 6), data[7], message.getRssi(), message.getDate());
                        // Nothing is published while the page list is empty, as during rebuilds.
                        if ((frList.size()) > 0) {
                            publishProgress(analiseMessage);
                        }
                    } else if (data != null && data.length > 4 && (data[4] == ADType.AD_COMPLETE_LOCAL_NAME || data[4] == ADType.AD_SHORTENED_LOCAL_NAME)) {
                        TMessageAdv analiseMessage = new TMessageAdv(address, data[4], message.getRssi(), message.getDate());
                        if ((frList.size()) > 0) {
                            publishProgress(analiseMessage);
                        }
                    }
                }
                Common.delay(1);
            }
            Log.d(Common.TAG, "ProcessAdvertisingTask background finish");
            isRunning = false;
            return null;
        }

        /**
         * The settings and dashboard pages accept messages from any address; every other S7 page
         * accepts only the selected unit's.
         */
        private boolean checkAddress(String address, byte index) {
            boolean result;
            if (index == Const.FR_SETTINGS_INDEX || index == Const.FR_DASHBOARD_INDEX) {
                result = true;
            } else {
                result = address.equals(unit.getAddress());
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(TMessageAdv... messages) {
            super.onProgressUpdate(messages);
            // On the device list every message goes to the list. On S7 pages only manufacturer
            // messages with data are used: the selected unit's message becomes current, each page
            // filtered by checkAddress analyses it, and events are checked after each message.
            if (addedFragment.getCurrentFragment() == Const.FR_DEVLIST_INDEX) {
                ((Fr_DeviceList) frList.get(Const.FR_DEVLIST_INDEX)).analyseMessage(messages[0]);
            } else {
                if (messages[0].adType == ADType.AD_MANUFACTURER && messages[0].data != null) {// Message from DashboardMonitor (AdType = 0xff)
                    if (messages[0].address.equals(unit.getAddress())) {// Profile settings check for correspondence messages
                        setCurrentMessage(messages[0]);
                    }
                    for (byte i = Const.FR_FIRST_S7_INDEX; i < Const.FR_MAX_COUNT; i++) {
                        if (checkAddress(messages[0].address, i)) {
                            FrBaseS7 fr = (FrBaseS7) frList.get(i);
                            fr.analyseMessage(messages[0]);
                        }
                    }
                    mainActivitySoftReference.get().handleEvents();
                }
            }
        }

        private void waitUntilStopped() {
            while (isRunning) {
                Common.delay(5);
            }
        }
    }

    /**
     * Fills bleService once binding completes and clears it on disconnect; request tasks capture
     * whatever value it has when they are created.
     */
    final private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(Common.TAG, "Service connected");
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            bleService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(Common.TAG, "Service disconnected");
            bleService = null;
        }
    };

    /**
     * Used while loading the profile to store each PGN's data as received from the unit.
     */
    public void setProfilePGNData(short pgn, byte[] data) {
        profile.setPGNData(pgn, data);
    }

    public void updateProfilePGNData(short pgn, byte[] data) {
        profile.updatePGNData(pgn, data, true);
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Every queued message goes to ads_S6; ProcessRequestTask sends them one at a time in queue
     * order.
     */
    public void addMessageToQueue(short pgn, byte cmd, byte[] data) {
        outQueue.addMessage(new TMessage(pgn, cmd, ads_S6, data));
    }

    public void addMessageToQueue(short pgn, byte cmd) {
        outQueue.addMessage(new TMessage(pgn, cmd, ads_S6));
    }

    public void clearQueue() {
        outQueue.clear();
    }

    /**
     * Casts every entry from FR_FIRST_S7_INDEX up to FR_MAX_COUNT, so S7 pages must be present or
     * the cast or the lookup fails.
     */
    private static void setCurrentMessage(TMessageAdv message) {
        for (int i = Const.FR_FIRST_S7_INDEX; i < Const.FR_MAX_COUNT; ++i) {
            FrBaseS7 fm = (FrBaseS7) frList.get(i);
            fm.setCurrentMsg(message);
        }
    }

    /**
     * MODE_OFFLINE resets the list to only the device list. The other modes insert pages at fixed
     * indexes after it, so they must follow an offline reset. MODE_S7 marks the unit online and
     * then falls through to build the same pages as MODE_PROFILE.
     */
    private void initFragmentList(MyConst.WorkMode mode) {
        switch (mode) {
            case MODE_OFFLINE:
                frList.clear();
                frList.add(new Fr_DeviceList());
                break;
            case MODE_S7:
                unit.setOnline(true);
            case MODE_PROFILE:
                Fr_Dashboard fr_dashboard = new Fr_Dashboard(Common.getFileLocation(this), unit.getAddress(), this);
                Fr_RecordsBook fr_recordsBook = new Fr_RecordsBook(Common.getFileLocation(this));
                // The records page is registered on the dashboard, so records data changes on the
                // dashboard reach it.
                fr_dashboard.setRecordsDataChangeListener(fr_recordsBook);
                frList.add(Const.FR_DASHBOARD_INDEX, fr_dashboard);
                frList.add(Const.FR_SELFD_INDEX, new Fr_SelfDiagnostic());
                frList.add(Const.FR_LOG_INDEX, new Fr_Log());
                frList.add(Const.FR_SETTINGS_INDEX, new Fr_Settings());
                frList.add(Const.FR_RECORDS_INDEX, fr_recordsBook);
                // Each new S7 page gets the current unit and profile at once, before it is shown.
                for (int i = Const.FR_FIRST_S7_INDEX; i < Const.FR_MAX_COUNT; i++) {// Updating the data on fragments S7
                    FrBaseS7 frBaseS7 = (FrBaseS7) frList.get(i);
                    frBaseS7.initUnit(unit);
                    frBaseS7.showProfileData(profile);
                }
                break;
            case MODE_S6_SERVICE:
                frList.add(Const.FR_FIRST_S6_INDEX, new Fr_Service());
                break;
            case MODE_S6_BOOTLOADER:
                frList.add(Const.FR_FIRST_S6_INDEX, new Fr_Bootloader());
                break;
        }
    }

    /**
     * Passes the event fields to the dialog as Bundle arguments.
     */
    public void createDialogEvent(String name, int spn, long[] data, long dateEvent) {
        EventDialogFragment dialogEvent = new EventDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EventDialogFragment.EVENT_SPN_KEY, spn);
        args.putLongArray(EventDialogFragment.EVENT_DATA_KEY, data);
        args.putLong(EventDialogFragment.EVENT_DATE_KEY, dateEvent);
        args.putString(EventDialogFragment.EVENT_NAME_KEY, name);
        dialogEvent.setArguments(args);
        dialogEvent.show(getSupportFragmentManager());
    }

    /**
     * Gathers events from each dashboard in eventFragmentIndexes and starts AlarmActivity when a
     * dashboard reports an alarm. Each event is logged on the dashboard and raises a notification,
     * and events with data also open a dialog. The unit converter is reloaded from settings on
     * every call, so changed units apply at once.
     */
    public void handleEvents() {
        ArrayList<TPGN_EVENT_SINGLE> eventList = new ArrayList<>(0);
        for (int index : eventFragmentIndexes) {
            Fr_Dashboard fm = (Fr_Dashboard) frList.get(index);
            ArrayList<TPGN_EVENT_SINGLE> closeList = fm.checkEvents();
            if (fm.checkAlarm()) {
                startActivity(new Intent(this, AlarmActivity.class));
            }
            if (closeList != null) {
                eventList.addAll(closeList);
            }
        }
        UnitsConverter unitsConverter = new UnitsConverter();
        unitsConverter.initSavedUnits(this);
        for (TPGN_EVENT_SINGLE event : eventList) {
            ((Fr_Dashboard) frList.get(Const.FR_DASHBOARD_INDEX)).addNewEvent(event);
            String title = Common.getStringEventName(event.spn, this);
            String message = Common.getStringEventData(event.spn, event.data, this, unitsConverter);
            int iconID = Common.getEventIcon(event.spn);
            String sensorName = Common.getEventSensorName(this, event.address);
            Common.showNotification(this, title, sensorName, message, iconID, event.spn);
            if (event.data != null) {
                createDialogEvent(sensorName, event.spn, event.data, event.date);
            }
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through Cancel, which drops the link,
     * through success, or through a disconnect. Saved credentials prefill it only when both were
     * stored.
     */
    private void createAuthorizationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        builder.setTitle(R.string.authorization);
        LayoutInflater lInflater = LayoutInflater.from(this);
        View myView = lInflater.inflate(R.layout.dialog_authorisation, null);

        EditText passwordEditText = myView.findViewById(R.id.eT_password);
        EditText loginEditText = myView.findViewById(R.id.eT_login);
        CheckBox checkBox = myView.findViewById(R.id.chB_rememberPassword);
        ProgressBar progressBar = myView.findViewById(R.id.pB_authorization);
        login = Common.loadAppSettings(this, "Login", null);
        password = Common.loadAppSettings(this, "Password", null);
        if(password!=null && login != null){
            ViewHandler.compoundButtonSetChecked(checkBox, true);
            ViewHandler.textViewSetText(passwordEditText, password);
            ViewHandler.textViewSetText(loginEditText, login);
        }
        builder.setView(myView);
        builder.setCancelable(false);
        passwordDialog = builder.create();
        passwordDialog.show();

        // One intent is reused for every OK click; its action and extras are set again each time.
        Intent intent = new Intent(this, BluetoothLeService.class);
        myView.findViewById(R.id.button_auth_cancel).setOnClickListener(v -> {
            Log.d(Common.TAG, "Disconnecting from createAuthorizationDialog() negative button");
            passwordDialog.dismiss();
            setWorkState(WS_DISCONNECT_BT);
        });

        Button buttonOk = myView.findViewById(R.id.button_auth_ok);
        buttonOk.setOnClickListener(v -> {
            password = passwordEditText.getText().toString();
            login = loginEditText.getText().toString();
            // Login must not be empty, and the password must be 4 or 6 characters, with 4 allowed
            // only for login "0". For example, "0" with "1234" and "7" with "123456" are sent; "7"
            // with "1234" gets the login toast and "12345" the password toast.
            if (login.length() != 0) {
                if (password.length() == 4 || password.length() == 6) {
                    if (password.length() != 4 || login.equals("0")) {
                        progressBar.post(() -> progressBar.setVisibility(View.VISIBLE));
                        intent.setAction(BluetoothLeService.ACTION_MA_AUTHORIZATION);
                        intent.putExtra(BluetoothLeService.KEY_BYTE_DATA, ads_S6);
                        intent.putExtra(BluetoothLeService.KEY_STRING_DATA1, login);
                        intent.putExtra(BluetoothLeService.KEY_STRING_DATA2, password);
                        startService(intent);
                        // OK stays disabled until RESULT_AUTH_FAIL enables it again or success
                        // closes the dialog.
                        buttonOk.setEnabled(false);
                    } else {
                        Common.showToast(this, R.string.toast_incorrect_login, Toast.LENGTH_LONG);
                    }
                } else {
                    Common.showToast(this, R.string.toast_incorrect_password, Toast.LENGTH_LONG);
                }
            } else {
                Common.showToast(this, R.string.toast_incorrect_login, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * startService delivers the action to the service; the byte variant below adds KEY_BYTE_DATA.
     */
    private void sendIntentToService(String action) {
        Intent pgnIntent = new Intent(this, BluetoothLeService.class);
        pgnIntent.setAction(action);
        startService(pgnIntent);
    }

    private void sendIntentToService(String action, byte data) {
        Intent pgnIntent = new Intent(this, BluetoothLeService.class);
        pgnIntent.setAction(action);
        pgnIntent.putExtra(BluetoothLeService.KEY_BYTE_DATA, data);
        startService(pgnIntent);
    }

    /**
     * Returns true only if the permission is already held. Otherwise it shows an explanation and
     * returns false, and the system request is made when that dialog is dismissed, by OK or
     * otherwise.
     */
    private boolean checkWritePermission() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.writeExt_dialog_title));
            builder.setMessage(getString(R.string.writeExt_dialog_message));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(dialog -> {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.PERMISSION_REQUEST_WRITE_STORAGE);
            });
            builder.show();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Const.PERMISSION_REQUEST_WRITE_STORAGE) {
            // Only a denial gets an explanation; a grant needs no action, since the save has to be
            // started again.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
                builder.setTitle(getString(R.string.permissionNotGranted));
                builder.setMessage(getString(R.string.writeExt_permission_dialog_message));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(dialog -> {

                });
                builder.show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The selector is kept in a field so WS_DISCONNECT_BT can close it. Picking a file starts
     * FWLoadFileTask on a new thread, and its constructor shows the wait dialog from the
     * listener's thread.
     */
    public void getFWFile() {
        FileSelector.OnHandleFileListener loadFWFileListener = (path, context) -> {
            Thread thread = new Thread(new FWLoadFileTask(path));
            thread.start();
        };
        fileSelector = new FileSelector(this, FileSelector.FileOperation.LOAD, loadFWFileListener, Common.getFileLocation(this), "", ".blf3");
        fileSelector.show();
    }

    /**
     * One wait dialog is reused; its text argument is replaced before each show.
     */
    public void initWaitDialog(int stringID) {
        if (waitDialogFragment == null) {
            waitDialogFragment = new WaitDialogFragment();
        }
        Bundle args = new Bundle();
        args.putString(WaitDialogFragment.WAITING_TEXT, getString(stringID));
        waitDialogFragment.setArguments(args);
        waitDialogFragment.show(getSupportFragmentManager(), WaitDialogFragment.WAITING_DIALOG_TAG);
    }
}
