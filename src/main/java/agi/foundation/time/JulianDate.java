package agi.foundation.time;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable instant, held as a whole Julian day number plus the seconds elapsed since the
 * start of that Julian day.
 * <p>
 * As with Julian dates, a day starts at noon, so {@code new JulianDate(2451545, 0.0)} is Julian
 * date 2451545.0. The seconds are always normalised to {@code [0, 86400)}; any whole days in
 * the seconds given to a constructor or an arithmetic method are carried into the day number.
 * Keeping the two parts separate preserves sub-second precision far better than a single
 * {@code double} Julian date would.
 */
public final class JulianDate implements Comparable<JulianDate>
{
    private final int m_day;
    private final double m_secondsOfDay;

    /**
     * Initializes the zero date: day 0 at 0 seconds.
     */
    public JulianDate()
    {
        m_day = 0;
        m_secondsOfDay = 0.0;
    }

    /**
     * Initializes a date from a Julian day number and the seconds since the start of that day.
     * @param day - The whole Julian day number.
     * @param secondsOfDay - The seconds since the start of the day; may be negative or more
     * than a day, in which case whole days are carried into the day number.
     * @throws IllegalArgumentException if {@code secondsOfDay} is not finite.
     * @throws ArithmeticException if the day number does not fit in an {@code int}.
     */
    public JulianDate(int day, double secondsOfDay)
    {
        if (Double.isNaN(secondsOfDay) || Double.isInfinite(secondsOfDay))
        {
            throw new IllegalArgumentException("The seconds of a date must be finite.");
        }

        // The remainder is exact, and the whole days taken out of the seconds are an exact
        // multiple of a day, so no precision is lost in the carry.
        double remainder = secondsOfDay % TimeConstants.SecondsPerDay;
        // For example, day 2451545 with 90000 s gives remainder 3600 and carries 1 day, which is
        // day 2451546 at 3600 s.
        long d = Math.addExact((long) day, Math.round((secondsOfDay - remainder) / TimeConstants.SecondsPerDay));
        // Java's % keeps the sign of the dividend, so a negative remainder borrows a day. For
        // example, day 10 at -3600 s becomes day 9 at 82800 s.
        if (remainder < 0.0)
        {
            --d;
            remainder += TimeConstants.SecondsPerDay;
            // A tiny negative remainder can round up to a full day.
            if (remainder >= TimeConstants.SecondsPerDay)
            {
                ++d;
                remainder = 0.0;
            }
        }
        // equalsType uses ==, while hashCode and compareTo tell -0.0 from 0.0. Without this step,
        // equal dates could hash differently and compare as unequal.
        if (remainder == 0.0)
        {
            // Removes negative zero.
            remainder = 0.0;
        }

        m_day = Math.toIntExact(d);
        m_secondsOfDay = remainder;
    }

    /**
     * Returns this date moved by a number of seconds.
     * @param seconds - The seconds to add; may be negative.
     * @return The new date.
     */
    @Nonnull
    public JulianDate addSeconds(double seconds)
    {
        // The constructor carries any whole days in the sum into the day number, so the seconds of
        // day stay in [0, 86400).
        return new JulianDate(m_day, m_secondsOfDay + seconds);
    }

    /**
     * Returns the duration from another date to this one, {@code this - other}.
     * @param other - The earlier date (the result is negative if it is later).
     * @return The duration.
     */
    @Nonnull
    public Duration subtract(@Nonnull JulianDate other)
    {
        // The parts are subtracted separately and normalised by Duration. For example, day 10 at
        // 100 s minus day 9 at 86300 s gives 1 day and -86200 s, which is held as 0 days and 200
        // s.
        return new Duration(Math.subtractExact(m_day, other.m_day), m_secondsOfDay - other.m_secondsOfDay);
    }

