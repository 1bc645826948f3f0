/*
 * Backs a React Native native view that lets the user pick a date and time on up to six scroll
 * wheels and reports the choice to JavaScript as a millisecond timestamp. The manager inflates a
 * layout for each view and stores a ViewHolder as its tag; each prop setter only forwards into
 * that holder. onAfterUpdateTransaction then calls updateView, which clamps the held date into the
 * minimum to maximum range and rebuilds every wheel. A wheel selection updates a shared five-field
 * date list, re-clamps it, rebuilds the wheels that follow it and sends a topChange event.
 * getValue reads the same wheels on demand and resolves a promise with the timestamp.
 */
package com.obdetro.react.rn30.picker.timepicker;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.rn30.react.R;
import com.facebook.rn30.react.uimanager.PixelUtil;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.views.picker.timepicker.DateUtil;
import com.obdetro.react.views.picker.wheel.NumericWheelAdapter;
import com.obdetro.react.views.picker.wheel.OnItemSelectedListener;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.obdetro.react.views.picker.wheel.WheelViewWeek;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Registered under the name RCTTimePickerView; the manager keeps no per-view state itself, only
 * the static mode table.
 */
public class ReactTimePickerManager extends SimpleViewManager<ViewGroup> {
    public static final String REACT_CLASS = "RCTTimePickerView";

    /**
     * Maps the mode prop string to its Type. The keys are the enum constant names exactly, so
     * matching is case-sensitive and any other string yields null.
     */
    private static HashMap<String, Type> sTypeMap = new HashMap<>();

    static {
        sTypeMap.put(Type.datetime.toString(), Type.datetime);
        sTypeMap.put(Type.time.toString(), Type.time);
        sTypeMap.put(Type.ALL.toString(), Type.ALL);
        sTypeMap.put(Type.date.toString(), Type.date);
        sTypeMap.put(Type.YEAR_MONTH.toString(), Type.YEAR_MONTH);
        sTypeMap.put(Type.MONTH_DAY_HOUR_MIN.toString(), Type.MONTH_DAY_HOUR_MIN);
        sTypeMap.put(Type.HOURS_MINS.toString(), Type.HOURS_MINS);
    }

    /**
     * Span threshold for the year, month and day wheels: when the last value minus the first
     * reaches 11, the wheel is made cyclic. Months 1 to 12 give a span of 11, so a full year of
     * months loops, while a range of 3 to 12 (span 9) does not.
     */
    public static final int DEFAULT_LOOP_COUNT = 11;

    public enum Type {// 时间选择器的样式
        datetime, //默认全部显示
        time,//只显示时分
        ALL, // 全部显示

        //只显示年月日
        date,
        //时分
        HOURS_MINS,
        MONTH_DAY_HOUR_MIN,
        YEAR_MONTH
    }

    public ReactTimePickerManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns null for an unknown or null mode; setType then hides no wheel and keeps the base
     * text size.
     */
    private static Type getType(String type) {
        return sTypeMap.get(type);
    }

    @Override
    protected ViewGroup createViewInstance(ThemedReactContext reactContext) {
        // The layout is inflated without a parent. The holder saved as the view's tag is the only
        // per-view state, and every prop setter and getValue cast the tag back to it.
        LayoutInflater mInflater = LayoutInflater.from(reactContext);
        LinearLayout pickerView = (LinearLayout) mInflater.inflate(R.layout.pub_react_rct_time_picker_view, null);

        ViewHolder holder = new ViewHolder();
        holder.initView(reactContext, pickerView);
        pickerView.setTag(holder);
        return pickerView;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * The value is in dp; the holder keeps it so that a later setType does not replace it with the
     * mode's default size.
     */
    @ReactProp(name = "textSize")
    public void setTextSize(ViewGroup view, float textSize) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setTextSize(textSize);
    }

