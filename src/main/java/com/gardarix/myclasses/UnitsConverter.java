/*
 * Converts values kept in base units (Celsius, litres) into the unit the user picked for each
 * units type, and formats them as text. initSavedUnits must run first: it loads the unit-name
 * arrays from resources and the stored unit index for every type. getCalculatedValue applies value
 * * factor + offset from koeffArray, picked by units type and stored unit index, and
 * getOriginalValue inverts it. The string formatters choose decimal places from the stored unit
 * and can append its name. saveUnits only persists a choice, so savedUnits keeps the old index
 * until initSavedUnits runs again.
 */
package com.gardarix.myclasses;

import android.content.Context;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.data.MyConst.Const;

import java.util.Locale;

public class UnitsConverter {

    public static final byte UNITS_TYPE_TEMP = 0;
    public static final byte UNITS_TYPE_VOLUME = 1;
    public static final byte UNITS_TYPE_PRC_TEMP = 2;
    public static final byte UNITS_TYPE_COUNT = 3;
    
    public static final byte UNITS_SUBTYPE_TEMP_T = 0;
    private static final byte UNITS_SUBTYPE_TEMP_COUNT = 1;

    public static final byte UNITS_SUBTYPE_VOLUME_V = 0;
    public static final byte UNITS_SUBTYPE_VOLUME_FR = 1;
    private static final byte UNITS_SUBTYPE_VOLUME_COUNT = 2;

    public static final byte UNITS_SUBTYPE_PRC_TEMP = 0;
    private static final byte UNITS_SUBTYPE_PRC_TEMP_COUNT = 1;

    public static final byte UNITS_TEMP_C = 0;   // Celsius
    public static final byte UNITS_TEMP_F = 1;   // Fahrenheit

    public static final byte UNITS_VOLUME_L = 0;     // Litre
    public static final byte UNITS_VOLUME_GAL = 1;   // US Gallon
    public static final byte UNITS_VOLUME_M3 = 2;    // Cube meter

    /**
     * Preference keys indexed by units type, shared by saveUnits and loadUnits.
     */
    private static final String[] UNITS_SAVE_KEYS
            = new String[] {/*0: UNITS_TYPE_TEMP*/   "Save temperature",
                            /*1: UNITS_TYPE_VOLUME*/ "Save volume",
                            /*2: UNITS_TYPE_PRC_TEMP*/    "Save prc temp"};

    /**
     * Number of name subtypes per units type, indexed by units type; sets the size of the second
     * level of unitsNames.
     */
    private static final byte[] subtypeCounts
            = {UNITS_SUBTYPE_TEMP_COUNT,
               UNITS_SUBTYPE_VOLUME_COUNT,
               UNITS_SUBTYPE_PRC_TEMP_COUNT};

    // Units Link
    // UNITS_TYPE index;       units index
    // value = input * mult + offset;
    // input = (value - offset) / mult;
    private static final byte KOEFF_FACTOR = 0;
    private static final byte KOEFF_OFFSET = 1;

    /**
     * Index 0 of every units row has factor 1 and offset 0, so a stored unit of 0 returns the
     * input unchanged; any other unit index must exist in both the factor and the offset rows.
     */
    private static final double[/*koef type*/][/*UNITS_TYPE*/][/*units*/] koeffArray
            = new double[][][]
              {
                      // factor
                      {
                              // UNITS_TYPE_TEMP: Celsius -> Fahrenheit
                              {1, 1.8},
                              // UNITS_TYPE_VOLUME: Liter -> Gal -> Cube meter
                              {1, 0.264172, 0.001},
                              // UNITS_TYPE_PRC_TEMP: C -> C
                              {1}
                      },
                      // offset
                      {
                              // UNITS_TYPE_TEMP: Celsius -> Fahrenheit
                              {0, 32},
                              // UNITS_TYPE_VOLUME: Liter -> Gal -> Cube meter
                              {0, 0, 0},
                              // UNITS_TYPE_PRC_TEMP: C -> C
                              {0}
                      }
              };

    // Units Names
    // [TYPE]
    //    [SUBTYPE]
    //       [UNITS]
    private final String[/*UNITS_TYPE*/][/*UNITS_SUBTYPE*/][/*UNITS TITLE*/] unitsNames
            = new String[UNITS_TYPE_COUNT][][];

    /**
     * One selected unit index per units type, filled by initSavedUnits; before that it holds 0,
     * the base unit.
     */
    private final byte[] savedUnits = new byte[UNITS_TYPE_COUNT];

    public void initSavedUnits(Context context) {
        // NAMES //////////////////////////////////////////////////////////////
        for (byte unitsType = 0; unitsType < UNITS_TYPE_COUNT; unitsType++) {
            // Each subtype gets its own name array, and each array is indexed by the stored unit
            // index.
            unitsNames[unitsType] = new String[subtypeCounts[unitsType]][];
            for (byte unitsSubtype = 0; unitsSubtype < subtypeCounts[unitsType]; unitsSubtype++) {
                unitsNames[unitsType][unitsSubtype]
                        = context.getResources().getStringArray(getArrayNamesID(unitsType, unitsSubtype));
            }
            // Load Units /////////////////////////////////////////////////
            savedUnits[unitsType] = loadUnits(context, unitsType);

            // VALIDATION /////////////////////////////////////////////////
            if(savedUnits[unitsType] >= unitsNames[unitsType][0].length) {
                savedUnits[unitsType] = 0;
            }
        }
    }

    /**
     * Returns "" until initSavedUnits has filled the names for this type; otherwise it returns the
     * name of the stored unit for this subtype.
     */
    public String getUnitsName(byte unitsType, byte unitsSubtype) {
        if(unitsNames[unitsType] == null) return "";
        if(unitsNames[unitsType][unitsSubtype] == null) return "";
        return unitsType < savedUnits.length && unitsSubtype < subtypeCounts[unitsType]
                ? unitsNames[unitsType][unitsSubtype][savedUnits[unitsType]] : "";
    }
    
