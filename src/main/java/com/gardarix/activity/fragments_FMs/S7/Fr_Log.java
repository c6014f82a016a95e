/*
 * Keeps a running log of flow-meter readings for one unit. analyseMessage accepts flow-parameter
 * messages only for this unit's address and only while the log view is recording, then passes the
 * values to the FuelRateHelper. writeLog turns each valid reading into a unit-converted string and
 * appends one row to the LogView. The set of columns is picked the same way in initViews, setUnits
 * and writeLog: four columns for a differential unit, two for a non-marine unit and three for a
 * marine one. The inherited dateLast holds the previous message time, and it keeps rows from being
 * written unless the message is newer.
 */
package com.gardarix.activity.fragments_FMs.S7;

import android.view.View;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.fragments_FMs.FrBaseS7;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.FuelRateHelper;
import com.gardarix.myclasses.UnitsConverter;
import com.gardarix.views.LogView;

import java.util.Date;

public class Fr_Log extends FrBaseS7 {

    private LogView logView;

    /**
     * The helper is created here, before any view exists, because analyseMessage writes into it
     * whenever a matching message arrives.
     */
    public Fr_Log() {
        layout = R.layout.frag_log;
        fuelRateHelper = new FuelRateHelper();
    }

    @Override
    protected void initViews(View v) {
        logView = v.findViewById(R.id.logView);
        // The column count set here must match the argument count in writeLog and setUnitsNames,
        // and all three use the same branch order. Because isDiff is tested first, a unit with
        // both flags set gets the four-column layout.
        if (unit.isDiff)
            logView.setValuesNames(getString(R.string.log_temperature), getString(R.string.log_fuelRate),
                    getString(R.string.log_fuelRateFeed), getString(R.string.log_fuelRateReverse));
        else if (!unit.isMarine)
            logView.setValuesNames(getString(R.string.log_temperature), getString(R.string.log_fuelRate));
        else
            logView.setValuesNames(getString(R.string.log_temperature), getString(R.string.log_fuelRate),
                    getString(R.string.log_fuelRateAvr));

        // The serial shown in the log header comes from the unit's MAC address, not from message
        // data.
        String serialNumber = Common.getSerialFromMAC(unit.getAddress());
        logView.setSerial(serialNumber);
    }

    /**
     * Each value starts as the not-available marker and is replaced only when the helper reports
     * it valid. A column with no fresh reading is therefore logged as not available, not left
     * blank.
     */
    private void writeLog(Date dateNow) {
        String fuelRate_val = Const.sNOT_AVAILABLE, fuelRate_valFeed = Const.sNOT_AVAILABLE, fuelRate_valReverse = Const.sNOT_AVAILABLE;
        String temp_val = Const.sNOT_AVAILABLE;
        String fuelRate_valAvr = Const.sNOT_AVAILABLE;

        if (fuelRateHelper.isTemperatureValid())
            temp_val = converter.getCalculatedValue(fuelRateHelper.getTemperature(),
                    UnitsConverter.UNITS_TYPE_TEMP, UnitsConverter.UNITS_SUBTYPE_TEMP_T, false);

        if (fuelRateHelper.isFuelRateValid())
            fuelRate_val = converter.getCalculatedValue(fuelRateHelper.getFuelRate(),
                    UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR, false);

        if (fuelRateHelper.isFuelRateFeedValid())
            fuelRate_valFeed = converter.getCalculatedValue(fuelRateHelper.getFuelRateFeed(),
                    UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR, false);

        if (fuelRateHelper.isFuelRateReverseValid())
            fuelRate_valReverse = converter.getCalculatedValue(fuelRateHelper.getFuelRateReverse(),
                    UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR, false);

        if (fuelRateHelper.isFuelRateAvrValid())
            fuelRate_valAvr = converter.getCalculatedValue(fuelRateHelper.getFuelRateAvr(),
                    UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR, false);

        // A row is written only for a dated message strictly newer than the last one. For example,
        // with dateLast at 1000 ms, a message at 1000 ms is skipped and one at 1500 ms is logged.
        if (dateNow != null) {
            long dateLong = dateNow.getTime();
            if (dateLast == null || dateLong > dateLast.getTime()) {
                if (unit.isDiff)
                    logView.writeLog(dateLong, temp_val, fuelRate_val, fuelRate_valFeed, fuelRate_valReverse);
                else if (!unit.isMarine)
                    logView.writeLog(dateLong, temp_val, fuelRate_val);
                else
                    logView.writeLog(dateLong, temp_val, fuelRate_val, fuelRate_valAvr);
            }
        }
        // dateLast is updated even when no row was written. After a null date, the comparison is
        // reset, so the next dated message is always logged.
        dateLast = dateNow;
    }

    @Override
    public void setUnits(boolean isMetr) {
        super.setUnits(isMetr);
        // Unit labels reach the log view only while the fragment is attached to an activity. Every
        // fuel-rate column shares the same volume-rate unit name.
        if (getActivity() != null) {
            String fuelRateString = converter.getUnitsName(
                    UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR);
            String temperatureString = converter.getUnitsName(
                    UnitsConverter.UNITS_TYPE_TEMP, UnitsConverter.UNITS_SUBTYPE_TEMP_T);

            if (unit.isDiff)
                logView.setUnitsNames(isMetr, temperatureString, fuelRateString, fuelRateString, fuelRateString);
            else if (!unit.isMarine)
                logView.setUnitsNames(isMetr, temperatureString, fuelRateString);
            else
                logView.setUnitsNames(isMetr, temperatureString, fuelRateString, fuelRateString);
        }
    }

    @Override
    public void analyseMessage(MyType.TMessageAdv fbMessage) {
        switch (fbMessage.pgn) {
            case PGN.PGN_S7_FLOW_PARAMETERS:
                // If the view is missing, the address differs or logging is off, the helper is not
                // updated at all, so stale readings persist until the next accepted message.
                if (logView != null && unit.getAddress().equals(fbMessage.address) && logView.isLogging()) {
                    MyType.DfmFlowParameters params = new MyType.DfmFlowParameters(fbMessage.data);
                    fuelRateHelper.setCurrentParameters(params.fuelRate, params.fuelRateFeed,
                            params.fuelRateReverse, params.temperature);
                    writeLog(fbMessage.date);
                }
                break;

            // The marine variant carries fuel rate, average rate and temperature only, with no
            // feed or reverse values.
            case PGN.PGN_S7_FLOW_PARAMETERS_4K:
                if (logView != null && unit.getAddress().equals(fbMessage.address) && logView.isLogging()) {
                    MyType.DfmMarineFlowParameters params = new MyType.DfmMarineFlowParameters(fbMessage.data);
                    fuelRateHelper.setCurrentParameters(params.fuelRate, params.fuelRateAvr, params.temperature);
                    writeLog(fbMessage.date);
                }
                break;
        }
    }

}
