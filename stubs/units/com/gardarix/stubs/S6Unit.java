/*
 * Stand-in for an S6 unit, a device that no registry serves. It advertises its name, as a complete
 * local name in service mode or a shortened one in bootloader mode, to the scans that Robolectric's
 * Bluetooth scanner shadow holds.
 */
package com.gardarix.stubs;

import com.gardarix.data.MyConst;

import java.nio.charset.StandardCharsets;

public class S6Unit {
    public final String address;
    public boolean bootloader;
    public int rssi = -70;

    public S6Unit(String address) {
        this.address = address;
    }

    public void advertise() {
        byte[] name = "S6".getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (1 + name.length),
                bootloader ? MyConst.ADType.AD_SHORTENED_LOCAL_NAME : MyConst.ADType.AD_COMPLETE_LOCAL_NAME}, 0, record, 0, 5);
        System.arraycopy(name, 0, record, 5, name.length);
        S7Unit.send(address, record, rssi);
    }
}
