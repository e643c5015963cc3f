/*
 * Static helpers to format and compare times given as milliseconds, Date or Calendar. Format
 * patterns come from string resources looked up by name through ResourceManager, and the relative
 * "ago" and duration texts join numbers with localized unit strings from the same place. Same-day
 * checks either compare two times formatted with the resource date pattern or compare whole-day
 * indices in the default time zone.
 */
package com.pelverel.nvideo.kit;

import android.content.res.Resources;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeKit {
    /**
     * Elapsed time under this many milliseconds is shown as the "time_just" text by
     * timeToAgoFormat.
     */
    public static final long MS_JUST = 10 * 1000L;
    public static final long MS_SECOND = 1 * 1000L;
    public static final long MS_MINUTE = 60 * 1000L;
    public static final long MS_HOUR = 60 * MS_MINUTE;
    public static final long MS_DAY = 24 * MS_HOUR;
    public static final long MS_WEEK = 7 * MS_DAY;

    /**
     * Each pattern getter resolves a resource name to an id through ResourceManager and reads the
     * string from the application context.
     */
    public static String getTimeFormat() {
        return NVideoApp.getContext().getResources()
                .getString(ResourceManager.getString("default_time_format"));
    }

    public static String getDateFormat() {
        return NVideoApp.getContext().getResources()
                .getString(ResourceManager.getString("default_date_format"));
    }

    public static String getDateTimeFormat() {
        return NVideoApp.getContext().getResources()
                .getString(ResourceManager.getString("default_date_time_format"));
    }

    /**
     * @param time 时间,毫秒数
     * @param dateFormat 日期格式
     * @return 按dateFormat格式化后的字符串
     */
    public static String convertLongtoString(Long time, String dateFormat) {
        // time is a boxed Long, so null fails when it is unboxed; a new SimpleDateFormat is built
        // on every call.
        String result = "";
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        result = simpleDateFormat.format(date);
        return result;
    }

    /**
     * 判断是否是当前系统时间的前一天
     * @param time 所要判断的时间
     * @return 是前一天
     */
    public static boolean isYesterday(long time) {
        Date dateTa = new Date(time);

        Calendar calendarTb = Calendar.getInstance();
        // Calendar is lenient by default, so subtracting one from the 1st rolls back to the last
        // day of the previous month.
        calendarTb.set(Calendar.DATE, calendarTb.get(Calendar.DATE) - 1);
        Date dateTb = calendarTb.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());

        // Two times count as the same day when they format to the same string under the resource
        // date pattern.
        if (sdf.format(dateTb).equals(sdf.format(dateTa))) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是当前系统时间
     * @param time 所要判断的时间
     * @return 在同一天
     */
    public static boolean isToday(long time) {
        Date dateTa = new Date(time);

        Calendar calendarTb = Calendar.getInstance();
        // Sets DATE to its own value, so dateTb is simply the current time.
        calendarTb.set(Calendar.DATE, calendarTb.get(Calendar.DATE));
        Date dateTb = calendarTb.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());

        if (sdf.format(dateTb).equals(sdf.format(dateTa))) {
            return true;
        }
        return false;
    }

    /**
     * 判断2个时间是否是同一天
     * @return 在同一天
     */
    public static boolean isSameDayOfMillis(final long ms1, final long ms2) {
        // The cheap range check rejects times a full day or more apart before day indices are
        // computed.
        final long interval = ms1 - ms2;
        return interval < MS_DAY && interval > -1L * MS_DAY
                && toDay(ms1) == toDay(ms2);
    }

    private static long toDay(long ms) {
        // Shifts by the zone offset before dividing, e.g. at +8 h, 57,600,000 ms maps to
        // 86,400,000 and day 1, while 0 maps to 28,800,000 and day 0, so two times 16 hours apart
        // are different days.
        return (ms + TimeZone.getDefault().getOffset(ms)) / MS_DAY;
    }

    /**
     * 取一周的某天的时间
     * @param DAY_OF_WEEK
     * @param HOUR_OF_DAY
     * @param minute
     * @param secode
     */
    public static Date getDateByWeekAndHour(int DAY_OF_WEEK, int HOUR_OF_DAY, int minute, int secode) {
        // Starts from now, so fields not set here (date within the week, milliseconds) come from
        // the current time, and the week follows the calendar's locale rules.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.set(Calendar.DAY_OF_WEEK, DAY_OF_WEEK);
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, secode);
        return calendar.getTime();
    }

    /**
     * 判断一个时间是否在另一个时间之间
     * @param beginDate
     * @param afterDate
     * @param currentDate
     */
    public static boolean betweenBeginDateAndAfterDate(Date beginDate, Date afterDate,
            Date currentDate) {
        // Bounds are exclusive: a currentDate equal to either end gives false.
        return currentDate.after(beginDate) && currentDate.before(afterDate);
    }

    /**
     * 日历时间处理
     * @param time
     */
    public static Calendar getCalendarOfTime(long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * 获取日历中包含的星期
     * @param calendar
     * @return 星期几
     */
    public static int getWeekOfDate(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 获取日历中包含的时间
     * @param calendar
     * @return 时
     */
    public static int getHourOfDate(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 获取日历中包含的时间
     * @param calendar
     * @return 分
     */
    public static int getMiniteOfDate(Calendar calendar) {
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * 获取日历中包含的时间
     * @param calendar
     * @return 秒
     */
    public static int getSecondOfDate(Calendar calendar) {
        return calendar.get(Calendar.SECOND);
    }

    /**
     * 将整数表示的秒数转换为格式 00:00
     * @param time
     * @return 00:00
     */
    public static String timeToString(int time) {
        // E.g. 125 seconds gives "02:05"; minutes are not capped, so 3725 gives "62:05".
        StringBuffer sb = new StringBuffer();

        int minite = time / 60;
        if (minite < 10) {
            sb.append('0');
        }
        sb.append(minite);

        sb.append(':');

        int second = time % 60;
        if (second < 10) {
            sb.append('0');
        }
        sb.append(second);

        return sb.toString();
    }

    /**
     * 将整数表示的秒数转换为带单位的分、秒
     * @param time
     * @param miniteUnite 分
     * @param secondUnite 秒
     * @param sperater 分隔符
     * @return 分+单位 分隔符 秒+单位
     */
    public static String timeToStringUnit(int time, String miniteUnite, String secondUnite,
            String sperater) {
        // E.g. 125 with units "m", "s" and separator " " gives "2m 5s", with no zero padding.
        StringBuffer sb = new StringBuffer();

        int minite = time / 60;
        sb.append(minite + miniteUnite);

        sb.append(sperater);

        int second = time % 60;
        sb.append(second + secondUnite);

        return sb.toString();
    }

    /**
     * 日期格式化
     * @param date 日期
     * @param dateFormat 格式化格式
     */
    public static String convertDatetoString(Date date, String dateFormat) {
        String result = "";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        result = simpleDateFormat.format(date);

        return result;
    }

    /**
     * Date转化为Long
     * @param date
     */
    public static Long convertDatetoLLong(Date date) {
        return date.getTime();
    }

    /**
     * 将时间转换为距当前时间的描述
     * @param time 毫秒数
     */
    public static String timeToAgoFormat(long time) {
        String strTime = "";
        // Elapsed milliseconds; a future time is negative and so falls into the "just" branch.
        long longTime = System.currentTimeMillis() - time;

        if (longTime > MS_WEEK) {
            // Over a week old, the default locale's date style is used, not the resource pattern.
            DateFormat dateInstance = SimpleDateFormat.getDateInstance();
            strTime = dateInstance.format(Long.valueOf(time));
        } else {
            Resources res = NVideoApp.getInstance().getResources();
            if (longTime < MS_JUST) {
                strTime = res.getString(ResourceManager.getString("time_just"));
            } else if (longTime < MS_MINUTE) {
                // E.g. 45,000 ms elapsed gives "45" followed by the "time_second_ago" text; the
                // next two branches divide the same way by minutes and hours.
                strTime = longTime / MS_SECOND
                        + res.getString(ResourceManager.getString("time_second_ago"));
            } else if (longTime < MS_HOUR) {
                strTime = longTime / MS_MINUTE
                        + res.getString(ResourceManager.getString("time_minute_ago"));
            } else if (longTime < MS_DAY) {
                strTime = longTime / MS_HOUR
                        + res.getString(ResourceManager.getString("time_hour_ago"));
            } else if (isToday(time)) {
                strTime = res.getString(ResourceManager.getString("time_today"));
            } else if (isYesterday(time)) {
                strTime = res.getString(ResourceManager.getString("time_yesterday"));
            } else if (longTime < MS_DAY) {
                strTime = longTime / MS_HOUR
                        + res.getString(ResourceManager.getString("time_day_ago"));
            } else {
                strTime = DateTimeKit.convertLongtoString(time, DateTimeKit.getDateFormat());
            }
        }
        return strTime;
    }

    /**
     * 自动由毫秒转化为时分秒
     */
    public static String timeToCountFormat(long longTime) {
        String formatTime = "";
        int hours, min, sec;
        Resources res = NVideoApp.getInstance().getResources();
        // Zero or negative input gives "0" with the seconds unit.
        if (0L >= longTime) {
            formatTime = 0 + res.getString(ResourceManager.getString("time_second"));
        } else {
            // E.g. 3,725,000 ms gives 1 hour, then 125,000 ms left is 2 minutes, then 5 seconds;
            // zero parts are left out, so a positive input under 1000 ms gives an empty string.
            hours = (int) (longTime / MS_HOUR);
            min = (int) ((longTime - hours * MS_HOUR) / MS_MINUTE);
            sec = (int) ((longTime - hours * MS_HOUR - min * MS_MINUTE) / MS_SECOND);

            if (hours != 0) {
                formatTime += hours + res.getString(ResourceManager.getString("time_hour"));
            }
            if (min != 0) {
                formatTime += min + res.getString(ResourceManager.getString("time_minute"));
            }
            if (sec != 0) {
                formatTime += sec + res.getString(ResourceManager.getString("time_second"));
            }
        }
        return formatTime;
    }
}
