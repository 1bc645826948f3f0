/*
 * Turns a wheel's current item into a Calendar date: the year defaults to the current year, month,
 * hour and minute come from fields and setters, and the item index plus one becomes the day.
 */
package com.obdetro.react.views.picker.wheel;

import android.content.Context;
import android.util.AttributeSet;

import com.obdetro.react.views.picker.timepicker.DateUtil;
import com.evsafen.sdk.utils.Log;

import java.util.Calendar;

public class WheelViewWeek extends WheelView {
    public int mDay;
    public int mHour;
    public int mMin;
    public int mMonth;
    public int mYear;

    public WheelViewWeek(Context context) {
        super(context);
        initDate();
    }

    public WheelViewWeek(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDate();
    }

    public void initDate() {
        // Field 1 of Calendar is Calendar.YEAR, so this starts from the device's current year.
        this.mYear = Calendar.getInstance().get(1);
        this.mMonth = 0;
        this.mDay = 0;
        this.mHour = 0;
        this.mMin = 0;
    }

    public void setHourAndMin(int hour, int min) {
        this.mHour = hour;
        this.mMin = min;
    }

    public Calendar getSelectCalendar() {
        Log.i("alexm.lee", "date " + this.mYear + "," + this.mMonth + "," + getCurrentItem() + "," + this.mHour + "," + this.mMin);
        // The wheel index starts at 0 while the day starts at 1, so item 0 becomes day 1, with
        // seconds fixed at 0.
        return DateUtil.initCalendar(this.mYear, this.mMonth, getCurrentItem() + 1, this.mHour, this.mMin, 0);
    }

    public long getTimeStamp() {
        return getSelectCalendar().getTimeInMillis();
    }

    public void setYear(int year) {
        this.mYear = year;
    }
}
