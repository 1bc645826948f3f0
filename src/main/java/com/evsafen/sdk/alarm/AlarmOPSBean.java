package com.evsafen.sdk.alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * One alarm report and, while its strategy's period runs, the values gathered for its key.
 */
public class AlarmOPSBean {
    /**
     * Key, action, udid and message are fixed when the report is made. Value, strategy, count and
     * start time change while the period runs.
     */
    private final String key;
    private final String action;
    private final String udid;
    private final String message;
    private double currentValue;
    private AlarmOPSStrategy alarmOPSStrategy;
    /**
     * getValues hands out this list itself, so callers add to it and clear it in place.
     */
    private final List<Double> values = new ArrayList<>();
    /** Reports in the current period; the first report is counted on creation. */
    private int count = 1;
    private long startAlarmTime;
    /** The calculated result, sent before the message; empty when no strategy fired. */
    public String alamMsg;

    public AlarmOPSBean(String key, String action, String udid, String message) {
        this.key = key;
        this.action = action;
        this.udid = udid;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getAction() {
        return action;
    }

    public String getUdid() {
        return udid;
    }

    public String getMessage() {
        return message;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(double currentValue) {
        this.currentValue = currentValue;
    }

    public AlarmOPSStrategy getAlarmOPSStrategy() {
        return alarmOPSStrategy;
    }

    public void setAlarmOPSStrategy(AlarmOPSStrategy alarmOPSStrategy) {
        this.alarmOPSStrategy = alarmOPSStrategy;
    }

    public List<Double> getValues() {
        return values;
    }

    public int getCount() {
        return count;
    }

    /**
     * A new period starts at 1, like the initial value, because the report that opens it is
     * counted.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public long getStartAlarmTime() {
        return startAlarmTime;
    }

    public void setStartAlarmTime(long startAlarmTime) {
        this.startAlarmTime = startAlarmTime;
    }
}
