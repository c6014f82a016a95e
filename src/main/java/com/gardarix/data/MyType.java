/*
 * Holds the record types that move data between fixed-layout byte arrays and plain fields, along
 * with simple holders for messages, scan results, events and lookup entries. Each TPGN subclass
 * sets dataSize in its constructor. Its setPGNDataBytes accepts only an array of exactly that
 * length and unpacks fixed offsets through Common.fromByteArray. Its getPGNDataBytes packs the
 * fields back at the same offsets into a new array of that length, and setDefault loads starting
 * values. The flow parameter classes decode a fixed-length array once, in their constructors.
 */
package com.gardarix.data;

import com.gardarix.Common;
import com.gardarix.data.MyConst.Const;
import com.gardarix.myclasses.TPGN;

import java.util.Arrays;
import java.util.Date;

public class MyType {

    /**
     * data starts as the shared Common.emptyData array rather than null, so readers can take its
     * length before a payload is assigned.
     */
    public static class InputResponse {
        public short pgn;
        public byte result;
        public byte[] data = Common.emptyData;
    }

    /**
     * Layout is one count byte followed by ten 6-byte address slots, so dataSize 61 is 1 + 10 * 6.
     */
    public static class TPGN_SUM_CONFIG extends TPGN {
        public byte count;
        public byte[][] addresses;

        public TPGN_SUM_CONFIG() {
            super();
            // The ten rows match the ten slots in the payload; serialization touches only the
            // first count rows.
            addresses = new byte[10][6];
            dataSize = 61;
        }
        @Override
        public void setDefault() {
            // Only count is reset; old address bytes remain in the array but are neither read nor
            // written while count is 0.
            count = 0;
        }
        @Override
        public boolean setPGNDataBytes(byte[] data) {
            if (data.length == dataSize) {
                count = data[0];
                // Entry i is read from offset i*6+1; for example, entry 2 comes from bytes 13 to
                // 18.
                for (int i = 0; i < count; i++) {
                    System.arraycopy(data, i*6+1, addresses[i], 0, 6);
                }
                return true;
            }
            return false;
        }
        @Override
        public byte[] getPGNDataBytes() {
            byte[] data = new byte[dataSize];
            data[0] = count;
            // Slots past count are left as the zeros of the new array.
            for (int i = 0; i < count; i++) {
                System.arraycopy(addresses[i], 0, data, i*6+1, 6);
            }
            return data;
        }
    }


    /**
     * Layout: four 16-byte fields at offsets 0, 16, 32 and 48, an 8-byte firmware field at 64, a
     * 4-byte date at 72 and one address byte at 76, for 77 bytes in all.
     */
    public static class TPGN_UNIT_PASSPORT extends TPGN {
        public byte[] line = new byte[16];
        public byte[] brand = new byte[16];
        public byte[] model = new byte[16];
        public byte[] serial_number = new byte[16];
        public byte[] firmware_version = new byte[8];
        public long manufacture_date;
        public byte S6_unit_address;

        public TPGN_UNIT_PASSPORT() {
            super();
            dataSize = 77;
        }

        @Override
        public boolean setPGNDataBytes(byte[] data) {
            if (data.length == dataSize) {
                // copyOfRange assigns new arrays, so any array taken from these fields earlier
                // does not see the update.
                line = Arrays.copyOfRange(data, 0, 16);
                brand = Arrays.copyOfRange(data, 16, 32);
                model = Arrays.copyOfRange(data, 32, 48);
                serial_number = Arrays.copyOfRange(data, 48, 64);
                firmware_version = Arrays.copyOfRange(data, 64, 72);
                // The (int) cast keeps only the low 32 bits of the decoded value before it widens
                // back to long.
                manufacture_date = (int)Common.fromByteArray(data, 72, 76);
                S6_unit_address = data[76];
                return true;
            }
            return false;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] data = new byte[dataSize];
            System.arraycopy(line, 0, data, 0, 16);
            System.arraycopy(brand, 0, data, 16, 16);
            System.arraycopy(model, 0, data, 32, 16);
            System.arraycopy(serial_number, 0, data, 48, 16);
            System.arraycopy(firmware_version, 0, data, 64, 8);
            // The long date is packed back into the same 4 bytes at offset 72 that setPGNDataBytes
            // reads.
            System.arraycopy(Common.toBytes(manufacture_date, 4), 0, data, 72, 4);
            data[76] = S6_unit_address;
            return data;
        }

