/*
 * Checks DateTime's pattern formatting and its strict text form, parsing with Java patterns,
 * conversion to and from epoch milliseconds, date arithmetic with overflow rules, truncation,
 * comparison, differences, week index and serialization. Most cases use SAMPLE, which carries all
 * nine fractional digits.
 */
package com.core.cbx.common.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class DateTimeTest {

    /**
     * Nine fractional digits, so format can be checked for truncating the fraction.
     */
    private static final DateTime SAMPLE = new DateTime("2012-03-04 05:06:07.123456789");

    @Test
    public void formatWritesPaddedNumericUnits() {
        // Doubled letters pad to two digits, and YYYY gives four.
        assertEquals("20120304050607", SAMPLE.format("YYYYMMDDhhmmss"));
        assertEquals("2012/03/04 05:06:07", SAMPLE.format("YYYY/MM/DD hh:mm:ss"));
        // Single letters are not padded, and YY keeps the last two digits of the year.
        assertEquals("12-3-4 5:6:7", SAMPLE.format("YY-M-D h:m:s"));
    }

    @Test
    public void formatHourIs24HourClock() {
        assertEquals("23", new DateTime("2012-03-04 23:00:00").format("hh"));
    }

    @Test
    public void formatFractionWritesOneDigitPerLetterTruncated() {
        // Each f writes one digit, and extra digits are cut off: six f's give .123456, not the
        // rounded .123457.
        assertEquals("20120304050607.123456", SAMPLE.format("YYYYMMDDhhmmss.ffffff"));
        assertEquals("07.12", SAMPLE.format("ss.ff"));
        assertEquals("123456789", SAMPLE.format("fffffffff"));
    }

    @Test
    public void formatCopiesOtherCharactersAndPipeQuotedText() {
        // "T", "-", ":" and "." are not pattern letters, so they are copied as they stand.
        assertEquals("2012-03-04T05:06:07.123456789", SAMPLE.format("YYYY-MM-DDThh:mm:ss.fffffffff"));
        // Text between pipes is copied literally and the pipes are dropped. Without them, "at" and
        // the trailing "h" would be read as pattern letters.
        assertEquals("at 05h", SAMPLE.format("|at| hh|h|"));
    }

    @Test
    public void formatWritesNamesInTheGivenLocale() {
        // 4 March 2012 was a Sunday. WWW and MMM give short names, and "a" gives the AM/PM marker.
        assertEquals("Sun, 4 Mar 2012 AM", SAMPLE.format("WWW, D MMM YYYY a", Locale.ENGLISH));
        assertEquals("March Sunday", SAMPLE.format("MMMM WWWW", Locale.ENGLISH));
    }

    @Test
    public void formatWritesAbsentTimeUnitsAsZero() {
        assertEquals("2012-03-04 00:00:00", DateTime.forDateOnly(2012, 3, 4).format("YYYY-MM-DD hh:mm:ss"));
    }

    @Test
    public void textFormKeepsOnlyTheUnitsGiven() {
        // A value parsed from a date alone has no time units, yet equals forDateOnly of the same
        // day.
        final DateTime dateOnly = new DateTime("2012-03-04");
        assertFalse(dateOnly.hasHourMinuteSecond());
        assertEquals(DateTime.forDateOnly(2012, 3, 4), dateOnly);
        assertEquals("2012-03-04", dateOnly.toString());
        assertEquals("2012-03-04 05:06:07.123456789", SAMPLE.toString());
        // toString pads the fraction to nine digits: .5 becomes .500000000.
        assertEquals("2012-03-04 05:06:07.500000000", new DateTime("2012-03-04 05:06:07.5").toString());
    }

    @Test
    public void textFormAcceptsTSeparator() {
        assertEquals(SAMPLE, new DateTime("2012-03-04T05:06:07.123456789"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void textFormRejectsOtherLayouts() {
        new DateTime("03/04/2012");
    }

    @Test(expected = IllegalArgumentException.class)
    public void textFormRejectsDaysMissingFromTheMonth() {
        // 2011 is not a leap year, so 29 February is rejected rather than rolled over.
        new DateTime("2011-02-29");
    }

    @Test
    public void parseToDateTimeReadsJavaPatterns() throws Exception {
        // The pattern letters here are the Java ones (MM, dd, yyyy, HH). Units the pattern lacks
        // become zero.
        assertEquals(new DateTime("2012-03-04 00:00:00.000000000"), DateTime.parseToDateTime("03/04/2012", "MM/dd/yyyy"));
        assertEquals(new DateTime("2012-03-04 17:30:00.000000000"),
                DateTime.parseToDateTime("03/04/2012 17:30", "MM/dd/yyyy HH:mm"));
    }

    @Test(expected = java.text.ParseException.class)
    public void parseToDateTimeRejectsTextNotMatchingThePattern() throws Exception {
        DateTime.parseToDateTime("2012-03-04", "MM/dd/yyyy");
    }

    @Test
    public void instantRoundTripKeepsMilliseconds() {
        final TimeZone zone = TimeZone.getTimeZone("GMT+08:00");
        // 1331000000123 ms is 2012-03-06 02:13:20.123 UTC, which is 10:13:20.123 at GMT+8.
        // getMilliseconds with the same zone gives the input back.
        final DateTime value = DateTime.forInstant(1331000000123L, zone);
        assertEquals("2012-03-06 10:13:20.123", value.format("YYYY-MM-DD hh:mm:ss.fff"));
        assertEquals(1331000000123L, value.getMilliseconds(zone));
    }

    @Test
    public void plusAndMinusCarryAcrossUnits() {
        final DateTime value = new DateTime("2012-12-31 23:59:30");
        // The fifth argument adds one minute here, and 23:59:30 carries over into the next year.
        assertEquals(new DateTime("2013-01-01 00:00:30"), value.plus(0, 0, 0, 0, 1, 0, DateTime.DayOverflow.FirstDay));
        assertEquals(new DateTime("2012-12-30 23:59:30"), value.minusDays(1));
        assertEquals(new DateTime("2013-01-02 23:59:30"), value.plusDays(2));
    }

    @Test
    public void dayOverflowRulesResolveMissingDays() {
        final DateTime value = new DateTime("2012-03-31");
        // 31 March minus one month would be 31 February. LastDay clamps it to 29 February, since
        // 2012 is a leap year.
        assertEquals(new DateTime("2012-02-29"), value.minus(0, 1, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));
        // FirstDay moves the missing day to the first day of the next month, 1 March.
        assertEquals(new DateTime("2012-03-01"), value.minus(0, 1, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay));
    }

    @Test
    public void truncateDropsSmallerUnits() {
        assertEquals(new DateTime("2012-03-04"), SAMPLE.truncate(DateTime.Unit.DAY));
        assertEquals(new DateTime("2012-03-01"), SAMPLE.truncate(DateTime.Unit.MONTH));
        assertEquals(new DateTime("2012-01-01"), SAMPLE.truncate(DateTime.Unit.YEAR));
    }

    @Test
    public void comparisonsFollowTimeOrderWithAbsentUnitsAsZero() {
        final DateTime midnight = new DateTime("2012-03-04 00:00:00");
        // compareTo treats the absent time of a date-only value as midnight.
        assertEquals(0, DateTime.forDateOnly(2012, 3, 4).compareTo(midnight));
        assertTrue(midnight.lt(SAMPLE) && SAMPLE.gt(midnight));
        assertTrue(midnight.lteq(midnight) && midnight.gteq(midnight));
    }

    @Test
    public void differencesCountDaysAndSeconds() {
        // The span is 365 days and 2 hours, yet the result is 366, the difference between the
        // dates with the time ignored. 2012 is a leap year.
        assertEquals(366, new DateTime("2012-01-01 23:00:00").numDaysFrom(new DateTime("2013-01-01 01:00:00")));
        // The argument is 90 s later than the receiver, so the result is -90.
        assertEquals(-90, new DateTime("2012-01-01 00:00:00").numSecondsFrom(new DateTime("2012-01-01 00:01:30")));
    }

    @Test
    public void weekIndexChangesOnSunday() {
        // 2 January 2000 was a Sunday. Index 1 runs from it through Saturday 8 January, and index
        // 2 starts on Sunday 9 January.
        assertEquals(1, DateTime.forDateOnly(2000, 1, 2).getWeekIndex());
        assertEquals(1, DateTime.forDateOnly(2000, 1, 8).getWeekIndex());
        assertEquals(2, DateTime.forDateOnly(2000, 1, 9).getWeekIndex());
    }

    @Test
    public void serializationKeepsTheValue() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Written with Java serialization and read back, the value must equal SAMPLE, including
        // all nine fractional digits.
        out.writeObject(SAMPLE);
        out.close();
        final Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(SAMPLE, read);
    }
}
