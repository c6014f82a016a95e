package com.gardarix.bluetooth;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardarix.Common;
import com.gardarix.activity.MainActivity;

import java.util.ArrayList;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) return;

        if ("DFM pendingIntent packet".equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // pendingIntent packet
        {
            int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
            if (callbackType == -1) return;

            ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            for (ScanResult result : scanResults)
                if (Common.checkScanResult(result))
                    mainActivity.onAdvertisingReceived(result.getScanRecord().getBytes(), result.getDevice().getAddress(), result.getRssi());
        }
        else if ("DFM scanCallback packet".equals(action)) // scanCallback packet
            mainActivity.onAdvertisingReceived(intent.getByteArrayExtra("IData"),
                    intent.getStringExtra("IAddress"), intent.getIntExtra("IRSSI", 0));
        else if ("DFM Status change".equals(action)) // Status change
        {
            int state = intent.getIntExtra("Status", 0);

            if (state == 12)
                mainActivity.onAuthorizationSuccess(intent.getByteExtra("Access level", (byte) 4), intent.getByteArrayExtra("Firmware compatibility"));
            else
                mainActivity.onBluetoothStateChanged(state);
        }
    }
}