    /**
     * Dispatches on units type; any type other than the three known ones yields
     * Const.sNOT_AVAILABLE.
     */
    public String getCalculatedValue(double value, byte unitsType, byte unitsSubtype, boolean withUnits) {
        switch (unitsType) {

            case UNITS_TYPE_TEMP:  { return getTempString(value, unitsSubtype, withUnits); }
            case UNITS_TYPE_VOLUME:  { return getVolumeString(value, unitsSubtype, withUnits); }
            case UNITS_TYPE_PRC_TEMP:  { return getPrcTempString(value, unitsSubtype, withUnits); }

            default: return Const.sNOT_AVAILABLE;
        }
    }

    private String getTempString(double value, byte unitsSubtype, boolean withUnits) {
        double calcValue = getCalculatedValue(value, UNITS_TYPE_TEMP);
        // Fahrenheit gets one decimal and Celsius none; for example, 25 °C stored as Fahrenheit
        // becomes 25 * 1.8 + 32 = 77 and is printed as "77.0", while with Celsius it is "25".
        String formatting = "%." + (savedUnits[UNITS_TYPE_TEMP] == UNITS_TEMP_F ? "1f" : "0f");
        // The unit name is appended to the format pattern itself, so it is printed right after the
        // number.
        if(withUnits && unitsNames[UNITS_TYPE_TEMP] != null)
            formatting = formatting + getUnitsName(UNITS_TYPE_TEMP, unitsSubtype);

        return String.format(Locale.US, formatting, calcValue);
    }

    private String getVolumeString(double value, byte unitsSubtype, boolean withUnits) {
        double calcValue = getCalculatedValue(value, UNITS_TYPE_VOLUME);
        String formatting = "%.";
        // Gallons get three decimals and cubic metres five; litres get three for the V subtype and
        // two for FR. For example, 10 L shown in gallons is 10 * 0.264172 = 2.64172, printed as
        // "2.642".
        if(savedUnits[UNITS_TYPE_VOLUME] == UNITS_VOLUME_GAL) formatting += "3f";
        else if(savedUnits[UNITS_TYPE_VOLUME] == UNITS_VOLUME_M3) formatting += "5f";
        else if(savedUnits[UNITS_TYPE_VOLUME] == UNITS_VOLUME_L) {
            if(unitsSubtype == UNITS_SUBTYPE_VOLUME_V)
                formatting += "3f";
            else if(unitsSubtype == UNITS_SUBTYPE_VOLUME_FR)
                formatting += "2f";
        }
        if(withUnits) formatting = formatting + getUnitsName(UNITS_TYPE_VOLUME, unitsSubtype);

        return String.format(Locale.US, formatting, calcValue);
    }

    private String getPrcTempString(double value, byte unitsSubtype, boolean withUnits) {
        double calcValue = getCalculatedValue(value, UNITS_TYPE_PRC_TEMP);
        // Always three decimals; this type has only the identity conversion.
        String formatted = String.format(Locale.US, "%.3f", calcValue);

        return withUnits ? formatted + getUnitsName(UNITS_TYPE_PRC_TEMP, unitsSubtype) : formatted;
    }

    public double getCalculatedValue(double value, byte unitsType) {
        // A units type past the end of savedUnits uses index 0 instead of the stored one.
        byte units = unitsType < savedUnits.length ? savedUnits[unitsType] : UNITS_TEMP_C;
        // formula: value = input * mult + offset
        return value * koeffArray[KOEFF_FACTOR][unitsType][units]
                + koeffArray[KOEFF_OFFSET][unitsType][units];
    }

    /**
     * Inverse of getCalculatedValue: 77 °F with Fahrenheit stored gives (77 - 32) / 1.8 = 25 °C.
     */
    public double getOriginalValue(double value, byte unitsType) {
        byte units = unitsType < savedUnits.length ? savedUnits[unitsType] : UNITS_TEMP_C;
        // formula: input = (value - offset) / mult
        return (value - koeffArray[KOEFF_OFFSET][unitsType][units])
                / koeffArray[KOEFF_FACTOR][unitsType][units];
    }

    public byte getSavedUnits(byte unitsType) {
        return unitsType < savedUnits.length ? savedUnits[unitsType] : UNITS_TEMP_C;
    }

    /**
     * Writes only to app settings; call initSavedUnits afterwards so that the conversions use the
     * new unit.
     */
    public void saveUnits(Context context, byte unitsType, byte units) {
        Common.saveAppSettings(context, UNITS_SAVE_KEYS[unitsType], units);
    }

    /**
     * Defaults to 0, the base unit, when nothing has been stored.
     */
    private byte loadUnits(Context context, byte unitsType) {
        return Common.loadAppSettings(context, UNITS_SAVE_KEYS[unitsType], (byte) 0);
    }

    /**
     * Maps a type and subtype pair to its string-array resource; any other pair returns -1.
     */
    private int getArrayNamesID(byte unitsType, byte unitsSubtype) {
        if(unitsType == UNITS_TYPE_TEMP) return R.array.units_temperature;
        else if(unitsType == UNITS_TYPE_VOLUME) {
            if (unitsSubtype == UNITS_SUBTYPE_VOLUME_V) return R.array.units_volume_v;
            else if (unitsSubtype == UNITS_SUBTYPE_VOLUME_FR) return R.array.units_volume_fr;
        }else if(unitsType == UNITS_TYPE_PRC_TEMP) return R.array.units_prc_temperature;

        return -1;
    }
}
