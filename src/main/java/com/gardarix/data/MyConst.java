/*
 * Holds the application's shared constants in nested holder classes and enums, with no methods.
 * The groups are device mode codes, access levels, event indices and masks, command and response
 * status bytes, connection work states, message codes, protocol timeouts and addresses, "not
 * available" markers, scaling factors and BLE advertisement types. Callers compare received or
 * stored values against these fields. Any byte written as (byte)0xNN with NN of 0x80 or more is
 * negative in Java. Compare it against a signed byte, not against an int already widened with &
 * 0xFF, or the match fails.
 */
package com.gardarix.data;

public class MyConst {

    /**
     * Mode codes 0x00 to 0x05 and 0x0D equal those in EngineModes, so one mode byte can be tested
     * against either class with the same result. This class adds two codes of its own, WAIT_DATA
     * and ERROR.
     */
    public static final class FuelRateMode {
        public static final byte IDLE_MODE       = (byte) 0x00;
        public static final byte OPTIMAL_MODE    = (byte) 0x01;
        public static final byte OVERLOAD_MODE   = (byte) 0x02;
        public static final byte CHEAT_MODE      = (byte) 0x03;
        public static final byte NEGATIVE_MODE   = (byte) 0x04;
        public static final byte INTERFERENCE_MODE = (byte) 0x05;
        /**
         * The codes jump from 0x05 to 0x0D, so a mode byte cannot be range-checked as 0..N; each
         * value must be matched explicitly.
         */
        public static final byte NO_FUEL_CONSUMPTION_MODE = (byte) 0x0D;
        public static final byte WAIT_DATA       = (byte) 0x0F;
        public static final byte ERROR       = (byte) 0x0C;

    }

    /**
     * The two failure states are shorts because 254 and 255 exceed the byte range (max 127). The
     * five real levels 0..4 fit in a byte, so a variable holding any access value must be at least
     * a short.
     */
    public static final class AccessLevel {
        public static final short ACCESS_AUTH_FAIL      = (short)254; //authentication failed
        public static final short ACCESS_NO_CONNECT     = (short)255;
        public static final byte ACCESS_PROGRAMMER     = 0;
        public static final byte ACCESS_MANUFACTURER   = 1;
        public static final byte ACCESS_SERVICE_CENTER = 2;
        public static final byte ACCESS_INSTALLER      = 3;
        public static final byte ACCESS_MANAGER        = 4;
    }


    /**
     * Each event has an index and a bit mask with mask = 1 << index. For example, cheating has
     * index 0 and mask 1, and interference has index 1 and mask 2. EVENTS_COUNT matches the two
     * indices defined here.
     */
    public static final class EventsConst {
        public static final byte EVENTS_COUNT           = 2;
        public static final byte EVENTS_MAX_COUNT       = 32;
        public static final byte EV_INDEX_CHEATING      = 0;
        public static final byte EV_INDEX_INTERFERENCE  = 1;
        public static final byte EV_MASK_CHEATING       = 1;
        public static final byte EV_MASK_INTERFERENCE   = 2;
        /**
         * These two flags name the direction of a threshold comparison, false for less-than and
         * true for greater-than. Unlike the surrounding fields they are not final.
         */
        public static boolean COMPARE_LESS              = false;
        public static boolean COMPARE_GREATER           = true;
        public static final int MANUFACTURE_ID_TECHNOTON = 2418;
        /**
         * 65535 is the all-ones 16-bit value 0xFFFF, the same number as Const.NOT_AVAILABLE_BIT16.
         */
        public static final int MANUFACTURE_ID_DEFAULT   = 65535;
    }

    /**
     * The ordinal of each state follows its declaration order from 0. Reordering or inserting
     * entries changes ordinal() and any persisted or compared ordinal values.
     */
    public enum EventState {
        EVENT_STATE_NONE,
        EVENT_STATE_STARTED,
        EVENT_STATE_ACTIVE,
        EVENT_STATE_FINISHED
    }

    /**
     * As with EventState, ordinal() depends on the order of these entries, so new modes are safest
     * appended at the end.
     */
    public enum WorkMode {
        MODE_OFFLINE,
        MODE_S7,
        MODE_S6_BOOTLOADER,
        MODE_S6_SERVICE,
        MODE_PROFILE
    }

