/*
 * Static helpers for the flow-meter app: little-endian byte packing, request frames with a CRC-16
 * trailer, conversion between MAC addresses and decimal serial numbers, and lookups that read a
 * unit's model from two serial digits. It also wraps one private SharedPreferences file, the app
 * folder, locale switching, toasts, error dialogs, signal and mode colours, event labels and
 * notifications, ISO 8601 period counts for billing, and a raw check of BLE advertisements. The
 * tables declared at the top are the only shared state, and no method here writes to them; each
 * method is static and keeps nothing between calls.
 */
package com.gardarix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.gardarix.data.DB_S6;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.UnitsConverter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the whole app: byte and frame handling of the units' protocol, MAC and serial
 * numbers, stored settings, files, language, messages and events.
 */
public class Common {
    /**
     * Log tag used across the app, for example by BillingManager.
     */
    public static final String TAG = "FlowMonitor";
    /**
     * A shared zero-length array, so callers need not allocate one for "no data".
     */
    public static final byte[] emptyData = new byte[0];
    public static final MyType.TMessageAdv DEFAULT_MESSAGE_ADV = new MyType.TMessageAdv();
    /**
     * The S7 advertisement PGNs: flow parameters, fuel used, hours, chambers and the marine three.
     */
    public static final short[] s7PGNs = {PGN.PGN_S7_FLOW_PARAMETERS, PGN.PGN_S7_FLOW_FUELCONSUMPTION, PGN.PGN_S7_FLOW_HOURS_OPERATION, PGN.PGN_S7_FLOW_FUELCONSUMPTION_DIFF,
            PGN.PGN_S7_FLOW_PARAMETERS_4K, PGN.PGN_S7_FLOW_FUELCONSUMPTION_4K, PGN.PGN_S7_FLOW_HOURS_OPERATION_4K};
    /**
     * Runtime permissions that Android 12 and later require before scanning for and connecting to
     * BLE devices.
     */
    public static final String[] ANDROID_12_BLE_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Start of every serial number. A choice: the code only shows that serials have 13 digits, and
     * the virtual unit's serial 0270001300000 starts with this.
     */
    public static final String LINE_NUMBER = "027000";

    /**
     * Name of the one preferences file that every load and save below reads and writes.
     */
    private static final String SETTINGS = "Settings";

    /**
     * Unit types by the two serial digits after LINE_NUMBER; the first of them tells the kind: 1
     * single, 2 differential, 3 marine. A choice, as is the camera volume of each maximum rate.
     */
    private static final MyType.DFMType[] dfmTypes = {
            new MyType.DFMType("11", "S7 50", 50, 1),
            new MyType.DFMType("12", "S7 100", 100, 2),
            new MyType.DFMType("13", "S7 250", 250, 5),
            new MyType.DFMType("14", "S7 500", 500, 10),
            new MyType.DFMType("21", "S7 100 D", 100, 2),
            new MyType.DFMType("22", "S7 250 D", 250, 5),
            new MyType.DFMType("23", "S7 500 D", 500, 10),
            new MyType.DFMType("31", "S7 250 M", 250, 5),
            new MyType.DFMType("32", "S7 500 M", 500, 10)};
    /**
     * Looked up by the maximum flow rate found in dfmTypes, so a unit's camera volume follows from
     * its serial in two steps.
     */
    private static final MyType.CameraVolume[] cameraVolumes = {
            new MyType.CameraVolume(50, 1000), new MyType.CameraVolume(100, 2000),
            new MyType.CameraVolume(250, 5000), new MyType.CameraVolume(500, 10000)};

    /**
     * Events with their data: each event keeps one datum, listed under the event's own SPN.
     */
    private static final MyType.TEventInfo[] eventInfos = {
            new MyType.TEventInfo(DB_S6.SPN_EVENTS.SPN_FLOW_CHEATING, R.drawable.ic_event_cheating,
                    R.string.eventNameCheating, new int[]{DB_S6.SPN_EVENTS.SPN_FLOW_CHEATING}),
            new MyType.TEventInfo(DB_S6.SPN_EVENTS.SPN_FLOW_INTERFERENCE_OPERATION, R.drawable.ic_event_interference,
                    R.string.eventNameInterference, new int[]{DB_S6.SPN_EVENTS.SPN_FLOW_INTERFERENCE_OPERATION})};
    /**
     * How each event datum is labelled and scaled: a time-type datum is shown as h:m:s, and any
     * other is raw times factor plus offset, handed to the units converter.
     */
    private static final MyType.TSPNInfo[] spnInfos = {
            new MyType.TSPNInfo(DB_S6.SPN_EVENTS.SPN_FLOW_CHEATING, MyType.DataType.TYPE_DEFAULT, 0.001f, 0,
                    R.string.event_dataFuel, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V),
            new MyType.TSPNInfo(DB_S6.SPN_EVENTS.SPN_FLOW_INTERFERENCE_OPERATION, R.string.event_dataDuration)};

