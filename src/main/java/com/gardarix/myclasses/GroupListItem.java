/*
 * Data for one device row in a group list: its address string, last update time, counters, active
 * diagnostic flag, and a FuelRateHelper that holds rate and event state. The MAC-based constructor
 * loads the device's Profile, initialises the event detectors and applies the stored event
 * configuration, in that order.
 */
package com.gardarix.myclasses;

import com.gardarix.Common;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst.Const;

import java.util.Date;

public class GroupListItem {

    public final FuelRateHelper fuelRateHelper = new FuelRateHelper();

    public String address;
    public Date dateLast;
    public long fuelConsumption = Const.NOT_VALID;
    public long hoursOfOperation = Const.NOT_VALID;
    public boolean activeDTC;

    /**
     * Leaves the event detectors uninitialised; initFuelHelper must be called before events are
     * configured or checked.
     */
    public GroupListItem() {}

    public void initFuelHelper() {
        fuelRateHelper.initEvents();
    }

    public GroupListItem(byte[] mac, final String sFolderPath) {
        this();

        address = Common.getMACFromBytes(mac);

        Profile profile = new Profile(sFolderPath);
        profile.init(address);

        // Must precede setEventsSettings, which writes into the detector array that initEvents
        // creates.
        initFuelHelper();

        // set default event settings
        fuelRateHelper.setEventsSettings(profile.getPGNData(PGN.PGN_EVENTS_CONFIG));
    }


    public void setOtherParameters(long valDTCState, long activeEventMask, byte modeKey, Date dateLast){
        activeDTC = Common.checkDTCStatus(valDTCState);

        this.dateLast = dateLast;
        fuelRateHelper.setOtherParameters(activeEventMask, modeKey);
    }


    public double getFuelRate(){
        return fuelRateHelper.getFuelRate();
    }


    public double getFuelConsumption() {
        // Stored in thousandths: 12345 reads as 12.345.
        return fuelConsumption * 0.001;
    }
}
