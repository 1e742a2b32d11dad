/*
 * Checks TimeUtil's schedule helpers. It parses and formats datetimes written like 2026-04-15
 * 18:00 and parses intervals with an s, m, h, d or w suffix. It also steps a repeating start
 * forward past now and formats a duration from its two largest units. Both parsers report bad
 * input with a value of zero or less rather than an exception.
 */
package com.pelvaro.exams.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilTest {

    @Test
    public void parseDatetimeReadsTheScheduleFormatAndRejectsOthers() {
        long time = TimeUtil.parseDatetime("2026-04-15 18:00");
        assertTrue(time > 0);
        // Formatting the parsed value gives back the same text, so parse and format agree on the
        // time zone.
        assertEquals("2026-04-15 18:00", TimeUtil.formatDatetime(time));
        assertEquals(60000L, TimeUtil.parseDatetime("2026-04-15 18:01") - time);

        // Month 13, day 40 is refused rather than rolled over into a later date.
        assertTrue(TimeUtil.parseDatetime("2026-13-40 18:00") <= 0);
        assertTrue(TimeUtil.parseDatetime("15.04.2026 18:00") <= 0);
        assertTrue(TimeUtil.parseDatetime("") <= 0);
        assertTrue(TimeUtil.parseDatetime(null) <= 0);
    }

    @Test
    public void parseIntervalReadsEachUnitAndRejectsOthers() {
        assertEquals(30000L, TimeUtil.parseInterval("30s"));
        assertEquals(300000L, TimeUtil.parseInterval("5m"));
        assertEquals(7200000L, TimeUtil.parseInterval("2h"));
        assertEquals(7L * 86400000L, TimeUtil.parseInterval("7d"));
        assertEquals(2L * 604800000L, TimeUtil.parseInterval("2w"));

        assertTrue(TimeUtil.parseInterval("7") <= 0);
        assertTrue(TimeUtil.parseInterval("7x") <= 0);
        assertTrue(TimeUtil.parseInterval("d") <= 0);
        // Zero and negative amounts are refused, so an accepted interval is positive.
        assertTrue(TimeUtil.parseInterval("0d") <= 0);
        assertTrue(TimeUtil.parseInterval("-3h") <= 0);
        assertTrue(TimeUtil.parseInterval(null) <= 0);
    }

    @Test
    public void nextOccurrenceKeepsAFutureStartAndStepsAPastOneByTheInterval() {
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        assertEquals(now + hour, TimeUtil.calculateNextOccurrence(now + hour, hour));

        long start = now - 5 * hour - 1000L;
        long next = TimeUtil.calculateNextOccurrence(start, hour);
        // start is 5 h 1 s before now. Five steps reach 1 s before now, still past, so six steps
        // give 1 h less 1 s after now.
        assertEquals(start + 6 * hour, next);
        // The result is the first step after now.
        assertTrue(next > now && next - hour <= now);
    }

    @Test
    public void formatDurationShowsTheTwoLargestUnits() {
        // Minutes are zero and the 59 s fall outside the two largest units, so only days and hours
        // show.
        assertEquals("2d 3h", TimeUtil.formatDuration((2 * 86400L + 3 * 3600L + 59L) * 1000L));
        assertEquals("5m 30s", TimeUtil.formatDuration(330000L));
        assertEquals("45s", TimeUtil.formatDuration(45000L));
        // An exact hour shows as 1h, with no 0m after it.
        assertEquals("1h", TimeUtil.formatDuration(3600000L));
        // A negative duration shows as 0s.
        assertEquals("0s", TimeUtil.formatDuration(-5000L));
    }
}