    /**
     * A status byte from a command answer is matched against these values. CMD_STAT_DISABLE is
     * (byte)0xFF, which is -1 as a Java byte.
     */
    public static final class CommandStatus {
        public static final byte CMD_STAT_SUCCESS   = (byte) 0x00;
        public static final byte CMD_STAT_FAIL      = (byte) 0x01;
        public static final byte CMD_STAT_BUSY      = (byte) 0x02;
        public static final byte CMD_STAT_NOT_READY = (byte) 0x03;
        public static final byte CMD_STAT_DISABLE   = (byte) 0xFF;
    }

    /**
     * Constants for the microcontroller response codes.
     */
    public static final class ResponseCode {
        // response codes
        public static final byte RESP_IDENTIFIER = (byte)0x00;
        /**
         * RESP_OK is 0x01, distinct from RESP_IDENTIFIER at 0x00, so a zero byte is not treated as
         * success.
         */
        public static final byte RESP_OK         = (byte)0x01;
        /**
         * The error codes count down from (byte)0xFF (-1) to (byte)0xFB (-5). As signed bytes they
         * are all negative, while RESP_IDENTIFIER and RESP_OK are not.
         */
        public static final byte RESP_NEGATIVE   = (byte)0xFF;
        public static final byte RESP_CRC        = (byte)0xFE;
        public static final byte RESP_LENGHT     = (byte)0xFD;
        public static final byte RESP_HEADER     = (byte)0xFC;
        public static final byte RESP_SHORT      = (byte)0xFB;

    }

    /**
     * States 0x00 to 0x0E run in one contiguous block, then jump to 0x32..0x34, which are declared
     * out of numeric order. Range comparisons over these values must allow for the gap.
     */
    public static final class WorkState {
        public static final byte WS_DISCONNECT_BT   = 0x00;
        public static final byte WS_DISCONNECT_UNIT = 0x01;
        public static final byte WS_BT_ADAPTER_CONNECT = 0x02;
        public static final byte WS_UNIT_SEARCHING = 0x03;
        public static final byte WS_AUTHORIZATION_START = 0x04;
        public static final byte WS_AUTHORIZATION_SUCCESS = 0x05;
        public static final byte WS_LOADING_PROFILE = 0x06;
        public static final byte WS_LOADING_PROFILE_FINISHED = 0x07;
        public static final byte WS_COMMUNICATION = 0x08;
        public static final byte WS_SAVING_PROFILE = 0x09;
        public static final byte WS_SAVING_PROFILE_FINISHED = 0x0A;
        public static final byte WS_SAVING_PROFILE_QUIT = 0x0B;
        public static final byte WS_SAVING_PROFILE_FINISHED_QUIT = 0x0C;
        public static final byte WS_BOOTLOADER_START = 0x0D;
        public static final byte WS_FW_UPDATING = 0x0E;
        public static final byte WS_PROFILE = 0x34;
        public static final byte WS_ADVERTISING = 0x32;
        public static final byte WS_ADVERTISING_STOP = 0x33;
        /**
         * WS_END is (byte)0xFF, so as a signed byte it is -1, lower than every other state here. A
         * less-than or greater-than test on work states treats it as the smallest value.
         */
        public static final byte WS_END = (byte)0xFF;
    }

