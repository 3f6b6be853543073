/*
 * Computes day, week and month boundaries and parses or formats times, all in a single zone fixed
 * when the class loads. Every boundary method builds a fresh Calendar through calendar(), moves it
 * to the wanted day, and then fixes the clock with toDayBegin or toDayEnd. Nothing is cached
 * between calls. getThisWeekTimeFromSys combines these helpers with the system config to give a
 * week window that starts at a configured weekday and time.
 */
package com.evredor.ball.utils;

import com.evredor.ball.bean.dao.BallSystemConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Date helpers. Days, weeks and months are cut in TIME_ZONE, the zone the JVM runs in (set it
 * with -Duser.timezone). Weeks run from Monday 00:00 to Sunday 23:59:59.999.
 */
public class TimeUtil {

    /**
     * Read once when the class loads; changing the default zone later does not move any boundary
     * computed here.
     */
    public static final TimeZone TIME_ZONE = TimeZone.getDefault();

    public static final Random random = new Random();

    private static final long DAY_MILLIS = 86400000L;

    private static Calendar calendar() {
        Calendar c = Calendar.getInstance(TIME_ZONE);
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // A minimal first week of one day makes the week that holds 1 January week 1, even when
        // that week starts in December: if 1 January is a Sunday, that Sunday alone opens week 1.
        c.setMinimalDaysInFirstWeek(1);
        return c;
    }

    private static Calendar calendar(long time) {
        Calendar c = calendar();
        c.setTimeInMillis(time);
        return c;
    }

    /**
     * Calendar recomputes only when getTime is called, so the order of these field sets does not
     * matter.
     */
    private static void toDayBegin(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static void toDayEnd(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
    }

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        // A new formatter is built on each call because SimpleDateFormat keeps parse state and is
        // not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f;
    }

    public static String dateFormat(Date date, String pattern) {
        return format(pattern, TIME_ZONE).format(date);
    }

    /**
     * The time formatted as yyyy-MM-dd; null gives null.
     */
    public static String longToStringYmd(Long time) {
        if (time == null) {
            return null;
        }
        return longToStringYmd(time, "yyyy-MM-dd");
    }

    public static String longToStringYmd(long time, String pattern) {
        return format(pattern, TIME_ZONE).format(new Date(time));
    }

    /**
     * The current time formatted with the pattern in the given zone.
     */
    public static String longToYmdTimeZone(String pattern, TimeZone zone) {
        return format(pattern, zone).format(new Date());
    }

    /**
     * Parses the text strictly with the pattern and returns epoch milliseconds.
     */
    public static long stringToTimeStamp(String text, String pattern) throws ParseException {
        SimpleDateFormat f = format(pattern, TIME_ZONE);
        // Lenient parsing would roll 30 February into March; strict parsing throws ParseException
        // instead.
        f.setLenient(false);
        return f.parse(text).getTime();
    }

    public static long getNowTimeMill() {
        return System.currentTimeMillis();
    }

    /**
     * Epoch milliseconds, which do not depend on the zone.
     */
    public static long getNowTimeMill(TimeZone zone) {
        return Calendar.getInstance(zone).getTimeInMillis();
    }

    public static long getNowTimeSec() {
        return System.currentTimeMillis() / 1000;
    }

    public static Date getDayBegin() {
        Calendar c = calendar();
        toDayBegin(c);
        return c.getTime();
    }

    public static Date getDayEnd() {
        Calendar c = calendar();
        toDayEnd(c);
        return c.getTime();
    }

    public static Date getBeginDayOfYesterday() {
        Calendar c = calendar();
        c.add(Calendar.DAY_OF_MONTH, -1);
        toDayBegin(c);
        return c.getTime();
    }

    public static Date getEndDayOfYesterday() {
        Calendar c = calendar();
        c.add(Calendar.DAY_OF_MONTH, -1);
        toDayEnd(c);
        return c.getTime();
    }

    public static Date getEndDayOfTomorrow() {
        Calendar c = calendar();
        c.add(Calendar.DAY_OF_MONTH, 1);
        toDayEnd(c);
        return c.getTime();
    }

    /**
     * Monday 00:00 of the current week.
     */
    public static Date getBeginDayOfWeek() {
        Calendar c = calendar();
        // With Monday as the first day, setting DAY_OF_WEEK stays inside the current week, so on a
        // Sunday this goes back six days, not forward one.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        toDayBegin(c);
        return c.getTime();
    }

    /**
     * Sunday 23:59:59.999 of the current week.
     */
    public static Date getEndDayOfWeek() {
        Calendar c = calendar();
        // Sunday is the last day of a Monday-first week, so on a Monday this moves forward six
        // days.
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        toDayEnd(c);
        return c.getTime();
    }

    public static Date getBeginDayOfLastWeek() {
        Calendar c = calendar();
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        toDayBegin(c);
        // Calendar.add on days keeps the wall-clock time, so the result stays at 00:00 even across
        // a daylight-saving change.
        c.add(Calendar.DAY_OF_MONTH, -7);
        return c.getTime();
    }

