/*
 * Detects edges in a stream of checks and reports them through an EventResult, and does nothing
 * while switched off. The numeric overload reports the value only on the call where it first meets
 * the threshold. The boolean overload reports a start with its time, an active state while the
 * input stays true, and a finish carrying that start time. Both overloads share one detection
 * flag, so mixing them on one instance lets each see the other's edges.
 */
package com.gardarix.myclasses;

import com.gardarix.data.MyConst;
import com.gardarix.data.MyType;

import java.util.Date;

public class EventDetector {
    private long thresholdRaw;
    private boolean comparison;
    private boolean isOn;

    public EventDetector() {
        isEventDetected = false;
        startTime = null;
        isOn = false;
    }

    public void setSettings(long threshold, boolean _isOn) {
        thresholdRaw = threshold;
        isOn = _isOn;
    }

    public void setOn(boolean _isOn) {
        isOn = _isOn;
    }

    public void setThreshold(long value) {
        thresholdRaw = value;
    }

    public void setComparison(boolean value) {
        comparison = value;
    }

    public MyType.EventResult checkNewEvent(long value) {
        MyType.EventResult eventResult = new MyType.EventResult();

        // While off, the flag keeps its value, so switching back on mid-condition reports no new
        // start.
        if (!isOn) {
            return eventResult;
        }

        // comparison true means at or above the threshold and false means at or below; equality
        // fires either way.
        boolean comparisonResult = comparison ? (value >= thresholdRaw) : (value <= thresholdRaw);

        if (comparisonResult) {
            if (!isEventDetected) {
                isEventDetected = true;
                eventResult.data = new long[] {value};
            }
        } else {
            isEventDetected = false;
        }

        return eventResult;
    }

    public MyType.EventResult checkNewEvent(boolean active) {
        MyType.EventResult er = new MyType.EventResult();

        if (!isOn) {
            return er;
        }

        if (active) {
            if (!isEventDetected) {
                isEventDetected = true;
                startTime = new Date();
                er.startTime = startTime;
                er.state = MyConst.EventState.EVENT_STATE_STARTED;
            } else {
                er.state = MyConst.EventState.EVENT_STATE_ACTIVE;
            }
        } else {
            if (isEventDetected) {
                er.startTime = startTime;
                er.state = MyConst.EventState.EVENT_STATE_FINISHED;
                isEventDetected = false;
            }
        }

        return er;
    }

    public boolean isEventDetected() { return isEventDetected; }

    private boolean   isEventDetected;
    private Date      startTime;
}
