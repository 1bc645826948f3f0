/*
 * Decides, per alarm key, whether a reported value should raise an alarm. calculateAlarm either
 * passes a DEFAULT-strategy bean straight to the send queue of AlarmOPSSendUtils, or keeps one
 * pending bean per key in a map. That bean collects each reported value and a count until the
 * strategy's period has elapsed since the first report. Once a later report for that key arrives
 * after the period, calculate drops the pending bean and tests its count, mean, median or sum
 * against the threshold. When the test passes, it writes a formatted message into the bean.
 */
package com.evsafen.sdk.alarm;

import com.evsafen.sdk.tool.LogDog;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 报警系统计算类
 */

public class AlarmOPSCalculateUtils {

    private String TAG = "AlarmOPSCalculateUtils";

    /**
     * One pending bean per key; it keeps the window start time, the values list and the count that
     * later reports for the same key add to.
     */
    private ConcurrentHashMap<String,AlarmOPSBean> mCacheAlarmsMap;
    /**
     * "#0.00" prints at least one integer digit and exactly two decimals, so 0.5 becomes "0.50"
     * and 3.456 becomes "3.46".
     */
    private DecimalFormat df;

    /**
     * Holder class: the JVM creates the instance once, when getInstance first reads this class.
     */
    private static class InnerClass{
        public static AlarmOPSCalculateUtils mInstance = new AlarmOPSCalculateUtils();
    }

    private AlarmOPSCalculateUtils(){
        mCacheAlarmsMap = new ConcurrentHashMap<>();
        df = new DecimalFormat("#0.00");
    }

    /**
     * 返回报警计算类全局唯一单例
     * @return 报警计算类全局唯一单例
     */
    public static AlarmOPSCalculateUtils getInstance(){
        return InnerClass.mInstance;
    }


    /**
     * 将报警bean进行类型计算，需要报警时返回 true ，否则 false
     * @param alarmOPSBean 准备计算的数据
     * @return 是否触发报警
     */
    public boolean calculateAlarm(AlarmOPSBean alarmOPSBean){
        // Returns true only when a bean was handed to the send queue; every path that caches a
        // bean returns false.
        LogDog.i(TAG,"开始计算事件，key="+ alarmOPSBean.getKey());
        if(mCacheAlarmsMap.get(alarmOPSBean.getKey()) != null){//计算list中是否已包含，包含则进行数据叠加
            AlarmOPSBean cacheAlarmOPSBean = mCacheAlarmsMap.get(alarmOPSBean.getKey());
            // A report whose strategy differs from the cached one replaces the pending bean and
            // starts a new window, so values gathered under different strategies are never mixed.
            if(alarmOPSBean.getAlarmOPSStrategy().isEquals(cacheAlarmOPSBean.getAlarmOPSStrategy())){
                //如果是相同的策略
                cacheAlarmOPSBean.getValues().add(alarmOPSBean.getCurrentValue());
                cacheAlarmOPSBean.setCount(cacheAlarmOPSBean.getCount() + 1);
                // The current value is already in the list when calculate runs, so a report
                // arriving after the period both closes the window and counts toward it.
                if(calculate(cacheAlarmOPSBean)){
                    // The cached bean, not the incoming one, is queued, so the sent message and
                    // udid are those of the report that opened the window.
                    AlarmOPSSendUtils.getInstance().sendAlarm(cacheAlarmOPSBean);
                    return true;
                }
            }else{//如果不相同的话根据新策略生成新的计算bean
                cachedNewAlarm(alarmOPSBean);
            }
        }else{
            //判断当前数据是否是默认计算类型，如果是，则直接上报
            if(alarmOPSBean.getAlarmOPSStrategy().getCalculationType() == AlarmOPSStrategy.CalculationType.DEFAULT){
                // A DEFAULT strategy with no pending bean skips caching entirely, so each such
                // report is queued at once.
                AlarmOPSSendUtils.getInstance().sendAlarm(alarmOPSBean);
                return true;
            }else{
                cachedNewAlarm(alarmOPSBean);
            }
        }
        return false;
    }


