/*
 * Supplies a wheel picker with the multiples of the interval between minValue and maxValue, built
 * once into an ordered list at construction. getItem maps a wheel position to its value and
 * indexOf maps a value back to a position. When isWeekType is set, getItem passes the current year
 * and the stored number to DateUtil, and indexOf uses the counter instead of the value.
 */
package com.obdetro.react.views.picker.wheel;

import com.obdetro.react.views.picker.timepicker.DateUtil;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NumericWheelAdapter implements WheelAdapter {
    public static final int DEFAULT_MAX_VALUE = 9;
    private static final int DEFAULT_MIN_VALUE = 0;
    /**
     * Step between listed values; the constructor keeps 1 for an interval of 0 or less, so the
     * two-argument constructor always steps by 1.
     */
    private int interval;
    private List<Integer> items;
    public boolean isWeekType;
    private int maxValue;
    private int minValue;

    public NumericWheelAdapter(int minValue, int maxValue, int interval) {
        this.interval = 1;
        this.items = new ArrayList();
        this.isWeekType = false;
        this.minValue = minValue;
        this.maxValue = maxValue;
        if (interval > 0) {
            this.interval = interval;
        }
        initItemOfInterval();
    }

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, 0);
    }

    public Object getItem(int index) {
        // Out-of-range positions, including every position when the list is empty (minValue above
        // maxValue), yield 0 instead of throwing.
        if (index < 0 || index >= getItemsCount()) {
            return Integer.valueOf(0);
        }
        if (this.isWeekType) {
            return DateUtil.getWeekTypeDateByDays(Calendar.getInstance().get(1), this.items.get(index).intValue());
        }
        return this.items.get(index);
    }

    public int getItemsCount() {
        return this.items.size();
    }

    public int indexOf(Object o, int counter) {
        if (this.isWeekType) {
            Log.i("alexm", "counter" + counter + ",minV " + this.minValue);
            // The object is ignored here and the counter alone is divided by the interval.
            return counter / this.interval;
        }
        // Example: min 0 and interval 5 give items 0, 5, 10, and so on, so value 15 maps to (15 -
        // 0) / 5 = 3.
        return (((Integer) o).intValue() - this.minValue) / this.interval;
    }

    private void initItemOfInterval() {
        // Example: min 1, max 4 and interval 5 add nothing, so the retry below runs with interval
        // 1 and lists 1 to 4.
        for (int i = this.minValue; i <= this.maxValue; i++) {
            if (i % this.interval == 0) {
                this.items.add(Integer.valueOf(i));
            }
        }
        // No value in range is a multiple of the interval: fall back to every value.
        if (this.items.size() <= 0 && this.interval > 1) {
            this.interval = 1;
            initItemOfInterval();
        }
    }
}
