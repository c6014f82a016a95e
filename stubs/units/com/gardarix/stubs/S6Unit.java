/*
 * Stand-in for an S6 unit, a device that no registry serves. It advertises its name, as a complete
 * local name in service mode or a shortened one in bootloader mode, to the scans that Robolectric's
 * Bluetooth scanner shadow holds. Over a GATT link made through Robolectric's Bluetooth shadows it
 * answers the app's requests from its own state: start and stop of communication, security access
 * with a seed it makes, PGN reads and writes from its table, tester present and firmware download,
 * and the switch to its bootloader.
 */
package com.gardarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.gardarix.Common;
import com.gardarix.data.MyConst;
import com.gardarix.data.MyType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Connections to its address reach accept, which wraps the app's GATT callback so each
 * characteristic write goes first to received, and clears any access level and pending request.
 * received gathers packets until the frame holds the length in bytes 3 and 4 plus seven bytes,
 * ignores frames to another address or whose last two bytes differ from Common.Crc16 of the rest,
 * and sends what answer picks by the first payload byte in 20-byte notifications. A seed serves
 * one key attempt; the level won gates PGN reads and writes and, outside the bootloader, firmware
 * download; announcing length 0 enters the bootloader and drops the link.
 */
public class S6Unit {
    private static final UUID SERVICE = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    private static final UUID RX = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    private static final UUID TX = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Any answer from 4 to 253 to a login says the password is wrong. */
    private static final byte WRONG_PASSWORD = 0x0F;

    public final String address;
    public final byte unitAddress = 0x6F;
    public boolean bootloader;
    public int rssi = -70;
    /** A unit that stops answering. */
    public boolean silent;
    public boolean failsDiscovery;
    public String pin = "1234";
    public int login = 7;
    public String password = "abc123";
    public final Map<Integer, byte[]> pgns = new HashMap<>();
    /** The firmware bytes of the last download whose length and CRC were right. */
    public byte[] installedFirmware;

    private final Random random = new Random();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private byte[] seed;
    private int accessLevel = -1;
    private long announced;
    private int crc;
    private ByteArrayOutputStream firmware;

