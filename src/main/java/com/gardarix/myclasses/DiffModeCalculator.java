/*
 * Turns two cumulative fuel counters and two hours counters, pushed in through the setters, into a
 * signed running difference. The difference is classified by rate and added to a shared TCounters
 * result, and the totals and baselines are persisted through Common settings. Callers feed
 * readings and call calculateDiffFuelConsumption repeatedly. It steps a state machine from a
 * one-time start-up catch-up through baseline capture, waiting for flow, per-call accumulation and
 * a final flush. Positive excesses go to diffProcessing, which derives a smoothed rate and a mode
 * band, and negative ones go to diffProcessingNegative. A separate pair of rate inputs is combined
 * on demand by getFuelRateDiff, and init or reset must run first because only internalInit creates
 * counters and the Parameter inputs.
 */
package com.gardarix.myclasses;

import android.content.Context;

import com.gardarix.Common;
import com.gardarix.data.MyType;

import java.util.Arrays;
import java.util.Date;

public class DiffModeCalculator {

    /**
     * Creates only the filter and default limits; counters, state and the Parameter inputs stay
     * null until init or reset calls internalInit. Vnorm is looked up once from the sensor's MAC
     * and later scales the gate width in ST_CALC_FLOW.
     */
    public DiffModeCalculator(Context _context, String sensorMac) {
        context = _context;
        limits = new MyType.ModeLimits();
        filter = new Filter();

        Vnorm = Common.getDfmCameraVolume(Common.getSerialFromMAC(sensorMac));
    }

