/*
 * Forwards broadcasts from BluetoothLeService to the current MainActivity. Scan batches delivered
 * through a PendingIntent and single scan-callback packets both end in onAdvertisingReceived;
 * state changes go either to onAuthorizationSuccess or to onBluetoothStateChanged. Nothing is done
 * when no activity instance exists.
 */
package com.gardarix.bluetooth;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardarix.Common;
import com.gardarix.activity.MainActivity;
import com.gardarix.data.MyConst.AccessLevel;

import java.util.ArrayList;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) return;

        // On Android O and later, scan results can arrive as a batch list; each result is
        // forwarded only if Common.checkScanResult accepts it.
        if (BluetoothLeService.ACTION_SCAN_INTENT_PACKET.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // pendingIntent packet
        {
            int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
            // An intent without a callback type is not a scan delivery and is ignored.
            if (callbackType == -1) return;

            ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            for (ScanResult result : scanResults)
                if (Common.checkScanResult(result))
                    mainActivity.onAdvertisingReceived(result.getScanRecord().getBytes(), result.getDevice().getAddress(), result.getRssi());
        }
        else if (BluetoothLeService.ACTION_SCAN_CALLBACK_PACKET.equals(action)) // scanCallback packet
            mainActivity.onAdvertisingReceived(intent.getByteArrayExtra(BluetoothLeService.INTENT_DATA),
                    intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS), intent.getIntExtra(BluetoothLeService.INTENT_RSSI, 0));
        else if (BluetoothLeService.ACTION_STATE_CHANGE.equals(action)) // Status change
        {
            // If the state extra is missing, the intent counts as a disconnect.
            int state = intent.getIntExtra(BluetoothLeService.INTENT_BLE_RESULT, BluetoothLeService.RESULT_BLE_DISCONNECTED);

            // Authorization success carries the access level (manager by default) and
            // firmware-compatibility bytes; every other state goes to the generic handler.
            if (state == BluetoothLeService.RESULT_AUTH_SUCCESS)
                mainActivity.onAuthorizationSuccess(intent.getByteExtra(BluetoothLeService.KEY_BLE_ACCESS_LEVEL, AccessLevel.ACCESS_MANAGER),
                    intent.getByteArrayExtra(BluetoothLeService.KEY_BLE_FIRMWARE_COMPATIBILITY));
            else
                mainActivity.onBluetoothStateChanged(state);
        }
    }
}