    /**
     * These codes are shorts because every code but ERR_NO_ERROR lies in 256..285, outside the
     * byte range. The set mixes error codes with success notices such as PASSWORD_CHANGED and
     * WRITE_SUCCESS, so a nonzero code alone does not mean failure.
     */
    public static final class errCodes {
        /**
         * Zero is the only value below 256, which keeps "no error" apart from all other codes.
         */
        public static final short ERR_NO_ERROR                          = 0;
        public static final short ERR_LOAD_DEF_PROFILE                  = 256;
        public static final short ERR_DIFFERENT_INTERFACE               = 257;
        public static final short ERR_OPEN_FW_FILE                      = 258;
        public static final short ERR_FW_FILE_FORMAT                    = 259;
        public static final short ERR_FW_INCORR_PASS                    = 260;
        public static final short ERR_FW_NOTHING_UPGRADE                = 261;
        public static final short ERR_FW_DIFFERENCE_UNIT_TYPE           = 262;
        public static final short ERR_FW_NOT_SUITABLE_VERSION           = 263;
        public static final short ERR_FW_LOW_POWER_SUPPLY_VOLTAGE       = 264;
        public static final short ERR_FW_UNCKNOWN_POWER_SUPPLY_VOLTAGE  = 265;
        public static final short ERR_NOT_RESPONCE                      = 266;
        public static final short ERR_INCORRECT_DATE                    = 267;
        public static final short ERR_INCORR_INPUT                      = 268;
        public static final short ERR_INCORR_LOGIN_OR_PASS              = 269;
        public static final short ERR_NOT_CONNECTION                    = 270;
        public static final short ERR_INCCORECT_CURPASS                 = 271;
        public static final short ERR_INCCORECT_NEWPASS                 = 272;
        public static final short ERR_INCCORECT_CONFIRMPASS             = 273;
        public static final short ERR_DIFF_CURPASS                      = 274;
        public static final short ERR_DIFF_NEWPASS                      = 275;
        public static final short PASSWORD_CHANGED                      = 276;
        public static final short FW_UPGRADE_SUCCESS                    = 277;
        public static final short WRITE_SUCCESS                         = 278;
        public static final short PSW_CHANGED                           = 279;
        public static final short UNIT_NOT_FOUND                        = 280;
        public static final short ERR_UNKNOWN_UNIT_TYPE                 = 281;
        public static final short ERR_END_OF_TIMEOUT                    = 282;
        public static final short ERR_TCP_SERVER_START                  = 283;
        public static final short APPLY_UPDATE_DATA                     = 284;
        public static final short FW_UPDATE_INTERRUPTED                 = 285;
    }

    /**
     * These values repeat the FuelRateMode codes 0x00 to 0x05 and 0x0D under engine-mode names,
     * without the WAIT_DATA and ERROR codes.
     */
    public static final class EngineModes {
        public static final byte ENGINE_MODE_IDLE       = (byte) 0x00;
        public static final byte ENGINE_MODE_OPTIMAL    = (byte) 0x01;
        public static final byte ENGINE_MODE_OVERLOAD   = (byte) 0x02;
        public static final byte ENGINE_MODE_CHEAT      = (byte) 0x03;
        public static final byte ENGINE_MODE_NEGATIVE   = (byte) 0x04;
        public static final byte ENGINE_MODE_INTERF     = (byte) 0x05;
        public static final byte ENGINE_MODE_NO_FUEL    = (byte) 0x0D;
    }

    public static final class Const {

        public static final byte FW_START                   =   1; // firmware work states
        public static final byte FW_WRITE                   =   2;
        public static final byte FW_READ                    =   3;
        public static final byte FW_STOP                    =   4;
        /**
         * The three inactivity timeouts are ints in milliseconds: 60*1000 = 60000, 20*1000 =
         * 20000, 40*1000 = 40000. These exceed the short maximum of 32767, which the short-typed
         * waits below cannot hold.
         */
        public static final int INACTIVE_TIME               =   (60*1000);  // время сброса соединения по таймауту (мс)
        public static final int INACTIVE_TIME_20            =   (20*1000);  // время сброса соединения по таймауту (мс)
        public static final int INACTIVE_TIME_40            =   (40*1000);  // время сброса соединения по таймауту (мс)
        /**
         * The WAIT_* and period values are shorts in milliseconds, so none may exceed 32767. A
         * longer timeout must be declared as int, like INACTIVE_TIME.
         */
        public static final short WAIT_MINIPACKET           =   500;        // таймаут ожидания отправки минипакета
        public static final short WAIT_READ_PERIOD          =   5000;       // таймаут ожидания ответа при чтении ПГН
        public static final short WAIT_RESEND_PERIOD        =   5000;       // таймаут ожидания перепосылки сообщения
        public static final short WAIT_WRITE_PERIOD         =   7000;       // таймаут ожидания ответа при записи ПГН
        public static final short WAIT_TESTER_PERIOD        =   1500;       // таймаут ожидания ответа при записи тестовой ПГН
        /**
         * At 10000 ms, this is the longest of the short-typed waits.
         */
        public static final short WAIT_BOOTLOADER           =   10000;
        public static final short WAIT_STARTSTOP_PERIOD     =   5000;       // таймаут ожидания работы с файлом при старте-стопе закачки
        public static final int MAX_LOG_LINES               =   200;        // limit lines number in log file
        public static final String sNOT_AVAILABLE           =   "--";       // заменитель n\a
        public static final String ADDRESS_DEFAULT          =   "00:3E:DD:54:E2:20";
        public static final short REQUEST_PERIOD            =   500;            // время опроса данных в мс (для гистограммы)
        public static final short BLINK_TIME                =   200;            // время мигания графических элементов на Dashboard table
        public static final byte CMD_READ_PGN               =   1;              // command read PGN
        public static final byte CMD_WRITE_PGN              =   2;              // command write PGN
        public static final byte CMD_READ_ADDR_PGN          =   3;              // command read address PGN
        public static final byte CMD_SEND_TP                =   4;              // command send TP
        public static final byte CMD_UPGRADE_FW             =   5;              // command upgrade FW
        public static final byte CMD_CONNECT                =   6;              // command connect
        public static final byte CMD_DISCONNECT             =   7;              // command disconnect
        /**
         * 5*1000 gives 5000 ms, the same length as WAIT_READ_PERIOD but declared as int.
         */
        public static final int CHECK_TIME                  =   (5*1000);       //  in mS