    /**
     * Opens a window: stamps the wall-clock start time, seeds the values list with the first value
     * and registers the bean under its key, replacing any earlier bean for that key.
     */
    private void cachedNewAlarm(AlarmOPSBean alarmOPSBean){
        alarmOPSBean.setStartAlarmTime(System.currentTimeMillis());//记录一下起始时间
        alarmOPSBean.getValues().add(alarmOPSBean.getCurrentValue());
        mCacheAlarmsMap.put(alarmOPSBean.getKey(),alarmOPSBean);
    }


    /**
     * 进行数据计算
     * @param alarmOPSBean 需要计算的数据
     */
    private boolean calculate(AlarmOPSBean alarmOPSBean){
        // Until the period has passed this returns false and the bean stays cached; with a period
        // of 60000 ms and a start at t, a report at t+59999 only accumulates, while one at t+60000
        // evaluates.
        if(System.currentTimeMillis() - alarmOPSBean.getStartAlarmTime() >= alarmOPSBean.getAlarmOPSStrategy().getPeriod()){//判断是否已过周期
            // Removed before testing, so whether or not the alarm fires, the next report for this
            // key opens a fresh window through calculateAlarm's uncached branch.
            mCacheAlarmsMap.remove(alarmOPSBean.getKey());//进行计算之前，先移除起始数据
            switch (alarmOPSBean.getAlarmOPSStrategy().getCalculationType()){
                // Reached when a DEFAULT bean was cached because it replaced a pending bean with a
                // different strategy; it fires after its period with no threshold test.
                case DEFAULT://默认形式，不处理
                    return true;
                case COUNTER_LESSTHAN_THRESHOLD://配置: 总量<配置，则触发报警
                    // Comparisons include equality: with threshold 3, a count of 3 fires, as does
                    // any lower count.
                    if(alarmOPSBean.getCount() <= alarmOPSBean.getAlarmOPSStrategy().getThreshold()){
                        alarmOPSBean.alamMsg = formartAlarmMsg(AlarmOPSStrategy.CalculationType.COUNTER_LESSTHAN_THRESHOLD,
                                alarmOPSBean.getAlarmOPSStrategy().getThreshold(),alarmOPSBean.getCount());
                        return true;
                    }
                    break;
                case COUNTER_GREATERTHAN_THRESHOLD://配置: 总量>配置，则触发报警
                    if(alarmOPSBean.getCount() >= alarmOPSBean.getAlarmOPSStrategy().getThreshold()){
                        alarmOPSBean.alamMsg = formartAlarmMsg(AlarmOPSStrategy.CalculationType.COUNTER_GREATERTHAN_THRESHOLD,
                                alarmOPSBean.getAlarmOPSStrategy().getThreshold(),alarmOPSBean.getCount());
                        return true;
                    }
                    break;
                case AVG_LESSTHAN_THRESHOLD://配置：均值< 配置，触发报警
                    if(getAvg(alarmOPSBean.getValues()) <= alarmOPSBean.getAlarmOPSStrategy().getThreshold()){
                        alarmOPSBean.alamMsg = formartAlarmMsg(AlarmOPSStrategy.CalculationType.AVG_LESSTHAN_THRESHOLD,
                                alarmOPSBean.getAlarmOPSStrategy().getThreshold(),getAvg(alarmOPSBean.getValues()));
                        return true;
                    }
                    break;
                case AVG_GREATERTHAN_THRESHOLD://配置：均值>配置，触发报警
                    if(getAvg(alarmOPSBean.getValues()) >= alarmOPSBean.getAlarmOPSStrategy().getThreshold()){
                        alarmOPSBean.alamMsg = formartAlarmMsg(AlarmOPSStrategy.CalculationType.AVG_GREATERTHAN_THRESHOLD,
                                alarmOPSBean.getAlarmOPSStrategy().getThreshold(),getAvg(alarmOPSBean.getValues()));
                        return true;
                    }
                    break;
                case P50_LESSTHAN_THRESHOLD://配置：p50<配置，触发报警
                    // Values [7,2,9,4] sort to [2,4,7,9], and index (int)(4*0.5)=2 gives 7 as the
                    // compared median.
                    if(getPValue(alarmOPSBean.getValues(),50) <= alarmOPSBean.getAlarmOPSStrategy().getThreshold()){
                        alarmOPSBean.alamMsg = formartAlarmMsg(AlarmOPSStrategy.CalculationType.P50_LESSTHAN_THRESHOLD,
                                alarmOPSBean.getAlarmOPSStrategy().getThreshold(),getPValue(alarmOPSBean.getValues(),50));
                        return true;
                    }
                    break;
                case P50_GREATERTHAN_THRESHOLD://配置：p50>配置，触发报警
                    if(getPValue(alarmOPSBean.getValues(),50) >= alarmOPSBean.getAlarmOPSStrategy().getThreshold()){
                        alarmOPSBean.alamMsg = formartAlarmMsg(AlarmOPSStrategy.CalculationType.P50_GREATERTHAN_THRESHOLD,
                                alarmOPSBean.getAlarmOPSStrategy().getThreshold(),getPValue(alarmOPSBean.getValues(),50));
                        return true;
                    }
                    break;
                case TOTAL_LESSTHAN_THRESHOLD://配置：总值<配置，触发报警
                    if(getTotal(alarmOPSBean.getValues()) <= alarmOPSBean.getAlarmOPSStrategy().getThreshold()){
                        alarmOPSBean.alamMsg = formartAlarmMsg(AlarmOPSStrategy.CalculationType.TOTAL_LESSTHAN_THRESHOLD,
                                alarmOPSBean.getAlarmOPSStrategy().getThreshold(),getTotal(alarmOPSBean.getValues()));
                        return true;
                    }
                    break;
                case TOTAL_GREATERTHAN_THRESHOLD://配置：总值>配置，触发报警
                    if(getTotal(alarmOPSBean.getValues()) >= alarmOPSBean.getAlarmOPSStrategy().getThreshold()){
                        alarmOPSBean.alamMsg = formartAlarmMsg(AlarmOPSStrategy.CalculationType.TOTAL_GREATERTHAN_THRESHOLD,
                                alarmOPSBean.getAlarmOPSStrategy().getThreshold(),getTotal(alarmOPSBean.getValues()));
                        return true;
                    }
                    break;
                default:
            }
        }
        // Also reached when the period has passed but no threshold test held; the bean has still
        // been removed from the cache.
        return false;
    }

