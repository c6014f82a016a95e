/*
 * Stand-in for an S7 flow meter unit, a device that no registry serves. It broadcasts to the scans
 * that Robolectric's Bluetooth scanner shadow holds what a unit would: flow parameters (0xF737), fuel used
 * (0xF738), hours of operation (0xF739) and, on a differential unit, the chambers' fuel (0xF752),
 * one of them per advert. Its values follow from the fuel rate set on it; counters grow with time.
 */
package com.gardarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.gardarix.Common;
import com.gardarix.data.MyConst;

public class S7Unit {
    public final String address;
    public final boolean differential;
    public double fuelRate;
    public int temperature = 25;
    public long dtcMask;
    public boolean cheating;
    public boolean interference;
    public int rssi = -60;
    public int battery = 90;

    private final int[] pgns;
    private int next;
    private long lastUpdate = System.currentTimeMillis();
    /** Fuel in 0.001 L and seconds: total, idle, optimal, overload, cheating. */
    private final double[] fuelUsed = new double[5];
    private final double[] hours = new double[5];
    /** Feed, reverse, negative, feed while cheating, reverse while cheating, in 0.001 L. */
    private final double[] chambers = new double[5];
    private double interferenceSeconds;

    public S7Unit(String address, double fuelRate) {
        this.address = address;
        this.fuelRate = fuelRate;
        differential = Common.isDifferential(address);
        pgns = differential ? new int[]{0xF737, 0xF738, 0xF739, 0xF752} : new int[]{0xF737, 0xF738, 0xF739};
    }

    /** The mode that the fuel rate gives within the unit type's range. */
    public byte mode() {
        String serial = Common.getSerialFromMAC(address);
        if (interference) return MyConst.FuelRateMode.INTERFERENCE_MODE;
        if (fuelRate <= 0) return MyConst.FuelRateMode.NO_FUEL_CONSUMPTION_MODE;
        if (fuelRate < Common.getDfmMinFlowRate(serial) * 2.5) return MyConst.FuelRateMode.IDLE_MODE;
        if (fuelRate < Common.getDfmMaxFlowRate(serial) * 0.75) return MyConst.FuelRateMode.OPTIMAL_MODE;
        return MyConst.FuelRateMode.OVERLOAD_MODE;
    }

    private void update() {
        long now = System.currentTimeMillis();
        double seconds = (now - lastUpdate) / 1000.0;
        lastUpdate = now;
        double millilitres = fuelRate * seconds / 3.6;
        byte mode = mode();
        int index = cheating ? 4 : mode <= MyConst.FuelRateMode.OVERLOAD_MODE ? mode + 1 : -1;
        fuelUsed[0] += millilitres;
        hours[0] += seconds;
        if (index > 0) {
            fuelUsed[index] += millilitres;
            hours[index] += seconds;
        }
        if (interference) interferenceSeconds += seconds;
        chambers[0] += 2 * millilitres;
        chambers[1] += millilitres;
        if (cheating) {
            chambers[3] += 2 * millilitres;
            chambers[4] += millilitres;
        }
    }

    /** Sends the next advert of its cycle to the app's running scan. */
    public void advertise() {
        update();
        int pgn = pgns[next++ % pgns.length];
        byte[] payload = new byte[20];
        switch (pgn) {
            case 0xF737: {
                byte mode = mode();
                int raw = (int) Math.round(fuelRate * 20);
                System.arraycopy(Common.toBytes(raw, 2), 0, payload, 0, 2);
                payload[2] = mode;
                System.arraycopy(Common.toBytes(differential ? raw * 2 : raw, 2), 0, payload, 3, 2);
                System.arraycopy(Common.toBytes(differential ? raw : 0, 2), 0, payload, 5, 2);
                payload[7] = (byte) (mode | (mode << 4));
                payload[8] = (byte) (temperature + 40);
                System.arraycopy(Common.toBytes((long) interferenceSeconds, 2), 0, payload, 9, 2);
                System.arraycopy(Common.toBytes(dtcMask, 4), 0, payload, 11, 4);
                System.arraycopy(Common.toBytes(cheating ? 1 : 0, 4), 0, payload, 15, 4);
                payload[19] = (byte) battery;
                break;
            }
            default: {
                double[] values = pgn == 0xF738 ? fuelUsed : pgn == 0xF739 ? hours : chambers;
                for (int i = 0; i < 5; i++) {
                    System.arraycopy(Common.toBytes((long) values[i], 4), 0, payload, i * 4, 4);
                }
            }
        }
        byte[] record = new byte[10 + payload.length];
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (6 + payload.length), MyConst.ADType.AD_MANUFACTURER,
                (byte) 0xFF, (byte) 0xFF, 3, (byte) pgn, (byte) (pgn >> 8)}, 0, record, 0, 10);
        System.arraycopy(payload, 0, record, 10, payload.length);
        send(address, record, rssi);
    }

    static void send(String address, byte[] record, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