        // network devices (firmware)
        public static final byte GLOBAL_ADDR              =   (byte)0xFF;     //  Default address of DUT (Global)
        /**
         * Together with S6_ADDR_MIN it gives the inclusive range 108..111, four addresses.
         */
        public static final byte S6_ADDR_MAX              =   111;            //  Maximum available S6 address
        public static final byte S6_ADDR_MIN              =   108;            //  Minimum available S6 address
        /**
         * SRC_ADDR and SERVICE_TOOL_ADDRESS hold the same value, (byte)0xF1, which is -15 as a
         * signed byte. Code using either name refers to the same address.
         */
        public static final byte SRC_ADDR                 =   (byte)0xF1;     //  Service tool address
        public static final byte SERVICE_TOOL_ADDRESS     =   (byte)0xF1;     //  Service tool address
        public static final byte MAX_SLAVE_COUNT          =   10;             //  Maximum count of available slave devices of one master (DUT)

        // work counters table signals number
        public static final byte SIGNAL_GREEN_L           =   0;
        public static final byte SIGNAL_GREEN             =   1;
        public static final byte SIGNAL_YELLOW            =   2;
        public static final byte SIGNAL_ORANGE            =   3;
        public static final byte SIGNAL_RED               =   4;
        // UNITS
        public static final byte SERIAL_LENGTH            =   13;             //  length of serial number
        public static final String UNIT_NAME              =   "DFM";          //  Unit name part
        public static final String UNIT_NAME_S7           =   "DFM S7";
        public static final byte TAR_TABLE_ITEMS          =   60;             // количество ячеек тарировочной таблицы
        public static final byte MAX_CONNECT_ATTEMPTS     =   1;
        public static final byte MAX_SEND_ATTEMPTS        =   3;              // Number of retries to send the unit.
        public static final byte DATA_EVENT_COUNT_MAX     =   3;              // Maximum number of available event data
        /**
         * FR_MAX_COUNT of 6 equals the number of indices FR_DEVLIST_INDEX 0 through
         * FR_RECORDS_INDEX 5. Adding an index means raising this count.
         */
        public static final byte FR_MAX_COUNT             =   6;              // Maximum number of Fragment constants (FR_***), included (-1 = not available)
        /**
         * FR_NA is -1, outside the 0..5 index range, so it cannot collide with a real index.
         */
        public static final byte FR_NA                    =   -1;             // Not available fragment
        public static final byte FR_DEVLIST_INDEX         =   0;              // Weight code of device list
        public static final byte FR_DASHBOARD_INDEX       =   1;              // Weight code in DashboardScreen
        public static final byte FR_SELFD_INDEX           =   2;              // Weight code in SelfdiagnosticScreen
        public static final byte FR_LOG_INDEX             =   3;              // Weight code in DiagnosticLogScreen
        public static final byte FR_SETTINGS_INDEX        =   4;              // Weight code in SettingsScreen
        public static final byte FR_RECORDS_INDEX         =   5;              // Weight code in RecordsScreen
        public static final byte FR_FIRST_S6_INDEX        =   1;              // Weight code of first available fragment (availability is checked separately)
        public static final byte FR_FIRST_S7_INDEX        =   1;              // Weight code of first available fragment (availability is checked separately)