    @ReactProp(name = "minimumDate")
    public void setMinimumDate(ViewGroup view, ReadableArray minimumDate) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setMinimumDate(minimumDate);
    }

    @ReactProp(name = "maximumDate")
    public void setMaximumDate(ViewGroup view, ReadableArray maximumDate) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setMaximumDate(maximumDate);
    }

    @ReactProp(name = "minuteInterval")
    public void setMinuteInterval(ViewGroup view, int minuteInterval) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setMinuteInterval(minuteInterval);
    }

    /**
     * An unrecognised mode string arrives here as a null Type.
     */
    @ReactProp(name = "mode")
    public void setType(ViewGroup view, String strType) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setType(getType(strType));
    }

    public static final String PROP_TOUCH_EVENT = "touchEvent";

    @ReactProp(name = "date")
    public void setPicker(ViewGroup view, ReadableArray value) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setPicker(value);
    }

    @ReactProp(name = "timeZoneOffsetInMinutes")
    public void setTimeZoneOffsetInMinutes(ViewGroup view, int timeZoneOffsetInMinutes) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setTimeZoneOffsetInMinutes(timeZoneOffsetInMinutes);
    }

    @ReactProp(name = "cyclic")
    public void setCyclic(ViewGroup view, boolean cyclic) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setCyclic(cyclic);
    }

    @ReactProp(name = "sound")
    public void setSound(ViewGroup view, boolean soundEnable) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setSound(soundEnable);
    }


    /**
     * Runs once after all props of an update are applied, so the wheels are rebuilt from the final
     * min, max, date and interval together. This rebuild also recomputes cyclic for the year,
     * month and day wheels, which overrides the cyclic prop for those three.
     */
    @Override
    protected void onAfterUpdateTransaction(ViewGroup view) {
        super.onAfterUpdateTransaction(view);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.updateView();
    }

    /**
     * Resolves the view by its React tag through the adapter and reads the values shown on the
     * wheels, not currentArray, so an interval-rounded minute is what gets returned. The month
     * wheel holds 1 to 12, so 1 is subtracted for the zero-based Calendar month, and seconds are
     * fixed at 0. The timestamp is passed as a double because the bridge carries numbers as
     * doubles.
     */
    @ReactMethod
    public void getValue(int viewTag, Promise promise) {
        UIManagerAdapter.resolveViewUI(getReactApplicationContext(), viewTag, new UIManagerAdapter.ResolveViewAdapter<ViewGroup>() {
            @Override
            public void onResolveView(ViewGroup view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // This mode has no year, month or day wheels visible. The date comes from the week
                // wheel, and the hour and minute wheel values are fed into it.
                if (holder.type == Type.MONTH_DAY_HOUR_MIN) {
                    holder.wv_week.setHourAndMin((Integer) holder.wv_hours.getAdapter().getItem(holder.wv_hours.getCurrentItem()),
                            (Integer) holder.wv_mins.getAdapter().getItem(holder.wv_mins.getCurrentItem()));
                    promise.resolve((double) holder.wv_week.getTimeStamp());
                } else {
                    Calendar calendar = DateUtil.initCalendar((Integer) holder.wv_year.getAdapter().getItem(holder.wv_year.getCurrentItem()),
                            (Integer) holder.wv_month.getAdapter().getItem(holder.wv_month.getCurrentItem()) - 1,
                            (Integer) holder.wv_day.getAdapter().getItem(holder.wv_day.getCurrentItem()),
                            (Integer) holder.wv_hours.getAdapter().getItem(holder.wv_hours.getCurrentItem()),
                            (Integer) holder.wv_mins.getAdapter().getItem(holder.wv_mins.getCurrentItem()), 0);
                    promise.resolve((double) calendar.getTimeInMillis());
                }
            }
        });
    }

    /**
     * Holds the wheels of one picker view and the date they edit. currentArray, startArray and
     * endArray are indexed the same way: 0 year, 1 month, 2 day, 3 hour, 4 minute. In currentArray
     * the month is zero-based, while the month wheel shows it plus 1.
     */
    private static class ViewHolder {
        private View mRootView;
        private WheelView wv_year;

        private WheelView wv_month;

        private WheelView wv_day;
        private WheelViewWeek wv_week;

        private WheelView wv_hours;

        private WheelView wv_mins;
        /**
         * Step of the minute wheel. setMinuteInterval keeps it at least 1, and updateMinView
         * divides by it.
         */
        private int minuteInterval = 1;

        /**
         * Default lower bound, which setMinimumDate restores when the prop is null or empty.
         */
        private List<Integer> startArray = DateUtil.convertToDateArray("1990-01-01 00:00");

        private List<Integer> endArray = DateUtil.convertToDateArray("2100-01-01 00:00");

        /**
         * Starts empty. Until setPicker supplies a date, updateView treats the empty list as out
         * of range, resets it to startArray and notifies JavaScript.
         */
        private List<Integer> currentArray = new ArrayList<>(5);

        /**
         * Text size in dp from the textSize prop. A value of -1 means unset, so setType falls back
         * to its per-mode size.
         */
        private float mTextSize = -1;

        private Type type;

        private int timeZoneOffsetInMinutes;
        private ReactContext mReactContext;

        public ViewHolder() {
        }

        /**
         * Looks up the six wheels in the inflated layout, labels year, month and day, and
         * registers the selection listeners. It must run before any setter, because all of them
         * dereference the wheel fields.
         */
        public void initView(ReactContext reactContext, View mRootView) {
            this.mReactContext = reactContext;
            Context context = mRootView.getContext();
            this.mRootView = mRootView;
            wv_year = (WheelView) mRootView.findViewById(R.id.time_year);
            wv_month = (WheelView) mRootView.findViewById(R.id.time_month);
            wv_day = (WheelView) mRootView.findViewById(R.id.time_day);
            wv_week = (WheelViewWeek) mRootView.findViewById(R.id.time_week);
            wv_hours = (WheelView) mRootView.findViewById(R.id.time_hour);
            wv_mins = (WheelView) mRootView.findViewById(R.id.time_min);

            wv_year.setLabel(context.getString(R.string.pub_react_pickerview_year));
            wv_month.setLabel(context.getString(R.string.pub_react_pickerview_month));
            wv_day.setLabel(context.getString(R.string.pub_react_pickerview_day));

            addListenerOfView();

            // After this block every wheel's isInit flag is true, whatever it was before.
            if (wv_year.isInit && wv_month.isInit && wv_day.isInit
                    && wv_hours.isInit && wv_mins.isInit && wv_week.isInit) {
                // nothing to do
            } else {
                wv_week.isInit
                        = wv_year.isInit
                        = wv_month.isInit
                        = wv_day.isInit
                        = wv_hours.isInit
                        = wv_mins.isInit
                        = true;
            }

        }

        /**
         * Hides the wheels the mode does not use and picks a text size as a multiple of 4dp: 12dp
         * for datetime, ALL and MONTH_DAY_HOUR_MIN, 18dp for date, and 16dp for time, HOURS_MINS
         * and YEAR_MONTH. This method only sets GONE.
         */
        public void setType(Type type) {
            this.type = type;

            float base = PixelUtil.toPixelFromDIP(4);
            float textSize = base;

            // A null type skips the switch and leaves all wheels visible at the 4dp base size.
            if (this.type != null) switch (this.type) {
                case datetime:
                case ALL:
                    textSize *= 3;
                    wv_week.setVisibility(View.GONE);
                    break;
                case date:
                    textSize *= 4.5;
                    wv_hours.setVisibility(View.GONE);
                    wv_mins.setVisibility(View.GONE);
                    wv_week.setVisibility(View.GONE);
                    break;

                case time:
                case HOURS_MINS:
                    textSize *= 4;
                    wv_year.setVisibility(View.GONE);
                    wv_month.setVisibility(View.GONE);
                    wv_day.setVisibility(View.GONE);
                    wv_week.setVisibility(View.GONE);
                    break;
                // Year, month and day are hidden here and the week wheel stands in for them;
                // getValue and notifyJs read the date from it in this mode.
                case MONTH_DAY_HOUR_MIN:
                    textSize *= 3;
                    wv_year.setVisibility(View.GONE);
                    wv_month.setVisibility(View.GONE);
                    wv_day.setVisibility(View.GONE);
                    break;
                case YEAR_MONTH:
                    textSize *= 4;
                    wv_day.setVisibility(View.GONE);
                    wv_hours.setVisibility(View.GONE);
                    wv_mins.setVisibility(View.GONE);
                    wv_week.setVisibility(View.GONE);
                    break;
            }

            // An explicit textSize prop wins over the mode's size; it is converted from dp the
            // same way setTextSize converts it.
            if (mTextSize > 0) {
                textSize = PixelUtil.toPixelFromDIP(mTextSize);
            }
            wv_day.setTextSize(textSize);
            wv_month.setTextSize(textSize);
            wv_year.setTextSize(textSize);
            wv_hours.setTextSize(textSize);
            wv_mins.setTextSize(textSize);
            wv_week.setTextSize(textSize);

        }

        /**
         * updateView recomputes cyclic for the year, month and day wheels, so for them this prop
         * only holds until the next rebuild; the week, hour and minute wheels keep it.
         */
        public void setCyclic(boolean cyclic) {
            wv_year.setCyclic(cyclic);
            wv_month.setCyclic(cyclic);
            wv_day.setCyclic(cyclic);
            wv_week.setCyclic(cyclic);
            wv_hours.setCyclic(cyclic);
            wv_mins.setCyclic(cyclic);
        }

        /**
         * One SoundPool, with a single stream on the system stream, is shared by all six wheels
         * using the same sound id. A false value leaves the wheels as they are.
         */
        public void setSound(boolean soundEnable) {
            if (soundEnable) {
                SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
                int soundID = mSoundPool.load(wv_day.getContext(), R.raw.pub_react_click, 1);
                wv_year.setSound(mSoundPool, soundID);
                wv_month.setSound(mSoundPool, soundID);
                wv_day.setSound(mSoundPool, soundID);
                wv_week.setSound(mSoundPool, soundID);
                wv_hours.setSound(mSoundPool, soundID);
                wv_mins.setSound(mSoundPool, soundID);
            }
        }

        /**
         * 添加监听
         */
        private void addListenerOfView() {
            // Each field listener maps the wheel index to a value and returns early when it equals
            // the stored field. Otherwise it writes the value, re-clamps through verifyCurrentDate
            // and rebuilds the wheels after it. Year example: with a startArray year of 1990,
            // index 5 gives 1995.
            OnItemSelectedListener yearChangeListener = new OnItemSelectedListener() { // 年

                @Override
                public void onItemSelected(int index) {

                    int year_num = index + startArray.get(0); // 得到是哪一年
                    if (year_num == currentArray.get(0)) {
                        return;
                    }
                    currentArray.set(0, year_num);
                    // 修改日期和当月最大天数
                    verifyCurrentDate();
                    // 设置年份月份
                    updateMonthView();
                    // 设置日期
                    updateDayView();

                    // Hours and minutes are rebuilt because their ranges are computed from
                    // currentArray, which this change alters.
                    updateHourView();

                    updateMinView();
                }
            };

            OnItemSelectedListener monthChangeListener = new OnItemSelectedListener() { // 月
                @Override
                public void onItemSelected(int index) {
                    // Month range values are one-based, so the chosen month is the range start
                    // plus the index and is stored minus 1. With a range from 1, index 2 gives
                    // month 3, which is stored as 2.
                    Integer[] curItemRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 1);
                    int curValue = curItemRange[0] + index;
                    if (curValue == currentArray.get(1) + 1) {
                        return;
                    }

                    currentArray.set(1, curValue - 1);
                    // 修改日期和当月最大天数
                    verifyCurrentDate();
                    // 设置日期
                    updateDayView();
                    updateHourView();
                    updateMinView();
                }
            };

            OnItemSelectedListener dayListener = new OnItemSelectedListener() { // 日
                @Override
                public void onItemSelected(int index) {
                    // Day values are stored as shown, with no offset; only the hour and minute
                    // wheels are rebuilt below.
                    Integer[] curItemRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 2);
                    int curValue = curItemRange[0] + index;
                    if (curValue == currentArray.get(2)) {
                        return;
                    }
                    currentArray.set(2, curValue);
                    // 修改日期和当月最大天数
                    verifyCurrentDate();

                    updateHourView();
                    updateMinView();
                }
            };

            // Week-wheel selections update the month and day fields.
            OnItemSelectedListener weekListener = new OnItemSelectedListener() { // 日
                @Override
                public void onItemSelected(int index) {
                    // The index is the day of the year from 0; the lenient calendar rolls day
                    // index + 1 of January into its month.
                    Calendar day = DateUtil.initCalendar(currentArray.get(0), 0, index + 1);
                    // Calendar.MONTH is zero-based, matching currentArray. Example: index 40
                    // becomes January 41, which rolls to February 10, stored as month 1 and day
                    // 10.
                    if (day.get(Calendar.MONTH) == currentArray.get(1)
                            && day.get(Calendar.DAY_OF_MONTH) == currentArray.get(2)) {
                        return;
                    }
                    currentArray.set(1, day.get(Calendar.MONTH));
                    currentArray.set(2, day.get(Calendar.DAY_OF_MONTH));
                    // 修改日期和当月最大天数
                    verifyCurrentDate();
                    updateHourView();
                    updateMinView();
                }
            };
            OnItemSelectedListener hourChangeListener = new OnItemSelectedListener() { // 时
                @Override
                public void onItemSelected(int index) {
                    // The index counts from the range's first hour: with a range starting at 8,
                    // index 3 is hour 11.
                    Integer[] curItemRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 3);
                    int curValue = curItemRange[0] + index;
                    if (curValue == currentArray.get(3)) {
                        return;
                    }
                    currentArray.set(3, curValue);
                    // 修改日期和当月最大天数
                    verifyCurrentDate();
                    updateMinView();
                }
            };

            OnItemSelectedListener minChangeListener = new OnItemSelectedListener() { // 分
                @Override
                public void onItemSelected(int index) {
                    // The wheel holds the minutes of the current range that are multiples of
                    // minuteInterval. With an interval of 15 and a range starting at 0, index 2
                    // stores minute 30.
                    int curValue = (Integer) wv_mins.getAdapter().getItem(index);
                    if (curValue == currentArray.get(4)) {
                        return;
                    }
                    currentArray.set(4, curValue);
                    // 修改日期和当月最大天数
                    verifyCurrentDate();
                }
            };

            // Registered on every wheel after that wheel's field listener. It sends a topChange
            // event built from the values the wheels show.
            OnItemSelectedListener notifyJsListener = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    notifyJs(mRootView);
                }
            };

            wv_year.setOnItemSelectedListeners(yearChangeListener);
            wv_month.setOnItemSelectedListeners(monthChangeListener);
            wv_day.setOnItemSelectedListeners(dayListener);
            wv_hours.setOnItemSelectedListeners(hourChangeListener);
            wv_week.setOnItemSelectedListeners(weekListener);
            wv_mins.setOnItemSelectedListeners(minChangeListener);

            wv_year.setOnItemSelectedListeners(notifyJsListener);
            wv_month.setOnItemSelectedListeners(notifyJsListener);
            wv_day.setOnItemSelectedListeners(notifyJsListener);
            wv_hours.setOnItemSelectedListeners(notifyJsListener);
            wv_week.setOnItemSelectedListeners(notifyJsListener);
            wv_mins.setOnItemSelectedListeners(notifyJsListener);
        }

        /**
         * Clamps currentArray into the range from startArray to endArray. A date before the start,
         * or an empty list, is reset to startArray, and a date after the end is reset to endArray.
         * Unlike updateView it raises no flag, so the listeners rely on notifyJsListener for the
         * event.
         */
        private void verifyCurrentDate() {

            // 判断是否超出有效时间范围
            boolean beyond;
            if (currentArray != null && currentArray.size() > 0) {
                int result = DateUtil.compareDate(startArray, currentArray);
                beyond = result > 0;
                if (!beyond) {
                    result = DateUtil.compareDate(currentArray, endArray);
                    if (result > 0) {
                        DateUtil.cloneDate(currentArray, endArray);
                    }
                }
            } else {
                beyond = true;
            }

            if (beyond) {
                DateUtil.cloneDate(currentArray, startArray);
            }

        }

        /**
         * Rebuilds the month wheel for the range allowed in the current year. The stored
         * zero-based month is shifted by 1 before the range start is subtracted, so month 5 (June)
         * in a range from 3 selects index 3.
         */
        private void updateMonthView() {
            Integer[] curItemRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 1);
            int rangeCount = curItemRange[1] - curItemRange[0];
            wv_month.setCyclic(rangeCount >= DEFAULT_LOOP_COUNT);
            wv_month.setAdapter(new NumericWheelAdapter(curItemRange[0], curItemRange[1]));
            wv_month.setCurrentItem(currentArray.get(1) + 1 - curItemRange[0]); // 初始化时显示月份数
        }

        /**
         * The year index is the stored year minus the range's first year. Cyclic follows the same
         * span rule as the months, so a range from 1990 to 2100 spans 110 and loops.
         */
        private void updateYearView() {
            Integer[] curItemRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 0);
            int rangeCount = curItemRange[1] - curItemRange[0];
            wv_year.setCyclic(rangeCount >= DEFAULT_LOOP_COUNT);
            wv_year.setAdapter(new NumericWheelAdapter(curItemRange[0], curItemRange[1]));
            wv_year.setCurrentItem(currentArray.get(0) - curItemRange[0]);
        }

        private void updateDayView() {
            Integer[] curItemRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 2);
            int maxDay = curItemRange[1];
            // Clamps the stored day to the range's last day before selecting it and writes the
            // clamp back into currentArray. For example, day 31 with a last day of 30 becomes 30.
            currentArray.set(2, Math.min(currentArray.get(2), maxDay));
            int rangeCount = curItemRange[1] - curItemRange[0];
            wv_day.setCyclic(rangeCount >= DEFAULT_LOOP_COUNT);
            wv_day.setAdapter(new NumericWheelAdapter(curItemRange[0], curItemRange[1]));
            wv_day.setCurrentItem(currentArray.get(2) - curItemRange[0]); // 初始化时显示几号

        }

        /**
         * The week wheel lists every day of the stored year as 0 to days-in-year minus 1, the
         * inverse of weekListener, which turns an index back into a month and day. dayNumber is
         * the one-based day of the year when getAllDaysByMonth gives the days before the
         * zero-based month: February 10 is 31 + 10 = 41, which is index 40.
         */
        private void updateWeekView() {
            int curYear = currentArray.get(0);
            NumericWheelAdapter adapter = new NumericWheelAdapter(0, DateUtil.getDaysByYear(curYear) - 1);
            adapter.isWeekType = true;
            wv_week.setAdapter(adapter);
            wv_week.setYear(curYear);

            int month = currentArray.get(1);
            int day = currentArray.get(2);
            int dayNumber = DateUtil.getAllDaysByMonth(curYear, month) + day;

            wv_week.setCurrentItem(dayNumber - 1);
        }

        /**
         * Hour values are not stepped; the index is the stored hour minus the range's first hour.
         */
        private void updateHourView() {
            Integer[] curItemRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 3);

            wv_hours.setAdapter(new NumericWheelAdapter(curItemRange[0], curItemRange[1]));
            wv_hours.setCurrentItem(currentArray.get(3) - curItemRange[0]); // 初始化时显示“小时”

        }

        /**
         * The adapter steps by minuteInterval from the range start, and the index is rounded down.
         * Minute 37 with interval 15 and start 0 gives index 2, which shows 30, while currentArray
         * keeps 37 until the minute wheel is moved.
         */
        private void updateMinView() {
            Integer[] curItemRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 4);
            wv_mins.setAdapter(new NumericWheelAdapter(curItemRange[0], curItemRange[1], minuteInterval));
            wv_mins.setCurrentItem((currentArray.get(4) - curItemRange[0]) / minuteInterval); // 初始化时显示“分钟”
        }

        /**
         * Called after each prop update. It clamps the date like verifyCurrentDate but remembers
         * whether it had to change it. It then rebuilds every wheel from the top down, because
         * each range is computed from currentArray and updateDayView may lower the day. Years and
         * months must be set before days, and days before week, hours and minutes. When a reset
         * happened, JavaScript is told the new value, since no wheel movement caused it.
         */
        void updateView() {
            boolean notifyJs = false;
            // 判断是否超出有效时间范围
            boolean beyond;
            if (currentArray != null && currentArray.size() > 0) {
                int result = DateUtil.compareDate(startArray, currentArray);
                beyond = result > 0;
                if (!beyond) {
                    result = DateUtil.compareDate(currentArray, endArray);
                    beyond = result > 0;

                    if (beyond) {
                        notifyJs = true; // 重置数据
                        DateUtil.cloneDate(currentArray, endArray); // 改变currentArray
                    }
                } else {
                    notifyJs = true; // 重置数据
                    DateUtil.cloneDate(currentArray, startArray);
                }
            } else {
                notifyJs = true; // 重置数据
                DateUtil.cloneDate(currentArray, startArray);
            }

            updateYearView();
            updateMonthView();
            updateDayView();
            updateWeekView();
            updateHourView();
            updateMinView();

            if (notifyJs) {
                notifyJs(mRootView);
            }
        }

        /**
         * Builds the topChange event from the values the wheels show, not from currentArray, so it
         * reflects interval rounding. In MONTH_DAY_HOUR_MIN mode the hour and minute are first
         * pushed into the week wheel, which then supplies the timestamp. Other modes combine the
         * five wheels, with the month shifted to zero-based and seconds set to 0. The event is
         * sent to the root view's id.
         */
        private void notifyJs(View view) {
            WritableMap event = Arguments.createMap();
            Calendar calendar;
            if (type == Type.MONTH_DAY_HOUR_MIN) {
                wv_week.setHourAndMin((Integer) wv_hours.getAdapter().getItem(wv_hours.getCurrentItem()),
                        (Integer) wv_mins.getAdapter().getItem(wv_mins.getCurrentItem()));
                event.putDouble("timestamp", (double) wv_week.getTimeStamp());
            } else {
                calendar = DateUtil.initCalendar((Integer) wv_year.getAdapter().getItem(wv_year.getCurrentItem()),
                        (Integer) wv_month.getAdapter().getItem(wv_month.getCurrentItem()) - 1,
                        (Integer) wv_day.getAdapter().getItem(wv_day.getCurrentItem()),
                        (Integer) wv_hours.getAdapter().getItem(wv_hours.getCurrentItem()),
                        (Integer) wv_mins.getAdapter().getItem(wv_mins.getCurrentItem()), 0);
                event.putDouble("timestamp", (double) calendar.getTimeInMillis());
            }

            ReactContext reactContext = this.mReactContext;
            Log.d(REACT_CLASS, "sendevent:" + event.toString());
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "topChange", event);
        }

        /**
         * A null or empty array restores the 1990 default. The new bound takes effect at the next
         * updateView, which runs after the prop transaction.
         */
        public void setMinimumDate(ReadableArray array) {
            if (array != null && array.size() > 0) {
                startArray = DateUtil.convertToList(array);
            } else {
                startArray = DateUtil.convertToDateArray("1990-01-01 00:00");
            }
        }

        /**
         * Applies at once to all wheels and is kept in dp so that setType can reapply it.
         */
        public void setTextSize(float textSize) {
            mTextSize = textSize;
            textSize = PixelUtil.toPixelFromDIP(mTextSize);

            wv_day.setTextSize(textSize);
            wv_month.setTextSize(textSize);
            wv_year.setTextSize(textSize);
            wv_hours.setTextSize(textSize);
            wv_mins.setTextSize(textSize);
            wv_week.setTextSize(textSize);
        }

        /**
         * Follows the same rules as setMinimumDate, with a 2100 default.
         */
        public void setMaximumDate(ReadableArray array) {
            if (array != null && array.size() > 0) {
                endArray = DateUtil.convertToList(array);
            } else {
                endArray = DateUtil.convertToDateArray("2100-01-01 00:00");
            }
        }

        /**
         * Zero and negative intervals become 1, which keeps the division in updateMinView defined.
         * An interval of 15 steps through 0, 15, 30 and 45 over a 0 to 59 range.
         */
        public void setMinuteInterval(int minuteInterval) {
            this.minuteInterval = (minuteInterval <= 1) ? 1 : minuteInterval;
        }

        /**
         * Replaces the held date and clamps it to the current bounds; the wheels are rebuilt later
         * by updateView. The date and bound props may arrive in any order, which is why the clamp
         * is repeated in updateView once all of them are set.
         */
        public void setPicker(ReadableArray array) {
            currentArray = DateUtil.convertToList(array);

            if (startArray == null || startArray.size() <= 0) {
                startArray = DateUtil.convertToDateArray("1990-01-01 00:00");
            }
            if (endArray == null || endArray.size() <= 0) {
                endArray = DateUtil.convertToDateArray("2100-01-01 00:00");
            }

            verifyCurrentDate();
        }

        public void setTimeZoneOffsetInMinutes(int timeZoneOffsetInMinutes) {
            this.timeZoneOffsetInMinutes = timeZoneOffsetInMinutes;
        }
    }

}