    /**
     * Returns whether this date is the same instant as another.
     * @param other - The other date; may be null.
     */
    public boolean equalsType(@Nullable JulianDate other)
    {
        return other != null && m_day == other.m_day && m_secondsOfDay == other.m_secondsOfDay;
    }

    /**
     * Returns whether two dates are the same instant; two nulls are equal.
     */
    public static boolean equals(@Nullable JulianDate left, @Nullable JulianDate right)
    {
        return left == null ? right == null : left.equalsType(right);
    }

    /**
     * Returns whether two dates are different instants; two nulls are equal.
     */
    public static boolean notEquals(@Nullable JulianDate left, @Nullable JulianDate right)
    {
        return !equals(left, right);
    }

    /**
     * Returns whether one date is earlier than another.
     */
    public static boolean lessThan(@Nonnull JulianDate left, @Nonnull JulianDate right)
    {
        return left.compareTo(right) < 0;
    }

    /**
     * Returns whether one date is earlier than or the same as another.
     */
    public static boolean lessThanOrEqual(@Nonnull JulianDate left, @Nonnull JulianDate right)
    {
        return left.compareTo(right) <= 0;
    }

    /**
     * Returns whether one date is later than another.
     */
    public static boolean greaterThan(@Nonnull JulianDate left, @Nonnull JulianDate right)
    {
        return left.compareTo(right) > 0;
    }

    /**
     * Returns whether one date is later than or the same as another.
     */
    public static boolean greaterThanOrEqual(@Nonnull JulianDate left, @Nonnull JulianDate right)
    {
        return left.compareTo(right) >= 0;
    }

    /**
     * Adds a duration to a date.
     * @param date - The date.
     * @param duration - The duration; may be negative.
     * @return The later (or, for a negative duration, earlier) date.
     */
    @Nonnull
    public static JulianDate add(@Nonnull JulianDate date, @Nonnull Duration duration)
    {
        // The days and seconds of a duration share a sign. A negative sum of seconds is carried
        // back into [0, 86400) by the constructor.
        return new JulianDate(Math.addExact(date.m_day, duration.getDays()), date.m_secondsOfDay + duration.getSeconds());
    }

    /**
     * Subtracts a duration from a date.
     * @param date - The date.
     * @param duration - The duration; may be negative.
     * @return The earlier (or, for a negative duration, later) date.
     */
    @Nonnull
    public static JulianDate subtract(@Nonnull JulianDate date, @Nonnull Duration duration)
    {
        // The seconds of a negative duration are at most 0, so this can exceed a day. The
        // constructor carries the excess into the day number.
        return new JulianDate(Math.subtractExact(date.m_day, duration.getDays()), date.m_secondsOfDay - duration.getSeconds());
    }

    /**
     * Returns the duration from one date to another, {@code left - right}.
     * @param left - The date to subtract from.
     * @param right - The date to subtract.
     * @return The duration; negative if {@code right} is later than {@code left}.
     */
    @Nonnull
    public static Duration subtract(@Nonnull JulianDate left, @Nonnull JulianDate right)
    {
        return left.subtract(right);
    }

    /**
     * Compares this date with another; earlier dates are less.
     */
    @Override
    public int compareTo(@Nonnull JulianDate other)
    {
        int result = Integer.compare(m_day, other.m_day);
        // Comparing the day first and then the seconds gives time order, because the seconds of
        // day always lie in [0, 86400).
        return result != 0 ? result : Double.compare(m_secondsOfDay, other.m_secondsOfDay);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof JulianDate && equalsType((JulianDate) obj);
    }

    @Override
    public int hashCode()
    {
        // This must agree with equalsType. It relies on the constructor removing negative zero.
        return 31 * Integer.hashCode(m_day) + Double.hashCode(m_secondsOfDay);
    }

    /**
     * Returns the date as "day:secondsOfDay", e.g. "2451545:43200.0".
     */
    @Override
    public String toString()
    {
        return m_day + ":" + m_secondsOfDay;
    }
}
