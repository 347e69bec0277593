/*
 * Builds and parses the app's date and time strings and answers calendar questions about Dates,
 * always using the device's default time zone and Calendar. The compact forms are date, time and
 * their concatenation, while parseDate and paresDateString read a 14-character timestamp. The
 * display forms choose between time only, day/month or a yesterday label, depending on how far the
 * date is from the current day.
 */
package se.evvitor.sttmobile.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import se.evvitor.sttmobile.R;

public class CalendarUtil {

    private static final String EMPTY_STRING = "";

    public static void setDiff(Date server) {}

    /**
     * Returns a new Date with the same millisecond value. A null argument throws.
     */
    public static Date getAdjustedTime(Date forDate) {
        return new Date(forDate.getTime());
    }

    /**
     * Gets the current time
     */
    public static Date getTime() {
        // Holds the current time in millis, read through a fresh default Calendar.
        return new Date(Calendar.getInstance().getTimeInMillis());
    }

    public static String getDateString() {
        return getDateString(getTime());
    }

    /**
     * A null date means now. The result is the year followed by the 1-based month and the day,
     * each run through StringUtil.pad.
     */
    public static String getDateString(Date aDate) {
        Date d = aDate == null ? getTime() : aDate;
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        return String.valueOf(now.get(Calendar.YEAR)) + StringUtil.pad(String.valueOf(now.get(Calendar.MONTH) + 1), -2, "0") +
               StringUtil.pad(String.valueOf(now.get(Calendar.DATE)), -2, "0");
    }

    public static String getTimeString() {
        return getTimeString(getTime());
    }

    public static String getDateAndTimeString() {
        Date aDate = getTime();
        if (aDate == null) {
            return EMPTY_STRING;
        }
        Calendar now = Calendar.getInstance();
        String result = "";
        // The pattern uses the default locale for the month abbreviation, and the result always
        // ends with a tab.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm");
        result += formatter.format(aDate) + "\t";
        return result;
    }

    public static String getDateAsString() {
        Date d = getTime();
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        return String.valueOf(now.get(Calendar.YEAR)) + "-" + StringUtil.pad(String.valueOf(now.get(Calendar.MONTH) + 1), -2, "0") + "-" + StringUtil.pad(String.valueOf(now.get(Calendar.DATE)), -2, "0");
    }

    public static String getHourMinutes() {
        Date d = getTime();
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        return StringUtil.pad(String.valueOf(now.get(Calendar.HOUR_OF_DAY)), -2, "0") + ":" + StringUtil.pad(String.valueOf(now.get(Calendar.MINUTE)), -2, "0");
    }

    /**
     * Null gives an empty string. Otherwise the 24-hour hour, minute and second are each run
     * through StringUtil.pad and joined without separators.
     */
    public static String getTimeString(Date aDate) {
        if (aDate == null) {
            return EMPTY_STRING;
        } else {
            Calendar now = Calendar.getInstance();
            now.setTime(aDate);
            return StringUtil.pad(String.valueOf(now.get(Calendar.HOUR_OF_DAY)), -2, "0") +
                   StringUtil.pad(String.valueOf(now.get(Calendar.MINUTE)), -2, "0") +
                   StringUtil.pad(String.valueOf(now.get(Calendar.SECOND)), -2, "0");
        }
    }

    public static String getDateTimeString() {
        return getDateTimeString(getTime());
    }

    /**
     * Joins getDateString and getTimeString. When every padded field is two digits this gives the
     * 14-character shape that parseDate reads.
     */
    public static String getDateTimeString(Date theDate) {
        return getDateString(theDate) + getTimeString(theDate);
    }

    /**
     * Returns the yesterday string when the date is yesterday. Without a Context it uses the
     * literal fallback instead of the resource. Otherwise it returns a zero-padded day/month, so
     * day 5 of month 3 gives "05/03".
     */
    public static String getFormattedDate(Date aDate, Context context) {
        if (aDate == null) {
            return EMPTY_STRING;
        }

        if (isYesterday(aDate)) {
            return context == null ? "Igår" : context.getResources().getString(R.string.yesterday);
        }

        Calendar now = Calendar.getInstance();
        now.setTime(aDate);

        int day = now.get(Calendar.DATE);
        int month = now.get(Calendar.MONTH) + 1;

        StringBuilder sb = new StringBuilder();
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('/');
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);

