package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * An immutable span of time, held as a whole number of days plus a number of seconds.
 * <p>
 * Values are normalised so that the days and the seconds carry the same sign: for a positive
 * duration both are {@code >= 0}, for a negative duration both are {@code <= 0}, and the
 * magnitude of the seconds is always less than one day (86400 seconds). For example, -90000
 * seconds is held as -1 day and -3600 seconds. Taking the absolute value of both parts therefore
 * gives the absolute value of the duration.
 */
public final class Duration implements Comparable<Duration>
{
    /**
     * Durations are immutable, so one zero instance can be shared.
     */
    private static final Duration s_zero = new Duration();

    private final int m_days;
    private final double m_seconds;

    /**
     * Initializes a zero-length duration.
     */
    public Duration()
    {
        m_days = 0;
        m_seconds = 0.0;
    }

    /**
     * Initializes a duration from a number of days and a number of seconds, which are added
     * together and normalised; the two arguments may have any sign and size.
     * @param days - The number of whole days.
     * @param seconds - The number of seconds.
     * @throws IllegalArgumentException if {@code seconds} is not finite.
     * @throws ArithmeticException if the number of days does not fit in an {@code int}.
     */
    public Duration(int days, double seconds)
    {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds))
        {
            throw new IllegalArgumentException("The seconds of a duration must be finite.");
        }

        // The remainder is exact, and the whole days taken out of the seconds are an exact
        // multiple of a day, so no precision is lost in the carry.
        double remainder = seconds % TimeConstants.SecondsPerDay;
        // Java's % keeps the sign of the dividend. For example, 90000 s gives remainder 3600 and
        // carries 1 day, and -90000 s gives -3600 and -1 day. The long sum cannot overflow before
        // toIntExact checks the range.
        long d = Math.addExact((long) days, Math.round((seconds - remainder) / TimeConstants.SecondsPerDay));

        // Make the seconds carry the same sign as the days.
        if (d > 0 && remainder < 0.0)
        {
            --d;
            remainder += TimeConstants.SecondsPerDay;
        }
        else if (d < 0 && remainder > 0.0)
        {
            ++d;
            remainder -= TimeConstants.SecondsPerDay;
        }

        // Adding or subtracting a day to a tiny remainder can round to a full day.
        if (remainder >= TimeConstants.SecondsPerDay)
        {
            ++d;
            remainder -= TimeConstants.SecondsPerDay;
        }
        else if (remainder <= -TimeConstants.SecondsPerDay)
        {
            --d;
            remainder += TimeConstants.SecondsPerDay;
        }

        // equals uses ==, for which -0.0 equals 0.0. hashCode and compareTo can tell the two zeros
        // apart, so keeping negative zero would give equal durations different hashes and a
        // nonzero comparison.
        if (remainder == 0.0)
        {
            // Removes negative zero.
            remainder = 0.0;
        }

        // This throws ArithmeticException when the days do not fit in an int.
        m_days = Math.toIntExact(d);
        m_seconds = remainder;
    }

    /**
     * Creates a duration from a number of days, which may have a fractional part.
     * @param days - The number of days.
     * @return The new duration.
     */
    @Nonnull
    public static Duration fromDays(double days)
    {
        if (Double.isNaN(days) || Double.isInfinite(days))
        {
            throw new IllegalArgumentException("The days of a duration must be finite.");
        }
        // This truncates toward zero so that the days and the fraction share a sign. For example,
        // -1.5 gives -1 day and -43200 s.
        double wholeDays = days < 0.0 ? Math.ceil(days) : Math.floor(days);
        return new Duration(toIntDays(wholeDays), (days - wholeDays) * TimeConstants.SecondsPerDay);
    }

    /**
     * Creates a duration from a number of seconds.
     * @param seconds - The number of seconds.
     * @return The new duration.
     */
    @Nonnull
    public static Duration fromSeconds(double seconds)
    {
        return new Duration(0, seconds);
    }

    /**
     * Gets a zero-length duration.
     */
    @Nonnull
    public static Duration getZero()
    {
        return s_zero;
    }

    /**
     * Gets the whole days of this duration; it has the same sign as {@link #getSeconds()}.
     */
    public int getDays()
    {
        return m_days;
    }

    /**
     * Gets the seconds beyond the whole days; its magnitude is less than 86400.
     */
    public double getSeconds()
    {
        return m_seconds;
    }

    /**
     * Gets the whole length of this duration in seconds.
     */
    public double getTotalSeconds()
    {
        return m_days * TimeConstants.SecondsPerDay + m_seconds;
    }

    /**
     * Returns this duration lengthened by a number of seconds.
     * @param seconds - The seconds to add; may be negative.
     * @return The new duration.
     */
    @Nonnull
    public Duration addSeconds(double seconds)
    {
        // Only the seconds are added here. The constructor carries any whole days, so the day
        // count stays exact.
        return new Duration(m_days, m_seconds + seconds);
    }

    /**
     * Adds two durations.
     * @param left - The first duration.
     * @param right - The second duration.
     * @return The sum.
     */
    @Nonnull
    public static Duration add(@Nonnull Duration left, @Nonnull Duration right)
    {
        // addExact throws if the day sum overflows an int. The summed seconds are less than two
        // days and are normalised by the constructor.
        return new Duration(Math.addExact(left.m_days, right.m_days), left.m_seconds + right.m_seconds);
    }

    /**
     * Multiplies a duration by a factor.
     * @param duration - The duration.
     * @param factor - The factor; may be negative or fractional.
     * @return The scaled duration.
     */
    @Nonnull
    public static Duration multiply(@Nonnull Duration duration, double factor)
    {
        // The fractional part of the scaled days moves into the seconds.
        double scaledDays = duration.m_days * factor;
        if (Double.isNaN(scaledDays) || Double.isInfinite(scaledDays))
        {
            throw new IllegalArgumentException("The factor must be finite.");
        }
        // For example, 3 days times 0.5 gives 1 whole day. The other 0.5 day, 43200 s, is added to
        // the scaled seconds.
        double wholeDays = scaledDays < 0.0 ? Math.ceil(scaledDays) : Math.floor(scaledDays);
        double seconds = (scaledDays - wholeDays) * TimeConstants.SecondsPerDay + duration.m_seconds * factor;
        return new Duration(toIntDays(wholeDays), seconds);
    }

    /**
     * Returns whether one duration is shorter than another.
     */
    public static boolean lessThan(@Nonnull Duration left, @Nonnull Duration right)
    {
        return left.compareTo(right) < 0;
    }

    /**
     * Returns whether one duration is shorter than or equal to another.
     */
    public static boolean lessThanOrEqual(@Nonnull Duration left, @Nonnull Duration right)
    {
        return left.compareTo(right) <= 0;
    }

    /**
     * Returns whether one duration is longer than another.
     */
    public static boolean greaterThan(@Nonnull Duration left, @Nonnull Duration right)
    {
        return left.compareTo(right) > 0;
    }

    /**
     * Compares this duration with another; negative durations are less than positive ones.
     */
    @Override
    public int compareTo(@Nonnull Duration other)
    {
        // The days and seconds share a sign, so comparing days first and then seconds gives the
        // order of the whole durations.
        int result = Integer.compare(m_days, other.m_days);
        return result != 0 ? result : Double.compare(m_seconds, other.m_seconds);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Duration))
        {
            return false;
        }
        Duration other = (Duration) obj;
        // Values are normalised, so equal parts mean equal durations. The comparison is exact,
        // with no tolerance.
        return m_days == other.m_days && m_seconds == other.m_seconds;
    }

    @Override
    public int hashCode()
    {
        // This relies on the constructor removing negative zero, so that durations that are equal
        // here also hash equally.
        return 31 * Integer.hashCode(m_days) + Double.hashCode(m_seconds);
    }

    /**
     * Returns the duration as "days:seconds", e.g. "-1:-3600.0".
     */
    @Override
    public String toString()
    {
        return m_days + ":" + m_seconds;
    }

    private static int toIntDays(double wholeDays)
    {
        // The range is checked before the cast because a narrowing cast of an out-of-range double
        // clamps silently to the int limits.
        if (wholeDays > Integer.MAX_VALUE || wholeDays < Integer.MIN_VALUE)
        {
            throw new ArithmeticException("The number of days is out of range.");
        }
        return (int) wholeDays;
    }
}