        @Override
        public void setDefault() { }
    }

    /**
     * Layout: fuelRate in bytes 0 to 1, fuelEconomy in bytes 2 to 3, and four reserve bytes in 4
     * to 7.
     */
    public static class TPGN_AVERAGE_DATA extends TPGN {
        public int fuelRate;
        public int  fuelEconomy;
        /**
         * Starts as 0xFF bytes, and setPGNDataBytes overwrites it with the received bytes, so
         * whatever arrives in bytes 4 to 7 is written back unchanged.
         */
        private final byte[] reserve = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};

        public TPGN_AVERAGE_DATA() {
            super();
            dataSize = 8;
        }
        @Override
        public void setDefault() {
            fuelRate = 0xFFFF;
            fuelEconomy = 250;
        }

        @Override
        public boolean setPGNDataBytes(byte[] data) {
            if (data.length == dataSize) {
                fuelRate = (int)Common.fromByteArray(data, 0, 2);
                fuelEconomy = (int)Common.fromByteArray(data, 2, 4);
                System.arraycopy(data, 4, reserve, 0, 4);
                return true;
            }
            return false;
        }
        @Override
        public byte[] getPGNDataBytes() {
            byte[] data = new byte[dataSize];
            System.arraycopy(Common.toBytes(fuelRate, 2), 0, data, 0, 2);
            System.arraycopy(Common.toBytes(fuelEconomy, 2), 0, data, 2, 2);
            System.arraycopy(reserve, 0, data, 4, 4);
            return data;
        }

    }

    /**
     * Layout: K in bytes 0 to 1, B in bytes 2 to 3, byte 4 packing temperatureCompensation in its
     * low two bits and reserve0 in its upper six, and reserve1 in bytes 5 to 7.
     */
    public static class TPGN_FLOW_FUEL_CONSUMPTION_FACTORS extends TPGN {
        int correctionCoefficientK;
        int correctionCoefficientB;
        byte temperatureCompensation;
        byte reserve0;
        byte[] reserve1 = new byte[3];

        public TPGN_FLOW_FUEL_CONSUMPTION_FACTORS() {
            super();
            dataSize = 8;
        }
        @Override
        public void setDefault() {
            correctionCoefficientK = 32000;
            correctionCoefficientB = 1000;
            temperatureCompensation = 0;
            // 0xFF & 0x3F is 0x3F, six set bits; shifted left by 2 on packing with
            // temperatureCompensation 0, it makes byte 4 equal 0xFC.
            reserve0 = 0xFF & 0x3F;
            reserve1[reserve1.length-3] = (byte)0xFF;
            reserve1[reserve1.length-2] = (byte)0xFF;
            reserve1[reserve1.length-1] = (byte)0xFF;
        }
        @Override
        public boolean setPGNDataBytes(byte[] data) {
            if (data.length == dataSize) {
                correctionCoefficientK = (int)(Common.fromByteArray(data, 0, 2));
                correctionCoefficientB = (int)(Common.fromByteArray(data, 2, 4));
                temperatureCompensation = (byte)(0x03 & data[4]);
                // The shift is arithmetic on a signed byte, so 0xFC (-4) gives reserve0 = -1. On
                // packing, -1 << 2 has low byte 0xFC, and the (byte) cast drops the extra high
                // bits, so byte 4 round-trips.
                reserve0 = (byte)(data[4] >> 2);
                System.arraycopy(data, 5, reserve1, 0, reserve1.length);
                return true;
            }
            return false;
        }
        @Override
        public byte[] getPGNDataBytes() {
            byte[] data = new byte[dataSize];
            System.arraycopy(Common.toBytes(correctionCoefficientK, 2), 0, data, 0, 2);
            System.arraycopy(Common.toBytes(correctionCoefficientB, 2), 0, data, 2, 2);
            // & binds tighter than |, so this reads (0x03 & temperatureCompensation) | (reserve0
            // << 2).
            data[4] = (byte) (0x03 & temperatureCompensation | (reserve0 << 2));
            System.arraycopy(reserve1, 0, data, 5, reserve1.length);
            return data;
        }
    }

    /**
     * Layout: byte 0 holds the master flag in bits 0 to 1, calculationMode in bits 2 to 3 and
     * reserve0 in bits 4 to 7; bytes 1 to 6 are the slave address, bytes 7 to 8 the coefficient,
     * byte 9 hydraCompensator and bytes 10 to 12 reserve.
     */
    public static class TPGN_FLOW_DIFF_OPERATION_MODE extends TPGN {
        public boolean masterMode;
        public byte calculationMode;
        private byte reserve0;
        public byte[] slaveAddress = new byte[6];
        /**
         * Text form of slaveAddress, kept in step only by setDefault and setPGNDataBytes;
         * getPGNDataBytes writes slaveAddress alone, so a change made only to address is not sent.
         */
        public String address;
        public short diffCorrectionCoefficient;
        public short  hydraCompensator;
        private final byte[] reserve1 = new byte[3];

        public TPGN_FLOW_DIFF_OPERATION_MODE() {
            super();
            dataSize = 13;
        }
        @Override
        public void setDefault() {
            masterMode = false;
            // The assignment inside the call sets address to Const.ADDRESS_DEFAULT and derives
            // slaveAddress from that same value, so the two agree.
            slaveAddress = Common.getBytesFromMAC(address = Const.ADDRESS_DEFAULT);
            diffCorrectionCoefficient = 1000;
            hydraCompensator = 5;
            reserve1[0] = reserve1[1] = reserve1[2] = (byte)0xFF;
        }
        @Override
        public boolean setPGNDataBytes(byte[] data) {
            if (data.length == dataSize) {
                // The flag is true only when the low two bits equal exactly 1; values 2 and 3 read
                // as false and are written back as 0.
                masterMode = ((0x03 & data[0]) == 0x01);
                calculationMode = (byte)(3 & (data[0] >> 2));
                // Masking to four bits keeps reserve0 << 4 inside byte 0 on packing.
                reserve0 = (byte)(0x0F & (data[0] >> 4));
                System.arraycopy(data, 1, slaveAddress, 0, 6);
                address = Common.getMACFromBytes(slaveAddress);
                diffCorrectionCoefficient = (short)(Common.fromByteArray(data, 7, 9));
                // hydraCompensator is a single byte at offset 9; packing casts it to byte, so only
                // its low 8 bits are sent.
                hydraCompensator = (short)(Common.fromByteArray(data, 9, 10));
                System.arraycopy(data, 10, reserve1, 0, reserve1.length);
                return true;
            }
            return false;
        }
        @Override
        public byte[] getPGNDataBytes() {
            byte[] data = new byte[dataSize];
            // Example: masterMode true, calculationMode 2 and reserve0 0x0F give 0xF0 | 0x08 |
            // 0x01 = 0xF9.
            data[0] = (byte) ((reserve0 << 4) | (0x03 & calculationMode) << 2 | (0x03 & (masterMode ? 1 : 0)));
            System.arraycopy(slaveAddress, 0, data, 1, 6);
            System.arraycopy(Common.toBytes(diffCorrectionCoefficient, 2), 0, data, 7, 2);
            data[9] = (byte)hydraCompensator;
            System.arraycopy(reserve1, 0, data, 10, reserve1.length);
            return data;
        }
    }
    /**
     * Layout is a 4-byte mask followed by 32 four-byte thresholds, 132 bytes in all.
     */
    public static class TPGN_EVENTS_CONFIG extends TPGN {
        public long eventsDetectMask;
        public final long[] threshold = new long[32];

        public TPGN_EVENTS_CONFIG() {
            super();
            dataSize = 4 + 4 * 32;
        }
        @Override
        public void setDefault() {
            eventsDetectMask = 0;
            // Only the first two thresholds are reset; entries 2 to 31 keep their previous values.
            threshold[0] = Const.NOT_VALID;
            threshold[1] = Const.NOT_VALID;
        }
        @Override
        public boolean setPGNDataBytes(byte[] data) {
            if (data.length == dataSize) {
                int dataIndex = 0;
                eventsDetectMask = Common.fromByteArray(data, dataIndex, dataIndex+4);
                dataIndex += 4;
                for (int i = 0; i < 32; i++) {
                    // Threshold i sits at offset 4 + 4*i; for example, i = 31 uses bytes 128 to
                    // 131.
                    threshold[i] = Common.fromByteArray(data, dataIndex, dataIndex+4);
                    dataIndex += 4;
                }
                return true;
            }
            return false;
        }
        @Override
        public byte[] getPGNDataBytes() {
            byte[] data = new byte[dataSize];
            int dataIndex = 0;
            System.arraycopy(Common.toBytes(eventsDetectMask, 4), 0, data, dataIndex, 4);
            dataIndex += 4;
            for (int i = 0; i < 32; i++) {
                System.arraycopy(Common.toBytes(threshold[i], 4), 0, data, dataIndex, 4);
                dataIndex += 4;
            }
            return data;
        }
    }
    /**
     * Holds three 6-byte ModeLimits entries (18 bytes). The default borders come from flow-rate
     * bounds looked up by serial.
     */
    public static class TPGN_FLOW_FUEL_RATE_MODE_BORDERS extends TPGN {
        private final int minFlowRate;
        private final int maxFlowRate;
        public final ModeLimits[] limits;
        private final int limitsCount = 3;

        public TPGN_FLOW_FUEL_RATE_MODE_BORDERS(String serial) {
            super();
            limits = new ModeLimits[limitsCount];
            // The bounds are read once here and then reused on every setDefault call.
            minFlowRate = Common.getDfmMinFlowRate(serial);
            maxFlowRate = Common.getDfmMaxFlowRate(serial);

            for (int i = 0; i < limitsCount; i++) {
                limits[i] = new ModeLimits();
            }
            dataSize = limitsCount * ModeLimits.size;
        }
        @Override
        public void setDefault() {
            for (int i = 0; i < limitsCount; i++) {
                limits[i].setLimits(minFlowRate, maxFlowRate);
            }
        }
        @Override
        public boolean setPGNDataBytes(byte[] data) {
            if (data.length == dataSize) {
                byte dataIndex = 0;
                for (int i = 0; i < limits.length; i++) {
                    // Java evaluates arguments left to right, so the start offset is the old
                    // dataIndex and the end is the updated one; for example, i = 1 copies bytes 6
                    // to 12. A byte index suffices because the offsets stop at 18.
                    limits[i].setData(Arrays.copyOfRange(data, dataIndex, dataIndex+=ModeLimits.size));
                }
                return true;
            }
            return false;
        }
        @Override
        public byte[] getPGNDataBytes() {
            byte[] data = new byte[dataSize];
            byte tempIndex = 0;
            for (int i = 0; i < limits.length; i++) {
                // Entry i lands at offset i*6, the same slices setPGNDataBytes reads.
                System.arraycopy(limits[i].getData(), 0, data, tempIndex, ModeLimits.size);
                tempIndex += ModeLimits.size;
            }
            return data;
        }
    }
    /**
     * Three 2-byte borders (idle, optimal, overload), 6 bytes in total, packed in that order.
     */
    public static class ModeLimits {
        public int  idleBorderMode;
        public int  optimalBorderMode;
        public int  overloadBorderMode;
        public static final int size = 6;
        public ModeLimits() {
            // Const defaults give each entry values before any setDefault call.
            setLimits(Const.DEFAULT_FUEL_RATE_MIN, Const.DEFAULT_FUEL_RATE_MAX);
        }
        /**
         * Both bounds are divided by 0.05 (times 20) and truncated, then idle takes 2.5 times the
         * min units and optimal takes 75% of the max units. For example, min 10 and max 100 give
         * minL 200 and maxL 2000, so the borders are 500, 1500 and 2000.
         */
        public void setLimits(int min, int max) {
            int maxL = (int)(max/0.05);
            int minL = (int)(min/0.05);
            idleBorderMode = (int)(minL*2.5);
            optimalBorderMode = (int)(maxL*0.75);
            overloadBorderMode = maxL;
        }
        public byte[] getData() {
            byte[] data = new byte[size];
            System.arraycopy(Common.toBytes(idleBorderMode, 2), 0, data, 0, 2);
            System.arraycopy(Common.toBytes(optimalBorderMode, 2), 0, data, 2, 2);
            System.arraycopy(Common.toBytes(overloadBorderMode, 2), 0, data, 4, 2);
            return data;
        }
        public void setData(byte[] data) {
            // An array of any other length is ignored silently and the previous borders remain.
            if (data.length == size) {
                idleBorderMode = (int)Common.fromByteArray(data, 0,2);
                optimalBorderMode = (int)Common.fromByteArray(data, 2, 4);
                overloadBorderMode = (int)Common.fromByteArray(data, 4, 6);
            }
        }
    }

    /**
     * Each mode's fuel total is paired with an hours total; interference has an hours counter
     * only.
     */
    public static class TCounters {
        public long fuelConsumption,         hoursOfOperations;
        public long fuelConsumptionIdle,     hoursOfOperationsIdle;
        public long fuelConsumptionOptimal,  hoursOfOperationsOptimal;
        public long fuelConsumptionOverload, hoursOfOperationsOverload;
        public long fuelConsumptionNegative, hoursOfOperationsNegative;
        public long fuelConsumptionCheat, hoursOfOperationsCheat;
        public long hoursOfOperationsInterference;

        public byte mode;
        public int fuelRate;
    }
    public static class DfmFlowParameters {
        public int fuelRate;
        public byte  mode;
        public int fuelRateFeed;
        public int fuelRateReverse;
        public byte  modeFeed;
        public byte  modeReverse;
        public short temperature;
        public int interferenceTime;
        public long dtcMask;
        public long eventsMask;
        public byte  batteryLevel;

        /**
         * Decodes only an array of exactly 20 bytes; any other length leaves every field at zero.
         */
        public DfmFlowParameters(byte[] data) {
            if (data.length == 20) {
                fuelRate = (int)Common.fromByteArray(data, 0, 2);
                // Only the low nibble of byte 2 is the mode.
                mode = (byte)(0x0F & data[2]);
                fuelRateFeed = (int)Common.fromByteArray(data, 3, 5);
                fuelRateReverse = (int)Common.fromByteArray(data, 5, 7);
                modeFeed = (byte)(0x0F & data[7]);
                // Byte 7 packs the feed mode in its low nibble and the reverse mode in its high
                // nibble; masking after the signed shift isolates the high nibble.
                modeReverse = (byte)(0x0F & (data[7] >> 4));
                // Temperature is the single byte at offset 8.
                temperature = (short)Common.fromByteArray(data, 8, 9);
                interferenceTime = (int)Common.fromByteArray(data, 9, 11);
                dtcMask = Common.fromByteArray(data, 11, 15);
                eventsMask = Common.fromByteArray(data, 15, 19);
                batteryLevel = data[19];
            }
        }
    }
    public static class DfmMarineFlowParameters {
        public long fuelRate;
        public long fuelRateAvr;
        public byte  mode;
        public short temperature;
        public int interferenceTime;
        public long dtcMask;
        public long eventsMask;
        public byte  batteryLevel;

        public DfmMarineFlowParameters(byte[] data) {
            // Same scheme as the 20-byte form, but with 4-byte fuelRate and fuelRateAvr and no
            // separate feed or reverse fields, for 21 bytes; other lengths leave the fields at
            // zero.
            if (data.length == 21) {
                fuelRate = Common.fromByteArray(data, 0, 4);
                fuelRateAvr = Common.fromByteArray(data, 4, 8);
                mode = (byte)(0x0F & data[8]);
                temperature = (short)Common.fromByteArray(data, 9, 10);
                interferenceTime = (int)Common.fromByteArray(data, 10, 12);
                dtcMask = Common.fromByteArray(data, 12, 16);
                eventsMask = Common.fromByteArray(data, 16, 20);
                batteryLevel = data[20];
            }
        }
    }
    
    public static class EventResult {
        /**
         * Starts with no state, no alarm, no start time and no data until filled in.
         */
        public MyConst.EventState state = MyConst.EventState.EVENT_STATE_NONE;
        public boolean alarm = false;
        public Date startTime = null;
        public int spn;
        public long[] data = null;
    }

    public static class TPGN_EVENT_SINGLE {
        public long date;
        public String address;
        public final int spn;
        public long[] data;
        public TPGN_EVENT_SINGLE(int spn) {
            this.spn = spn;
        }
        /**
         * Events match on address, date and spn only; data is not compared. this.address must be
         * non-null, or equals throws a NullPointerException.
         */
        public boolean equal(TPGN_EVENT_SINGLE event) {
            return ((this.address.equals(event.address)) && (this.date == event.date) && (this.spn == event.spn));
        }
    }

    public static class DFMType {
        public int min;
        public int max;
        public String type;
        public String subSerial;
        /**
         * The parameter order puts max before min, the reverse of the field order.
         */
        public DFMType(String subSerial, String type, int max, int min) {
            this.subSerial = subSerial;
            this.type = type;
            this.min = min;
            this.max = max;
        }
    }
    public static class CameraVolume {
        public int cameraVolume;
        public int maxFuelRate;
        public CameraVolume(int max, int volume) {
            maxFuelRate = max;
            cameraVolume = volume;
        }
    }
    public static class TEventInfo {
        public int spn;
        public int icon;
        public int nameId;
        public int[] spnData;
        /**
         * spnData keeps the caller's array rather than a copy.
         */
        public TEventInfo(int spn, int icon, int nameId, int[] spnData) {
            this.spn = spn;
            this.icon = icon;
            this.nameId = nameId;
            this.spnData = spnData;
        }
    }
    public enum DataType {
        TYPE_DEFAULT,
        TYPE_TIME,
        TYPE_TEXT,
        TYPE_BITFIELD,
        TYPE_NA
    }
    public static class TSPNInfo {
        public int spn;
        public DataType dataType;
        public float factor;
        public float offset;
        public int nameId;
        public byte unitType;
        public byte unitSubtype;
        public TSPNInfo(int spn, DataType dataType, float factor, float offset, int nameId, byte unitType, byte unitSubtype) {
            this.spn = spn;
            this.dataType = dataType;
            this.factor = factor;
            this.offset = offset;
            this.nameId = nameId;
            this.unitType = unitType;
            this.unitSubtype = unitSubtype;
        }
        /**
         * Time-type entries leave factor, offset and both unit bytes at zero.
         */
        public TSPNInfo(int spn, int nameId) {
            this.spn = spn;
            this.dataType = DataType.TYPE_TIME;
            this.nameId = nameId;

        }
    }
    public static class TMessage {
        public short pgn;
        public byte cmd;
        public byte[] data;
        public byte da;
        /**
         * With no destination given, da is set to 0xFF.
         */
        public TMessage(short pgn, byte cmd, byte[] data) {
            this.pgn = pgn;
            this.cmd = cmd;
            this.data = data;
            da = (byte)0xFF;
        }
        /**
         * For a payload-less message, data is set to Common.emptyData instead of null.
         */
        public TMessage(short pgn, byte cmd, byte da) {
            this.pgn = pgn;
            this.cmd = cmd;
            this.data = Common.emptyData;
            this.da = da;
        }
        public TMessage(short pgn, byte cmd, byte da, byte[] data) {
            this.pgn = pgn;
            this.cmd = cmd;
            this.data = data;
            this.da = da;
        }
    }
    public static class ResultMessage {
        public TMessage tMessage;
        public byte cmdStatus;
        public ResultMessage(TMessage tMessage, byte cmdStatus) {
            this.tMessage = tMessage;
            this.cmdStatus = cmdStatus;
        }
    }
    public static class TMessageAdv {
        public short pgn;
        public byte[] data;
        public byte fwVer;
        public String address;
        public int rssi;
        public Date date;
        public byte adType;

        /**
         * adType -1 marks an advertisement built with a pgn payload.
         */
        public TMessageAdv(String address, short pgn, byte[] data, byte fwVer, int rssi, Date date) {
            this.address = address;
            this.pgn = pgn;
            this.data = data;
            this.fwVer = fwVer;
            this.rssi = rssi;
            this.date = date;
            this.adType = -1;
        }

        /**
         * This form leaves pgn at 0, data null and fwVer 0.
         */
        public TMessageAdv(String address, byte adType, int rssi, Date date) {
            this.address = address;
            this.rssi = rssi;
            this.date = date;
            this.adType = adType;
        }

        public TMessageAdv(String address, short pgn, byte[] data) {
            this.address = address;
            this.pgn = pgn;
            this.data = data;
            this.fwVer = 0;
            this.rssi = 0;
            this.date = null;
            this.adType = 0;
        }

        /**
         * The placeholder carries a 20-byte payload of 0xFF, the same length DfmFlowParameters
         * decodes, together with the default address.
         */
        public TMessageAdv() {
            this.address = Const.ADDRESS_DEFAULT;
            this.pgn = DB_S6.PGN.PGN_S7_FLOW_PARAMETERS;
            this.data = new byte[20];
            Arrays.fill(data, (byte)(0xFF));
            this.fwVer = 0;
            this.rssi = 0;
            this.date = null;
            this.adType = 0;
        }
    }
    public static class ScannedResult {
        private final byte[] advertisement;
        private final String address;
        private final int rssi; // Received Signal Strength Indication.
        private final Date date;

        public ScannedResult(final byte[] advertisement, final String address, final int rssi, Date date) {
            this.advertisement = advertisement;
            this.address = address;
            this.rssi    = rssi;
            this.date = date;
        }
        public String getAddress() {
            // Returns an empty string instead of null when no address was given.
            return (this.address == null) ? "" : this.address;
        }
        public byte[] getAdvertisement() {
            return advertisement;
        }
        public int getRssi() {
            return rssi;
        }
        public Date getDate() {
            return date;
        }
    }
    public static class FWUpdateResult {
        /**
         * Starts as not successful, with errorCode -1.
         */
        public boolean flag = false;
        public short errorCode = -1;
    }
}