        return sb.toString();
    }

    public static String getFormattedTime(Date aDate) {
        if (aDate == null) {
            return EMPTY_STRING;
        }
        String result = "";

        // Today's dates show only HH:mm, and other dates add dd/MM in front, so 9:05 today gives
        // "09:05" followed by a tab. Both forms end in a tab.
        if (isToday(aDate)) {
            SimpleDateFormat  formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            result += formatter.format(aDate) + "\t";
        } else {
            SimpleDateFormat  formatter = new SimpleDateFormat("dd/MM HH:mm");
            result += formatter.format(aDate) + "\t";
        }
        return result;
    }

    public static Date getDateWithoutSeconds() {
        // Formats now to minute precision and parses it back, which drops seconds and
        // milliseconds. If parsing fails it returns null.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy HH:mm");
        Date today = new Date();
        Date withoutseconds = null;
        try {
            withoutseconds = formatter.parse(formatter.format(today));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return withoutseconds;
    }

    /**
     * Gives 24-hour hour and minute with hand-padded zeros, so 7:03 gives "07:03". There is no
     * trailing tab, unlike getFormattedTime.
     */
    public static String getFormatTime(Date aDate) {
        if (aDate == null) {
            return EMPTY_STRING;
        } else {
            Calendar now = Calendar.getInstance();
            now.setTime(aDate);

            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);

            StringBuilder sb = new StringBuilder();
            if (hour < 10) {
                sb.append('0');
            }
            sb.append(hour);
            sb.append(':');
            if (minute < 10) {
                sb.append('0');
            }
            sb.append(minute);

            return sb.toString();
        }
    }

    public static String getFormattedDateTime(Date aDate) {
        if (aDate == null) {
            return EMPTY_STRING;
        }
        // A null Context here means a yesterday date uses the literal fallback, not the string
        // resource.
        StringBuilder sb = new StringBuilder(getFormattedDate(aDate, null));
        sb.append(' ');
        sb.append(getFormattedTime(aDate));

        return sb.toString();
    }

    public static Date addDays(Date aDate, int days) {
        Date newDate = new Date();
        // Adds a fixed days × 86 400 000 ms, computed in long because of 1000L, so -1 subtracts
        // exactly one day of millis. Across a daylight-saving change the local clock time moves by
        // an hour.
        newDate.setTime(aDate.getTime() + days * 1000L * 60 * 60 * 24);
        return newDate;
    }

    public static Date addSeconds(Date aDate, int seconds) {
        Date newDate = new Date();
        // The 1000L factor makes the multiplication long, so large second counts don't overflow
        // int.
        newDate.setTime(aDate.getTime() + seconds * 1000L);
        return newDate;
    }

    /**
     * Parses a string on format "YYYYMMDDHHMMSS" to a Date object
     * TODO: Handle exceptions
     */
    public static Date parseDate(String dateString) {
        // Only null and the length are checked. Non-digit characters make parseInt throw
        // NumberFormatException.
        if (!isValidDateString(dateString)) {
            return null;
        }

        int year = Integer.parseInt(dateString.substring(0, 4));
        int month = Integer.parseInt(dateString.substring(4, 6));
        int day = Integer.parseInt(dateString.substring(6, 8));
        int hour = Integer.parseInt(dateString.substring(8, 10));
        int minute = Integer.parseInt(dateString.substring(10, 12));

        // Characters 12 to 14 are ignored, and the Calendar starts at now, so the returned Date
        // keeps the current seconds and milliseconds. The month is made 0-based, so "03" becomes
        // MONTH 2.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        return cal.getTime();
    }

    /**
     * Pares a string on format "YYYYMMDDHHMMSS" to a string "YYYY-MM-DD HH:MM"
     */
    public static String paresDateString(String dateString) {
        if (!isValidDateString(dateString)) {
            return null;
        }

        // Adds dash, space and colon separators and drops the seconds, so the result is 16
        // characters long.
        return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8) + " " +
               dateString.substring(8, 10) + ":" + dateString.substring(10, 12);
    }

    public static boolean isValidDateString(String dateString) {
        return dateString != null && dateString.length() == 14;
    }

    public static boolean isToday(Date date) {
        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        Calendar currentdate = Calendar.getInstance();
        // Compares year, month and day with the current day in the default time zone, ignoring the
        // time of day.
        return cd.get(Calendar.YEAR) == currentdate.get(Calendar.YEAR) && cd.get(Calendar.MONTH) == currentdate.get(Calendar.MONTH) && cd.get(Calendar.DAY_OF_MONTH) == currentdate.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isYesterday(Date date) {
        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        Calendar currentdate = Calendar.getInstance();
        // "Yesterday" is now minus a fixed 24 hours, read as a calendar day.
        currentdate.setTime(addDays(getTime(), -1));
        return cd.get(Calendar.YEAR) == currentdate.get(Calendar.YEAR) && cd.get(Calendar.MONTH) == currentdate.get(Calendar.MONTH) && cd.get(Calendar.DAY_OF_MONTH) == currentdate.get(Calendar.DAY_OF_MONTH);
    }
}
