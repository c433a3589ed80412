package com.core.cbx.common.type;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable date and time, with no time zone, down to the nanosecond.
 * <p>
 * Each unit (year, month, day, hour, minute, second, nanosecond) may be absent, so a value can hold a
 * date only (see {@link #forDateOnly}) or a full date and time. Absent time units count as zero in
 * calculations and comparisons.
 * <p>
 * Text form, read by {@link #DateTime(String)} and written by {@link #toString()}:
 * "YYYY-MM-DD", "YYYY-MM-DD hh:mm", "YYYY-MM-DD hh:mm:ss", "YYYY-MM-DD hh:mm:ss.f" (1 to 9 fraction
 * digits); a 'T' may stand in place of the space.
 * <p>
 * Pattern letters of {@link #format(String)}:
 * <ul>
 * <li>YYYY four-digit year, YY two-digit year</li>
 * <li>MMMM month name, MMM short month name, MM two-digit month, M month without padding</li>
 * <li>DD two-digit day, D day without padding</li>
 * <li>WWWW weekday name, WWW short weekday name</li>
 * <li>hh two-digit hour of the day (00-23), h hour without padding</li>
 * <li>mm two-digit minute, m minute without padding</li>
 * <li>ss two-digit second, s second without padding</li>
 * <li>f to fffffffff fraction of the second, one digit per letter (truncated, not rounded)</li>
 * <li>a AM/PM marker</li>
 * <li>text between two '|' is written as is; every other character is copied as it is</li>
 * </ul>
 * Names come from the locale given to {@link #format(String, Locale)}, or the default locale. Absent
 * units are written as zero.
 */
public final class DateTime implements Comparable<DateTime>, Serializable {

    private static final long serialVersionUID = 1L;

    /** Units used by {@link #truncate(Unit)}. */
    public enum Unit {
        YEAR, MONTH, DAY
    }

    /**
     * What {@link #plus} and {@link #minus} do when the day does not exist in the resulting month
     * (for example 31 March minus one month).
     */
    public enum DayOverflow {
        /** Use the last day of the resulting month. */
        LastDay,
        /** Use the first day of the following month. */
        FirstDay
    }

    /**
     * The optional groups nest, so seconds need minutes and a fraction needs seconds. The year
     * takes one to four digits, so "12-3-4" is year 12, month 3, day 4.
     */
    private static final Pattern TEXT_FORM = Pattern.compile(
            "(\\d{1,4})-(\\d\\d?)-(\\d\\d?)(?:[ T](\\d\\d?):(\\d\\d?)(?::(\\d\\d?)(?:\\.(\\d{1,9}))?)?)?");

    /**
     * A regex alternation takes the first alternative that matches, so longer tokens come before
     * their prefixes (YYYY before YY, MMMM before M). The "|...|" literal comes first so its text
     * is never read as letters.
     */
    private static final Pattern FORMAT_TOKENS = Pattern.compile(
            "\\|[^|]*\\||YYYY|YY|MMMM|MMM|MM|M|DD|D|WWWW|WWW|hh|h|mm|m|ss|s|f{1,9}|a");

    private static final long NANOS_PER_SECOND = 1000000000L;

    private static final int SECONDS_PER_DAY = 86400;

    /** Day number of Sunday 2000-01-02, the first day of week 1 of {@link #getWeekIndex()}. */
    private static final long WEEK_ONE_START = 10958L;

    private final Integer year;
    private final Integer month;
    private final Integer day;
    private final Integer hour;
    private final Integer minute;
    private final Integer second;
    private final Integer nanosecond;

    /**
     * Reads the text form described in the class comment.
     *
     * @param dateTime the text, such as "2012-03-31 13:45:00.123"
     * @throws IllegalArgumentException if the text is not in that form or a unit is out of range
     */
    public DateTime(final String dateTime) {
        if (dateTime == null) {
            throw new IllegalArgumentException("DateTime text is null");
        }
        // The whole trimmed text must match. Anything else around the date, such as a time zone,
        // is rejected.
        final Matcher matcher = TEXT_FORM.matcher(dateTime.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Cannot parse DateTime text: " + dateTime);
        }
        this.year = toInteger(matcher.group(1));
        this.month = toInteger(matcher.group(2));
        this.day = toInteger(matcher.group(3));
        this.hour = toInteger(matcher.group(4));
        this.minute = toInteger(matcher.group(5));
        this.second = toInteger(matcher.group(6));
        final String fraction = matcher.group(7);
        // Right-pads the fraction to nine digits so it counts nanoseconds: ".5" gives 500000000
        // and ".123" gives 123000000.
        this.nanosecond = fraction == null ? null : Integer.valueOf((fraction + "00000000").substring(0, 9));
        validate();
    }

    /**
     * Any unit may be null; the given units are checked for range and for a day that exists in the
     * month.
     */
    public DateTime(final Integer year, final Integer month, final Integer day, final Integer hour,
            final Integer minute, final Integer second, final Integer nanoseconds) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanosecond = nanoseconds;
        validate();
    }

    /** A date with no time units. */
    public static DateTime forDateOnly(final Integer year, final Integer month, final Integer day) {
        return new DateTime(year, month, day, null, null, null, null);
    }

    /** The moment given as milliseconds since the epoch, seen in the given time zone. */
    public static DateTime forInstant(final long milliseconds, final TimeZone timeZone) {
        final Calendar cal = new GregorianCalendar(timeZone);
        cal.setTimeInMillis(milliseconds);
        // Calendar months run 0 to 11, hence the +1. The result always has all seven units
        // present, and the nanoseconds are whole milliseconds.
        return new DateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND) * 1000000);
    }

    /** The current date and time in the given time zone, to the millisecond. */
    public static DateTime now(final TimeZone timeZone) {
        return forInstant(System.currentTimeMillis(), timeZone);
    }

    /** The current date and time in the JVM's default time zone. */
    public static DateTime now() {
        return now(TimeZone.getDefault());
    }

    /** The current date, with no time units, in the JVM's default time zone. */
    public static DateTime today() {
        return now().truncate(Unit.DAY);
    }

    /**
     * Parses text with a {@link SimpleDateFormat} pattern (such as "MM/dd/yyyy"), leniency off.
     *
     * @throws ParseException if the text does not match the pattern
     */
    public static DateTime parseToDateTime(final String text, final String javaPattern) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(javaPattern);
        sdf.setLenient(false);
        final Date date = sdf.parse(text);
        // Parsed and read back in the same default zone, so the wall-clock fields come through
        // unchanged. Every unit of the result is present, including those the pattern does not
        // mention.
        return forInstant(date.getTime(), TimeZone.getDefault());
    }

    /** Milliseconds since the epoch of this date and time taken in the given time zone. */
    public long getMilliseconds(final TimeZone timeZone) {
        final Calendar cal = new GregorianCalendar(timeZone);
        // Clears the fields taken from the current moment at construction, so only the units set
        // below reach the result.
        cal.clear();
        cal.set(intOf(year), (month == null ? 1 : month) - 1, day == null ? 1 : day, intOf(hour), intOf(minute), intOf(second));
        // Anything below a millisecond is dropped: 123456789 ns gives 123 ms.
        cal.set(Calendar.MILLISECOND, intOf(nanosecond) / 1000000);
        return cal.getTimeInMillis();
    }

    /**
     * Keeps the units down to the given one: the time units become absent, and a month or day below
     * the unit becomes 1. For example 2012-03-04 05:06:07 truncated to MONTH gives 2012-03-01.
     */
    public DateTime truncate(final Unit unit) {
        return new DateTime(year, unit == Unit.YEAR ? Integer.valueOf(1) : month,
                unit == Unit.DAY ? day : Integer.valueOf(1), null, null, null, null);
    }

    /** Adds the given number of days; the time units are kept. */
    public DateTime plusDays(final Integer numDays) {
        // Going through the day number carries into month and year, so 2012-02-28 plus 2 gives
        // 2012-03-01. An absent month or day counts as 1 and comes back present. A null amount
        // throws NullPointerException on unboxing.
        return withDate(fromEpochDay(epochDay() + numDays));
    }

    /** Subtracts the given number of days; the time units are kept. */
    public DateTime minusDays(final Integer numDays) {
        return plusDays(-numDays);
    }

    /**
     * Adds years and months first (resolving a missing day with the given overflow rule), then days,
     * hours, minutes and seconds, carrying into larger units. Absent time units stay absent unless
     * hours, minutes or seconds are added.
     */
    public DateTime plus(final Integer numYears, final Integer numMonths, final Integer numDays,
            final Integer numHours, final Integer numMinutes, final Integer numSeconds, final DayOverflow overflow) {
        return shift(1, numYears, numMonths, numDays, numHours, numMinutes, numSeconds, overflow);
    }

    /** As {@link #plus} with every amount subtracted. */
    public DateTime minus(final Integer numYears, final Integer numMonths, final Integer numDays,
            final Integer numHours, final Integer numMinutes, final Integer numSeconds, final DayOverflow overflow) {
        return shift(-1, numYears, numMonths, numDays, numHours, numMinutes, numSeconds, overflow);
    }

    /** Whole days from this date to the given one (positive when the given one is later); time is ignored. */
    public int numDaysFrom(final DateTime other) {
        return (int) (other.epochDay() - epochDay());
    }

    /** Seconds from the given value to this one (positive when this one is later); nanoseconds are ignored. */
    public long numSecondsFrom(final DateTime other) {
        return totalSeconds() - other.totalSeconds();
    }

    public boolean lt(final DateTime other) {
        return compareTo(other) < 0;
    }

    public boolean lteq(final DateTime other) {
        return compareTo(other) <= 0;
    }

    public boolean gt(final DateTime other) {
        return compareTo(other) > 0;
    }

    public boolean gteq(final DateTime other) {
        return compareTo(other) >= 0;
    }

    /** Formats with the pattern letters described in the class comment, in the default locale. */
    public String format(final String pattern) {
        return format(pattern, Locale.getDefault());
    }

    /** Formats with the pattern letters described in the class comment; names are in the given locale. */
    public String format(final String pattern, final Locale locale) {
        final DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
        final StringBuffer sb = new StringBuffer();
        final Matcher matcher = FORMAT_TOKENS.matcher(pattern);
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(formatToken(matcher.group(), symbols)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** True when the hour, minute and second are all present. */
    public boolean hasHourMinuteSecond() {
        return hour != null && minute != null && second != null;
    }

    /**
     * Number of the Sunday-to-Saturday week holding this date, counted from the week that starts on
     * Sunday 2000-01-02 (week 1); earlier dates give zero or less.
     */
    public int getWeekIndex() {
        // floorDiv rounds toward lower weeks for dates before week one. 2000-01-01 (day 10957)
        // gives floorDiv(-1, 7) + 1 = 0, 2000-01-02 gives 1 and 2000-01-09 gives 2.
        return (int) Math.floorDiv(epochDay() - WEEK_ONE_START, 7L) + 1;
    }

    /**
     * Chronological order; an absent unit counts as zero (absent month or day as one).
     */
    @Override
    public int compareTo(final DateTime other) {
        if (this == other) {
            return 0;
        }
        // Units run from year down to nanosecond, so the first difference decides the order. An
        // absent unit equals its default, so "2012-03-04" and "2012-03-04 00:00" compare as 0
        // although equals() is false for them.
        final int[] mine = units();
        final int[] theirs = other.units();
        for (int i = 0; i < mine.length; i++) {
            if (mine[i] != theirs[i]) {
                return mine[i] < theirs[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /** Equal when every unit is equal, absent units included. */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DateTime)) {
            return false;
        }
        final DateTime that = (DateTime) obj;
        return eq(year, that.year) && eq(month, that.month) && eq(day, that.day) && eq(hour, that.hour)
                && eq(minute, that.minute) && eq(second, that.second) && eq(nanosecond, that.nanosecond);
    }

    @Override
    public int hashCode() {
        int result = 17;
        for (final Integer unit : new Integer[] {year, month, day, hour, minute, second, nanosecond}) {
            result = 31 * result + (unit == null ? 0 : unit.hashCode());
        }
        return result;
    }

    /** The text form of the units present, such as "2012-03-31", "2012-03-31 13:45:00.123000000". */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The date part is written only when year, month and day are all present. A value with
        // only time units prints just the time, and a year alone prints empty text.
        if (year != null && month != null && day != null) {
            sb.append(format("YYYY-MM-DD"));
        }
        if (hour != null && minute != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(format("hh:mm"));
            if (second != null) {
                sb.append(format(":ss"));
                if (nanosecond != null) {
                    // All nine digits are always written, so parsed ".123" prints back as
                    // ".123000000".
                    sb.append(format(".fffffffff"));
                }
            }
        }
        return sb.toString();
    }

    private String formatToken(final String token, final DateFormatSymbols symbols) {
        if (token.charAt(0) == '|') {
            // Drops the two bars, so "||" writes nothing.
            return token.substring(1, token.length() - 1);
        }
        switch (token) {
            case "YYYY":
                return pad(intOf(year), 4);
            case "YY":
                // 2012 gives "12" and 2005 gives "05".
                return pad(intOf(year) % 100, 2);
            case "MMMM":
                return symbols.getMonths()[intOf(month) - 1];
            case "MMM":
                return symbols.getShortMonths()[intOf(month) - 1];
            case "MM":
                return pad(intOf(month), 2);
            case "M":
                return String.valueOf(intOf(month));
            case "DD":
                return pad(intOf(day), 2);
            case "D":
                return String.valueOf(intOf(day));
            case "WWWW":
                // The weekday arrays are indexed by the Calendar constants 1 to 7 that weekDay()
                // returns.
                return symbols.getWeekdays()[weekDay()];
            case "WWW":
                return symbols.getShortWeekdays()[weekDay()];
            case "hh":
                return pad(intOf(hour), 2);
            case "h":
                return String.valueOf(intOf(hour));
            case "mm":
                return pad(intOf(minute), 2);
            case "m":
                return String.valueOf(intOf(minute));
            case "ss":
                return pad(intOf(second), 2);
            case "s":
                return String.valueOf(intOf(second));
            case "a":
                return symbols.getAmPmStrings()[intOf(hour) < 12 ? 0 : 1];
            // Only f tokens reach here, since every other token of FORMAT_TOKENS has a case.
            // Nanosecond 5000000 with "fff" gives "005".
            default:
                // f..fffffffff: leading digits of the nine-digit nanosecond value.
                return pad(intOf(nanosecond), 9).substring(0, token.length());
        }
    }

    private DateTime shift(final int sign, final Integer numYears, final Integer numMonths, final Integer numDays,
            final Integer numHours, final Integer numMinutes, final Integer numSeconds, final DayOverflow overflow) {
        // Years and months.
        final int totalMonths = intOf(year) * 12 + intOf(month) - 1 + sign * (intOf(numYears) * 12 + intOf(numMonths));
        // Months are counted as year * 12 + month - 1. Floor division keeps the month in 1..12
        // when the total goes back past a January: 2012-01 minus 2 months is total 24142, so year
        // 2011, month 11.
        final int newYear = Math.floorDiv(totalMonths, 12);
        final int newMonth = Math.floorMod(totalMonths, 12) + 1;
        // An absent day counts as 1. The day of the result is always present.
        final int wantedDay = day == null ? 1 : day;
        final int daysInMonth = numDaysInMonth(newYear, newMonth);
        long dayNumber;
        // For 2012-03-31 minus one month, February 2012 has 29 days. LastDay gives 2012-02-29 and
        // FirstDay gives 2012-03-01. A null overflow acts as LastDay.
        if (wantedDay <= daysInMonth) {
            dayNumber = toEpochDay(newYear, newMonth, wantedDay);
        } else if (overflow == DayOverflow.FirstDay) {
            dayNumber = toEpochDay(newYear, newMonth, daysInMonth) + 1;
        } else {
            dayNumber = toEpochDay(newYear, newMonth, daysInMonth);
        }
        // Days and time of day.
        final boolean timeGiven = intOf(numHours) != 0 || intOf(numMinutes) != 0 || intOf(numSeconds) != 0;
        // Days and time are summed in seconds so that hours, minutes and seconds carry into the
        // date.
        long seconds = dayNumber * SECONDS_PER_DAY + intOf(hour) * 3600L + intOf(minute) * 60L + intOf(second);
        seconds += sign * (intOf(numDays) * (long) SECONDS_PER_DAY + intOf(numHours) * 3600L
                + intOf(numMinutes) * 60L + intOf(numSeconds));
        // Floor division keeps secondOfDay in 0..86399 when the seconds are negative, before 1970.
        final int[] date = fromEpochDay(Math.floorDiv(seconds, SECONDS_PER_DAY));
        final int secondOfDay = (int) Math.floorMod(seconds, (long) SECONDS_PER_DAY);
        // The result stays without time units only if it had none and no time amount was added. If
        // some time units are present, the absent ones come back as zero. The nanosecond is
        // carried over unchanged.
        if (hour == null && minute == null && second == null && !timeGiven) {
            return new DateTime(date[0], date[1], date[2], null, null, null, nanosecond);
        }
        return new DateTime(date[0], date[1], date[2], secondOfDay / 3600, secondOfDay % 3600 / 60,
                secondOfDay % 60, nanosecond);
    }

    /** Day of the week as a {@link Calendar} constant, 1 (Sunday) to 7 (Saturday). */
    private int weekDay() {
        // 1970-01-01 was a Thursday.
        return (int) Math.floorMod(epochDay() + 4, 7L) + 1;
    }

    private DateTime withDate(final int[] date) {
        return new DateTime(date[0], date[1], date[2], hour, minute, second, nanosecond);
    }

    private long epochDay() {
        return toEpochDay(intOf(year), month == null ? 1 : month, day == null ? 1 : day);
    }

    private long totalSeconds() {
        return epochDay() * SECONDS_PER_DAY + intOf(hour) * 3600L + intOf(minute) * 60L + intOf(second);
    }

    private int[] units() {
        // This order is what makes compareTo chronological. An absent month or day counts as 1,
        // the first of the month or year.
        return new int[] {intOf(year), month == null ? 1 : month, day == null ? 1 : day, intOf(hour), intOf(minute),
            intOf(second), intOf(nanosecond)};
    }

    private void validate() {
        // The constructors end here, so a plus or minus result outside years 1..9999 throws
        // IllegalArgumentException.
        check(year, 1, 9999, "Year");
        check(month, 1, 12, "Month");
        check(hour, 0, 23, "Hour");
        check(minute, 0, 59, "Minute");
        // There is no leap second: 60 is rejected.
        check(second, 0, 59, "Second");
        check(nanosecond, 0, 999999999, "Nanosecond");
        if (day != null) {
            // Without both year and month the day is only checked against 31, so month 2 day 30
            // with no year passes.
            final int max = year != null && month != null ? numDaysInMonth(year, month) : 31;
            check(day, 1, max, "Day");
        }
    }

    private static void check(final Integer value, final int min, final int max, final String name) {
        if (value != null && (value < min || value > max)) {
            throw new IllegalArgumentException(name + " is not in the range " + min + ".." + max + ": " + value);
        }
    }

    /** Days since 1970-01-01 in the proleptic Gregorian calendar. */
    private static long toEpochDay(final int y, final int m, final int d) {
        // Years are counted from March, so the leap day is the last day of a year. January and
        // February belong to the year before.
        final long yy = m <= 2 ? y - 1 : y;
        // floorDiv keeps yoe in 0..399 for years before 0. An era of 400 years has 146097 days.
        final long era = Math.floorDiv(yy, 400);
        final long yoe = yy - era * 400;
        // Day of the March-based year: March gives 0 days before it, April 31, and January (index
        // 10) 306.
        final long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        final long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // 719468 is 1970-01-01 counted from 0000-03-01. For 1970-01-01, era 4 gives 584388 and doe
        // gives 135080, which sum to 719468, so the result is 0.
        return era * 146097 + doe - 719468;
    }

    /** Year, month and day of a day number from {@link #toEpochDay}. */
    private static int[] fromEpochDay(final long epochDay) {
        final long z = epochDay + 719468;
        final long era = Math.floorDiv(z, 146097);
        final long doe = z - era * 146097;
        // Removes the leap days at 4-, 100- and 400-year points within the era so yoe lands in
        // 0..399.
        final long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        final long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        final long mp = (5 * doy + 2) / 153;
        final int d = (int) (doy - (153 * mp + 2) / 5 + 1);
        // mp counts months from March. Values 10 and 11 are January and February of the next year,
        // hence the +1 on the year.
        final int m = (int) (mp < 10 ? mp + 3 : mp - 9);
        final int y = (int) (yoe + era * 400 + (m <= 2 ? 1 : 0));
        return new int[] {y, m, d};
    }

    private static int numDaysInMonth(final int y, final int m) {
        switch (m) {
            case 2:
                // Gregorian rule: 2000 is a leap year, 1900 is not.
                return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0 ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    private static Integer toInteger(final String text) {
        // Leading zeros are allowed: "09" gives 9.
        return text == null ? null : Integer.valueOf(text);
    }

    private static int intOf(final Integer value) {
        return value == null ? 0 : value;
    }

    private static boolean eq(final Integer a, final Integer b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String pad(final int value, final int width) {
        final String text = String.valueOf(value);
        final StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }
}