        // protocol constants
        public static final long NOT_VALID                  = 0xFFFFFFFFL;  //invalid values
        public static final byte MAX_EVENT_DATA_SIZE        =   18;         // Maximum possible event data size
        /**
         * These markers fill every bit of their width: 0xFFFF for 16 bits, 0xF for 4, 0x7 for 3
         * and 0x3 for 2. The 8-bit and 32-bit markers below differ.
         */
        public static final int NOT_AVAILABLE_BIT16         =   0xFFFF;
        /**
         * The 8-bit marker is 0xFA, not the all-ones 0xFF, so a field read as 0xFF does not match
         * it.
         */
        public static final int NOT_AVAILABLE_BIT8          =   0xFA;
        public static final int NOT_AVAILABLE_BIT4          =   0xF;
        public static final int NOT_AVAILABLE_BIT3          =   0x7;
        public static final int NOT_AVAILABLE_BIT2          =   0x3;
        /**
         * This value is held in a long because 0xFAFFFFFF exceeds the int maximum and would be
         * negative as an int. A 32-bit field must be read unsigned into a long before comparison.
         */
        public static final long NOT_AVAILABLE_BIT32        =   0xFAFFFFFFL;
        /**
         * 64 is 1 << 6, a single set bit.
         */
        public static final long DTC_CALIBR               =   64L;
        /**
         * 16777216 is 1 << 24, a single set bit that does not overlap DTC_CALIBR.
         */
        public static final long DTC_MANUFACTURING_MODE   =   16777216L;

        /**
         * A MAC address has six bytes, so this length applies to any MAC held as raw bytes.
         */
        public static final byte MAC_LENGTH               =   6;
        public static final int DEFAULT_CAMERA_VOLUME     =   5000; //volume camera default for recalculate%
        public static float DEFAULT_TANK_VOLUME            =   500;      //Tank volume default for recalculate%
        public static float DEFAULT_TANK_LEVEL             =   700;      //default level for calibration
        /**
         * DEFAULT_FUEL_RATE_MIN and DEFAULT_FUEL_RATE_MAX together give the default range 1..4000.
         */
        public static final int DEFAULT_FUEL_RATE_MIN     =   1;
        public static final int DEFAULT_FUEL_RATE_MAX     =   4000;

        /**
         * 10 * 60 * 1000 = 600000 ms, which is why this is an int and not a short.
         */
        public static final int RESTART_SCAN = 10 * 60 * 1000;//restart scan every 10 min
        public static final int BETWEEN_SCAN = 1000; //time in ms between scanning unit and new scan service start
        public static final int PERMISSION_REQUEST_LOCATION = 1;
        public static final int PERMISSION_REQUEST_WRITE_STORAGE = 2;



        public static final int SEC_IN_DAY = 86400;
        /**
         * The factors use double literals because 1/1000 in integer arithmetic is 0. Multiplying a
         * raw value scales it, for example raw 1234 × LEVEL_FACTOR = 123.4, and raw 1234 ×
         * FREQ_FACTOR = 1.234.
         */
        public static final double FREQ_FACTOR             = 1/1000.0d;
        public static final double VOLUME_FACTOR             = 1/10.0d;
        public static final double LEVEL_FACTOR              = 1/10.0d;

    }

    public static final class E_COMMAND {
        /**
         * These are the two values of a set-empty or set-full command: 0x00 marks the empty (0%)
         * point and 0x01 the full point.
         */
        public static final byte CMD_SET_EMPTY     = 0x00; // set parameter to empty (0%)
        public static final byte CMD_SET_FULL      = 0x01; // set parameter to full
    }


    /**
     * REQUEST_ENABLE_BT is 30, apart from PERMISSION_REQUEST_LOCATION 1 and
     * PERMISSION_REQUEST_WRITE_STORAGE 2. Each request code must stay distinct so results can be
     * told apart.
     */
    public static final class btConstants {
        // Request code
        public static final byte REQUEST_ENABLE_BT = 30;
    }

    /**
     * Each value is an advertisement data type byte, compared against the type field of each
     * element in a BLE advertisement.
     */
    public static final class ADType {
        // BLE Advertisement Data Types
        public static final byte AD_TYPE_NONE =                     (byte) 0x00;
        public static final byte AD_SHORTENED_LOCAL_NAME =          (byte) 0x08;
        public static final byte AD_COMPLETE_LOCAL_NAME =           (byte) 0x09;
        /**
         * AD_MANUFACTURER is (byte)0xFF, so it equals -1 when compared as a signed byte.
         */
        public static final byte AD_MANUFACTURER =                  (byte) 0xFF;
    }

}
