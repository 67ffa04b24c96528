/*
 * Holds a single moment captured when the object is made through now(), and formats it as English
 * day, month and 12-hour clock text. The numeric accessors read that moment, and the display
 * methods and toString are built from them.
 */
package com.wellerix.app.tools;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTime {

    /**
     * Read once at construction in the default time zone, so every accessor and toString describe
     * the same instant even if they are called later.
     */
    private final GregorianCalendar calendar = new GregorianCalendar();

    private static final String[] dayDisplayNames = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday"
    };

    private static final String[] monthDisplayNames = new String[]{"January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December"
    };

    private DateTime() {

    }

    public int day() {
        return this.calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int month() {
        // Calendar.MONTH is zero-based, with January as 0, which is why monthOfYear can index
        // monthDisplayNames directly.
        return this.calendar.get(Calendar.MONTH);
    }

    public int year() {
        return this.calendar.get(Calendar.YEAR);
    }

    public int seconds() {
        return this.calendar.get(Calendar.SECOND);
    }

    public int minutes() {
        return this.calendar.get(Calendar.MINUTE);
    }

    public int hours() {
        // Calendar.HOUR runs 0 to 11, so 0 is shown as 12 and both midnight and noon read 12;
        // am_pm tells them apart.
        int hour = this.calendar.get(Calendar.HOUR);
        if (hour == 0) {
            return 12;
        }
        return hour;
    }

    private String determineSuffix(int date) {
        String dateAsString = Integer.valueOf(date).toString();
        // 11, 12 and 13 are checked before the last-digit rules, otherwise they would get "st",
        // "nd" and "rd"; for example 12 gives "th", 22 gives "nd" and 31 gives "st".
        if (dateAsString.equals("11")) {
            return "th";
        } else if (dateAsString.equals("12")) {
            return "th";
        } else if (dateAsString.equals("13")) {
            return "th";
        } else if (dateAsString.endsWith("1")) {
            return "st";
        } else if (dateAsString.endsWith("2")) {
            return "nd";
        } else if (dateAsString.endsWith("3")) {
            return "rd";
        } else {
            return "th";
        }
    }

    public String dayOfMonth() {
        int todayAsNumeric = this.day();
        return String.format("%s%s", todayAsNumeric, determineSuffix(todayAsNumeric));
    }

    public String dayOfWeek() {
        int dayOfWeekNumeric = this.calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one.
        return dayDisplayNames[dayOfWeekNumeric - 1];
    }

    public String monthOfYear() {
        int monthOfYearNumeric = this.month();
        return monthDisplayNames[monthOfYearNumeric];
    }

    public String am_pm() {
        int selection = this.calendar.get(Calendar.AM_PM);
        // Calendar.AM is 0 and Calendar.PM is 1.
        if (selection == 0) {
            return "AM";
        }
        return "PM";
    }

    public static DateTime now() {
        return new DateTime();
    }

    @Override
    public String toString() {
        // %02d pads hours and minutes, so 7:05 in the evening becomes "07:05 PM", and toString
        // then gives, for example, "Tuesday July 22nd, " followed by the year and "(07:05 PM)".
        String timeFormat = String.format("%02d:%02d %s", this.hours(), this.minutes(), this.am_pm());
        String dateFormat = String.format("%s %s %s, %s", this.dayOfWeek(), this.monthOfYear(), this.dayOfMonth(),
                this.year());
        return String.format("%s (%s)", dateFormat, timeFormat);
    }

}
