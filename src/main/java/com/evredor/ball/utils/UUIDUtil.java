/*
 * Makes random identifiers and strings, and reads and writes the month view string described
 * below. setMonthView writes one mark. getDayView, countMonthView and countMonthViewAll read marks
 * through the shared helpers dayEntries and mark, which treat any missing day or mark as "0", so
 * short or blank views read as unset instead of failing. Days are resolved in TimeUtil.TIME_ZONE,
 * the zone the date helpers cut days in.
 */
package com.evredor.ball.utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/**
 * Random ids and names, and the month view of ball_logger_calendar.day_view.
 * <p>
 * A month view holds one entry per day of the month, separated by commas, day 1 first. An entry
 * is a string of one-character marks, "0" meaning unset: mark 0 is "1" when the player bet that
 * day, mark 1 is "1" when a withdrawal was paid that day. A new month reads "0,0,...,0".
 */
public class UUIDUtil {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    private static final Pattern MAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Mark index of the bet mark in a day entry.
     */
    private static final int BET_MARK = 0;
    /**
     * Mark index of the withdrawal mark in a day entry.
     */
    private static final int WITHDRAWAL_MARK = 1;

    /**
     * A random UUID as 32 lowercase hex characters without dashes.
     */
    public static String getUUID() {
        // The 36-character UUID text minus its four dashes leaves 32 characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Random letters, upper and lower case, of the given length.
     */
    public static String getRandomUsernameNoNum(int length) {
        return random(LETTERS, length);
    }

    /**
     * Random digits of the given length.
     */
    public static String getRandomUsernameNoChar(int length) {
        return random(DIGITS, length);
    }

    private static String random(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly and independently, so repeats are possible, and a
            // length of 0 gives an empty string.
            sb.append(chars.charAt(r.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static boolean isMail(String mail) {
        return mail != null && MAIL.matcher(mail).matches();
    }

    /**
     * The empty view of the current month: one "0" per day.
     */
    public static String getToMonthView() {
        Calendar c = Calendar.getInstance(TimeUtil.TIME_ZONE);
        // getActualMaximum gives the length of the current month, 28 to 31, so February in a
        // common year yields 28 entries.
        return emptyView(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private static String emptyView(int days) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('0');
        }
        return sb.toString();
    }

    /**
     * Sets mark number index of the day of time (in TimeUtil.TIME_ZONE) to type, which is one
     * character such as "1", and returns the new view. A blank view starts as the empty view of
     * that month; missing days and marks are filled with "0".
     */
    public static String setMonthView(Long time, String dayView, String type, int index) {
        Calendar c = Calendar.getInstance(TimeUtil.TIME_ZONE);
        c.setTimeInMillis(time);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String view = isBlank(dayView) ? emptyView(c.getActualMaximum(Calendar.DAY_OF_MONTH)) : dayView;
        // The limit of -1 keeps trailing empty entries, so "1,," splits into three days and the
        // day positions stay aligned.
        String[] days = view.split(",", -1);
        // A view with fewer days than the target day is extended with "0" entries; a 30-entry view
        // written for day 31 grows to 31 entries.
        if (days.length < day) {
            String[] longer = new String[day];
            for (int i = 0; i < day; i++) {
                longer[i] = i < days.length ? days[i] : "0";
            }
            days = longer;
        }
        StringBuilder entry = new StringBuilder(days[day - 1]);
        // Pads the entry so the mark position exists: writing index 1 into "1" first gives "10",
        // then "11"; an empty type throws at charAt(0).
        while (entry.length() <= index) {
            entry.append('0');
        }
        entry.setCharAt(index, type.charAt(0));
        days[day - 1] = entry.toString();
        return String.join(",", days);
    }

    /**
     * The bet mark of the day of ymd ("yyyy-MM-dd"): "1" when the player bet that day, otherwise
     * "0". A day outside the view reads "0".
     */
    public static String getDayView(String dayView, String ymd) {
        // The day comes from characters 8 and 9, so ymd must be zero-padded; the year and month
        // are not checked against the view.
        int day = Integer.parseInt(ymd.substring(8, 10));
        return String.valueOf(mark(dayEntries(dayView), day, BET_MARK));
    }

    /**
     * Consecutive bet days of one month view, counted backwards. For the current month
     * (thisMonth true) the count starts at today, or at yesterday while today has no bet yet; for
     * an earlier month it starts at its last day. A day without the bet mark ends the run. When
     * wiClear is true, a day with the withdrawal mark also ends it and is not counted.
     * <p>
     * Returns "count", the days counted, and "first", -1 when the run reaches day 1 (so it may go
     * on in the previous month), otherwise the day of the month that ended it.
     */
    public static Map<String, Integer> countMonthView(String dayView, boolean thisMonth, boolean wiClear) {
        return count(dayView, thisMonth, wiClear, false);
    }

    /**
     * As countMonthView, but a day counts when it has any mark set, the bet mark or another.
     */
    public static Map<String, Integer> countMonthViewAll(String dayView, boolean thisMonth, boolean wiClear) {
        return count(dayView, thisMonth, wiClear, true);
    }

    private static Map<String, Integer> count(String dayView, boolean thisMonth, boolean wiClear, boolean anyMark) {
        String[] days = dayEntries(dayView);
        int start = days.length;
        if (thisMonth) {
            start = Calendar.getInstance(TimeUtil.TIME_ZONE).get(Calendar.DAY_OF_MONTH);
            // Today is skipped only when it lacks a qualifying mark and is not a withdrawal day
            // under wiClear. Example: with "1,1,0" on day 3, counting starts at day 2 and gives
            // count 2 and first -1. A withdrawal day is kept as the start, so the loop stops on it
            // with count 0.
            if (!counts(days, start, anyMark) && !(wiClear && mark(days, start, WITHDRAWAL_MARK) == '1')) {
                start--;
            }
        }
        int count = 0;
        int first = -1;
        for (int day = start; day >= 1; day--) {
            // Example with wiClear: with view "1,11,1" on day 3, day 3 counts, and day 2 has the
            // withdrawal mark and stops the run, giving count 1 and first 2.
            if ((wiClear && mark(days, day, WITHDRAWAL_MARK) == '1') || !counts(days, day, anyMark)) {
                first = day;
                break;
            }
            count++;
        }
        Map<String, Integer> map = new HashMap<>();
        map.put("count", count);
        map.put("first", first);
        return map;
    }

    private static boolean counts(String[] days, int day, boolean anyMark) {
        if (!anyMark) {
            return mark(days, day, BET_MARK) == '1';
        }
        // This path indexes the array directly instead of going through mark, so it needs its own
        // bounds check.
        if (day < 1 || day > days.length) {
            return false;
        }
        for (char ch : days[day - 1].toCharArray()) {
            if (ch != '0') {
                return true;
            }
        }
        return false;
    }

    private static String[] dayEntries(String dayView) {
        // A blank view yields no days, so an earlier month starts at day 0, skips the loop, and
        // returns count 0 with first -1.
        return isBlank(dayView) ? new String[0] : dayView.split(",", -1);
    }

    private static char mark(String[] days, int day, int index) {
        if (day < 1 || day > days.length || index >= days[day - 1].length()) {
            return '0';
        }
        return days[day - 1].charAt(index);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
