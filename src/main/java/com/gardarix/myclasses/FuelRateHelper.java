/*
 * Holds the latest raw fuel rate, temperature, event mask and mode for one device and turns them
 * into scaled values and event results. The setCurrentParameters overloads convert raw inputs into
 * internal rate units that the getters multiply by 0.001. initEvents must run before
 * setEventsSettings, setFuelConsumptionCheating or checkEvents, since those index eventDetectors.
 * checkEvents is meant to be polled after new parameters arrive; it feeds the cheating and
 * interference conditions to their detectors and attaches accumulated values when an event
 * finishes.
 */
package com.gardarix.myclasses;

import com.gardarix.data.DB_S6;
import com.gardarix.data.MyConst;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyConst.EventsConst;
import com.gardarix.data.MyType;

public class FuelRateHelper {

	private byte mode = MyConst.FuelRateMode.NO_FUEL_CONSUMPTION_MODE;
	private long fuelRateRaw = Const.NOT_VALID;
	private long fuelRateRawFeed = Const.NOT_VALID;
	private long fuelRateRawReverse = Const.NOT_VALID;
	private long fuelRateRawAvr; // raw value
	private long activeEventMask;
	private long interferenceTime = 0;
	private long interferenceTimeLast = Const.NOT_VALID;
	private long interferenceTimePre = Const.NOT_VALID;
	private long fuelConsumptionCheating = Const.NOT_VALID;
	private long startFuelConsumptionCheating = Const.NOT_VALID;
	private short tempRaw; // raw value
	private EventDetector [] eventDetectors;



	public FuelRateHelper() {}


	/* raw data */
	public void setCurrentParameters(int fuelRateRaw, short tempRaw){
		// The single-rate form treats the whole rate as feed with zero reverse flow.
		setCurrentParameters(fuelRateRaw, fuelRateRaw, 0, tempRaw);
	}

	public void setCurrentParameters(int fuelRateRaw, int fuelRateRawFeed, int fuelRateRawReverse, short tempRaw){
		// Integer inputs are scaled by 50 into internal units; reading back, 20 becomes 1000
		// internally and getFuelRate returns 1.0.
		this.fuelRateRaw = fuelRateRaw * 50L;
		this.fuelRateRawFeed = fuelRateRawFeed * 50L;
		this.fuelRateRawReverse = fuelRateRawReverse * 50L;
		this.tempRaw = tempRaw;
	}

	public void setCurrentParameters(long fuelRateRaw, short tempRaw){
		setCurrentParameters(fuelRateRaw, fuelRateRaw, tempRaw);
	}

	public void setCurrentParameters(long fuelRateRawMinMax, long fuelRateRawAvr, short tempRaw){
		// Long inputs carry an offset of 2147483647, which is removed before scaling by 10.
		// Example: 2147483747 gives (100)*10 = 1000 and getFuelRate returns 1.0.
		fuelRateRawFeed = fuelRateRaw = (fuelRateRawMinMax - 2147483647L) * 10L; // mg/hour
		fuelRateRawReverse = 0;
		this.fuelRateRawAvr = (fuelRateRawAvr - 2147483647L) * 10L; // mg/hour
		this.tempRaw = tempRaw;
	}

	public void setOtherParameters(long activeEventMask, byte mode){
		this.activeEventMask = activeEventMask;
		this.mode = mode;
	}

	/**
	 * Accumulates the growth of a 16-bit counter between calls. Example: a previous 65530 and a
	 * current 5 count as a wrap and add (65535 - 65530) + 5 = 10.
	 */
	public void setInterferenceTimeCur(long interferenceTimeCurRaw){
		if(interferenceTimeCurRaw >= interferenceTimeLast){
			interferenceTime += interferenceTimeCurRaw - interferenceTimeLast;
		} else if (interferenceTimeLast != Const.NOT_VALID) {
			// counter wrapped around (the first value has nothing before it)
			interferenceTime += (65535L - interferenceTimeLast) + interferenceTimeCurRaw;
		}

		// On the first reading pre is set equal to the current value, so the pair describes no
		// increment yet.
		interferenceTimePre = interferenceTimeLast;
		if(interferenceTimeLast == Const.NOT_VALID){
			interferenceTimePre = interferenceTimeCurRaw;
		}
		interferenceTimeLast = interferenceTimeCurRaw;
	}

	public void setFuelConsumptionCheating(long fuelConsumptionRaw) {
		// Starting the cheating total here covers an event already detected before any consumption
		// was recorded.
		if (eventDetectors[EventsConst.EV_INDEX_CHEATING].isEventDetected() && fuelConsumptionCheating == Const.NOT_VALID) {
			startFuelConsumptionCheating = fuelConsumptionRaw;
		}
		fuelConsumptionCheating = fuelConsumptionRaw;
	}

	public double getFuelRate(){
		return fuelRateRaw * 0.001;
	}

	public long getFuelRateRaw(){
		return fuelRateRaw;
	}

	public boolean isFuelRateValid(){
		return isFuelRateValid(fuelRateRaw);
	}

	public boolean isFuelRateFeedValid(){
		return isFuelRateValid(fuelRateRawFeed);
	}