    public S6Unit(String address, int line, int fwID) {
        this.address = address;
        pgns.put(0xF64C, new byte[]{(byte) line, (byte) (line >> 8), (byte) fwID, (byte) (fwID >> 8), -1, -1, -1, -1});
        MyType.TPGN_UNIT_PASSPORT passport = new MyType.TPGN_UNIT_PASSPORT();
        passport.line = text("S6 line", 16);
        passport.brand = text("Brand", 16);
        passport.model = text("S6 model", 16);
        passport.serial_number = text(Common.getSerialFromMAC(address), 16);
        passport.firmware_version = text("1.2.3", 8);
        passport.manufacture_date = 1700000000L;
        passport.S6_unit_address = unitAddress;
        pgns.put(0xF613, passport.getPGNDataBytes());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::accept);
    }

    private static byte[] text(String value, int size) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), size);
    }

    public void advertise() {
        byte[] name = "S6".getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (1 + name.length),
                bootloader ? MyConst.ADType.AD_SHORTENED_LOCAL_NAME : MyConst.ADType.AD_COMPLETE_LOCAL_NAME}, 0, record, 0, 5);
        System.arraycopy(name, 0, record, 5, name.length);
        S7Unit.send(address, record, rssi);
    }

    /** The unit's reply frame: 80 F1 addr lenLo lenHi payload crcLo crcHi. */
    public static byte[] reply(byte addr, byte... payload) {
        byte[] frame = Common.buildRequest(addr, payload);
        frame[1] = MyConst.Const.SRC_ADDR;
        frame[2] = addr;
        short crc = Common.Crc16(Arrays.copyOf(frame, frame.length - 2), (short) 0xFFFF);
        System.arraycopy(Common.toBytes(crc, 2), 0, frame, frame.length - 2, 2);
        return frame;
    }

    /** A new GATT link from the app: the unit offers its service and connects. */
    private synchronized void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        BluetoothGattCallback link = app;
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                link.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                link.onServicesDiscovered(g, failsDiscovery ? BluetoothGatt.GATT_FAILURE : status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                link.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                received(g, characteristic.getValue());
                link.onCharacteristicWrite(g, characteristic, status);
            }
        });
        accessLevel = -1;
        request.reset();
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    /** Collects the written packets into a frame and answers it, in notifications of 20 bytes. */
    private synchronized void received(BluetoothGatt from, byte[] packet) {
        if (from != gatt) return;
        request.write(packet, 0, packet.length);
        byte[] frame = request.toByteArray();
        if (frame.length < 5 || frame.length < Common.fromByteArray(frame, 3, 5) + 7) return;
        request.reset();
        short crc = Common.Crc16(Arrays.copyOf(frame, frame.length - 2), (short) 0xFFFF);
        if (silent || frame[0] != (byte) 0x80 || frame[1] != unitAddress || (short) Common.fromByteArray(frame, frame.length - 2, frame.length) != crc) {
            return;
        }
        byte[] answer = reply(unitAddress, answer(Arrays.copyOfRange(frame, 5, frame.length - 2)));
        for (int i = 0; i < answer.length; i += 20) {
            rx.setValue(Arrays.copyOfRange(answer, i, Math.min(i + 20, answer.length)));
            app.onCharacteristicChanged(from, rx);
        }
    }

    private byte[] answer(byte[] q) {
        switch (q[0] & 0xFF) {
            case 0x81:
                return new byte[]{(byte) 0xC1, (byte) 0xEA, (byte) 0x8F};
            case 0x82:
                accessLevel = -1;
                return new byte[]{(byte) 0xC2};
            case 0x3E:
                return new byte[]{0x7E};
            case 0x27:
                return securityAccess(q);
            case 0x21:
            case 0x3B:
                return pgn(q);
            case 0x36:
                return firmware(q);
            default:
                return new byte[]{0x7F, q[0], 0x11};
        }
    }

    private byte[] securityAccess(byte[] q) {
        if (q[1] == (byte) 0x81) {
            seed = new byte[6];
            random.nextBytes(seed);
            byte[] answer = new byte[8];
            answer[0] = 0x67;
            answer[1] = (byte) 0x81;
            System.arraycopy(seed, 0, answer, 2, 6);
            return answer;
        }
        byte level = WRONG_PASSWORD;
        if (seed != null && q[1] == (byte) 0x82 && q.length == 10) {
            int loginNumber = ((q[2] ^ seed[0]) & 0xFF) | ((q[3] ^ seed[1]) & 0xFF) << 8;
            byte[] typed = new byte[6];
            for (int i = 0; i < 6; i++) typed[i] = (byte) (q[i + 4] ^ seed[i]);
            if (loginNumber == login && Arrays.equals(typed, password.getBytes(StandardCharsets.US_ASCII))) {
                level = MyConst.AccessLevel.ACCESS_SERVICE_CENTER;
            }
        } else if (seed != null && q[1] == (byte) 0x83 && q.length == 6) {
            boolean right = true;
            for (int i = 0; i < 4; i++) right &= (q[i + 2] ^ seed[i]) == pin.charAt(i) - '0';
            if (right) level = MyConst.AccessLevel.ACCESS_INSTALLER;
        }
        seed = null;
        accessLevel = level < 4 ? level : -1;
        return new byte[]{0x67, q[1], level};
    }

    private byte[] pgn(byte[] q) {
        int pgn = (int) Common.fromByteArray(q, 3, 5);
        byte[] data = pgns.get(pgn);
        if (accessLevel < 0 || data == null) {
            return new byte[]{0x7F, q[0], 0x31, q[3], q[4]};
        }
        if (q[0] == 0x3B) {
            pgns.put(pgn, Arrays.copyOfRange(q, 5, q.length));
            return new byte[]{0x7B, (byte) 0xFA, 0x01, q[3], q[4]};
        }
        byte[] answer = Arrays.copyOf(new byte[]{0x61, (byte) 0xFA, 0x01, q[3], q[4]}, 5 + data.length);
        System.arraycopy(data, 0, answer, 5, data.length);
        return answer;
    }

    /** Start with the length (0 switches to the bootloader), 263-byte blocks, stop with the CRC. */
    private byte[] firmware(byte[] q) {
        if (accessLevel < 0 && !bootloader) {
            return new byte[]{0x7F, 0x36, 0x33};
        }
        switch (q[1]) {
            case 1:
                announced = Common.fromByteArray(q, 2, 6);
                if (announced == 0) {
                    bootloader = true;
                    new Handler(Looper.getMainLooper()).post(gatt::disconnect);
                    gatt = null;
                } else {
                    firmware = new ByteArrayOutputStream();
                    crc = 0xFFFFFFFF;
                }
                return new byte[]{0x76, 1};
            case 2:
                if (firmware == null || q.length != 2 + 263) return new byte[]{0x7F, 0x36, 0x31};
                byte[] block = Arrays.copyOfRange(q, 2, q.length);
                firmware.write(block, 0, block.length);
                crc = Common.Crc32(block, crc);
                return new byte[]{0x76, 2};
            case 4:
                int size = firmware == null ? -1 : firmware.size();
                if (size < announced || size - announced >= 263 || (int) Common.fromByteArray(q, 2, 6) != crc) {
                    return new byte[]{0x7F, 0x36, 0x72};
                }
                installedFirmware = Arrays.copyOf(firmware.toByteArray(), (int) announced);
                firmware = null;
                return new byte[]{0x76, 4};
            default:
                return new byte[]{0x7F, 0x36, 0x12};
        }
    }
}
