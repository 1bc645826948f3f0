/*
 * Describes how one monitored item raises alarms: a period, a threshold and a calculation type
 * taken from the nested enum. Instances come from buildWithParams, which rejects a negative period
 * and fills in DEFAULT for a missing type, or from getStrategyByDefaultCalcuteType, which zeroes
 * both numbers. isEquals compares all three fields, and toString renders them, showing DEFAULT
 * when the type is null.
 */
package com.evsafen.sdk.alarm;

import android.text.TextUtils;

import com.evsafen.sdk.tool.LogDog;

/**
 * 警报运维策略 , 针对于某个监控项的运维策略策略
 */

public class AlarmOPSStrategy {

    public static String TAG = "AlarmOPSStrategy";

    /**
     * Each constant pairs a numeric CODE, the value getByType maps from, with a DETAIL label that
     * toString returns.
     */
    public enum CalculationType {
        DEFAULT(1, "默认策略"),
        COUNTER_GREATERTHAN_THRESHOLD(2, "周期计次大于阀值"),
        COUNTER_LESSTHAN_THRESHOLD(3, "周期计次小于阀值"),
        AVG_GREATERTHAN_THRESHOLD(4, "周期均值大于阀值"),
        AVG_LESSTHAN_THRESHOLD(5, "周期均值小于阀值"),
        TOTAL_GREATERTHAN_THRESHOLD(6, "周期总值大于阀值"),
        TOTAL_LESSTHAN_THRESHOLD(7, "周期总值小于阀值"),
        P50_GREATERTHAN_THRESHOLD(8, "周期P50大于阀值"),
        P50_LESSTHAN_THRESHOLD(9, "周期P50小于阀值");

        public int CODE;
        public String DETAIL;

        CalculationType(int code, String detail) {
            this.CODE = code;
            this.DETAIL = detail;
        }

        /**
         * Maps a numeric code to its constant; any code outside 1 to 9, e.g. 0 or 10, falls back
         * to DEFAULT, so the result is never null.
         */
        public static CalculationType getByType(int typeCode) {
            switch (typeCode) {
                case 1:
                    return DEFAULT;
                case 2:
                    return COUNTER_GREATERTHAN_THRESHOLD;
                case 3:
                    return COUNTER_LESSTHAN_THRESHOLD;
                case 4:
                    return AVG_GREATERTHAN_THRESHOLD;
                case 5:
                    return AVG_LESSTHAN_THRESHOLD;
                case 6:
                    return TOTAL_GREATERTHAN_THRESHOLD;
                case 7:
                    return TOTAL_LESSTHAN_THRESHOLD;
                case 8:
                    return P50_GREATERTHAN_THRESHOLD;
                case 9:
                    return P50_LESSTHAN_THRESHOLD;
                default:
                    return DEFAULT;
            }
        }

        @Override
        public String toString() {
            // A null or empty DETAIL falls back to the enum's own toString, which is the constant
            // name, e.g. DEFAULT.
            return TextUtils.isEmpty(DETAIL) ? super.toString() : DETAIL;
        }
    }

    //计算周期
    private long period;

    //阈值
    private double threshold;

    //计算类别
    private CalculationType mCalculateType;

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public CalculationType getCalculationType() {
        return mCalculateType;
    }

    public void setCalculationType(CalculationType calculateType) {
        this.mCalculateType = calculateType;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * 构建以上策略对象，周期小于0时返回null
     */
    public static AlarmOPSStrategy buildWithParams(long period, double threshold, CalculationType calculateType) {

        AlarmOPSStrategy alarmOPSStrategy = new AlarmOPSStrategy();
        // Zero is accepted and only a negative period is rejected, by logging and returning null,
        // so callers must null-check the result; the threshold is stored without any check.
        if (period < 0) {
            LogDog.e(TAG, "策略周期时间不能小于0");
            return null;
        }
        // A null type becomes DEFAULT, so strategies built here always carry a type.
        if (calculateType == null){
            calculateType = CalculationType.DEFAULT;
        }
        alarmOPSStrategy.setThreshold(threshold);
        alarmOPSStrategy.setPeriod(period);
        alarmOPSStrategy.setCalculationType(calculateType);
        return alarmOPSStrategy;
    }

    /**
     * All-zero strategy whose type comes from getByType(1), which is DEFAULT.
     */
    public static AlarmOPSStrategy getStrategyByDefaultCalcuteType() {
        AlarmOPSStrategy alarmOPSStrategy = new AlarmOPSStrategy();
        alarmOPSStrategy.setThreshold(0);
        alarmOPSStrategy.setPeriod(0);
        alarmOPSStrategy.setCalculationType(CalculationType.getByType(1));

        return alarmOPSStrategy;
    }

    /**
     * Exact comparison: the double thresholds with ==, so a NaN threshold never matches, not even
     * itself, and the enum types by identity; a null argument returns false.
     */
    public boolean isEquals(AlarmOPSStrategy strategy) {
        if (strategy == null) {
            return false;
        }
        return strategy.getPeriod() == getPeriod() && strategy.getThreshold() == getThreshold() && strategy.getCalculationType() == getCalculationType();
    }

    @Override
    public String toString() {
        // Example: threshold 5.0, period 60 and AVG_GREATERTHAN_THRESHOLD render as 5.0, 60 and
        // that constant's DETAIL label.
        CalculationType calculationType = getCalculationType() == null ? CalculationType.DEFAULT : getCalculationType();
        return "阀值：" + threshold + "，周期：" + period + "，计算策略=" + calculationType.toString();
    }

}