	public boolean isFuelRateReverseValid(){
		return isFuelRateValid(fuelRateRawReverse);
	}

	public boolean isFuelRateAvrValid(){
		return isFuelRateValid(fuelRateRawAvr);
	}

	private boolean isFuelRateValid(long attrEffectiveFuelRate){
		return attrEffectiveFuelRate != Const.NOT_VALID;
	}

	public double getFuelRateFeed() {
		return fuelRateRawFeed * 0.001;
	}

	public double getFuelRateReverse() {
		return fuelRateRawReverse * 0.001;
	}

	public double getFuelRateAvr(){
		return fuelRateRawAvr * 0.001;
	}

	public int getTemperature(){
		// Raw temperature carries an offset of 40: a raw 65 reads as 25.
		return tempRaw - 40;
	}

	public boolean isTemperatureValid(){
		return tempRaw < Const.NOT_AVAILABLE_BIT8;
	}

	public byte getMode() {
		return mode;
	}


	// ------- events ----------
	public void initEvents(){
		eventDetectors = new EventDetector[EventsConst.EVENTS_COUNT];

		for(int i=0; i < EventsConst.EVENTS_COUNT; i++){
			eventDetectors[i] = new EventDetector();
		}
	}


	public void setEventsSettings(byte[] data){
		MyType.TPGN_EVENTS_CONFIG config = new MyType.TPGN_EVENTS_CONFIG();
		if(config.setPGNDataBytes(data)) {
			setEventsSettings(config);
		}
	}

	public void setEventsSettings(MyType.TPGN_EVENTS_CONFIG pgnData){
		for(byte i = 0; i<EventsConst.EVENTS_COUNT; i++){
			// Bit i of the mask enables detector i, and threshold[i] is passed to the same
			// detector.
			boolean enable = (pgnData.eventsDetectMask & (1L<<i)) > 0;
			eventDetectors[i].setSettings(pgnData.threshold[i], enable);
		}
	}

	private MyType.EventResult checkEvent(byte indEvent){
		MyType.EventResult res = new MyType.EventResult();
		long [] triggeredValue;

		switch (indEvent){

			// fuel consumption cheating
			case EventsConst.EV_INDEX_CHEATING: {
				// When the mask is not below NOT_VALID, the detector is not consulted and only spn
				// is set on a fresh result.
				if (activeEventMask < Const.NOT_VALID) {
					boolean fuelChange = (activeEventMask & EventsConst.EV_MASK_CHEATING) > 0;
					res = eventDetectors[indEvent].checkNewEvent(fuelChange);

					if (res.state == MyConst.EventState.EVENT_STATE_STARTED) {
						if (fuelConsumptionCheating != Const.NOT_VALID) {
							startFuelConsumptionCheating = fuelConsumptionCheating;
						}
					} else if (res.state == MyConst.EventState.EVENT_STATE_FINISHED) {
						// The consumed amount is reported only when the counter grew since the
						// event started.
						if (fuelConsumptionCheating != Const.NOT_VALID && startFuelConsumptionCheating < fuelConsumptionCheating) {
							triggeredValue = new long[1];
							triggeredValue[0] = fuelConsumptionCheating - startFuelConsumptionCheating;
							res.data = triggeredValue;
						}
					}
				}
				res.spn = DB_S6.SPN_EVENTS.SPN_FLOW_CHEATING;

				break;
			}


			// interference
			case EventsConst.EV_INDEX_INTERFERENCE:{
				if(activeEventMask < Const.NOT_VALID) {
					res = eventDetectors[indEvent].checkNewEvent(mode == MyConst.FuelRateMode.INTERFERENCE_MODE);

					if(res.state == MyConst.EventState.EVENT_STATE_STARTED){
						res.alarm = true;
						if(interferenceTimeLast != Const.NOT_VALID) {
							// On start the accumulated time restarts from the latest counter
							// increment only, discarding earlier growth.
							interferenceTime = interferenceTimeLast - interferenceTimePre;
						}
					} else if(res.state == MyConst.EventState.EVENT_STATE_FINISHED){
						if(interferenceTime != 0){
							triggeredValue = new long[1];
							triggeredValue[0] = interferenceTime;
							res.data = triggeredValue;
							// Reset after reporting, so the next event starts counting from zero.
							interferenceTime = 0;
						}
					}
				}
				res.spn = DB_S6.SPN_EVENTS.SPN_FLOW_INTERFERENCE_OPERATION;

				break;
			}
		}

		return res;
	}

	/**
	 * One result per event index; an index with no case in checkEvent gets a fresh EventResult
	 * with nothing set.
	 */
	public MyType.EventResult [] checkEvents(){
		MyType.EventResult [] res = new MyType.EventResult[EventsConst.EVENTS_COUNT];

		for(byte i=0; i<EventsConst.EVENTS_COUNT; i++){
			res[i] = checkEvent(i);
		}
		return res;
	}

	public void setDefaultProfile(){
		

	}



	public void setTempCorrKoeff(int pgnValue){}
	public void setTempCorrOn(boolean is){}
}