    public static Date getEndDayOfLastWeek() {
        Calendar c = calendar();
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        toDayEnd(c);
        c.add(Calendar.DAY_OF_MONTH, -7);
        return c.getTime();
    }

    /**
     * The first day of the current month at 00:00.
     */
    public static Date getBeginDayOfMonth() {
        Calendar c = calendar();
        c.set(Calendar.DAY_OF_MONTH, 1);
        toDayBegin(c);
        return c.getTime();
    }

    public static int getNowYear() {
        return calendar().get(Calendar.YEAR);
    }

    /**
     * 1 for January to 12 for December.
     */
    public static int getNowMonth() {
        // Calendar.MONTH counts from 0, hence the + 1.
        return calendar().get(Calendar.MONTH) + 1;
    }

    /**
     * Day of the month, from 1.
     */
    public static int getNowDay() {
        return calendar().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Day of the week as Calendar numbers it: 1 for Sunday, 2 for Monday, up to 7 for Saturday.
     */
    public static int getNowWeek() {
        return calendar().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Hour of the day, 0 to 23.
     */
    public static int getNowHour() {
        return calendar().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Week of the year of the given time, weeks starting on Monday and week 1 holding 1 January.
     */
    public static int getNowWeekOfYear(Long time) {
        // The Long is unboxed, so a null time throws NullPointerException.
        return calendar(time).get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Same numbering as getNowWeekOfYear.
     */
    public static int getWeekByTime(Long time) {
        return getNowWeekOfYear(time);
    }

    /**
     * The hour of a "HH:mm:ss" (or "HH:mm") time of day.
     */
    public static long hmsGetH(String hms) {
        // "08:30" gives 8; text that is not a number throws NumberFormatException.
        return Long.parseLong(hms.trim().split(":")[0].trim());
    }

    /**
     * Milliseconds from midnight of a "HH:mm:ss" (or "HH:mm") time of day: "01:30:00" gives
     * 5400000.
     */
    public static long hmsToMills(String hms) {
        String[] parts = hms.trim().split(":");
        long mills = 0;
        long[] units = {3600000L, 60000L, 1000L};
        // Parts beyond seconds are ignored and missing parts count as 0: "02:15" gives 2*3600000 +
        // 15*60000 = 8100000.
        for (int i = 0; i < parts.length && i < units.length; i++) {
            mills += Long.parseLong(parts[i].trim()) * units[i];
        }
        return mills;
    }

    /**
     * The configured week up to now. With switchRebate 1 the week starts at the latest past
     * moment that is rebateWeek (1 Monday to 7 Sunday) at rebateTime ("HH:mm:ss"); otherwise it
     * starts on Monday 00:00. Keys "begin" and "end" (the current moment) hold epoch ms.
     */
    public static Map<String, Long> getThisWeekTimeFromSys(BallSystemConfig systemConfig) {
        long now = System.currentTimeMillis();
        long begin = getBeginDayOfWeek().getTime();
        Integer switchRebate = systemConfig.getSwitchRebate();
        if (switchRebate != null && switchRebate == 1 && systemConfig.getRebateWeek() != null) {
            // Example: rebateWeek 3 and rebateTime "12:00:00" put begin at Wednesday 12:00; read
            // on a Tuesday, that moment lies after now, so the step below moves it to the previous
            // Wednesday 12:00.
            begin += DAY_MILLIS * (systemConfig.getRebateWeek() - 1);
            String rebateTime = systemConfig.getRebateTime();
            if (rebateTime != null && !rebateTime.trim().isEmpty()) {
                begin += hmsToMills(rebateTime);
            }
            if (begin > now) {
                // For rebateWeek 1 to 7 and a time of day below 24:00, begin lies less than seven
                // days after this week's Monday 00:00, which is never after now, so one step back
                // always lands in the past.
                begin -= 7 * DAY_MILLIS;
            }
        }
        Map<String, Long> map = new HashMap<>();
        map.put("begin", begin);
        map.put("end", now);
        return map;
    }

    /**
     * A random int from min inclusive to max exclusive; min when the range is empty.
     */
    public static int getRandomNum(int min, int max) {
        if (max <= min) {
            return min;
        }
        // The upper bound is exclusive, so getRandomNum(1, 6) gives 1 to 5.
        return ThreadLocalRandom.current().nextInt(min, max);
    }

    /**
     * A random long from min inclusive to max exclusive; min when the range is empty.
     */
    public static long getRandomNuml(long min, long max) {
        if (max <= min) {
            return min;
        }
        return ThreadLocalRandom.current().nextLong(min, max);
    }

    /**
     * A random index, 0 to 7, into the model-0 prize tiers for the sample winners of the draw
     * preparation; the configured tiers (nine in the PlayerBingoController notes) cover it.
     */
    public static int getRandomPer() {
        return ThreadLocalRandom.current().nextInt(8);
    }

    /**
     * The text as a Double, or 0.0 when it is blank or not a number.
     */
    public static Double isDouble(String text) {
        // A real "0", blank text and malformed text all give 0.0.
        if (text == null || text.trim().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
