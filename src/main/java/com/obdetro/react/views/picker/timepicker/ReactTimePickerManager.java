/*
 * Exposes a wheel-based date and time picker to React Native as RCTTimePickerView.
 * createViewInstance inflates a layout of six wheels and stores a ViewHolder as the view's tag,
 * and every prop setter and getValue recover that holder through the tag. Prop setters mostly
 * store state in the holder. onAfterUpdateTransaction then calls updateView, which clamps the
 * selection between the minimum and maximum dates, rebuilds every wheel's range and reports a
 * changed selection to JS. Wheel scrolls update the holder's selection, re-clamp it, rebuild the
 * wheels below the one moved and send a topChange event carrying the timestamp.
 */
package com.obdetro.react.views.picker.timepicker;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garronix.rnx_adr.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.adapter.UIManagerAdapter;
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
 * Typed on ViewGroup, but each instance is the LinearLayout from createViewInstance carrying a
 * ViewHolder tag; a view without that tag would fail the cast in every setter.
 */
public class ReactTimePickerManager extends SimpleViewManager<ViewGroup>{
    public static final String REACT_CLASS = "RCTTimePickerView";

    /**
     * Maps each mode string to its Type. The keys are the enum constant names, so matching is
     * exact and case-sensitive, and the static block below registers all seven constants.
     */
    private static HashMap<String, Type> sTypeMap = new HashMap<>();

    public static final String PROP_TOUCH_EVENT = "touchEvent";
    /**
     * Application context kept for getValue, which needs it to look up a view by its tag.
     */
    private ReactApplicationContext mReactContext;
    /**
     * A year, month or day wheel whose range spans at least this many steps is made cyclic: months
     * 1 to 12 span 11 and loop, while months 3 to 12 span 9 and do not.
     */
    public static final int DEFAULT_LOOP_COUNT = 11;

    static {
        sTypeMap.put(Type.datetime.toString(), Type.datetime);
        sTypeMap.put(Type.time.toString(), Type.time);
        sTypeMap.put(Type.ALL.toString(), Type.ALL);
        sTypeMap.put(Type.date.toString(), Type.date);
        sTypeMap.put(Type.YEAR_MONTH.toString(), Type.YEAR_MONTH);
        sTypeMap.put(Type.MONTH_DAY_HOUR_MIN.toString(), Type.MONTH_DAY_HOUR_MIN);
        sTypeMap.put(Type.HOURS_MINS.toString(), Type.HOURS_MINS);
    }

    public ReactTimePickerManager(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    /**
     * Returns null for an unknown or null mode, and setType then leaves the wheel visibility as it
     * is.
     */
    private static Type getType(String mode) {
        return sTypeMap.get(mode);
    }

    @Override
    protected ViewGroup createViewInstance(ThemedReactContext context) {
        // Inflated without a parent; the holder set as tag next is what all later calls on this
        // view rely on.
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pub_react_rct_time_picker_view, null);
        ViewHolder holder = new ViewHolder();
        holder.initView(context, view);
        view.setTag(holder);
        return view;
    }