    private double getAvg(List<Double> values){
        if (values == null || values.size() == 0) {
            return 0;
        }
        // Empty or null lists give 0 rather than dividing by zero.
        return (getTotal(values) /(double) values.size());
    }
    private double getTotal(List<Double> values){
        double total = 0;
        if (values == null || values.size() == 0) {
            return 0;
        }
        for(Double value:values){
            total += value;
        }
        return total;
    }

    /**
     * Takes the element at index (int)(size*p) of the ascending list, clamped to the last index; 5
     * values at p90 give index 4, and at p999 (int)4.995 is also 4. An unlisted p leaves percent
     * at 0 and returns the smallest value.
     */
    private double getPValue(List<Double> values, int Pvalue){
        if (values == null || values.size() == 0) {
            return 0;
        }
        double percent = 0;
        switch (Pvalue) {
            case 50:
                percent = 0.50;
                break;
            case 90:
                percent = 0.90;
                break;
            case 99:
                percent = 0.99;
                break;
            case 999:
                percent = 0.999;
                break;
            default:
                break;
        }

        int index = (int) (values.size() * percent);
        if (index >= values.size()) {
            index = values.size() - 1;
        }
        // Sorts the passed list in place, so the stored values stay in ascending order afterward.
        Collections.sort(values);
        return values.get(index);
    }

    /**
     * For threshold 5 and value 3.456 this yields type.DETAIL followed by "：报警阀值 5.0，本次报警值 3.46";
     * only the value goes through df, while the threshold prints in Double's default form.
     */
    private String formartAlarmMsg(AlarmOPSStrategy.CalculationType type,double threthold,double currentValue){
        return type.DETAIL+"："+ String.format("报警阀值 %s，本次报警值 %s",""+threthold,df.format(currentValue));
    }

}