    /**
     * Baselines are loaded after internalInit because internalInit replaces the Parameter objects.
     * Totals default to 0 and baselines to MY_UNDEFINED. With all four baselines restored,
     * ST_START can book the change since they were saved.
     */
    public void init()  {
        internalInit();
        counters.fuelConsumption = Common.loadAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT, 0L);
        counters.hoursOfOperations = Common.loadAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT, 0L);
        counters.fuelConsumptionNegative = Common.loadAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT_NEGATIVE, 0L);
        counters.hoursOfOperationsNegative = Common.loadAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT_NEGATIVE, 0L);

        fuelConsMaster.valuePre = Common.loadAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_MASTER, Parameter.MY_UNDEFINED);
        fuelConsSlave.valuePre = Common.loadAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_SLAVE, Parameter.MY_UNDEFINED);
        hoursOfOperationMaster.valuePre = Common.loadAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_MASTER, Parameter.MY_UNDEFINED);
        hoursOfOperationSlave.valuePre = Common.loadAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_SLAVE, Parameter.MY_UNDEFINED);
    }

    /**
     * Zeroes both sets of persisted totals and writes MY_UNDEFINED to the four persisted
     * baselines, so a later init restores no baselines and ST_START moves straight to ST_INIT.
     */
    public void reset() {
        internalInit();
        resetDiff();
        resetDiffNegative();
        Common.saveAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_MASTER, Parameter.MY_UNDEFINED);
        Common.saveAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_SLAVE, Parameter.MY_UNDEFINED);
        Common.saveAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_MASTER, Parameter.MY_UNDEFINED);
        Common.saveAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_SLAVE, Parameter.MY_UNDEFINED);
    }

    /**
     * Restarts at ST_START with fresh counters, an empty gate accumulator and both clocks at now,
     * so the first rate in diffProcessing is measured from this moment. The filter is reset rather
     * than replaced because the field is final.
     */
    private void internalInit() {
        state = DiffCalculatorState.ST_START;

        counters = new MyType.TCounters();
        diffFuelConsTemp = 0;
        diffTime = timePrev = new Date().getTime();
        
        fuelRateFeed = new Parameter();
        fuelRateReverse = new Parameter();

        filter.reset();

        fuelConsMaster = new Parameter();
        fuelConsSlave = new Parameter();
        hoursOfOperationMaster = new Parameter();
        hoursOfOperationSlave = new Parameter();
    }

    /**
     * Clears only the positive total fuel and hours, in memory and in settings; per-mode counters
     * and negative totals are kept.
     */
    public void resetDiff() {
        counters.fuelConsumption = 0L;
        counters.hoursOfOperations = 0L;
        Common.saveAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT, 0L);
        Common.saveAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT, 0L);
    }
    
    public void resetDiffNegative() {
        counters.fuelConsumptionNegative = 0L;
        counters.hoursOfOperationsNegative = 0L;
        Common.saveAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT_NEGATIVE, 0L);
        Common.saveAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT_NEGATIVE, 0L);
    }

    /**
     * _diffCorrection is a factor in thousandths used when _correctionOn is set, so 1000 leaves
     * values unchanged and 1050 adds 5%. _diffCalifration is stored as hydraCompensator, which
     * sets the gate width in ST_CALC_FLOW.
     */
    public void setDiffSettings(boolean _correctionOn, short _diffCorrection, short _diffCalifration) {
        correctionOn = _correctionOn;
        diffCorrectionCoefficient = _diffCorrection;
        hydraCompensator = _diffCalifration;
    }

    /**
     * The border values are multiplied by 50 in diffProcessing to form the rate bands; the object
     * is kept by reference.
     */
    public void setDiffLimits(MyType.ModeLimits _limits) {
        limits = _limits;
    }

    /**
     * Each reading is time-stamped by setValue; getFuelRateDiff consumes the pair.
     */
    public void setFuelRateMaster(long value) { fuelRateFeed.setValue(value); }
    public void setFuelRateSlave(long value) { fuelRateReverse.setValue(value); }

    /**
     * Returns a cached value, recomputed only when both inputs arrived since the last consuming
     * call; both are then reset to MY_UNDEFINED. Example: feed 1200, reverse 200, correction on
     * with 950 gives 1000 * 950 / 1000 = 950, and reverse above feed gives 0. counters.mode comes
     * from the last calculateDiffFuelConsumption call, so MODE_ERROR there forces 0.
     */
    public long getFuelRateDiff() {
        if (counters.mode == MODE_ERROR) {
            fuelRateDiff = 0;
        } else if (isNewFuelRateValues()) {
            fuelRateDiff = fuelRateFeed.value - fuelRateReverse.value;

            if (correctionOn) {
                fuelRateDiff = fuelRateDiff * diffCorrectionCoefficient / 1000;
            }

            if (fuelRateDiff < 0) {
                fuelRateDiff = 0;
            }

            fuelRateFeed.reset();
            fuelRateReverse.reset();
        } else if (isFuelRateTimeout()) {
            // reset leaves the time stamps alone, so the cached value holds until 60 s pass since
            // either input's last setValue.
            fuelRateDiff = 0;
        }
        return fuelRateDiff;
    }

    public void setFuelConsumptionSlave(long value) { fuelConsSlave.setValue(value); }
    public void setFuelConsumptionMaster(long value) { fuelConsMaster.setValue(value); }
    public void setHoursOfOperationSlave(long value) { hoursOfOperationSlave.setValue(value); }
    public void setHoursOfOperationMaster(long value) { hoursOfOperationMaster.setValue(value); }

    /**
     * True only while both rate inputs hold a reading that getFuelRateDiff has not yet consumed.
     */
    public boolean isNewFuelRateValues() {
        return (fuelRateFeed.value != Parameter.MY_UNDEFINED) &&
                (fuelRateReverse.value != Parameter.MY_UNDEFINED);
    }

    public boolean isFuelRateTimeout() {
        return fuelRateFeed.isTimeout() || fuelRateReverse.isTimeout();
    }

    /**
     * Moves at most one state per call and returns the counters field itself, not a copy. Timeouts
     * use wall-clock time, so progress depends on how often this is called.
     */
    public MyType.TCounters calculateDiffFuelConsumption() {
        long now = new Date().getTime();

        switch (state) {
            case ST_START:
                // With all four restored baselines present, this waits until all four fresh
                // readings are valid and then books the change since the baselines in one step.
                // Until then it stays here with MODE_DIFF_INITIAL, or MODE_ERROR if any reading
                // has gone 60 s without an update.
                if (fuelConsMaster.valuePre != Parameter.MY_UNDEFINED &&
                    fuelConsSlave.valuePre != Parameter.MY_UNDEFINED
                    && hoursOfOperationMaster.valuePre != Parameter.MY_UNDEFINED
                    && hoursOfOperationSlave.valuePre != Parameter.MY_UNDEFINED) {

                    if (fuelConsMaster.isTimeout() ||
                        fuelConsSlave.isTimeout() ||
                        hoursOfOperationMaster.isTimeout() || hoursOfOperationSlave.isTimeout()) {
                        counters.mode = MODE_ERROR;
                    } else {
                        counters.mode = MODE_DIFF_INITIAL;

                        if (fuelConsMaster.isValid() &&
                            fuelConsSlave.isValid() &&
                            hoursOfOperationMaster.isValid() &&
                            hoursOfOperationSlave.isValid()) {
                            // Example: master delta 12 and slave delta 5 add 7000 to the positive
                            // total, while master 5 and slave 12 add 7000 to the negative total.
                            long diff = (fuelConsMaster.getDelta() - fuelConsSlave.getDelta())*1000;
                            if (diff >= 0) {
                                counters.fuelConsumption += diff;
                                counters.mode = MODE_DIFF;
                                Common.saveAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT, counters.fuelConsumption);
                            } else {
                                counters.fuelConsumptionNegative += Math.abs(diff);
                                counters.mode = MODE_DIFF_NEGATIVE;
                                Common.saveAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT_NEGATIVE, counters.fuelConsumptionNegative);
                            }

                            long master = hoursOfOperationMaster.getDelta();
                            long slave = hoursOfOperationSlave.getDelta();

                            // MODE_ERROR is only reported here. The hours are still added below, to
                            // the total that took the fuel.
                            if (Math.abs(master - slave) > MAX_TIME_DIFFERENCE) {
                                counters.mode = MODE_ERROR;
                            }

                            // A zero delta on one side counts as missing and the other is used;
                            // otherwise the smaller is taken. Example: 40 and 0 give 40, and 40
                            // and 38 give 38.
                            long hours;
                            if ((master == 0L) || (slave == 0L))
                                hours = Math.max(master, slave);
                            else
                                hours = Math.min(master, slave);

                            // Hours go to the same side as the fuel, so each total pair keeps
                            // matching fuel and time.
                            if (diff < 0) {
                                counters.hoursOfOperationsNegative += (hours * 1000);
                                Common.saveAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT_NEGATIVE, counters.hoursOfOperationsNegative);
                            } else {
                                counters.hoursOfOperations += (hours * 1000);
                                Common.saveAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT, counters.hoursOfOperations);
                            }

                            state = DiffCalculatorState.ST_INIT;
                        }


                    }
                } else
                    state = DiffCalculatorState.ST_INIT;

                break;

            // Captures baselines once both fuel counters have a fresh reading. Setting both time
            // stamps to now puts them in sync for ST_WAIT_START, and persisting the baselines lets
            // init restore them. Without fresh readings it reports MODE_ERROR and stays here.
            case ST_INIT:
                counters.fuelRate = 0;
                filter.reset();

                if (fuelConsSlave.hasNewValue() && fuelConsMaster.hasNewValue()) {
                    diffTime = now;
                    fuelConsSlave.time = now;
                    fuelConsMaster.time = now;
                    counters.mode = MODE_DIFF;

                    fuelConsMaster.savePrevious(context, SET_KEY_FUEL_CONSUMPTION_DIFF_MASTER);
                    fuelConsSlave.savePrevious(context, SET_KEY_FUEL_CONSUMPTION_DIFF_SLAVE);
                    hoursOfOperationMaster.savePrevious(context, SET_KEY_HOURS_OF_OPERATION_DIFF_MASTER);
                    hoursOfOperationSlave.savePrevious(context, SET_KEY_HOURS_OF_OPERATION_DIFF_SLAVE);

                    state = DiffCalculatorState.ST_WAIT_START;
                } else {
                    counters.mode = MODE_ERROR;
                }

                break;

            // Waits for either fuel counter to move off its baseline while the two last updates
            // are within 5 s of each other. A counter silent for 60 s is cleared, and the
            // baselines are captured again.
            case ST_WAIT_START:
                counters.mode = MODE_DIFF;

                if (fuelConsSlave.isTimeout()) {
                    fuelConsSlave.reset();
                    state = DiffCalculatorState.ST_INIT;
                } else if (fuelConsMaster.isTimeout()) {
                    fuelConsMaster.reset();
                    state = DiffCalculatorState.ST_INIT;
                } else if ((fuelConsSlave.value != fuelConsSlave.valuePre) || (fuelConsMaster.value != fuelConsMaster.valuePre)) {
                    if (Math.abs(fuelConsMaster.time - fuelConsSlave.time) <= MY_SYNC_TIMEOUT) {
                        state = DiffCalculatorState.ST_CALC_FLOW;
                    }
                }

                break;

            case ST_CALC_FLOW:

                // If either counter drops below its saved baseline, the cycle ends. The deltas
                // would otherwise be negative. A counter that stops reporting falls out of sync,
                // and its timeout ends the cycle all the same.
                if ((fuelConsSlave.value >= fuelConsSlave.valuePre) && (fuelConsMaster.value >= fuelConsMaster.valuePre)) {
                    // Proceeds only when both updates are within 5 s of each other or one side has
                    // timed out; otherwise this call changes nothing and waits for the partner
                    // update.
                    if (Math.abs(fuelConsMaster.time - fuelConsSlave.time) <= MY_SYNC_TIMEOUT
                            || fuelConsSlave.isTimeout() || fuelConsMaster.isTimeout()) {
                        // Deltas are read before the baselines move, and every pass re-baselines
                        // all four counters, so each unit of flow is counted once.
                        long sensorValue = fuelConsMaster.getDelta();
                        long hydraValue = fuelConsSlave.getDelta();

                        fuelConsMaster.savePrevious(context, SET_KEY_FUEL_CONSUMPTION_DIFF_MASTER);
                        fuelConsSlave.savePrevious(context, SET_KEY_FUEL_CONSUMPTION_DIFF_SLAVE);
                        hoursOfOperationMaster.savePrevious(context, SET_KEY_HOURS_OF_OPERATION_DIFF_MASTER);
                        hoursOfOperationSlave.savePrevious(context, SET_KEY_HOURS_OF_OPERATION_DIFF_SLAVE);

                        // diffTime marks the last pass with flow on either side; more than 15 s
                        // without flow ends the cycle.
                        if ((sensorValue > 0L) || (hydraValue > 0L)) {
                            diffTime = now;
                        }

                        if (now - diffTime > MY_STOP_TIMEOUT) {
                            state = DiffCalculatorState.ST_FINISH;
                        } else if (fuelConsSlave.isTimeout()) {
                            fuelConsSlave.reset();
                            state = DiffCalculatorState.ST_FINISH;
                        } else if (fuelConsMaster.isTimeout()) {
                            fuelConsMaster.reset();
                            state = DiffCalculatorState.ST_FINISH;
                        } else {
                            // The accumulator holds the signed master-minus-slave difference since
                            // the cycle began, less what was already passed on.
                            diffFuelConsTemp += sensorValue;
                            diffFuelConsTemp -= hydraValue;

                            // Accumulated difference within +/- gateLevel is held back; only the excess is processed
                            long gateLevel = (long)Math.max(Math.min(hydraCompensator, DIFF_WINDOW_MAX), DIFF_WINDOW_MIN) * Vnorm / 1000L;
                            // Example: hydraCompensator 50 and Vnorm 200 give gateLevel 50 * 200 /
                            // 1000 = 10, and a hydraCompensator of 500 is clamped to 100 first. An
                            // accumulator of 25 sends 15 to diffProcessing and keeps 10, and -12
                            // sends 2 to diffProcessingNegative and keeps -10.
                            if (diffFuelConsTemp >= gateLevel) {
                                diffProcessing(diffFuelConsTemp - gateLevel);
                                diffFuelConsTemp = gateLevel;
                            } else if (diffFuelConsTemp <= -gateLevel) {
                                diffProcessingNegative(-diffFuelConsTemp - gateLevel);
                                diffFuelConsTemp = -gateLevel;
                            }
                        }
                    }
                } else {
                    state = DiffCalculatorState.ST_FINISH;
                }

                break;

            // Flushes what the gate held back, with the sign choosing the side, then returns to
            // ST_INIT to capture new baselines; zero returns at once in diffProcessing.
            case ST_FINISH:
                if (diffFuelConsTemp >= 0)
                    diffProcessing(diffFuelConsTemp);
                else
                    diffProcessingNegative(-diffFuelConsTemp);
                diffFuelConsTemp = 0;
                state = DiffCalculatorState.ST_INIT;
                break;

            default: state = DiffCalculatorState.ST_INIT; break;
        }
        return counters;
    }

    /**
     * Scales the difference by 1000 and applies the correction. The rate comes from the time since
     * the previous processing call; timePrev is shared with diffProcessingNegative. The rate is
     * smoothed over three values and picks a mode band. Only the total fuel and hours are
     * persisted, not the per-mode counters.
     */
    public void diffProcessing(long diff) {
        long now;
        long delta;

        if (diff == 0L) {
            return;
        }

        diff *= 1000L;
        // Example: borders 20, 40 and 60 give bands ending at 1000, 2000 and 3000.
        int idle = limits.idleBorderMode * 50;
        int optimal = limits.optimalBorderMode * 50;
        int overload = limits.overloadBorderMode * 50;

        if (correctionOn) {
            // This reduces to diff * coefficient / 1000, so a coefficient of 1050 turns 5000 into
            // 5250.
            diff = (diff * (1000 + diffCorrectionCoefficient - 1000)) / 1000;
        }

        now = new Date().getTime();
        delta = now - timePrev;
        timePrev = now;

        // Example: a diff of 5 becomes 5000, and 1000 ms since the last call gives 5000 * 3600 /
        // 1000 = 18000 before smoothing.
        counters.fuelRate = (int) (diff*3600L/delta);
        counters.fuelRate = filter.filtering(counters.fuelRate);

        // A smoothed rate from 100 up to the overload border adds to the totals here. A rate below
        // 100 adds in the next branch instead, with a fixed 1000 for time, and a rate above the
        // border reaches only the cheat counters.
        if ((counters.fuelRate >= 100) && (counters.fuelRate <= overload)) {
            counters.fuelConsumption += diff;
            counters.hoursOfOperations += delta;
        }

        if (counters.fuelRate < MIN_FUEL_RATE_DIFF) {
            counters.mode = MODE_DIFF;
            counters.fuelConsumptionIdle += diff;
            counters.fuelConsumption += diff;
            counters.hoursOfOperationsIdle += 1000L;
            counters.hoursOfOperations += 1000L;
        } else if (counters.fuelRate <= idle) {
            counters.mode = MODE_IDLE;
            counters.fuelConsumptionIdle += diff;
            counters.hoursOfOperationsIdle += delta;
        } else if (counters.fuelRate <= optimal) {
            counters.mode = MODE_OPTIMAL;
            counters.fuelConsumptionOptimal += diff;
            counters.hoursOfOperationsOptimal += delta;
        } else if (counters.fuelRate <= overload) {
            counters.mode = MODE_OVERLOAD;
            counters.fuelConsumptionOverload += diff;
            counters.hoursOfOperationsOverload += delta;
        } else {
            counters.mode = MODE_CHEATS;
            counters.fuelConsumptionCheat += diff;
            counters.hoursOfOperationsCheat += delta;
        }

        Common.saveAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT, counters.fuelConsumption);
        Common.saveAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT, counters.hoursOfOperations);
    }

    /**
     * Uses the same scaling and correction as diffProcessing but no rate or filter; fuelRate shows
     * 0. It still advances timePrev, so the next positive rate is measured from here.
     */
    private void diffProcessingNegative(long diff)  {
        long now;
        long delta;

        if (diff == 0L) {
            return;
        }

        diff *= 1000L;

        if (correctionOn) {
            diff = (diff * (1000 + diffCorrectionCoefficient - 1000)) / 1000;
        }

        now = new Date().getTime();
        delta = now - timePrev;
        timePrev = now;

        counters.fuelRate = 0;
        counters.mode = MODE_DIFF_NEGATIVE;
        counters.fuelConsumptionNegative += diff;
        counters.hoursOfOperationsNegative += delta;

        Common.saveAppSettings(context, SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT_NEGATIVE, counters.fuelConsumptionNegative);
        Common.saveAppSettings(context, SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT_NEGATIVE, counters.hoursOfOperationsNegative);
    }

    /**
     * Moving average of the last three rates; after reset the first value fills the buffer.
     * Example: 300 gives 300, then 600 gives (600 + 300 + 300) / 3 = 400, then 900 gives 600.
     */
    private static class Filter {
        private final int[] buffer;
        private static final int FILTER_SIZE = 3;
        private int index;

        private Filter() {
            buffer = new int[FILTER_SIZE];
            reset();
        }

        private void reset() {
            index = -1;
        }

        private int filtering(int value) {
            long total = 0;
            if (index == -1) {
                Arrays.fill(buffer, value);
                index = 0;
            } else {
                buffer[index] = value;
                if (++index >= buffer.length) {
                    index = 0;
                }
            }
            for (int i : buffer) {
                total += i;
            }
            return (int)(total / buffer.length);
        }
    }

    /**
     * One reading with its baseline and the time of its last setValue, where MY_UNDEFINED marks no
     * reading. reset clears only the value, so isTimeout keeps counting from the last real update,
     * or from construction if there was none.
     */
    private static class Parameter {
        private long value;
        private long valuePre;
        private long time;

        private static final long MY_UNDEFINED = 0xFFFFFFFFL;

        private Parameter() {
            reset();
            time = new Date().getTime();
        }

        private void setValue(long value) {
            this.value = value;
            this.time  = new Date().getTime();
        }

        /**
         * Copies the current value, MY_UNDEFINED included, into the baseline and persists it under
         * key.
         */
        private void savePrevious(Context context, String key) {
            valuePre = value;
            Common.saveAppSettings(context, key, valuePre);
        }

        private void reset() {
            value = MY_UNDEFINED;
        }

        private long getDelta() {
            return value - valuePre;
        }

        private boolean isTimeout() {
            return (new Date().getTime() - time > MY_MAX_TIMEOUT);
        }

        private boolean isValid() {
            return value != MY_UNDEFINED;
        }

        /**
         * A reading that exists and was updated within the last 60 s.
         */
        private boolean hasNewValue() {
            return isValid() && !isTimeout();
        }
    }

    enum DiffCalculatorState {
        ST_START,
        ST_INIT,
        ST_WAIT_START,
        ST_CALC_FLOW,
        ST_FINISH
    }

    // Constants ------------------------------------------------------------------------------------
    private static final short DIFF_WINDOW_MAX = 100;
    /**
     * Range that hydraCompensator is clamped into before the gate is scaled by Vnorm.
     */
    private static final short DIFF_WINDOW_MIN = 2;
    /**
     * Smoothed rates below this count as MODE_DIFF in diffProcessing.
     */
    private static final short MIN_FUEL_RATE_DIFF = 100;

    /**
     * Largest allowed gap between the two hours deltas in ST_START before MODE_ERROR is reported.
     */
    private static final int MAX_TIME_DIFFERENCE = 300;

    /**
     * Milliseconds measured against Date.getTime: staleness of a reading, allowed skew between
     * master and slave updates, and the flow-free time that ends a cycle.
     */
    private static final long MY_MAX_TIMEOUT = 60000L;
    private static final long MY_SYNC_TIMEOUT = 5000L;
    private static final long MY_STOP_TIMEOUT = 15000L;

    /**
     * Values written to counters.mode.
     */
    private static final int MODE_IDLE = 0;
    private static final int MODE_OPTIMAL = 1;
    private static final int MODE_OVERLOAD = 2;
    private static final int MODE_CHEATS = 3;
    private static final int MODE_DIFF_NEGATIVE = 4;
    private static final int MODE_ERROR = 12;
    private static final int MODE_DIFF = 13;
    private static final int MODE_DIFF_INITIAL = 15;

    /**
     * Settings keys for the four persisted baselines and the four persisted totals.
     */
    private static final String SET_KEY_FUEL_CONSUMPTION_DIFF_MASTER = "TFU D M";
    private static final String SET_KEY_FUEL_CONSUMPTION_DIFF_SLAVE = "TFU D S";
    private static final String SET_KEY_HOURS_OF_OPERATION_DIFF_MASTER = "HoO D M";
    private static final String SET_KEY_HOURS_OF_OPERATION_DIFF_SLAVE = "HoO D S";
    private static final String SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT = "TFU D R";
    private static final String SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT = "HoO D R";
    private static final String SET_KEY_FUEL_CONSUMPTION_DIFF_RESULT_NEGATIVE = "TFU D R N";
    private static final String SET_KEY_HOURS_OF_OPERATION_DIFF_RESULT_NEGATIVE = "HoO D R N";

    /**
     * Shared result returned by calculateDiffFuelConsumption and updated by both processing
     * methods; internalInit replaces it.
     */
    private MyType.TCounters counters;
    private long diffFuelConsTemp;
    /**
     * Time of the last pass that saw flow, used for the 15 s stop check.
     */
    private long diffTime;
    /**
     * Time of the last processing call; each rate divides by the gap from here to now.
     */
    private long timePrev;
    private boolean correctionOn;
    private short diffCorrectionCoefficient;
    private short hydraCompensator;

    private final Filter filter;
    private final int    Vnorm;

    private long fuelRateDiff;
    private Parameter fuelRateFeed;
    private Parameter fuelRateReverse;

    private Parameter fuelConsMaster;
    private Parameter fuelConsSlave;
    private Parameter hoursOfOperationMaster;
    private Parameter hoursOfOperationSlave;

    private final Context context;
    private DiffCalculatorState state;
    private MyType.ModeLimits limits;
}
