/*
 * Tests DateUtil's static helpers on dates held as lists of year, month counted from 0, day, hour
 * and minute. getCurItemRange gives the lowest and highest value a picker wheel may show at one
 * level, given the current date and the start and end bounds. The checks cover month lengths, leap
 * years, and how the range narrows when the current date shares its outer fields with a bound.
 * They also cover string and Calendar conversions and comparison with empty bounds.
 */
package com.obdetro.react.views.picker.timepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DateUtilTest {

    private static List<Integer> date(int year, int month, int day, int hour, int minute) {
        return Arrays.asList(year, month, day, hour, minute);
    }

    private static Integer[] range(List<Integer> current, List<Integer> start, List<Integer> end, int level) {
        return DateUtil.getCurItemRange(current, start, end, level);
    }

    @Test
    public void wheelRangesFollowMonthLengthsAndNarrowAtTheBounds() {
        List<Integer> start = date(1990, 0, 1, 0, 0);
        List<Integer> end = date(2100, 0, 1, 0, 0);
        // 2000 is divisible by 400, so its February (month 1) has 29 days.
        assertArrayEquals(new Integer[]{1, 29}, range(date(2000, 1, 1, 0, 0), start, end, DateUtil.DAY_INDEX));
        // 2100 is not a leap year; the bounds are widened because 2100-01-01 is the default end.
        assertArrayEquals(new Integer[]{1, 28}, range(date(2100, 1, 1, 0, 0), date(2099, 0, 1, 0, 0), date(2101, 0, 1, 0, 0), DateUtil.DAY_INDEX));
        assertArrayEquals(new Integer[]{1, 28}, range(date(2021, 1, 1, 0, 0), start, end, DateUtil.DAY_INDEX));
        assertArrayEquals(new Integer[]{1, 30}, range(date(2021, 3, 1, 0, 0), start, end, DateUtil.DAY_INDEX));
        assertArrayEquals(new Integer[]{1, 31}, range(date(2021, 11, 1, 0, 0), start, end, DateUtil.DAY_INDEX));

        start = date(2020, 2, 10, 8, 30);
        end = date(2020, 5, 1, 17, 45);
        // Months are shown from 1 and stored from 0.
        assertArrayEquals(new Integer[]{3, 6}, range(date(2020, 3, 5, 12, 0), start, end, DateUtil.MONTH_INDEX));
        // In the start's own month, days begin at the start's day 10 and run to March's 31.
        assertArrayEquals(new Integer[]{10, 31}, range(date(2020, 2, 12, 12, 0), start, end, DateUtil.DAY_INDEX));
        // In the end's month, days stop at the end's day 1.
        assertArrayEquals(new Integer[]{1, 1}, range(date(2020, 5, 1, 12, 0), start, end, DateUtil.DAY_INDEX));
        // On the start's day, hours begin at 8; on any later day, at 711, they run the full 0 to
        // 23.
        assertArrayEquals(new Integer[]{8, 23}, range(date(2020, 2, 10, 12, 0), start, end, DateUtil.HOUR_INDEX));
        assertArrayEquals(new Integer[]{0, 23}, range(date(2020, 2, 11, 12, 0), start, end, DateUtil.HOUR_INDEX));
        // In the start's hour, minutes begin at 30; in the end's hour 17, at 713, they stop at 45.
        assertArrayEquals(new Integer[]{30, 59}, range(date(2020, 2, 10, 8, 40), start, end, DateUtil.MIN_INDEX));
        assertArrayEquals(new Integer[]{0, 45}, range(date(2020, 5, 1, 17, 0), start, end, DateUtil.MIN_INDEX));

        // 60 is January's 31 plus leap February's 29, the days before month index 2.
        assertEquals(60, DateUtil.getAllDaysByMonth(2020, 2));
        assertEquals(366, DateUtil.getDaysByYear(2000));
        // A century year that is not divisible by 400 has 365 days.
        assertEquals(365, DateUtil.getDaysByYear(2100));
    }

    @Test
    public void dateListsConvertCompareAndMakeWholeMinutes() {
        // "01" is parsed to month 0, so the text's month is shifted to count from 0.
        List<Integer> date = DateUtil.convertToDateArray("2020-01-05 09:03");
        assertEquals(date(2020, 0, 5, 9, 3), date);
        // Printing adds the month back and pads nothing: "2020-1-5 9:3".
        assertEquals("2020-1-5 9:3", DateUtil.convertToString(date));
        // Empty text gives null, not an empty list.
        assertEquals(null, DateUtil.convertToDateArray(""));

        assertTrue(DateUtil.compareDate(date, date(2020, 0, 5, 9, 4)) < 0);
        assertEquals(0, DateUtil.compareDate(date, date(2020, 0, 5, 9, 3)));
        // An empty start stands for 1990, an empty end for 2100.
        assertTrue(DateUtil.compareDate(Collections.emptyList(), date(1989, 11, 31, 0, 0)) > 0);
        assertTrue(DateUtil.compareDate(date(2099, 0, 1, 0, 0), Collections.emptyList()) < 0);

        // Month 1 is February here as well, and the seconds are 0.
        Calendar calendar = DateUtil.initCalendar(2020, 1, 28, 10, 15, 0);
        // Milliseconds are cleared, so the result falls on a whole minute.
        assertEquals(0, calendar.get(Calendar.MILLISECOND));
        // The same date converted with an empty second argument gives exactly the same instant.
        assertEquals(DateUtil.convertToCalendar(date(2020, 1, 28, 10, 15), "").getTimeInMillis(), calendar.getTimeInMillis());
    }
}
