/*
 * Public entry point for alarm reports. report checks the key and udid, fills in a strategy when
 * none is given and wraps the data in a bean with action "alarm". It then passes the bean to
 * AlarmOPSCalculateUtils, which either queues it for the timed batch send or keeps it for windowed
 * evaluation. sendAlarmImmediate skips both the calculation and the queue, building one event
 * object itself and posting it through AlarmOPSSendUtils right away.
 */
package com.evsafen.sdk.alarm;

import android.text.TextUtils;

import com.evsafen.sdk.tool.LogDog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 计算报警系统核心类
 * 报警系统会按照策略类 AlarmOPSStrategy 中的策略，定期按频率发送报警统计数据
 * 开发者只需要调用 report 方法即可
 * 具体使用方法详见 AlarmOPSStrategy
 *
 */

public class AlarmOPSReporter {

    private String TAG = "AlarmOPSReporter";

    public static class WConfigAlarmOPS {}

    private static final class Inner{
        /**
         * Holder class: the single instance is created when getInstance first reads it.
         */
        public static AlarmOPSReporter instance = new AlarmOPSReporter();
    }

    private AlarmOPSReporter() {}

    /**
     * 返回计算报警系统全局唯一对象
     * @return 全局唯一单例对象
     */
    public static AlarmOPSReporter getInstance(){
        return Inner.instance;
    }


    /**
     * 上传报警数据
     * @param alarmKey 报警key，由字符串组成，不能为空
     * @param udid 客户端udid，用于获取设备信息，不能为空
     * @param alarmMessage 报警内容信息
     * @param value 报警内容对应值，根据 alarmStrategy 对 value 进行处理
     * @param alarmStrategy 报警策略，为空时使用默认策略；DEFAULT 类型不做计算，直接加入发送队列，当设置了其他策略后，系统会根据alarmStrategy的策略进行处理，详情：{@link AlarmOPSStrategy}
     * @return 是否触发报警
     */
    public boolean report(String alarmKey, String udid, String alarmMessage, double value, AlarmOPSStrategy alarmStrategy){

        // Empty or null keys and udids are rejected before any bean exists, since the key indexes
        // both the pending and the send maps.
        if(TextUtils.isEmpty(alarmKey)){
            LogDog.i(TAG,"发送报警信息有误，key不能为空！");
            return false;
        }
        if(TextUtils.isEmpty(udid)){
            LogDog.i(TAG,"发送报警信息有误，udid不能为空！");
            return false;
        }
        if(alarmStrategy == null){
            // A null strategy is replaced by the one from getStrategyByDefaultCalcuteType, which
            // is then logged and drives the calculation.
            alarmStrategy = AlarmOPSStrategy.getStrategyByDefaultCalcuteType();
        }
        LogDog.i(TAG,"收到事件：key="+alarmKey+"，value="+value+"，threshold="+alarmStrategy.getThreshold());
        AlarmOPSBean bean = new AlarmOPSBean(alarmKey,"alarm",udid,alarmMessage);
        bean.setCurrentValue(value);
        bean.setAlarmOPSStrategy(alarmStrategy);
        // Returns the calculator's answer, true only when the bean went to the send queue.
        return AlarmOPSCalculateUtils.getInstance().calculateAlarm(bean);
    }


    /**
     * 立即发送报警数据
     * 如果需要将当前的数据立即发送到服务端，请调用该方法，该方法不走任何计算逻辑
     *
     * @param alarmKey 报警key，由字符串组成，不能为空
     * @param udid 客户端udid，用于获取设备信息，不能为空
     * @param alarmMessage 报警内容信息
     * @param value 报警内容对应值，仅用于日志输出
     */
    public void sendAlarmImmediate(String alarmKey,String udid, String alarmMessage, double value){
        if(TextUtils.isEmpty(alarmKey)){
            LogDog.e(TAG,"发送报警信息有误，key不能为空！");
            return;
        }
        if(TextUtils.isEmpty(udid)){
            LogDog.e(TAG,"发送报警信息有误，udid不能为空！");
            return;
        }
        // Uses the same nested alarm_ops shape as the timer batch, with a one-element deviceList,
        // plus the client fields from addNativeKey; value appears only in the log.
        JSONArray alarms = new JSONArray();
        LogDog.i(TAG,"收到立即发送事件：key="+alarmKey+"，value="+value);
        try {
            JSONObject eventObject = new JSONObject();
            JSONObject alarm_opsObject = new JSONObject();
            alarm_opsObject.put("key",alarmKey);
            alarm_opsObject.put("action","alarm");
            JSONArray deviceList = new JSONArray();
            deviceList.put(udid);
            alarm_opsObject.put("deviceList",deviceList);
            alarm_opsObject.put("message",alarmMessage);
            eventObject.put("alarm_ops",alarm_opsObject);
            AlarmOPSSendUtils.addNativeKey(eventObject);
            alarms.put(eventObject);

            // Posted immediately; any exception while building or sending is printed, and the call
            // returns normally.
            AlarmOPSSendUtils.getInstance().sendToServer(alarms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
