package com.pelvaro.exams.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility for the exam schedule: parsing and formatting date-times, intervals
 * and durations.
 *
 * <p>Date-times use the format "yyyy-MM-dd HH:mm" in the server's time zone.
 * Intervals are a number followed by a unit: s, m, h, d or w (e.g. "7d").</p>
 */
public class TimeUtil
{
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Parse a "yyyy-MM-dd HH:mm" date-time to epoch milliseconds.
     * @return the time in milliseconds, or -1 if it does not parse
     */
    public static long parseDatetime(String datetime)
    {
        if (datetime == null) return -1;
        SimpleDateFormat format = new SimpleDateFormat(DATETIME_FORMAT);
        format.setLenient(false);
        try
        {
            return format.parse(datetime.trim()).getTime();
        }
        catch (ParseException e)
        {
            return -1;
        }
    }

    /**
     * Parse an interval such as "30s", "5m", "2h", "7d" or "2w" to milliseconds.
     * @return the interval in milliseconds, or -1 if it is invalid
     */
    public static long parseInterval(String interval)
    {
        if (interval == null) return -1;
        String trimmed = interval.trim().toLowerCase();
        if (trimmed.length() < 2) return -1;

        long unitMs;
        switch (trimmed.charAt(trimmed.length() - 1))
        {
            case 's': unitMs = 1000L; break;
            case 'm': unitMs = 60000L; break;
            case 'h': unitMs = 3600000L; break;
            case 'd': unitMs = 86400000L; break;
            case 'w': unitMs = 604800000L; break;
            default: return -1;
        }

        try
        {
            long amount = Long.parseLong(trimmed.substring(0, trimmed.length() - 1));
            return amount > 0 ? amount * unitMs : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Get the next occurrence of a repeating start time.
     * @return startMs if it is still ahead, else the first startMs + k * intervalMs after now
     */
    public static long calculateNextOccurrence(long startMs, long intervalMs)
    {
        long now = System.currentTimeMillis();
        if (startMs > now) return startMs;
        long periods = (now - startMs) / intervalMs + 1;
        return startMs + periods * intervalMs;
    }

    /**
     * Format epoch milliseconds as "yyyy-MM-dd HH:mm".
     */
    public static String formatDatetime(long timeMs)
    {
        return new SimpleDateFormat(DATETIME_FORMAT).format(new Date(timeMs));
    }

    /**
     * Format a span as a short readable string such as "2d 3h", "5m 30s" or "45s".
     * Only the two largest units are shown.
     */
    public static String formatDuration(long durationMs)
    {
        long totalSeconds = Math.max(0, durationMs / 1000);
        long[] amounts = {totalSeconds / 86400, totalSeconds / 3600 % 24, totalSeconds / 60 % 60, totalSeconds % 60};
        String[] units = {"d", "h", "m", "s"};

        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < amounts.length && shown < 2; i++)
        {
            if (amounts[i] == 0 && shown == 0 && i < amounts.length - 1) continue;
            if (amounts[i] == 0) break;
            if (shown > 0) sb.append(" ");
            sb.append(amounts[i]).append(units[i]);
            shown++;
        }
        return sb.length() > 0 ? sb.toString() : "0s";
    }
}
