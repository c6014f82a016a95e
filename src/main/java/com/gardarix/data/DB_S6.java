package com.gardarix.data;

/**
 * Identifier tables for the S6 protocol: parameter group numbers, and the event codes used with
 * PGN_EVENTS_CONFIG.
 */
public class DB_S6 {
    /**
     * All defined identifiers are the PGN that is used when accessing the DFM-S6 pgn tables.
     */
    public static final class PGN {
        /**
         * Each PGN is a 16-bit value stored in a signed short, so any value from 0x8000 up is
         * negative in Java. For example, (short)0xF668 is -2456. Mask with 0xFFFF before comparing
         * with an int or printing. This -1 has the bit pattern 0xFFFF, so 0xFFFF can never be used
         * as a real PGN here.
         */
        public static final short PGN_NOT_AVAILABLE                                  =-1;
        /** PGN command identifier */
        public static final short PGN_CMD                                            =(short)0xF668;
        /** PGN command identifier answer */
        public static final short PGN_CMD_ANSWER                                     =(short)0xF669;
        /** PGN command identifier answer tester*/
        public static final short PGN_CMD_ANSWER_TESTING                             =(short)0xF673;
        /** Command identifier test Dut sensor */
        public static final short PGN_TEST_DUT                                       =(short)0xF801;
        /** main parameters settings (slave address, interface etc.) */
        public static final short PGN_DUT_SETTINGS_BASE                              =(short)0xF635;
        /** dashboard basic data identifier*/
        public static final short PGN_DUT_DASHBOARD                          		=(short)0xFEFC;
        /** TP transfer */
        public static final short PGN_DUT_TP                                         =(short)0xF672;
        /** DUT calibration */
        public static final short PGN_DUT_CALIBR                                     =(short)0xF664;
        /** Calibration table for DUT with tree level sensors and only one temperature sensors  */
        public static final short PGN_DUT_CALIBR3                                    =(short)0xF662;
        /** Updating codes */
        public static final short PGN_CFG_FILLING                                    =(short)0xF67F;
        /** TT transfer */
        public static final short PGN_TT                                             =(short)0xF63C;
        /** TT transfer for S7 */
        public static final short PGN_TT_S7                                          =(short)0xF828;
        /** Volume tables for defining VAT */
        public static final short PGN_DUT_LEVEL_VOLUME_FUEL_TANK                         =(short)0xF606;
        /** Volume table for defining VAT (Non-file transfer) */
        public static final short PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF                        =(short)0xF66F;
        /** Firmware compatibility */
        public static final short PGN_FIRMWARE_COMPATIBILITY                         =(short)0xF64C;
        /** DUT bootloader firmware version */
        public static final short PGN_BOOTLOADER_VERSION                             =(short)0xF621;
        /** Unit passport */
        public static final short PGN_UNIT_PASSPORT                                  =(short)0xF613;
        /** Unit work counters */
        public static final short PGN_UNIT_WORK_COUNTERS                             =(short)0xF612;
        /** Passwords */
        public static final short PGN_PASSWORDS                                      =(short)0xF629;
        /** Flow meter counters configuration. Operating mode setting*/
        public static final short PGN_FLOW_DIFF_OPERATION_MODE                         =(short)0xF6E4;
        /** Configuration of temperature sensors as a 3-element */
        public static final short PGN_TEMPERATURE_3EL_SETTING                        = (short)0xF6EC;
        /** Events configuration (cheat and interference) */
        public static final short PGN_EVENTS_CONFIG                                  =(short)0xF74D;
        /** Total cheat and interference counters configuration */
        public static final short PGN_SUM_CONFIG                                     =(short)0xF6AD;
        /** Accumulated data */
        public static final short PGN_AVERAGE_DATA                                   =(short)0xFE4D;
        /** Fuel level sensor raw data */
        public static final short PGN_FUEL_LEVEL_SENSOR_RAW_DATA                     =(short)0xF72D;
        /** Flow meter amount of fuel used when operating mode working */
        public static final short PGN_FLOW_COUNT_4K                      =(short)0xF6B8;
        /**  Flow meter S7 total amount of fuel used when operating mode working */
        public static final short PGN_FLOW_TOTAL_OPERATION_4K                     =(short)0xF6B5;
        /** Flow meter S7 fuel consumption */
        public static final short PGN_S7_FLOW_FUELCONSUMPTION               =(short)0xF738;

        /** Flow meter S7 working hours total or working hours operation */
        public static final short PGN_S7_FLOW_HOURS_OPERATION           =(short)0xF739;
        /** Flow meter S7 configuration parameters */
        public static final short PGN_S7_FLOW_PARAMETERS                  =(short)0xF737;
        /** Flow meter amount of fuel for cheat or interference event */
        public static final short PGN_S7_FLOW_FUELCONSUMPTION_DIFF     =(short)0xF752;
        /** Flow meter S7 total amount of fuel used when operating mode working or total consumption */
        public static final short PGN_S7_FLOW_FUELCONSUMPTION_4K        =(short)0xF81E;
        /** Flow meter S7 working hours total or working hours operation */
        public static final short PGN_S7_FLOW_HOURS_OPERATION_4K          =(short)0xF81F;
        /** Flow meter S7  configuration parameters */
        public static final short PGN_S7_FLOW_PARAMETERS_4K               =(short)0xF81D;

    }

    /**
     * All defined of SPN events (Suspect Parameter Number event codes) for PGN_EVENTS_CONFIG.
     */
    public static final class SPN_EVENTS {
        /**
         * Codes 0 to 2 are small local numbers, while the codes from SPN_FUELLING on are full SPN
         * numbers. Both kinds share one int space, so a new code must not collide with either
         * range.
         */
        public static final int SPN_LOW_FUEL_LEVEL                                   =0;
        public static final int SPN_LOW_TEMPERATURE                                  =1;
        public static final int SPN_HIGH_TEMPERATURE                                 =2;
        /**
         * Fuelling and discharge are consecutive, 0x7F3F0 and 0x7F3F1. All of these fit the 19-bit
         * SPN field of SAE J1939, whose maximum is 524287.
         */
        public static final int SPN_FUELLING                                         =(int)0x7F3F0;    //521200
        public static final int SPN_FUEL_DISCHARGE                                   =(int)0x7F3F1;    //521201
        /**
         * Cheating and interference form a second consecutive pair at 0x7F400, which is 16 above
         * SPN_FUELLING.
         */
        public static final int SPN_FLOW_CHEATING                                    =(int)0x7F400;    //521216
        public static final int SPN_FLOW_INTERFERENCE_OPERATION                      =(int)0x7F401;    //521217
    }
}
