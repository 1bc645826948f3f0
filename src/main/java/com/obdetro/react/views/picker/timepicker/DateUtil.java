/*
 * Date helpers for the time picker, built around a five-element int list [year, month, day, hour,
 * minute] whose month is zero-based, as in Calendar. convertToDateArray and convertToString move
 * between that list and "yyyy-MM-dd HH:mm" text, removing or adding the month offset.
 * convertToCalendar and compareDate parse that text with the shared SimpleDateFormat, using
 * 1990-01-01 or 2100-01-01 when a list is empty. getCurItemRange gives the inclusive minimum and
 * maximum a wheel column may show at a level, narrowing the full range only where the current date
 * shares every higher field with the start or end bound. Other helpers count days per month and
 * per year, shift a date by a minutes offset against the device zone, and build Calendar instances
 * or localized day labels.
 */
package com.obdetro.react.views.picker.timepicker;

import com.garronix.rnx_adr.R;
import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DateUtil {

    private static final String TAG = "DateUtil";

    /**
     * First and last year of the year column; they also form the default bounds below.
     */
    private static final int YEAR_START_INDEX = 1990;

    private static final int YEAR_END_INDEX = 2100;

    public final static int YEAR_INDEX = 0;

    public final static int MONTH_INDEX = 1;

    public final static int DAY_INDEX = 2;

    public final static int HOUR_INDEX = 3;

    public final static int MIN_INDEX = 4;

    public final static int MONTH_DAY_WEEK_INDEX = 5;


    private final static String format_str = "yyyy-MM-dd HH:mm";

    /**
     * A single shared SimpleDateFormat in the device's default zone; all parsing and formatting in
     * this class goes through it.
     */
    private final static SimpleDateFormat format = new SimpleDateFormat(format_str);

    public static final String DEFAULT_DATE_START = YEAR_START_INDEX + "-01-01 00:00";

    public static final String DEFAULT_DATE_END = YEAR_END_INDEX + "-01-01 00:00";

    /**
     * Months with 31 days, as 1-based strings; getDaysOfMonth compares them against String.valueOf
     * of the shifted month.
     */
    final public static String[] months_big = new String[]
            {"1", "3", "5", "7", "8", "10", "12"};

    final public static String[] months_little = new String[]
            {"4", "6", "9", "11"};

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday, value 1, picks element 0,
     * pub_react_pickerview_week7.
     */
    public final static int[] weekStringIDS = new int[]{R.string.pub_react_pickerview_week7, R.string.pub_react_pickerview_week1,
            R.string.pub_react_pickerview_week2, R.string.pub_react_pickerview_week3,
            R.string.pub_react_pickerview_week4, R.string.pub_react_pickerview_week5, R.string.pub_react_pickerview_week6,};

    /**
     * Returns negative, zero or positive as Calendar.compareTo does. A null or empty start is read
     * as 1990-01-01 00:00 and a null or empty end as 2100-01-01 00:00, so missing bounds give the
     * widest range.
     */
    public static int compareDate(List<Integer> startDate, List<Integer> endDate) {

        Calendar calendar = convertToCalendar(startDate, DEFAULT_DATE_START);
        Calendar calendar1 = convertToCalendar(endDate, DEFAULT_DATE_END);

        return calendar.compareTo(calendar1);
    }


    /**
     * Copies element by element into t without resizing it, so s must hold at least as many
     * elements as t.
     */
    public static void cloneDate(List<Integer> t, List<Integer> s) {
        for (int i = 0; i < t.size(); i++) {
            t.set(i, s.get(i));
        }
    }

    /**
     * Seconds and milliseconds come from the parsed text and are therefore zero. If the list's
     * text fails to parse, the default string is used. Any other failure returns the calendar
     * still set to the current time, for example a list shorter than five, whose index error
     * reaches the outer catch, or an unparseable default.
     */
    public static Calendar convertToCalendar(List<Integer> dateArray, String defaultDate) {

        Calendar calendar = new GregorianCalendar();
        try {
            try {

                if (dateArray != null && dateArray.size() > 0) {
                    String dateString = convertToString(dateArray);
                    calendar.setTime(format.parse(dateString));
                } else {
                    calendar.setTime(format.parse(defaultDate));
                }
                return calendar;

            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
                calendar.setTime(format.parse(defaultDate));
                return calendar;
            }
        } catch (Throwable e1) {
            return calendar;
        }
    }

    public static String convertToString(List<Integer> dateArray) {

        if (dateArray != null && dateArray.size() > 0) {
            // Adds 1 to the zero-based month and pads nothing: [2000,0,5,9,7] becomes 2000-1-5
            // 9:7, which the pattern still parses because its numeric fields are separated.
            return new StringBuffer().append(dateArray.get(0)).append("-").append(dateArray.get(1) + 1)
                    .append("-").append(dateArray.get(2)).append(" ").append(dateArray.get(3))
                    .append(":").append(dateArray.get(4)).toString();
        }

        // Returns null for a null or empty list.
        return null;
    }

    public static List<String> getBigMonthList() {

        return Arrays.asList(months_big);
    }

    public static List<String> getLittleMonthList() {

        return Arrays.asList(months_little);
    }


    /**
     * Inverse of convertToString. It expects date and time separated by one space and subtracts 1
     * from the month: "2000-03-07 08:05" gives [2000,2,7,8,5]. Text without a space or with
     * non-numeric parts throws.
     */
    public static List<Integer> convertToDateArray(String date) {
        if (date != null && !date.equals("")) {
            String[] datetime = date.split(" ");

            String[] dateA = datetime[0].split("-");
            String[] timeA = datetime[1].split(":");

            List<Integer> t = new ArrayList<>();
            t.add(Integer.valueOf(dateA[0]));
            t.add(Integer.valueOf(dateA[1]) - 1);
            t.add(Integer.valueOf(dateA[2]));
            t.add(Integer.valueOf(timeA[0]));
            t.add(Integer.valueOf(timeA[1]));

            return t;
        }

        return null;

    }


    /**
     * 通过范围获取子item的范围
     *
     * @param currentDate 当前时间
     * @param startDate   开始时间
     * @param endDate     结束时间
     * @param level       等级
     */
    public static Integer[] getCurItemRange(List<Integer> currentDate, List<Integer> startDate
            , List<Integer> endDate, int level) {

        Integer min = null;
        Integer max = null;

        // currentDate's year and month only matter at DAY_INDEX, where they pick the month length.
        Integer[] range = getInitItemRange(currentDate.get(0), currentDate.get(1), level);

        // The year column is bounded directly by the start and end years.
        if (level == DateUtil.YEAR_INDEX) {
            min = startDate.get(level);
            max = endDate.get(level);
        } else if (level == DateUtil.MONTH_INDEX) {

            // isSameItem compares only the fields above this level, which for months means the
            // year. Month bounds get +1 to match the 1..12 default; for example, start
            // [2000,2,...] and end [2000,8,...] share a year and give 3..9.
            if (isSameItem(startDate, endDate, level)) {
                min = startDate.get(level) + 1;
                max = endDate.get(level) + 1;
            } else {
                // When the bounds differ higher up, only the side where the current date sits
                // narrows the range. In the start's year the range begins at the start's month, in
                // the end's year it stops at the end's month, and otherwise the full 1..12 stays.
                if (isSameItem(startDate, currentDate, level))
                    min = startDate.get(level) + 1;
                else if (isSameItem(currentDate, endDate, level))
                    max = endDate.get(level) + 1;
            }

        } else {

            // Day, hour and minute values are already in display units, so they are not shifted.
            if (isSameItem(startDate, endDate, level)) {
                min = startDate.get(level);
                max = endDate.get(level);
            } else {
                if (isSameItem(startDate, currentDate, level))
                    min = startDate.get(level);
                else if (isSameItem(currentDate, endDate, level))
                    max = endDate.get(level);
            }

        }

        // A null bound leaves the level's default in place.
        if (min != null)
            range[0] = min;

        if (max != null)
            range[1] = max;

        return range;
    }


    /**
     * True when fields 0 to level-1 are equal; at level 0 nothing is compared and the result is
     * true.
     */
    private static boolean isSameItem(List<Integer> item1, List<Integer> item2, int level) {

        for (int i = 0; i < level; i++) {
            if (!item1.get(i).equals(item2.get(i))) {
                return false;
            }
        }

        return true;

    }


    /**
     * 获取level下最小的时间范围
     */
    private static Integer[] getInitItemRange(int year, int month, int level) {

        // Both entries stay null for a level outside 0..4, such as MONTH_DAY_WEEK_INDEX.
        Integer[] range = new Integer[2];

        switch (level) {


            case YEAR_INDEX:
                range[0] = YEAR_START_INDEX;
                range[1] = YEAR_END_INDEX;
                break;
            //注意此地方月份需要加上一个月
            case MONTH_INDEX:
                // The bounds here are 1..12 although lists store 0..11; getCurItemRange adds 1 to
                // its month bounds to match.
                range[0] = 1;
                range[1] = 12;
                break;

            case DAY_INDEX:
                range = getDaysOfMonth(year, month);
                break;

            case HOUR_INDEX:
                range[0] = 0;
                range[1] = 23;
                break;

            case MIN_INDEX:
                range[0] = 0;
                range[1] = 59;
                break;

        }

        return range;
    }

    /**
     * Takes a zero-based month and shifts it to 1-based before the lookup. Any month in neither
     * list, which is February or an index outside 0..11, gets 29 days in a Gregorian leap year
     * (2000, divisible by 400, but not 1900) and 28 otherwise.
     */
    private static Integer[] getDaysOfMonth(int year, int month) {


        List<String> bigTempList = getBigMonthList();

        List<String> littleTempList = getLittleMonthList();

        Integer[] days = new Integer[2];

        days[0] = 1;
        days[1] = 30;

        month = month + 1;

        if (bigTempList.contains(String.valueOf(month))) {

            days[1] = 31;
        } else if (littleTempList.contains(String.valueOf(month))) {

            days[1] = 30;
        } else {
            //是否闰年
            if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0))
                days[1] = 29;
            else
                days[1] = 28;
        }

        return days;
    }

    /**
     * Reads exactly the first five ints, so a non-empty array shorter than five throws. A null or
     * empty array yields an empty list, which convertToCalendar treats as missing.
     */
    public static List<Integer> convertToList(ReadableArray dateArray) {

        List<Integer> t = new ArrayList<>();

        if (dateArray != null && dateArray.size() > 0) {

            for (int i = 0; i < 5; i++) {
                t.add(dateArray.getInt(i));
            }
        }
        return t;
    }

    /**
     * 获取当前时区时间
     */
    public static List<Integer> getCurrentFromTimeZone(List<Integer> dateArray, int timeZoneOffset) {

        // Only ParseException is caught. A null or empty list gives null text from
        // convertToString, and parsing that throws outside this catch.
        try {

            int timeZoneDiff = getDiffTimeZoneRawOffset(timeZoneOffset);

            Date date = format.parse(DateUtil.convertToString(dateArray));

            // Subtracting the difference turns device wall time into wall time at the target
            // offset. For a device at UTC+8 (28,800,000 ms) and an offset of 0, the difference is
            // 8 hours, so 12:00 becomes 04:00.
            return DateUtil.convertToDateArray(format.format(new Date(date.getTime() - timeZoneDiff)));


        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 获取不同时区之间的差值
     */
    private static int getDiffTimeZoneRawOffset(int timeZoneOffset) {

        // timeZoneOffset is in minutes ahead of UTC and is turned into milliseconds. The raw
        // offset of the device zone excludes daylight saving.
        return TimeZone.getDefault().getRawOffset() - timeZoneOffset * 60 * 1000;
    }

    /**
     * 获取总天数
     *
     * @param month 月
     */
    public static int getAllDaysByMonth(int year, int month) {

        // Sums the lengths of months 0 to month-1, giving the days before a zero-based month;
        // month 2 in a leap year gives 31+29 = 60.
        int allDays = 0;

        for (int i = 0; i < month; i++) {
            allDays += getDaysOfMonth(year, i)[1];
        }

        return allDays;
    }

    /**
     * 获取全年天数
     */
    public static int getDaysByYear(int year) {

        // Passing 12 sums all twelve months, so the result is 365 or 366.
        return getAllDaysByMonth(year, 12);
    }


    /**
     * day is a zero-based offset from January 1. Adding DAY_OF_YEAR, which is 1, turns offset 0
     * into January 1, and the lenient Calendar rolls larger values forward: offset 40 becomes
     * January 41, which is February 10.
     */
    public static String getWeekTypeDateByDays(int year, int day) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, 0, 1);
        //总天数
        day += calendar.get(Calendar.DAY_OF_YEAR);

        calendar.set(year, calendar.get(Calendar.MONTH), day);

        return DateUtil.stringData(calendar);

    }

    /**
     * 将calendar转成一周的类型
     */
    public static String stringData(Calendar calendar) {
        // Compares year, month and day of month, as strings, with the current date. On a match it
        // returns the pub_react_pickerview_tody string; otherwise it returns the month and day
        // with localized unit words and the weekday name.
        Calendar nowCalendar = Calendar.getInstance();

        String nowYear = String.valueOf(nowCalendar.get(Calendar.YEAR));
        String nowMonth = String.valueOf(nowCalendar.get(Calendar.MONTH) + 1); //0-11
        String nowDayOfMonth = String.valueOf(nowCalendar.get(Calendar.DAY_OF_MONTH));
        String nowDayOfWeek = String.valueOf(nowCalendar.get(Calendar.DAY_OF_WEEK)); //1-7 周日为一

        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);  //0-11
        String dayOfMonth = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        String dayOfWeek = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)); //1-7 周日为一

        if ((nowYear.equals(year)) && (month.equals(nowMonth)) &&
                (dayOfMonth.equals(nowDayOfMonth))) {
            return ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_tody);
        } else {

            int weekint = Integer.parseInt(dayOfWeek);
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes weekStringIDS 0 to
            // 6.
            String weekType = ApplicationUtil.getApplication().getString(weekStringIDS[weekint - 1]);
            return month + " " + ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_month) + " " + dayOfMonth
                    + " " + ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_day) + "  " + weekType;
        }

    }

    public static Calendar initCalendar(int year, int month, int day, int hour, int min) {

        // Seconds and milliseconds are not set, so they keep the values of the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);

        return calendar;
    }

    public static Calendar initCalendar(int year, int month, int day, int hour, int min, int second) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, second);
        // Unlike the five-argument form, this clears milliseconds, so equal arguments yield equal
        // times.
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static Calendar initCalendar(int year, int month, int day) {

        // Hour, minute, second and millisecond are left at the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        return calendar;
    }


}
