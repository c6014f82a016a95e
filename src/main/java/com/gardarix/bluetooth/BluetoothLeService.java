/*
 * Runs a started and bound Android service that scans for BLE advertisements, keeps one GATT link
 * to a unit and carries request/response exchanges with it over a pair of characteristics.
 * Commands arrive as intent actions in onStartCommand, and results go out as broadcasts to
 * BluetoothBroadcastReceiver. Each exchange is one call to btExchangeData: writeBT splits the
 * request into chunks in txQueue, onCharacteristicWrite sends the next chunk after each confirmed
 * write, onCharacteristicChanged fills rxQueue, and readBT assembles the reply from it. Worker
 * threads share bTGatt, the two characteristics and currentWorkState; the retry loops stop early
 * when the link is gone or the work state changes.
 */
package com.gardarix.bluetooth;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.data.DB_S6;
import com.gardarix.data.MyConst.AccessLevel;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyConst.ResponseCode;
import com.gardarix.data.MyConst.WorkState;
import com.gardarix.data.MyType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothLeService extends Service {
    private static final String BLE_NOTIFICATION_CHANNEL_NAME = "Axle Load Monitor Background Service";

    /**
     * The unit's service and its two characteristics are matched by these UUIDs in
     * onServicesDiscovered. The RX characteristic delivers notifications with reply data, and
     * requests are written to the TX characteristic.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    private static final UUID RX_UUID = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    private static final UUID TX_UUID = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    /**
     * Descriptor on the RX characteristic that gets ENABLE_NOTIFICATION_VALUE written to it, so
     * that the unit starts sending notifications.
     */
    private static final UUID RX_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Status broadcasts carry one of the RESULT_* codes below under INTENT_BLE_RESULT.
     */
    public static final String ACTION_STATE_CHANGE = "DFM Status change";
    public static final String INTENT_BLE_RESULT = "Status";

    public static final int RESULT_BLE_DISCONNECTED = 0;
    public static final int RESULT_BLE_CONNECTING = 1;
    public static final int RESULT_BLE_CONNECTED = 2;
    public static final int RESULT_CHARACTERISTICS_FOUND = 5;
    public static final int RESULT_CONNECTION_FAILED = 6;

    /**
     * The scan-callback action carries the raw advertisement bytes, the device address and the
     * RSSI under the three INTENT_* keys.
     */
    public static final String ACTION_SCAN_CALLBACK_PACKET = "DFM scanCallback packet";
    public static final String ACTION_SCAN_INTENT_PACKET = "DFM pendingIntent packet";
    public static final String INTENT_DATA = "IData";
    public static final String INTENT_ADDRESS = "IAddress";
    public static final String INTENT_RSSI = "IRSSI";

    /**
     * Actions handled by onStartCommand. The BT pair opens or closes the GATT link. The UNIT pair
     * starts or stops a communication session over an open link.
     */
    public static final String ACTION_MA_CONNECT_BT = "DFM Connect BT";
    public static final String ACTION_MA_DISCONNECT_BT = "DFM Disconnect BT";
    public static final String ACTION_MA_AUTHORIZATION = "DFM Authorization";
    public static final String ACTION_MA_CONNECT_UNIT = "DFM Start communication";
    public static final String ACTION_MA_DISCONNECT_UNIT = "DFM Stop communication";
    public static final String ACTION_MA_START_SCAN = "DFM Start scan";
    public static final String ACTION_MA_STOP_SCAN = "DFM Stop scan";
    public static final String ACTION_MA_BOOTLOADER = "DFM switch to bootloader";
    public static final String ACTION_MA_STATE_CHANGE = "DFM state change";

    /**
     * Extras read from incoming intents: the byte is the unit address, or the work state for
     * ACTION_MA_STATE_CHANGE. The string is the device MAC address. The two numbered strings are
     * the login and the password.
     */
    public static final String KEY_BYTE_DATA = "Byte data";
    public static final String KEY_STRING_DATA = "String data";
    public static final String KEY_STRING_DATA1 = "String data 1";
    public static final String KEY_STRING_DATA2 = "String data 2";

    public static final int RESULT_AUTH_SUCCESS = 12;
    public static final int RESULT_AUTH_FAIL = 13;
    public static final int RESULT_STOPCOMM_SUCCESS = 14;

    public static final int RESULT_STARTCOMM_SUCCESS = 10;
    public static final int RESULT_STARTCOMM_FAILED = 11;

    /**
     * Extras added only to the RESULT_AUTH_SUCCESS broadcast.
     */
    public static final String KEY_BLE_ACCESS_LEVEL= "Access level";
    public static final String KEY_BLE_FIRMWARE_COMPATIBILITY = "Firmware compatibility";

    public static final int RESULT_BOOTLOADER_SWITCH_SUCCESS = 15;
    public static final int RESULT_BOOTLOADER_SWITCH_FAIL = 16;

    /**
     * Armed after a switch to the bootloader. If onServicesDiscovered does not cancel it within
     * Const.WAIT_BOOTLOADER, it broadcasts RESULT_BOOTLOADER_SWITCH_FAIL.
     */
    private Timer timerWait;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Null means no link. connect only creates a GATT when this is null, disconnect resets it, and
     * several retry loops stop once it becomes null.
     */
    private BluetoothGatt bTGatt = null;

    /**
     * txQueue holds the chunks of the request being sent, and its head is the chunk in flight.
     * rxQueue is filled from the GATT callback while a worker thread drains it in readBT, so both
     * are concurrent queues.
     */
    private final ConcurrentLinkedQueue<byte[]> txQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<byte[]> rxQueue = new ConcurrentLinkedQueue<>();

    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;

    /**
     * Each characteristic write carries at most 20 bytes. For example, a 45-byte request goes out
     * as 20, 20 and 5 bytes.
     */
    private static final byte MAX_WRITE_PACK_SIZE = 20;
    /**
     * Set before the deliberate disconnect of a bootloader switch, so that disconnect is not
     * reported as RESULT_BLE_DISCONNECTED. It is cleared by the next connect or disconnect event.
     */
    private boolean bootDisconnect;

    /**
     * Non-null while a scan started by switchScan is running. restartScanRunnable reads it to
     * decide whether to stop or start.
     */
    private ScanCallback scanCallback;
    private final Handler restartScanHandler = new Handler();
    /**
     * Alternates the scanner. A running scan is stopped and the next toggle comes after
     * Const.BETWEEN_SCAN; an idle one is started and stopped again after Const.RESTART_SCAN. So
     * the scanner runs in RESTART_SCAN windows separated by BETWEEN_SCAN pauses.
     */
    private final Runnable restartScanRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isScan = scanCallback != null;
            switchScan(!isScan);
            restartScanHandler.postDelayed(restartScanRunnable, isScan ? Const.BETWEEN_SCAN : Const.RESTART_SCAN);
        }
    };
    /**
     * Written from intents on the main thread and read by worker threads inside retry loops, hence
     * volatile. Loops that take a work state end as soon as this no longer matches it.
     */
    private volatile byte currentWorkState;

    @Override
    public IBinder onBind(Intent intent) {
        // In-process clients get the service through LocalBinder and call its public methods, such
        // as pgnRequest, directly on their own threads.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_MA_CONNECT_BT:
                    // connect returns false when no connection attempt was started. The failure is
                    // reported, and any partial state is released.
                    if(!connect(intent.getStringExtra(KEY_STRING_DATA))) {
                        updateBroadcast(RESULT_CONNECTION_FAILED);
                        disconnect();
                    }
                    break;
                case ACTION_MA_DISCONNECT_BT: {
                    disconnect();
                    break;
                }
                case ACTION_MA_CONNECT_UNIT:
                    // Three attempts of up to 5 s each can take about 15 s, so they run on their
                    // own thread.
                    new Thread(() -> {
                        if(startCommunicationRequest(intent.getByteExtra(KEY_BYTE_DATA, (byte) 0), Const.MAX_SEND_ATTEMPTS)) {
                            updateBroadcast( RESULT_STARTCOMM_SUCCESS);
                        } else {
                            updateBroadcast( RESULT_STARTCOMM_FAILED);
                            disconnect();
                        }
                    }).start();
                    break;
                case ACTION_MA_AUTHORIZATION:
                    // Login and password come from the two numbered string extras. authorization
                    // broadcasts its own outcome.
                    new Thread(() -> authorization(intent.getByteExtra(KEY_BYTE_DATA, (byte) 0),
                            intent.getStringExtra(KEY_STRING_DATA1), intent.getStringExtra(KEY_STRING_DATA2))).start();
                    break;
                case ACTION_MA_DISCONNECT_UNIT:
                    // The stop result is not checked; success is broadcast and the link is closed
                    // either way. The exchange can wait 5 s, so it runs on its own thread.
                    new Thread(() -> {
                        stopCommunicationRequest(intent.getByteExtra(KEY_BYTE_DATA, (byte) 0));
                        updateBroadcast(RESULT_STOPCOMM_SUCCESS);
                        disconnect();
                    }).start();
                    break;
                case ACTION_MA_START_SCAN:
                    // The first run of the runnable starts a scan because scanCallback is still
                    // null. The foreground notification keeps the service running while it scans.
                    restartScanHandler.post(restartScanRunnable);
                    startForeground(1, getScanningNotification());
                    break;
                case ACTION_MA_STOP_SCAN:
                    // Both steps are needed. Without removing the callbacks, the pending runnable
                    // would start scanning again.
                    switchScan(false);
                    restartScanHandler.removeCallbacks(restartScanRunnable);
                    break;
                case ACTION_MA_BOOTLOADER:
                    // Set on the main thread before the worker starts, so the disconnect below is
                    // already marked as deliberate when its callback fires.
                    bootDisconnect = true;
                    byte firmwareAddress = intent.getByteExtra(KEY_BYTE_DATA, (byte) 0);
                    new Thread(() -> {
                        // Asks the unit to start a firmware update with identifier 0, ignoring the
                        // result. It then drops the link, reconnects to the same address after
                        // 2000 ms on the main looper, and starts the timeout that
                        // onServicesDiscovered cancels on success.
                        startFirmwareUpdate(firmwareAddress, 0, currentWorkState);
                        disconnect();
                        new Handler(Looper.getMainLooper()).postDelayed(() -> connect(intent.getStringExtra(KEY_STRING_DATA)), 2000);
                        timerWait = new Timer();
                        timerWait.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                updateBroadcast(RESULT_BOOTLOADER_SWITCH_FAIL);
                                timerWait.cancel();
                            }
                        }, Const.WAIT_BOOTLOADER);
                    }).start();
                    break;
                case ACTION_MA_STATE_CHANGE:
                    // When the extra is missing, WorkState.WS_END is used, which makes loops bound
                    // to any other state stop.
                    currentWorkState = intent.getByteExtra(KEY_BYTE_DATA, WorkState.WS_END);
                    break;
            }
        }

        // Asks the system to restart the service after it is killed, using the compatibility
        // variant of sticky restart.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        Log.i(Common.TAG, "onDestroy service");
        // The runnable is removed before the scan is stopped, so it cannot start a new scan
        // afterwards.
        restartScanHandler.removeCallbacks(restartScanRunnable);
        switchScan(false);
        stopForeground(true);
        disconnect();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language before any resources are read, so the
        // notification text uses that language.
        String language = Common.loadAppSettings(newBase, "Language", Common.getDefaultLang());
        super.attachBaseContext(Common.changeLang(newBase, language));
    }

    /**
     * Does nothing when the adapter or scanner is unavailable, when the scan is already in the
     * requested state, or when the scan permission is missing. If stopping fails on permission,
     * scanCallback stays set and the scan counts as still running.
     */
    private void switchScan(boolean isStart) {
        final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            BluetoothLeScanner bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            if(isStart) {
                if (bleScanner != null && scanCallback == null) {
                    if (checkScanPermission()) {
                        ScanSettings scanSettings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();
                        // getScanCallback creates and stores scanCallback, and that stored value
                        // is what marks the scan as running.
                        bleScanner.startScan(Common.getScanFilters(), scanSettings, getScanCallback());
                        Log.d(Common.TAG, "startScan");
                    }
                }
            } else {
                if (bleScanner != null && scanCallback != null) {
                    if (checkScanPermission()) {
                        bleScanner.stopScan(scanCallback);
                        scanCallback = null;
                        Log.d(Common.TAG, "stopScan");
                    }
                }
            }
        }
    }

    private void updateBroadcast(int flag) {
        // An explicit intent to BluetoothBroadcastReceiver, so only that receiver gets the status.
        Intent intent = new Intent(this, BluetoothBroadcastReceiver.class);
        intent.setAction(ACTION_STATE_CHANGE);
        intent.putExtra(INTENT_BLE_RESULT, flag);
        sendBroadcast(intent);
    }

    private void updateBroadcast(ScanRecord scanRecord, String address, int rssi) {
        // Results without a scan record are dropped. Otherwise the whole raw advertisement is
        // forwarded for parsing.
        if(scanRecord != null) {
            Intent intent = new Intent(this, BluetoothBroadcastReceiver.class);
            intent.setAction(ACTION_SCAN_CALLBACK_PACKET);
            intent.putExtra(INTENT_DATA, scanRecord.getBytes());
            intent.putExtra(INTENT_ADDRESS, address);
            intent.putExtra(INTENT_RSSI, rssi);
            sendBroadcast(intent);
        }
    }

    private void updateBroadcast(short access_level, byte[] firmware_compatibility) {
        Intent intent = new Intent(this, BluetoothBroadcastReceiver.class);
        intent.setAction(ACTION_STATE_CHANGE);
        intent.putExtra(INTENT_BLE_RESULT, RESULT_AUTH_SUCCESS);
        // The access level is narrowed to a byte. The values that reach here are below 4, so
        // nothing is lost.
        intent.putExtra(KEY_BLE_ACCESS_LEVEL, (byte) access_level);
        intent.putExtra(KEY_BLE_FIRMWARE_COMPATIBILITY, firmware_compatibility);
        sendBroadcast(intent);
    }

    private Notification getScanningNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Android 6.0 and later get an immutable PendingIntent that opens MainActivity. Android
        // 8.0 and later also need a notification channel, which Common creates.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        String CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            CHANNEL_ID = Common.createNotificationChannel(this, BLE_NOTIFICATION_CHANNEL_NAME);
        else
            CHANNEL_ID = BLE_NOTIFICATION_CHANNEL_NAME;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_scanning)
                .setContentTitle(getString(R.string.bt_scanning))
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        return notificationBuilder.build();

    }

    private void disconnect() {
        // Returns early when there is no link. The references are cleared even when the permission
        // check fails, so a later connect builds a fresh GATT.
        if (bTGatt == null)  return;
        if(checkConnectPermission()) {
            bTGatt.close();
            bTGatt.disconnect();
        }
        bTGatt = null;
        rxCharacteristic = null;
        txCharacteristic = null;
    }


    /**
     * Returns true only when a new GATT connection attempt has started; the outcome arrives later
     * in onConnectionStateChange. It returns false for a null address, an unknown device, a link
     * that already exists, or a missing connect permission on Android 6.0 and later.
     */
    public boolean connect(final String address) {
        Common.delay(100);
        if (address == null) {
            Log.w(Common.TAG, "BluetoothAdapter not initialized or unspecified address.");
        } else {
            BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice btDevice = mBTAdapter.getRemoteDevice(address);
            if (btDevice == null) {
                Log.w(Common.TAG, "Device not found.  Unable to connect.");
            } else {
                if (bTGatt == null) {
                    Log.d(Common.TAG, "Trying to create a new connection.");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(checkConnectPermission())
                            bTGatt = btDevice.connectGatt(this, false, getGattCallback(), BluetoothDevice.TRANSPORT_LE);
                        else return false;
                    } else {
                        bTGatt = btDevice.connectGatt(this, false, getGattCallback());
                    }
                    updateBroadcast(RESULT_BLE_CONNECTING);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty writeData means a read. The body starts with 59 for a write or 33 for a read, then
     * -6 and 1, then the PGN low byte first, then any write bytes. For example, reading PGN 0x1234
     * gives [33, -6, 1, 0x34, 0x12], and writing two bytes gives a seven-byte body.
     * Common.buildRequest wraps the body for the given address.
     */
    public MyType.InputResponse pgnRequest(byte address, short pgn, byte[] writeData, byte workState) {
        boolean isWrite = !(writeData.length == 0);
        MyType.InputResponse pgnResult = new MyType.InputResponse();
        byte[] initRequest = new byte[5 + writeData.length];
        initRequest[0] = isWrite ? (byte) 59 : (byte) 33;
        initRequest[1] = -6;
        initRequest[2] = 1;
        initRequest[3] = (byte) pgn;
        initRequest[4] = (byte)(pgn >> 8);
        if(isWrite) System.arraycopy(writeData, 0, initRequest, 5, writeData.length);
        byte[] request = Common.buildRequest(address, initRequest);

        int counter = Const.MAX_SEND_ATTEMPTS;
        do {
            // Writes use Const.WAIT_WRITE_PERIOD and reads use Const.WAIT_READ_PERIOD as the reply
            // timeout.
            byte[] response = btExchangeData(request, isWrite ? Const.WAIT_WRITE_PERIOD : Const.WAIT_READ_PERIOD);
            pgnResult.result = VerifyDataManager.verifyReadWritePGN(address, response, isWrite);
            switch (pgnResult.result) {
                case ResponseCode.RESP_NEGATIVE:
                    pgnResult.data = Common.emptyData;
                    // A negative reply leaves no data, but the PGN echoed in bytes 8 to 10 is
                    // still returned.
                    pgnResult.pgn = (short) Common.fromByteArray(response, 8, 10);
                    Log.d(Common.TAG, (!isWrite ? "Read" : "Write") + " PGN " + (pgn & 0xFFFF) + ": Negative response");
                    break;
                case ResponseCode.RESP_SHORT:
                    Log.d(Common.TAG, (!isWrite ? "Read" : "Write") + " PGN " + (pgn & 0xFFFF) + ": Short response");
                    break;
                case ResponseCode.RESP_LENGHT:
                    Log.d(Common.TAG, (!isWrite ? "Read" : "Write") + " PGN " + (pgn & 0xFFFF) + ": Incorrect data length");
                    break;
                case ResponseCode.RESP_CRC:
                    Log.d(Common.TAG, (!isWrite ? "Read" : "Write") + " PGN " + (pgn & 0xFFFF) + ": Incorrect CRC");
                    break;
                case ResponseCode.RESP_IDENTIFIER:
                    Log.d(Common.TAG, (!isWrite ? "Read" : "Write") + " PGN " + (pgn & 0xFFFF) + ": Incorrect identifier");
                    break;
                case ResponseCode.RESP_HEADER:
                    Log.d(Common.TAG, (!isWrite ? "Read" : "Write") + " PGN " + (pgn & 0xFFFF) + ": Incorrect header");
                    break;
                case ResponseCode.RESP_OK:
                    // The payload is everything from byte 10 up to the last two bytes. A 16-byte
                    // reply yields the 4 bytes at 10 to 13.
                    pgnResult.data = Arrays.copyOfRange(response, 10, response.length - 2);
                    pgnResult.pgn = (short) Common.fromByteArray(response, 8, 10);
                    if (isWrite)
                        Log.d(Common.TAG, "Write PGN " + (pgn & 0xFFFF) + ": Ok");
                    break;
            }
            // The counter only drops on failure, and the resend delay is skipped when no attempts
            // remain. With three attempts, the counter goes to 2, then 1, then 0, and the third
            // failure exits without waiting.
            if(pgnResult.result != ResponseCode.RESP_OK && --counter != 0)
                Common.delay(Const.WAIT_RESEND_PERIOD);

        } while (pgnResult.result != ResponseCode.RESP_OK && counter != 0 && currentWorkState == workState && bTGatt != null);

        return pgnResult;
    }

    /**
     * writeBT empties rxQueue before sending, so only notifications that arrive after this request
     * can form the reply. An empty array means nothing arrived before the timeout.
     */
    private byte[] btExchangeData(byte[] request, short timeout) {
        byte[] response;

        Log.d(Common.TAG, "Send    data: " + Common.toHexString(request));

        writeBT(request);
        Common.delay(10);
        response = readBT(timeout);

        Log.d(Common.TAG, "Receive data: " + Common.toHexString(response));
        return response;
    }


    /**
     * Sends a single-byte request, 62, up to Const.MAX_SEND_ATTEMPTS times. It returns the first
     * reply that VerifyDataManager accepts, or Common.emptyData if all attempts fail. There is no
     * pause between attempts beyond each reply timeout.
     */
    public byte[] sendTesterPresent(byte address) {
        byte[] response;
        int counter = Const.MAX_SEND_ATTEMPTS;
        byte[] testerPresentRequest = new byte[1];
        testerPresentRequest[0] = 62;

        byte[] request = Common.buildRequest(address, testerPresentRequest);

        do {
            response = btExchangeData(request, Const.WAIT_TESTER_PERIOD);
            if (!VerifyDataManager.verifyTesterPresent(address, response))
                --counter;
            else
                return response;

        } while (counter != 0);

        return Common.emptyData;
    }

    /**
     * Each attempt waits up to 5000 ms, and an empty or unverified reply uses up one attempt.
     * Three attempts can therefore block for about 15 s.
     */
    public boolean startCommunicationRequest(byte address, byte attempts) {
        byte counter1 = attempts;
        boolean response = false;
        do {
            Log.d(Common.TAG, "Connecting to Unit");
            byte[] request = Common.buildRequestConnect(address);

            byte[] rslt = btExchangeData(request, (short) 5000);
            if(rslt.length > 0 && VerifyDataManager.verifyStartCommunication(address, rslt)) {
                response = true;
                break;
            }
            --counter1;
        } while (counter1 != 0);
        return response;
    }

    /**
     * A single exchange with the one-byte request -126 and a 5000 ms timeout. It returns true only
     * for a reply that VerifyDataManager accepts.
     */
    public boolean stopCommunicationRequest(byte address) {
        byte[] request;
        byte[] response;
        boolean result = false;

        byte[] stopConnectRequest = new byte[1];
        stopConnectRequest[0] = -126;

        request = Common.buildRequest(address, stopConnectRequest);
        response = btExchangeData(request, (short) 5000);
        if(response.length > 0)
            if(VerifyDataManager.verifyStopCommunication(address, response)) {
                result = true;
            }
        return result;
    }

    /**
     * The 500 ms pause comes before the session starts. A result below ACCESS_NO_CONNECT means the
     * unit answered, and values below 4 are taken as granted access levels. On success, the
     * firmware-compatibility PGN is read and broadcast with the level; it is empty if the read
     * fails. A refused login broadcasts RESULT_AUTH_FAIL and ends the session but keeps the link.
     * Any other case reports a connection failure and drops the link.
     */
    private void authorization(byte addr, String username, String password) {
        Common.delay(500);
        if(startCommunicationRequest(addr, Const.MAX_SEND_ATTEMPTS)) {
            short error = loginAttempt(addr, username, password);
            // The nested return means the connection-failure path below is reached only when the
            // session could not start or the unit never answered the login.
            if (error < AccessLevel.ACCESS_NO_CONNECT) {
                if (error < 4) {
                    byte[] firmwareCompatibility = Common.emptyData;
                    MyType.InputResponse response = pgnRequest(addr, DB_S6.PGN.PGN_FIRMWARE_COMPATIBILITY, Common.emptyData, WorkState.WS_AUTHORIZATION_START);
                    if (response.result == ResponseCode.RESP_OK) {
                        firmwareCompatibility = response.data;
                    }
                    updateBroadcast(error, firmwareCompatibility);
                } else {
                    updateBroadcast(RESULT_AUTH_FAIL);
                    stopCommunicationRequest(addr);
                }
                return;
            }
        }
        updateBroadcast(RESULT_CONNECTION_FAILED);
        disconnect();
    }

    private short loginAttempt(byte addr, String login, String password) {
        // For a four-character password, each byte has 0x30 subtracted, so the digits "1234"
        // become the values 1, 2, 3, 4. Other lengths keep the raw bytes from getBytes.
        byte[] passwordBytes = password.getBytes();
        short responseCode = AccessLevel.ACCESS_NO_CONNECT;

        if (password.length() == 4) {
            for (byte i = 0; i < 4; ++i) {
                passwordBytes[i] = (byte) (passwordBytes[i] - 0x30);
            }
        }

        // A seed of any length other than 6 leaves ACCESS_NO_CONNECT as the result.
        byte[] response = securityAccess0x81(addr);
        // The unit must return a 6-byte seed. A six-character password selects the 0x82 exchange,
        // which also needs a numeric login: any other login fails as a wrong password does. Other
        // lengths use 0x83.
        if (response.length == 6) {
            if(password.length() == 6) {
                try {
                    responseCode = securityAccess0x82(addr, Integer.parseInt(login), passwordBytes, response);
                } catch (NumberFormatException e) {
                    responseCode = AccessLevel.ACCESS_AUTH_FAIL;
                }
            } else {
                responseCode = securityAccess0x83(addr, passwordBytes, response);
            }
        }
        return responseCode;
    }

    /**
     * Sends [39, -127] and stops at the first non-empty reply. A verified reply is cut down to its
     * bytes 7 to 12, the six-byte seed. Any other non-empty reply is returned whole, and
     * loginAttempt only goes on when the length is 6.
     */
    public byte[] securityAccess0x81(byte addr) {
        byte[] response;
        int counter1 = Const.MAX_SEND_ATTEMPTS;

        byte[] fields = new byte[2];
        fields[0] = 39;
        fields[1] = -127;
        byte[] request = Common.buildRequest(addr, fields);

        do {
            response = btExchangeData(request, (short) 5000);

            if (response.length != 0) {
                if (VerifyDataManager.verifySecurityAccessResponse(addr, response, fields[1])) {
                    response = Arrays.copyOfRange(response, 7, 13);
                }
                break;
            }
            --counter1;
        } while (counter1 != 0);

        return response;
    }

    /**
     * Builds [39, -126, seed0 ^ login low byte, seed1 ^ login high byte, then seed[i] ^
     * password[i] for six bytes]. Since & binds tighter than ^ in Java, each pair is masked before
     * the XOR. For example, seed0 0x10 and login 0x0102 give 0x12 in fields[2].
     */
    public short securityAccess0x82(byte addr, int login, byte[] passwordBytes, byte[] response) {
        byte[] fields = new byte[10];
        int counter1 = Const.MAX_SEND_ATTEMPTS;
        fields[0] = 39;
        fields[1] = -126;
        fields[2] = (byte) (response[0] & 255 ^ login & 255);
        fields[3] = (byte) ((response[1] & 255) ^ (login >> 8 & 255));

        for (int ix = 0; ix < 6; ++ix) {
            fields[ix + 4] = (byte) (response[ix] & 255 ^ passwordBytes[ix] & 255);
        }

        byte[] request = Common.buildRequest(addr, fields);

        do {
            // Not logged: the request is derived from the login and password
            writeBT(request);
            Common.delay(10);
            // response now holds the reply; the seed bytes were already folded into fields. Byte 7
            // of a verified reply is returned as the access level. Any other non-empty reply is
            // ACCESS_AUTH_FAIL, and only all-empty attempts give ACCESS_NO_CONNECT.
            response = readBT(5000);

            if (response.length != 0) {
                if (VerifyDataManager.verifySecurityAccessResponse(addr, response, fields[1])) {
                    return (short) (response[7] & 255);
                }

                return AccessLevel.ACCESS_AUTH_FAIL;
            }
            --counter1;
        } while (counter1 != 0);

        return AccessLevel.ACCESS_NO_CONNECT;
    }

    /**
     * Only the first four seed and password bytes are used, giving [39, -125, s0^p0, s1^p1, s2^p2,
     * s3^p3]. For example, seed byte 0x31 with password digit 5 gives 0x34. The return codes
     * follow the same rules as securityAccess0x82.
     */
    public short securityAccess0x83(byte addr, byte[] passwordBytes, byte[] seed) {
        byte[] fields = new byte[6];
        int counter1 = Const.MAX_SEND_ATTEMPTS;
        fields[0] = 39;
        fields[1] = -125;

        for(int ix = 0; ix < 4; ++ix) {
            int passwordByte = passwordBytes[ix] & 255;
            int seedByte = seed[ix] & 255;
            fields[ix + 2] = (byte)(seedByte ^ passwordByte);
        }

        byte[] request = Common.buildRequest(addr, fields);
        byte[] response;

        do {
            // Not logged: the request is derived from the password
            writeBT(request);
            Common.delay(10);
            response = readBT(5000);
            if (response.length != 0) {
                if (VerifyDataManager.verifySecurityAccessResponse(addr, response, fields[1])) {
                    return (short) (response[7] & 255);
                } else {
                    return AccessLevel.ACCESS_AUTH_FAIL;
                }
            }

            --counter1;
        } while (counter1 != 0);

        return AccessLevel.ACCESS_NO_CONNECT;
    }

    /**
     * The request is [54, 1] followed by frCustDID, low byte first. verifyFWUpdate returns 1 for
     * success and -1 for an error, whose code is at byte 7; 0 is logged as no data. Each attempt
     * is followed by 200 ms, success included. The loop stops early when the work state leaves
     * currentState or the link drops.
     */
    public MyType.FWUpdateResult startFirmwareUpdate(byte addr, int frCustDID, byte currentState) {
        MyType.FWUpdateResult result = new MyType.FWUpdateResult();
        int counter = Const.MAX_SEND_ATTEMPTS;
        byte[] response;
        byte verifyResult = 0;

        byte[] req = new byte[6];
        req[0] = 54;
        req[1] = 1;
        req[2] = (byte) frCustDID;
        req[3] = (byte) (frCustDID >> 8);
        req[4] = (byte) (frCustDID >> 16);
        req[5] = (byte) (frCustDID >> 24);

        byte[] request = Common.buildRequest(addr, req);

        do {
            response = btExchangeData(request, Const.WAIT_STARTSTOP_PERIOD);
            if (response.length > 0 && (verifyResult = VerifyDataManager.verifyFWUpdate(addr, response, req[1])) != 0) {
                if (verifyResult == -1) {
                    result.errorCode = response[7];
                    Log.d(Common.TAG, "ServiceS6: StartUpdateFirmware: Error " + result.errorCode);
                }
            } else {
                Log.d(Common.TAG, "ServiceS6: StartUpdateFirmware: No data");
            }
            Common.delay(200);
        } while(verifyResult != 1 && --counter != 0 && currentWorkState == currentState && bTGatt != null);
        result.flag = verifyResult == 1;
        return result;
    }

    /**
     * The request is [54, 4] followed by the CRC, low byte first. Unlike the start request, this
     * has no pause between attempts and no work-state or link check.
     */
    public MyType.FWUpdateResult stopFirmwareUpdate(byte addr, int crc) {
        MyType.FWUpdateResult result = new MyType.FWUpdateResult();
        int counter = Const.MAX_SEND_ATTEMPTS;
        byte finish = 0;
        byte[] response;

        byte[] req = new byte[6];
        req[0] = 54;
        req[1] = 4;
        req[2] = (byte)crc;
        req[3] = (byte)(crc >> 8);
        req[4] = (byte)(crc >> 16);
        req[5] = (byte)(crc >> 24);

        byte[] request = Common.buildRequest(addr, req);

        do {
            response = btExchangeData(request, Const.WAIT_STARTSTOP_PERIOD);
            if (response.length > 0 && (finish = VerifyDataManager.verifyFWUpdate(addr, response, req[1])) != 0) {
                if (finish == -1) {
                    result.errorCode = response[7];
                    Log.d(Common.TAG, "ServiceS6: stopFirmwareUpdate: Error " + result.errorCode);
                }
            } else {
                Log.d(Common.TAG, "ServiceS6: stopFirmwareUpdate: Not data");
            }
        } while (finish != 1 && --counter != 0);

        result.flag = finish == 1;

        return result;
    }

    /**
     * The request is [54, 2] followed by the block bytes. Because ++counter is compared with 500,
     * there are at most 500 attempts. The last line gets a 14000 ms reply timeout and the others
     * 7000 ms. Retrying stops when the link drops.
     */
    public MyType.FWUpdateResult writeBlockFirmwareUpdate(byte addr, byte[] blockCust, boolean isLastLine) {
        MyType.FWUpdateResult result = new MyType.FWUpdateResult();
        int counter = 0;
        byte[] response;
        byte block_result = 0;

        byte[] req = new byte[2 + blockCust.length];
        req[0] = 54;
        req[1] = 0x2;
        System.arraycopy(blockCust, 0, req, 2, blockCust.length);

        byte[] request = Common.buildRequest(addr, req);

        do {
            response = btExchangeData(request, isLastLine ? (short)14000 : (short)7000);
            if (response.length > 0 && (block_result = VerifyDataManager.verifyFWUpdate(addr, response, req[1])) != 0) {
                if (block_result == -1) {
                    result.errorCode = response[7];
                    Log.d(Common.TAG, "writeBlockFirmwareUpdate: Error 0x" + String.format("%02x", result.errorCode));
                }
            } else {
                Log.d(Common.TAG, "writeBlockFirmwareUpdate: No data");
            }
        } while (block_result != 1 && ++counter != 500 && bTGatt != null);

        result.flag = block_result == 1;

        return result;
    }

    // Unused by Android App
    private byte[] readBlockFirmware(byte addr, byte[] blockAddress) {
        byte verifyResult = 0;
        byte[] buf = Common.emptyData;
        byte[] response;
        int counter = Const.MAX_SEND_ATTEMPTS;

        // The request is [54, 3] followed by the block address. A successful reply's data runs
        // from byte 7 to two bytes before the end.
        byte[] fields = new byte[2 + blockAddress.length];
        fields[0] = 54;
        fields[1] = 3;
        System.arraycopy(blockAddress, 0, fields, 2, blockAddress.length);

        byte[] request = Common.buildRequest(addr, fields);

        do {
            response = btExchangeData(request, (short) 5000);

            if (response.length <= 0) {
                Log.d(Common.TAG, "readBlockFirmware: Not data");
            } else {
                verifyResult = VerifyDataManager.verifyFWUpdate(addr, response, fields[1]);
                if  (verifyResult != 0) {
                    if (verifyResult == -1) {
                        Log.d(Common.TAG, "readBlockFirmware: Error");
                    } else {
                        buf = Arrays.copyOfRange(response, 7, response.length - 2);
                    }
                } else {
                    Log.d(Common.TAG, "readBlockFirmware: Not data");
                }
            }
            --counter;

        } while (verifyResult != 1 && counter != 0);

        return buf;
    }

    /**
     * Polls every 20 ms. The first chunk must arrive within readBLEPingTimeoutMS, after which each
     * further chunk must follow within 500 ms of the previous one. A frame starting 0x80 0xF1
     * gives its full length as the field in bytes 3 to 5 plus 7, so a field value of 9 means 16
     * bytes. Reading stops once that many bytes are buffered. On timeout, whatever was gathered is
     * returned, possibly partial or empty.
     */
    private byte[] readBT(int readBLEPingTimeoutMS) {
        byte[] buffer = Common.emptyData;
        byte[] bleBuffer;
        long lastRetryTime = new Date().getTime();
        boolean headerFound = false;
        int dataPackLen = 0;

        while (new Date().getTime() - lastRetryTime < readBLEPingTimeoutMS) {
            Common.delay(20);
            while (rxQueue.size() > 0) {
                bleBuffer = rxQueue.poll();
                if (bleBuffer != null) {
                    buffer = addDataToBuffer(buffer, bleBuffer);
                    lastRetryTime = new Date().getTime();
                    readBLEPingTimeoutMS = 500;
                }
            }
            // Needs more than five bytes before the length field can be read.
            if (!headerFound && buffer.length > 5) {
                if (buffer[0] == (byte)0x80 && buffer[1] == (byte)0xF1) {
                    headerFound = true;
                    dataPackLen = (int) Common.fromByteArray(buffer, 3, 5) + 7;
                }
            }
            if (headerFound) {
                if (buffer.length >= dataPackLen)
                    break;
            }
        }

        return buffer;
    }

    private void writeBT(byte[] data) {
        // Clearing both queues drops stale notifications and any chunks left over from an earlier
        // request before the new one starts.
        rxQueue.clear();
        txQueue.clear();

        int i;
        // Whole 20-byte chunks are queued first, then the tail. For 45 bytes, the loop queues
        // bytes 0 to 19 and 20 to 39, and the tail is 40 to 44. Data of 20 bytes or fewer goes as
        // one chunk.
        if(data.length > MAX_WRITE_PACK_SIZE) {
            for (i = 0; i < (data.length / MAX_WRITE_PACK_SIZE); i++) {
                txQueue.add(Arrays.copyOfRange(data, i * MAX_WRITE_PACK_SIZE, (i + 1) * MAX_WRITE_PACK_SIZE));
            }
        } else {
            i = 0;
        }
        txQueue.add(Arrays.copyOfRange(data, i * MAX_WRITE_PACK_SIZE, data.length));
        // Only the first chunk is written here; onCharacteristicWrite sends the rest one at a
        // time.
        writeNextPacket();
    }

    private void writeNextPacket() {
        // peek, not poll: the chunk stays at the head until its write is confirmed, and
        // onCharacteristicWrite removes it then.
        writePacket(txQueue.peek());
    }

    private void writePacket(byte[] packet) {
        // Nothing is sent when the characteristic or the GATT is missing. A missing connect
        // permission is reported as a disconnect.
        if (txCharacteristic != null) {
            txCharacteristic.setValue(packet);
            if (bTGatt != null) {
                 if (checkConnectPermission())
                    bTGatt.writeCharacteristic(txCharacteristic);
                 else
                     updateBroadcast(RESULT_BLE_DISCONNECTED);
            }
        }
    }

    private byte[] addDataToBuffer(byte[] firstArray, byte[] secondArray) {
        int len1 = firstArray.length;
        int len2 = secondArray.length;
        // Returns a new array holding both inputs in order; neither input is changed.
        byte[] result = new byte[len1 + len2];
        System.arraycopy(firstArray, 0, result, 0, len1);
        System.arraycopy(secondArray, 0, result, len1, len2);
        return result;
    }

    private BluetoothGattCallback getGattCallback() {
        // A new callback object is created for each connection attempt made by connect.
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // After a 100 ms pause, the connection is reported unless this is the reconnect
                // into the bootloader, which onServicesDiscovered reports instead. Service
                // discovery then finds the characteristics.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.i(Common.TAG, "state connected");
                    Common.delay(100);
                    if (currentWorkState != WorkState.WS_BOOTLOADER_START)
                        updateBroadcast(RESULT_BLE_CONNECTED);
                    bootDisconnect = false;
                    if (checkConnectPermission())
                        bTGatt.discoverServices();
                    else {
                        updateBroadcast(RESULT_CONNECTION_FAILED);
                        disconnect();
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    Log.i(Common.TAG, "state disconnected");
                    // A disconnect marked as deliberate is not reported once, and the flag is
                    // cleared. Either way the references are released.
                    if(bootDisconnect)
                        bootDisconnect = false;
                    else
                        updateBroadcast(RESULT_BLE_DISCONNECTED);
                    disconnect();
                }
            }

            @Override
            public void onCharacteristicChanged(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic) {
                // Only notifications from the RX characteristic are queued for readBT.
                if (characteristic.equals(rxCharacteristic))
                    rxQueue.add(characteristic.getValue());
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Enabling notifications needs both the local setCharacteristicNotification call
                // and the descriptor write to the unit. Once both characteristics are stored, the
                // link is usable. During a bootloader switch, success is reported and the timeout
                // timer is cancelled instead of the usual status.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (bTGatt != null) {
                        for (BluetoothGattService service : bTGatt.getServices()) {
                            if (service.getUuid().equals(SERVICE_UUID)) {
                                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                                    if (ch.getUuid().equals(RX_UUID)) {
                                        if(checkConnectPermission()) {
                                            rxCharacteristic = ch;
                                            bTGatt.setCharacteristicNotification(rxCharacteristic, true);
                                            BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(RX_DESC_UUID);
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            gatt.writeDescriptor(descriptor);
                                        }
                                    }
                                    if (ch.getUuid().equals(TX_UUID)) {
                                        txCharacteristic = ch;
                                    }
                                }
                                // Checked for each service that matches SERVICE_UUID. If either
                                // characteristic is missing, the connection fails and the link is
                                // dropped.
                                if (rxCharacteristic != null && txCharacteristic != null) {
                                    Log.d(Common.TAG, "characteristics found");
                                    if(currentWorkState != WorkState.WS_BOOTLOADER_START)
                                        updateBroadcast(RESULT_CHARACTERISTICS_FOUND);
                                    else {
                                        updateBroadcast(RESULT_BOOTLOADER_SWITCH_SUCCESS);
                                        timerWait.cancel();
                                    }
                                } else {
                                    updateBroadcast(RESULT_CONNECTION_FAILED);
                                    disconnect();
                                }
                            }
                        }
                    } else {
                        Log.d(Common.TAG, "onServicesDiscovered received: " + status);
                    }
                } else {
                    updateBroadcast(RESULT_CONNECTION_FAILED);
                    disconnect();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // On a confirmed write, the head chunk is removed, and if more remain the next one
                // goes out after 70 ms. After a failed write nothing more is sent, so readBT
                // simply times out.
                if(characteristic.equals(txCharacteristic)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        txQueue.poll();
                        if (!txQueue.isEmpty()) {
                            Common.delay(70);
                            writeNextPacket();
                        }
                    }
                }
            }
        };
    }

    private ScanCallback getScanCallback() {
        // Created on first use and stored. Since storing it marks the scan as running, only
        // switchScan should call this.
        if(scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Common.checkScanResult decides which advertisements get forwarded.
                    if(Common.checkScanResult(result)) {
                        updateBroadcast(result.getScanRecord(), result.getDevice().getAddress(), result.getRssi());
                    }
                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (final ScanResult result : results) {
                        if(Common.checkScanResult(result)) {
                            updateBroadcast(result.getScanRecord(), result.getDevice().getAddress(), result.getRssi());
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
        return scanCallback;
    }

    private boolean checkConnectPermission() {
        // Android 12 and later require the BLUETOOTH_CONNECT runtime permission; on earlier
        // versions this is always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkScanPermission() {
        // Same rule for BLUETOOTH_SCAN, which is also required only from Android 12.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands bound clients the running service instance itself.
     */
    public class LocalBinder extends Binder { public BluetoothLeService getService() { return BluetoothLeService.this; } }
 }