    // ---------------------------------------------------------------- bytes (little-endian)

    public static long fromByteArray(byte[] data, int from, int to) {
        // Bytes are combined from the highest index down, so data[to - 1] ends up most
        // significant; for example {0x34, 0x12} with from 0 and to 2 gives 0x1234.
        long value = 0;
        for (int i = to - 1; i >= from; i--) {
            // Masking with 0xFF stops a negative byte from sign-extending over the bits already
            // collected; a range longer than 8 bytes shifts the earliest ones out.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the n lowest bytes of value, least significant first, the reverse of fromByteArray;
     * higher bytes are dropped, so 0x1234 with n = 1 gives {0x34}.
     */
    public static byte[] toBytes(long value, int n) {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static ArrayList<Byte> toBytesList(long value, int n) {
        return bytesAsList(toBytes(value, n));
    }

    public static ArrayList<Byte> bytesAsList(byte[] data) {
        ArrayList<Byte> list = new ArrayList<>(data.length);
        for (byte b : data) {
            list.add(b);
        }
        return list;
    }

    public static byte[] bytesToArray(List<Byte> list) {
        byte[] data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = list.get(i);
        }
        return data;
    }

    /**
     * The hex digits from..to of the text, as one byte.
     */
    public static byte getByteFromString(String text, int from, int to) {
        // Parses the substring as hex and keeps its low 8 bits; for "1A2B" with 2 and 4 the result
        // is 0x2B, and a non-hex character throws NumberFormatException.
        return (byte) Integer.parseInt(text.substring(from, to), 16);
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Formatting a Byte with %X prints its unsigned value, so (byte) 0xFF becomes "FF"
            // rather than a negative number.
            sb.append(String.format("%02X ", b));
        }
        // The trim drops the trailing space; {0x0A, 0xFF} gives "0A FF" and an empty array gives
        // "".
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- frames

    /**
     * 80 addr F1 lenLo lenHi fields crcLo crcHi; the CRC covers every byte before it.
     */
    public static byte[] buildRequest(byte addr, byte[] fields) {
        // Seven bytes of overhead around the fields: start byte, destination, source, two length
        // bytes and two CRC bytes.
        byte[] request = new byte[fields.length + 7];
        request[0] = (byte) 0x80;
        request[1] = addr;
        request[2] = MyConst.Const.SRC_ADDR;
        // The field length is written little-endian in two bytes, so fields longer than 65535
        // bytes would not fit in it.
        System.arraycopy(toBytes(fields.length, 2), 0, request, 3, 2);
        System.arraycopy(fields, 0, request, 5, fields.length);
        // The CRC is taken over everything except the two bytes it will occupy, starting from
        // 0xFFFF, and stored low byte first; a one-byte field list gives an 8-byte frame.
        short crc = Crc16(Arrays.copyOf(request, request.length - 2), (short) 0xFFFF);
        System.arraycopy(toBytes(crc, 2), 0, request, request.length - 2, 2);
        return request;
    }

    public static byte[] buildRequestConnect(byte addr) {
        // A connect request is a frame whose only field is 0x81, so it is 80 addr src 01 00 81
        // followed by the CRC.
        return buildRequest(addr, new byte[]{(byte) 0x81});
    }

    /**
     * CRC-16 with the reflected polynomial 0xA001 (a choice: the units' stand-in uses the same).
     */
    public static short Crc16(byte[] data, short init) {
        // Works in an int masked to 16 bits so the unsigned shifts never pull in the sign of the
        // short start value.
        int crc = init & 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // Each of the 8 steps shifts one bit out on the right and applies the polynomial
                // when that bit was 1.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return (short) crc;
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320 and no final XOR, so calls chain over blocks.
     */
    public static int Crc32(byte[] data, int crc) {
        // There is no inversion at either end, so Crc32(b, Crc32(a, x)) equals the CRC of a
        // followed by b from the same x; any initial or final inversion is up to the caller.
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        return crc;
    }

    // ---------------------------------------------------------------- MAC and serial

    public static String getMACFromBytes(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        // Reads only the first MAC_LENGTH bytes as uppercase hex pairs joined by colons; a shorter
        // array throws.
        for (int i = 0; i < MyConst.Const.MAC_LENGTH; i++) {
            sb.append(String.format("%02X", mac[i])).append(i < MyConst.Const.MAC_LENGTH - 1 ? ":" : "");
        }
        return sb.toString();
    }

    public static byte[] getBytesFromMAC(String mac) {
        // Expects at least MAC_LENGTH colon-separated hex parts; extra parts are ignored and too
        // few throw.
        String[] parts = mac.split(":");
        byte[] bytes = new byte[MyConst.Const.MAC_LENGTH];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * The serial is the MAC read as one number, in SERIAL_LENGTH digits.
     */
    public static String getSerialFromMAC(String mac) {
        return getSerialFromMAC(mac, 0);
    }

    public static String getSerialFromMAC(String mac, long increment) {
        // The colon-free MAC is read as one hexadecimal number; the increment gives the serial of
        // a neighbouring address, for example 00:00:00:00:01:00 with increment 1 becomes 257.
        long number = Long.parseLong(mac.replace(":", ""), 16) + increment;
        // Zero-padded on the left to SERIAL_LENGTH digits; a longer number is printed in full, not
        // cut.
        return String.format(Locale.US, "%0" + MyConst.Const.SERIAL_LENGTH + "d", number);
    }

    public static String getMACFromSerial(String serial) {
        long number = Long.parseLong(serial);
        byte[] mac = new byte[MyConst.Const.MAC_LENGTH];
        // The inverse of getSerialFromMAC: the decimal serial is spread over the bytes from the
        // last one backwards, so the lowest byte lands at the end, and anything above MAC_LENGTH
        // bytes is dropped.
        for (int i = mac.length - 1; i >= 0; i--, number >>= 8) {
            mac[i] = (byte) number;
        }
        return getMACFromBytes(mac);
    }

    public static String getSavedName(Context context, String address) {
        // The stored name is keyed by the MAC string; a unit that was never named shows its serial
        // instead.
        return loadAppSettings(context, address, getSerialFromMAC(address));
    }

    private static String getSubSerial(String serial) {
        int start = LINE_NUMBER.length();
        // Returns the two digits after LINE_NUMBER's length without checking that the serial
        // starts with it; for 0270001300000 it gives "13", and a serial under 8 characters gives
        // "", which matches no table entry.
        return serial.length() >= start + 2 ? serial.substring(start, start + 2) : "";
    }

    private static MyType.DFMType getDfmTypeInfo(String serial) {
        String subSerial = getSubSerial(serial);
        for (MyType.DFMType type : dfmTypes) {
            if (type.subSerial.equals(subSerial)) {
                return type;
            }
        }
        // Null tells the callers below to fall back to the defaults in MyConst.
        return null;
    }

    public static boolean isDifferential(String mac) {
        // Takes a MAC, not a serial, and converts it first; isMarine below takes the serial
        // directly.
        return getSubSerial(getSerialFromMAC(mac)).startsWith("2");
    }

    public static boolean isMarine(String serial) {
        return getSubSerial(serial).startsWith("3");
    }

    public static String getDfmType(String serial) {
        MyType.DFMType type = getDfmTypeInfo(serial);
        return type != null ? type.type : MyConst.Const.sNOT_AVAILABLE;
    }

    public static int getDfmMaxFlowRate(String serial) {
        MyType.DFMType type = getDfmTypeInfo(serial);
        return type != null ? type.max : MyConst.Const.DEFAULT_FUEL_RATE_MAX;
    }

    public static int getDfmMinFlowRate(String serial) {
        MyType.DFMType type = getDfmTypeInfo(serial);
        return type != null ? type.min : MyConst.Const.DEFAULT_FUEL_RATE_MIN;
    }

    public static int getDfmCameraVolume(String serial) {
        // An unknown serial yields DEFAULT_FUEL_RATE_MAX here, which is then matched against the
        // table like any other rate.
        int max = getDfmMaxFlowRate(serial);
        for (MyType.CameraVolume volume : cameraVolumes) {
            if (volume.maxFuelRate == max) {
                return volume.cameraVolume;
            }
        }
        return MyConst.Const.DEFAULT_CAMERA_VOLUME;
    }

    /**
     * An active fault: any bit but the mode bit 24, unless the mask says "not available".
     */
    public static boolean checkDTCStatus(long mask) {
        // A mask at or above NOT_AVAILABLE_BIT32 counts as no fault; otherwise a mask whose only
        // set bit is the manufacturing-mode bit also gives false.
        return mask < MyConst.Const.NOT_AVAILABLE_BIT32 && (mask & ~MyConst.Const.DTC_MANUFACTURING_MODE) != 0;
    }

    /**
     * The text of a fixed-size field, up to its first 0x00 or 0xFF byte.
     */
    public static String getSpnValString(byte[] field) {
        int end = 0;
        // Stops at the first 0x00 or 0xFF byte, the padding of the fixed-size field;
        // {'A','B',0,'C'} gives "AB", and an empty field gives "".
        while (end < field.length && field[end] != 0 && field[end] != (byte) 0xFF) {
            end++;
        }
        return new String(field, 0, end, java.nio.charset.StandardCharsets.US_ASCII).trim();
    }

    // ---------------------------------------------------------------- settings

    private static SharedPreferences getSettings(Context context) {
        // MODE_PRIVATE keeps the file to this app; each call below fetches the same instance by
        // name.
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public static String loadAppSettings(Context context, String key, String defValue) {
        return getSettings(context).getString(key, defValue);
    }

    public static long loadAppSettings(Context context, String key, long defValue) {
        return getSettings(context).getLong(key, defValue);
    }

    public static byte loadAppSettings(Context context, String key, byte defValue) {
        // Bytes are kept as ints, matching saveAppSettings; a key saved with another type makes
        // SharedPreferences throw ClassCastException.
        return (byte) getSettings(context).getInt(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void saveAppSettings(Context context, String key, String value) {
        if (value == null) {
            // apply writes in the background, so a read that follows at once still sees the change
            // in memory.
            getSettings(context).edit().remove(key).apply();
        } else {
            getSettings(context).edit().putString(key, value).apply();
        }
    }

    public static void saveAppSettings(Context context, String key, long value) {
        getSettings(context).edit().putLong(key, value).apply();
    }

    public static void saveAppSettings(Context context, String key, byte value) {
        // The byte is stored sign-extended as an int, and loadAppSettings casts it back, so every
        // byte value survives the round trip.
        getSettings(context).edit().putInt(key, value).apply();
    }

    // ---------------------------------------------------------------- files, language, UI

    /**
     * The app's folder, by the same rule as LogView's log folder.
     */
    public static String getFileLocation(Context context) {
        File folder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the app-specific external folder is used, which needs no storage
            // permission; older versions use a folder named after app_key at the storage root.
            folder = context.getExternalFilesDir(null);
        } else {
            folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_key));
        }
        // Creates the folder if it is missing; the result of mkdirs is not checked.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getDefaultLang() {
        // Only Russian is kept from the device language; every other language falls back to
        // English.
        return "ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "en";
    }

    public static Context changeLang(Context context, String lang) {
        // Copies the configuration so the context passed in is left unchanged; only the returned
        // context uses the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(lang));
        return context.createConfigurationContext(configuration);
    }

    public static void showToast(Context context, int resId, int duration) {
        if (context != null) {
            showToast(context, context.getString(resId), duration);
        }
    }

    public static void showToast(Context context, String text, int duration) {
        if (context != null) {
            Toast.makeText(context, text, duration).show();
        }
    }

    /**
     * Codes 256 to 285 are MyConst.errCodes; 6 is a refused firmware start; others are the unit's
     * own error byte.
     */
    public static void showMessage(Context context, short code) {
        String message;
        if (code >= MyConst.errCodes.ERR_LOAD_DEF_PROFILE && code <= MyConst.errCodes.FW_UPDATE_INTERRUPTED) {
            // The error array is indexed from ERR_LOAD_DEF_PROFILE, so that code shows entry 0 and
            // FW_UPDATE_INTERRUPTED the last one.
            message = context.getResources().getStringArray(R.array.errCodes)[code - MyConst.errCodes.ERR_LOAD_DEF_PROFILE];
        } else if (code == 6) {
            message = context.getString(R.string.err_fwStart);
        } else {
            // Only the low byte is shown, so a code such as 0x1FF, outside both ranges above,
            // appears as 255.
            message = String.format(Locale.US, context.getString(R.string.err_unit), code & 0xFF);
        }
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static String getTimeString(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String sec2h_m_s(Context context, long seconds) {
        // Whole hours, remaining minutes and remaining seconds; 3725 seconds gives 1, 2 and 5.
        return String.format(Locale.US, context.getString(R.string.time_h_m_s), seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Units count time in UTC seconds, which Date shows in the local zone itself, so no offset.
     */
    public static long getTimeOffsetMillis() {
        return 0;
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static void blink(Activity activity, TextView textView) {
        if (textView != null) {
            // Views may only be changed on the UI thread, so the dimming is posted there; the view
            // returns to full opacity after BLINK_TIME.
            activity.runOnUiThread(() -> {
                textView.setAlpha(0.4f);
                textView.postDelayed(() -> textView.setAlpha(1f), MyConst.Const.BLINK_TIME);
            });
        }
    }

    /**
     * Green while the last message is younger than CHECK_TIME, then yellow, orange and red.
     */
    public static int getSignalColor(Date lastSeen) {
        // Green appears twice, so the first period after SIGNAL_GREEN still shows green before the
        // colour starts to change.
        int[] signals = {R.drawable.signal_green, R.drawable.signal_green, R.drawable.signal_yellow,
                R.drawable.signal_orange, R.drawable.signal_red};
        if (lastSeen == null) {
            // A unit never heard from shows red.
            return signals[MyConst.Const.SIGNAL_RED];
        }
        // Counts whole CHECK_TIME periods since the last message; a timestamp in the future gives
        // a negative count, which is clamped to zero below.
        long periods = (new Date().getTime() - lastSeen.getTime()) / MyConst.Const.CHECK_TIME;
        // Each elapsed period moves one step along the array, and the step is capped at SIGNAL_RED
        // so a long silence stays red.
        return signals[(int) Math.min(MyConst.Const.SIGNAL_GREEN + Math.max(periods, 0), MyConst.Const.SIGNAL_RED)];
    }

    public static int getModeColor(byte mode) {
        // Colours are ARGB ints with full alpha; cheat, interference and error share the same red,
        // and an unknown mode is white.
        switch (mode) {
            case MyConst.FuelRateMode.IDLE_MODE:
                return 0xFFFFEB3B;
            case MyConst.FuelRateMode.OPTIMAL_MODE:
                return 0xFF4CAF50;
            case MyConst.FuelRateMode.OVERLOAD_MODE:
                return 0xFFFF9800;
            case MyConst.FuelRateMode.NEGATIVE_MODE:
                return 0xFF1F8EF1;
            case MyConst.FuelRateMode.CHEAT_MODE:
            case MyConst.FuelRateMode.INTERFERENCE_MODE:
            case MyConst.FuelRateMode.ERROR:
                return 0xFFE53935;
            case MyConst.FuelRateMode.NO_FUEL_CONSUMPTION_MODE:
                return 0xFF9E9E9E;
            default:
                return 0xFFFFFFFF;
        }
    }

    // ---------------------------------------------------------------- events

    private static MyType.TEventInfo getEventInfo(int spn) {
        // A linear search of the small table; an SPN not listed gives null, which the callers turn
        // into the unknown name and the red icon.
        for (MyType.TEventInfo info : eventInfos) {
            if (info.spn == spn) {
                return info;
            }
        }
        return null;
    }

    private static MyType.TSPNInfo getSPNInfo(int spn) {
        for (MyType.TSPNInfo info : spnInfos) {
            if (info.spn == spn) {
                return info;
            }
        }
        return null;
    }

    public static String getStringEventName(int spn, Context context) {
        MyType.TEventInfo info = getEventInfo(spn);
        return context.getString(info != null ? info.nameId : R.string.unknownError);
    }

    public static int getEventIcon(int spn) {
        MyType.TEventInfo info = getEventInfo(spn);
        return info != null ? info.icon : R.drawable.signal_red;
    }

    public static String getEventSensorName(Context context, String address) {
        return getSavedName(context, address);
    }

    /**
     * Row 0 holds the data names and row 1 their values.
     */
    public static String[][] getStringTableEventData(int spn, long[] data, Context context, UnitsConverter converter) {
        MyType.TEventInfo info = getEventInfo(spn);
        // An unknown event or null data gives a 2 by 0 table; otherwise only as many data as both
        // the event's list and the array hold are shown.
        int count = (info == null || data == null) ? 0 : Math.min(info.spnData.length, data.length);
        String[][] table = new String[2][count];
        for (int i = 0; i < count; i++) {
            MyType.TSPNInfo spnInfo = getSPNInfo(info.spnData[i]);
            table[0][i] = context.getString(spnInfo.nameId);
            // A non-time datum is scaled before conversion: with factor 0.001 and offset 0, raw
            // 1500 is passed on as 1.5 in the SPN's unit type and subtype.
            table[1][i] = spnInfo.dataType == MyType.DataType.TYPE_TIME ? sec2h_m_s(context, data[i])
                    : converter.getCalculatedValue(data[i] * spnInfo.factor + spnInfo.offset, spnInfo.unitType, spnInfo.unitSubtype, true);
        }
        return table;
    }

    public static String getStringEventData(int spn, long[] data, Context context, UnitsConverter converter) {
        String[][] table = getStringTableEventData(spn, data, context, converter);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < table[0].length; i++) {
            // Joins the rows as "name: value" lines separated by newlines; an empty table gives
            // "".
            sb.append(i > 0 ? "\n" : "").append(table[0][i]).append(": ").append(table[1][i]);
        }
        return sb.toString();
    }

    public static void showNotification(Context context, String title, String sensorName, String message, int iconRes, int spn) {
        // The channel is ensured on every call, before the builder needs its id.
        String channel = createNotificationChannel(context, context.getString(R.string.events_events));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(message.isEmpty() ? sensorName : sensorName + ": " + message)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(spn, builder.build());
    }

    /**
     * The channel's id is its name.
     */
    public static String createNotificationChannel(Context context, String name) {
        // Channels exist only from Android 8 on; below that the name is still returned, and the
        // compat builder does not use it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return name;
    }

    // ---------------------------------------------------------------- billing periods

    private static final Pattern ISO8601 = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    /**
     * Returns years, months, weeks and days in that order; a null, a period with a time part such
     * as PT1H, or any text that does not match gives all zeros.
     */
    private static int[] parseISO8601(String period) {
        int[] parts = new int[4];
        Matcher matcher = ISO8601.matcher(period == null ? "" : period);
        if (matcher.matches()) {
            for (int i = 0; i < 4; i++) {
                parts[i] = matcher.group(i + 1) != null ? Integer.parseInt(matcher.group(i + 1)) : 0;
            }
        }
        return parts;
    }

    /**
     * Days of a period given in days or weeks, as free trials are.
     */
    public static int getISO8601DaysCount(String period) {
        int[] parts = parseISO8601(period);
        // Years and months are ignored, so P1W gives 7 and P1M2W gives 14.
        return parts[2] * 7 + parts[3];
    }

    public static int getISO8601MonthCount(String period) {
        int[] parts = parseISO8601(period);
        // Weeks and days are ignored, so P1Y gives 12 and P2W gives 0.
        return parts[0] * 12 + parts[1];
    }

    // ---------------------------------------------------------------- scanning

    /**
     * Lets through S7 adverts (manufacturer data after the flags) and S6 adverts (a local name).
     */
    public static boolean checkScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return false;
        }
        byte[] data = record.getBytes();
        // Index 4 is the type byte of the second AD structure when the first is a three-byte flags
        // structure; manufacturer data also needs at least 10 bytes, and a record that does not
        // begin with such flags is refused.
        return data != null && ((data.length >= 10 && data[4] == MyConst.ADType.AD_MANUFACTURER)
                || (data.length > 4 && (data[4] == MyConst.ADType.AD_COMPLETE_LOCAL_NAME
                || data[4] == MyConst.ADType.AD_SHORTENED_LOCAL_NAME)));
    }

    /**
     * No filter: checkScanResult sorts the results.
     */
    public static List<ScanFilter> getScanFilters() {
        // An empty list asks the system for every advertisement; checkScanResult then sorts them.
        return new ArrayList<>();
    }

    public static void delay(int ms) {
        try {
            // An interrupt ends the wait early and is not passed on to the caller.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
