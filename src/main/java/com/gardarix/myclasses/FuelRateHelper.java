package com.gardarix.myclasses;

import com.gardarix.data.MyConst;
import com.gardarix.data.MyType;

public class FuelRateHelper {

	private byte mode = 13;
	private long fuelRateRaw = 4294967295L;
	private long fuelRateRawFeed = 4294967295L;
	private long fuelRateRawReverse = 4294967295L;
	private long fuelRateRawAvr; // raw value
	private long activeEventMask;
	private long interferenceTime = 0;
	private long interferenceTimeLast = 4294967295L;
	private long interferenceTimePre = 4294967295L;
	private long fuelConsumptionCheating = 4294967295L;
	private long startFuelConsumptionCheating = 4294967295L;
	private short tempRaw; // raw value
	private EventDetector [] eventDetectors;



	public FuelRateHelper() {}


	/* raw data */
	public void setCurrentParameters(int fuelRateRaw, short tempRaw){
		setCurrentParameters(fuelRateRaw, fuelRateRaw, 0, tempRaw);
	}

	public void setCurrentParameters(int fuelRateRaw, int fuelRateRawFeed, int fuelRateRawReverse, short tempRaw){
		this.fuelRateRaw = fuelRateRaw * 50L;
		this.fuelRateRawFeed = fuelRateRawFeed * 50L;
		this.fuelRateRawReverse = fuelRateRawReverse * 50L;
		this.tempRaw = tempRaw;
	}

	public void setCurrentParameters(long fuelRateRaw, short tempRaw){
		setCurrentParameters(fuelRateRaw, fuelRateRaw, tempRaw);
	}

	public void setCurrentParameters(long fuelRateRawMinMax, long fuelRateRawAvr, short tempRaw){
		fuelRateRawFeed = fuelRateRaw = (fuelRateRawMinMax - 2147483647L) * 10L; // mg/hour
		fuelRateRawReverse = 0;
		this.fuelRateRawAvr = (fuelRateRawAvr - 2147483647L) * 10L; // mg/hour
		this.tempRaw = tempRaw;
	}

	public void setOtherParameters(long activeEventMask, byte mode){
		this.activeEventMask = activeEventMask;
		this.mode = mode;
	}

	public void setInterferenceTimeCur(long temp){
		long interferenceTimeCurRaw = temp;

		if(interferenceTimeCurRaw >= interferenceTimeLast){
			interferenceTime += interferenceTimeCurRaw - interferenceTimeLast;
		} else if (interferenceTimeLast != 4294967295L) {
			// counter wrapped around (the first value has nothing before it)
			interferenceTime += (65535L - interferenceTimeLast) + interferenceTimeCurRaw;
		}

		interferenceTimePre = interferenceTimeLast;
		if(interferenceTimeLast == 4294967295L){
			interferenceTimePre = interferenceTimeCurRaw;
		}
		interferenceTimeLast = interferenceTimeCurRaw;
	}

	public void setFuelConsumptionCheating(long temp) {
		long fuelConsumptionRaw = temp;

		if (eventDetectors[0].isEventDetected() && fuelConsumptionCheating == 4294967295L) {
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
		return attrEffectiveFuelRate != 4294967295L;
	}

	public double getFuelRateFeed() {
		return fuelRateRawFeed * 0.001;
	}

	public double getFuelRateReverse() {
		return fuelRateRawReverse * 0.001;
	}

	public double getFuelRateArv(){
		return fuelRateRawAvr * 0.001;
	}

	public int getTemperature(){
		return tempRaw - 40;
	}

	public boolean isTemperatureValid(){
		return tempRaw < 250;
	}

	public byte getMode() {
		return mode;
	}


	// ------- events ----------
	public void initEvents(){
		eventDetectors = new EventDetector[2];

		for(int i=0; i < 2; i++){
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
		for(byte i = 0; i<2; i++){
			boolean enable = (pgnData.eventsDetectMask & (1L<<i)) > 0;
			eventDetectors[i].setSettings(pgnData.threshold[i], enable);
		}
	}

	private MyType.EventResult checkEvent(byte indEvent){
		MyType.EventResult res = new MyType.EventResult();
		long [] triggeredValue;

		switch (indEvent){

			// fuel consumption cheating
			case 0: {
				if (activeEventMask < 4294967295L) {
					boolean fuelChange = (activeEventMask & 1L) > 0;
					res = eventDetectors[indEvent].checkNewEvent(fuelChange);

					if (res.state == MyConst.EventState.EVENT_STATE_STARTED) {
						if (fuelConsumptionCheating != 4294967295L) {
							startFuelConsumptionCheating = fuelConsumptionCheating;
						}
					} else if (res.state == MyConst.EventState.EVENT_STATE_FINISHED) {
						if (fuelConsumptionCheating != 4294967295L && startFuelConsumptionCheating < fuelConsumptionCheating) {
							triggeredValue = new long[1];
							triggeredValue[0] = fuelConsumptionCheating - startFuelConsumptionCheating;
							res.data = triggeredValue;
						}
					}
				}
				res.spn = 521216;

				break;
			}


			// interference
			case 1:{
				if(activeEventMask < 4294967295L) {
					res = eventDetectors[indEvent].checkNewEvent(mode == 5);

					if(res.state == MyConst.EventState.EVENT_STATE_STARTED){
						res.alarm = true;
						if(interferenceTimeLast != 4294967295L) {
							interferenceTime = interferenceTimeLast - interferenceTimePre;
						}
					} else if(res.state == MyConst.EventState.EVENT_STATE_FINISHED){
						if(interferenceTime != 0){
							triggeredValue = new long[1];
							triggeredValue[0] = interferenceTime;
							res.data = triggeredValue;
							interferenceTime = 0;
						}
					}
				}
				res.spn = 521217;

				break;
			}
		}

		return res;
	}

	public MyType.EventResult [] checkEvents(){
		MyType.EventResult [] res = new MyType.EventResult[2];

		for(byte i=0; i<2; i++){
			res[i] = checkEvent(i);
		}
		return res;
	}

	public void setDefaultProfile(){
		

	}



	public void setTempCorrKoeff(int pgnValue){}
	public void setTempCorrOn(boolean is){}
}