    @ReactProp(name = "textSize")
    public void setTextSize(ViewGroup view, float textSize) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setTextSize(textSize);
    }

    @ReactProp(name = "minimumDate")
    public void setMinimumDate(ViewGroup view, ReadableArray startDate) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setMinimumDate(startDate);

    }

    @ReactProp(name = "maximumDate")
    public void setMaximumDate(ViewGroup view, ReadableArray endDate) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setMaximumDate(endDate);
    }

    @ReactProp(name = "minuteInterval")
    public void setMinuteInterval(ViewGroup view, int minuteInterval) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setMinuteInterval(minuteInterval);
    }


    @ReactProp(name = "mode")
    public void setType(ViewGroup view, String mode) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setType(getType(mode));
    }

    @ReactProp(name = "date")
    public void setPicker(ViewGroup view, ReadableArray date) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setPicker(date);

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
    public void setSound(ViewGroup view, boolean sound) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setSound(sound);
    }

    /**
     * Runs once after each batch of prop updates, so the wheels are rebuilt with the final bounds,
     * selection and interval whatever order the props arrived in.
     */
    @Override
    protected void onAfterUpdateTransaction(ViewGroup view) {
        super.onAfterUpdateTransaction(view);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.updateView();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Resolves the current selection as epoch milliseconds, computed the same way as the event in
     * notifyJs. It is sent as a double because JS numbers are doubles, which keep millisecond
     * values exact.
     */
    @ReactMethod
    public void getValue(int viewTag, final Promise promise) {
        UIManagerAdapter.resolveViewUI(mReactContext, viewTag, new UIManagerAdapter.ResolveViewAdapter<ViewGroup>() {
            @Override
            public void onResolveView(ViewGroup view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                long millis;
                if (holder.type == Type.MONTH_DAY_HOUR_MIN) {
                    // In this mode the week wheel holds the date, and the hour and minute wheels
                    // their values.
                    holder.wv_week.setHourAndMin((Integer) holder.wv_hours.getAdapter().getItem(holder.wv_hours.getCurrentItem()),
                            (Integer) holder.wv_mins.getAdapter().getItem(holder.wv_mins.getCurrentItem()));
                    millis = holder.wv_week.getTimeStamp();
                    promise.resolve((double) millis);
                } else {
                    // Hidden wheels still hold adapters from updateView, so in time mode the year,
                    // month and day come from the clamped selection. The month wheel is 1-based
                    // and Calendar months are 0-based, hence the minus one, and seconds are fixed
                    // at 0.
                    Calendar calendar = DateUtil.initCalendar(
                            (Integer) holder.wv_year.getAdapter().getItem(holder.wv_year.getCurrentItem()),
                            (Integer) holder.wv_month.getAdapter().getItem(holder.wv_month.getCurrentItem()) - 1,
                            (Integer) holder.wv_day.getAdapter().getItem(holder.wv_day.getCurrentItem()),
                            (Integer) holder.wv_hours.getAdapter().getItem(holder.wv_hours.getCurrentItem()),
                            (Integer) holder.wv_mins.getAdapter().getItem(holder.wv_mins.getCurrentItem()),
                            0);
                    millis = calendar.getTimeInMillis();
                    promise.resolve((double) millis);
                }
            }
        });
    }



    /**
     * Per-view state and wheel logic. currentArray holds year, zero-based month, day, hour and
     * minute in slots 0 to 4, as the listeners and update methods read it. startArray and endArray
     * are the bounds it is clamped to.
     */
    private static class ViewHolder {
        private ReactContext mReactContext;
        private View mRootView;
        private Type type;
        private WheelView wv_year;
        private WheelView wv_month;
        private WheelView wv_day;
        private WheelView wv_hours;
        private WheelViewWeek wv_week;
        private WheelView wv_mins;
        /**
         * Step between minute wheel items; setMinuteInterval keeps it at 1 or more, since
         * updateMinView divides by it.
         */
        private int minuteInterval = 1;
        private int timeZoneOffsetInMinutes;
        private List<Integer> startArray = DateUtil.convertToDateArray("1990-01-01 00:00");
        private List<Integer> endArray = DateUtil.convertToDateArray("2100-01-01 00:00");
        /**
         * Empty until setPicker; verifyCurrentDate and updateView treat an empty list as before
         * the minimum and copy the start bound into it.
         */
        private List<Integer> currentArray = new ArrayList<>(5);
        /**
         * Text size in dp from the textSize prop. A value of -1 means unset, so setType picks a
         * size from the mode.
         */
        private float mTextSize = -1;

        public ViewHolder() {

        }

        public void initView(ReactContext reactContext, View view) {
            mReactContext = reactContext;
            Context context = view.getContext();
            mRootView = view;
            wv_year = view.findViewById(R.id.time_year);
            wv_month = view.findViewById(R.id.time_month);
            wv_day = view.findViewById(R.id.time_day);
            wv_week = view.findViewById(R.id.time_week);
            wv_hours = view.findViewById(R.id.time_hour);
            wv_mins = view.findViewById(R.id.time_min);

            wv_year.setLabel(context.getString(R.string.pub_react_pickerview_year));//添加文字
            wv_month.setLabel(context.getString(R.string.pub_react_pickerview_month));//添加文字
            wv_day.setLabel(context.getString(R.string.pub_react_pickerview_day));//添加文字

            // The listeners read startArray, endArray and currentArray only when they fire, so
            // they can be registered before any prop arrives.
            addListenerOfView();

            // Leaves all six wheels with isInit set to true; the assignment runs only when at
            // least one flag was still false.
            if (!(wv_year.isInit && wv_month.isInit && wv_day.isInit
                    && wv_hours.isInit && wv_mins.isInit && wv_week.isInit)) {
                wv_week.isInit = wv_year.isInit = wv_month.isInit = wv_day.isInit
                        = wv_hours.isInit = wv_mins.isInit = true;
            }
        }

        public void setType(Type type) {
            this.type = type;
            // Starts from a base of 4 dp in pixels, scaled per mode: 12 dp for datetime, ALL and
            // MONTH_DAY_HOUR_MIN, 16 dp for time, HOURS_MINS and YEAR_MONTH, and 18 dp for date.
            float textSize = PixelUtil.toPixelFromDIP(4);
            // A null type skips the switch and keeps the current visibility. Each case only hides
            // wheels; MONTH_DAY_HOUR_MIN is the one mode that keeps the week wheel and hides year,
            // month and day.
            if (this.type != null) switch (this.type) {
                case ALL:
                case datetime:
                    textSize = textSize * 3;
                    wv_week.setVisibility(View.GONE);
                    break;
                case HOURS_MINS:
                case time:
                    textSize = textSize * 4;
                    wv_year.setVisibility(View.GONE);
                    wv_month.setVisibility(View.GONE);
                    wv_day.setVisibility(View.GONE);
                    wv_week.setVisibility(View.GONE);
                    break;
                case YEAR_MONTH:
                    textSize = textSize * 4;
                    wv_day.setVisibility(View.GONE);
                    wv_hours.setVisibility(View.GONE);
                    wv_mins.setVisibility(View.GONE);
                    wv_week.setVisibility(View.GONE);
                    break;
                case date:
                    textSize = (float) (textSize * 4.5);
                    wv_hours.setVisibility(View.GONE);
                    wv_mins.setVisibility(View.GONE);
                    wv_week.setVisibility(View.GONE);
                    break;
                case MONTH_DAY_HOUR_MIN:
                    textSize = textSize * 3;
                    wv_year.setVisibility(View.GONE);
                    wv_month.setVisibility(View.GONE);
                    wv_day.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

            // An explicit textSize prop wins over the mode's size.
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

        public void setCyclic(boolean cyclic) {
            wv_year.setCyclic(cyclic);
            wv_month.setCyclic(cyclic);
            wv_day.setCyclic(cyclic);
            wv_week.setCyclic(cyclic);
            wv_hours.setCyclic(cyclic);
            wv_mins.setCyclic(cyclic);
        }

        public void setSound(boolean enable) {
            // Turning sound off does nothing here. When it is on, one SoundPool with a single
            // stream loads the click sound once, and all six wheels share its id.
            if (enable) {
                SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
                int sound = soundPool.load(wv_day.getContext(), R.raw.pub_react_click, 1);
                wv_year.setSound(soundPool, sound);
                wv_month.setSound(soundPool, sound);
                wv_day.setSound(soundPool, sound);
                wv_week.setSound(soundPool, sound);
                wv_hours.setSound(soundPool, sound);
                wv_mins.setSound(soundPool, sound);
            }
        }

        private void addListenerOfView() {
            // 添加"年"监听
            OnItemSelectedListener wheelListener_year = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Year items start at the minimum year, so with a start of 1990, index 5 is
                    // 1995. A year change can alter every lower range, so the month, day, hour and
                    // minute wheels are all rebuilt after clamping.
                    int year_num = index + startArray.get(0);
                    if (year_num == currentArray.get(0)) return;
                    currentArray.set(0, year_num);
                    verifyCurrentDate();
                    updateMonthView();
                    updateDayView();
                    updateHourView();
                    updateMinView();
                }
            };
            // 添加"月"监听
            OnItemSelectedListener wheelListener_month = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Month items start at the range's first month, which can be above 1 in the
                    // minimum year. With a range start of 3, index 2 is month 5, stored as 4
                    // because the slot is zero-based.
                    Integer[] monthRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 1);
                    int month_num = index + monthRange[0];
                    if (month_num == currentArray.get(1) + 1) return;
                    currentArray.set(1, month_num - 1);
                    verifyCurrentDate();
                    updateDayView();
                    updateHourView();
                    updateMinView();
                }
            };
            //添加"日"监听
            OnItemSelectedListener wheelListener_day = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Day items start at dayRange[0]. Changing the day can only narrow the hour
                    // and minute ranges at the bounds, so only those wheels are rebuilt.
                    Integer[] dayRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 2);
                    int day_num = index + dayRange[0];
                    if (day_num == currentArray.get(2)) return;
                    currentArray.set(2, day_num);
                    verifyCurrentDate();
                    updateHourView();
                    updateMinView();
                }
            };

            // 添加"周"监听
            OnItemSelectedListener wheelListener_week = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // The index is the day of the year from 0; the lenient calendar rolls day
                    // index + 1 of January into its month.
                    Calendar day = DateUtil.initCalendar(currentArray.get(0), 0, index + 1);
                    if (day.get(Calendar.MONTH) == currentArray.get(1)
                            && day.get(Calendar.DAY_OF_MONTH) == currentArray.get(2)) return;
                    currentArray.set(1, day.get(Calendar.MONTH));
                    currentArray.set(2, day.get(Calendar.DAY_OF_MONTH));
                    verifyCurrentDate();
                    updateHourView();
                    updateMinView();
                }
            };

            //添加"时"监听
            OnItemSelectedListener wheelListener_hours = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Only the minute range depends on the hour, at the first and last hour of the
                    // bounds, so only the minute wheel is rebuilt.
                    Integer[] hourRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 3);
                    int hour_num = index + hourRange[0];
                    if (hour_num == currentArray.get(3)) return;
                    currentArray.set(3, hour_num);
                    verifyCurrentDate();
                    updateMinView();
                }
            };

            //添加"分"监听
            OnItemSelectedListener wheelListener_mins = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // The wheel holds the minutes of the current range that are multiples of the
                    // interval: with a range start of 0 and an interval of 15, index 2 is minute 30.
                    int min_num = (Integer) wv_mins.getAdapter().getItem(index);
                    if (min_num == currentArray.get(4)) return;
                    currentArray.set(4, min_num);
                    verifyCurrentDate();
                }
            };

            // Registered on every wheel after that wheel's state listener. If the listeners run in
            // registration order, the event is built from wheels that the state listener has
            // already rebuilt.
            OnItemSelectedListener wheelSendJs = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    notifyJs(mRootView);
                }
            };


            wv_year.setOnItemSelectedListeners(wheelListener_year);
            wv_month.setOnItemSelectedListeners(wheelListener_month);
            wv_day.setOnItemSelectedListeners(wheelListener_day);
            wv_hours.setOnItemSelectedListeners(wheelListener_hours);
            wv_week.setOnItemSelectedListeners(wheelListener_week);
            wv_mins.setOnItemSelectedListeners(wheelListener_mins);

            wv_year.setOnItemSelectedListeners(wheelSendJs);
            wv_month.setOnItemSelectedListeners(wheelSendJs);
            wv_day.setOnItemSelectedListeners(wheelSendJs);
            wv_hours.setOnItemSelectedListeners(wheelSendJs);
            wv_week.setOnItemSelectedListeners(wheelSendJs);
            wv_mins.setOnItemSelectedListeners(wheelSendJs);
        }

        //将当前时间限制在起止时间范围内
        private void verifyCurrentDate() {
            // compareDate is read by its sign. If start is at or before current, the value is kept
            // unless it passes the end, in which case the end is copied in; an empty or earlier
            // value gets the start copied in.
            if (currentArray != null && currentArray.size() > 0 && DateUtil.compareDate(startArray, currentArray) <= 0) {
                if (DateUtil.compareDate(currentArray, endArray) > 0) {
                    DateUtil.cloneDate(currentArray, endArray);
                }
            } else {
                DateUtil.cloneDate(currentArray, startArray);
            }
        }

        //更新月份
        private void updateMonthView() {
            Integer[] monthRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 1);
            boolean cyclic = (monthRange[1] - monthRange[0]) >= DEFAULT_LOOP_COUNT;
            wv_month.setCyclic(cyclic);
            wv_month.setAdapter(new NumericWheelAdapter(monthRange[0], monthRange[1]));
            // Items start at monthRange[0] in 1-based months, so the zero-based slot plus one,
            // minus the start, is the index: month slot 4 with a start of 3 selects index 2.
            wv_month.setCurrentItem(currentArray.get(1) + 1 - monthRange[0]);
        }

        //更新年
        private void updateYearView() {
            Integer[] yearRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 0);
            boolean cyclic = (yearRange[1] - yearRange[0]) >= DEFAULT_LOOP_COUNT;
            wv_year.setCyclic(cyclic);
            wv_year.setAdapter(new NumericWheelAdapter(yearRange[0], yearRange[1]));
            wv_year.setCurrentItem(currentArray.get(0) - yearRange[0]);
        }

        //更新日
        private void updateDayView() {
            Integer[] dayRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 2);
            int currentDay = currentArray.get(2);
            // Clamps the day to the new range end before selecting it, so a day of 31 becomes 30
            // when the range ends at 30.
            currentArray.set(2, Math.min(currentDay, dayRange[1]));
            boolean cyclic = (dayRange[1] - dayRange[0]) >= DEFAULT_LOOP_COUNT;
            wv_day.setCyclic(cyclic);
            wv_day.setAdapter(new NumericWheelAdapter(dayRange[0], dayRange[1]));
            wv_day.setCurrentItem(currentArray.get(2) - dayRange[0]);
        }

        //更新周
        private void updateWeekView() {
            int currentYear = currentArray.get(0);
            // One item per day of the current year, from 0 to the year's day count minus one.
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(0, DateUtil.getDaysByYear(currentYear) - 1);
            numericWheelAdapter.isWeekType = true;
            wv_week.setAdapter(numericWheelAdapter);
            wv_week.setYear(currentYear);
            int currentMonths = currentArray.get(1);
            int currentDay = currentArray.get(2);
            // Converts month and day to the zero-based day of the year, the index that the week
            // listener turns back into a month and day.
            int selectDay = DateUtil.getAllDaysByMonth(currentYear, currentMonths) + currentDay - 1;
            wv_week.setCurrentItem(selectDay);
        }

        //更新时
        private void updateHourView() {
            Integer[] hourRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 3);
            // Hours and minutes keep the setting from the cyclic prop, unlike year, month and day,
            // whose cyclic flag is recomputed from their range length on every rebuild.
            wv_hours.setAdapter(new NumericWheelAdapter(hourRange[0], hourRange[1]));
            wv_hours.setCurrentItem(currentArray.get(3) - hourRange[0]);
        }

        //更新分
        private void updateMinView() {
            Integer[] minRange = DateUtil.getCurItemRange(currentArray, startArray, endArray, 4);
            wv_mins.setAdapter(new NumericWheelAdapter(minRange[0], minRange[1], minuteInterval));
            // Integer division finds the item: minute 37 with a range start of 0 and an interval
            // of 15 gives index 2, which is minute 30.
            int currentIndex = (currentArray.get(4) - minRange[0]) / minuteInterval;
            wv_mins.setCurrentItem(currentIndex);
        }

        void updateView() {
            // Set only when the clamp below changes the selection, so JS hears about values it did
            // not choose itself.
            boolean needTriggerEvent = false;
            if (currentArray != null && currentArray.size() > 0 && DateUtil.compareDate(startArray, currentArray) <= 0) {
                if (DateUtil.compareDate(currentArray, endArray) > 0) {
                    DateUtil.cloneDate(currentArray, endArray);
                    needTriggerEvent = true;
                }
            } else {
                DateUtil.cloneDate(currentArray, startArray);
                needTriggerEvent = true;
            }
            // Rebuilt from year down to minute because each range depends on the fields above it.
            // Hidden wheels are rebuilt too, since notifyJs and getValue read them.
            updateYearView();
            updateMonthView();
            updateDayView();
            updateWeekView();
            updateHourView();
            updateMinView();
            if (needTriggerEvent) {
                notifyJs(mRootView);
            }
        }

        private void notifyJs(View view) {
            WritableMap map = Arguments.createMap();
            if (type == Type.MONTH_DAY_HOUR_MIN) {
                // The week wheel is given the hour and minute first, so its timestamp covers the
                // full selection.
                wv_week.setHourAndMin((Integer) wv_hours.getAdapter().getItem(wv_hours.getCurrentItem()),
                        (Integer) wv_mins.getAdapter().getItem(wv_mins.getCurrentItem()));
                map.putDouble("timestamp", (double) wv_week.getTimeStamp());
            } else {
                Calendar calendar = DateUtil.initCalendar(
                        (Integer) wv_year.getAdapter().getItem(wv_year.getCurrentItem()),
                        (Integer) wv_month.getAdapter().getItem(wv_month.getCurrentItem()) - 1,
                        (Integer) wv_day.getAdapter().getItem(wv_day.getCurrentItem()),
                        (Integer) wv_hours.getAdapter().getItem(wv_hours.getCurrentItem()),
                        (Integer) wv_mins.getAdapter().getItem(wv_mins.getCurrentItem()),
                        0);
                long millis = calendar.getTimeInMillis();
                map.putDouble("timestamp", (double) millis);
            }
            Log.d(REACT_CLASS, "sendevent:" + map.toString());
            // The event targets the root picker view's id under the name topChange.
            mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "topChange", map);
        }

        public void setMinimumDate(ReadableArray startDate) {
            if (startDate != null && startDate.size() > 0) {
                // A non-empty array replaces the bound, while null or empty restores the default
                // the field starts with. The wheels change only at the next updateView.
                startArray = DateUtil.convertToList(startDate);
            } else {
                startArray = DateUtil.convertToDateArray("1990-01-01 00:00");
            }
        }


        public void setTextSize(float size) {
            mTextSize = size;
            // Stored in dp for setType and applied to all wheels in pixels at once, so it takes
            // effect whatever the mode.
            size = PixelUtil.toPixelFromDIP(size);
            wv_day.setTextSize(size);
            wv_month.setTextSize(size);
            wv_year.setTextSize(size);
            wv_hours.setTextSize(size);
            wv_mins.setTextSize(size);
            wv_week.setTextSize(size);
        }

        public void setMaximumDate(ReadableArray endDate) {
            if (endDate != null && endDate.size() > 0) {
                endArray = DateUtil.convertToList(endDate);
            } else {
                endArray = DateUtil.convertToDateArray("2100-01-01 00:00");
            }
        }

        public void setMinuteInterval(int minuteInterval) {
            // Zero, negative values and 1 all become 1, which keeps the division in updateMinView
            // defined; a null prop arrives here as 0.
            if (minuteInterval <= 1) {
                minuteInterval = 1;
            }
            this.minuteInterval = minuteInterval;
        }

        public void setPicker(ReadableArray selectedValue) {
            // Replaces the selection, refills missing bounds and clamps at once; the wheels show
            // the new value after onAfterUpdateTransaction.
            currentArray = DateUtil.convertToList(selectedValue);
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


    /**
     * The constant names are the accepted mode strings, since sTypeMap is keyed by toString.
     */
    public enum Type {
        datetime, time, ALL, date, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH
    }

}
