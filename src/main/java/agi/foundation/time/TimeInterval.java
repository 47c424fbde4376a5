package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * An immutable span between two dates. The stop may be earlier than the start, as for an
 * interval covered by propagating backwards.
 */
public final class TimeInterval
{
    @Nonnull
    private final JulianDate m_start;
    @Nonnull
    private final JulianDate m_stop;

    /**
     * Initializes an interval from its two ends.
     * @param start - The date at which the interval starts.
     * @param stop - The date at which the interval stops.
     * @throws IllegalArgumentException if either date is null.
     */
    public TimeInterval(@Nonnull JulianDate start, @Nonnull JulianDate stop)
    {
        if (start == null || stop == null)
        {
            throw new IllegalArgumentException("The start and stop of a time interval must not be null.");
        }
        m_start = start;
        m_stop = stop;
    }

    /**
     * Gets the date at which the interval starts.
     */
    @Nonnull
    public JulianDate getStart()
    {
        return m_start;
    }

    /**
     * Gets the date at which the interval stops.
     */
    @Nonnull
    public JulianDate getStop()
    {
        return m_stop;
    }

    /**
     * Returns whether a date lies in this interval, both ends included, whichever end is earlier.
     * @param date - The date to test.
     */
    public boolean contains(@Nonnull JulianDate date)
    {
        if (JulianDate.lessThanOrEqual(m_start, m_stop))
        {
            return JulianDate.lessThanOrEqual(m_start, date) && JulianDate.lessThanOrEqual(date, m_stop);
        }
        return JulianDate.lessThanOrEqual(m_stop, date) && JulianDate.lessThanOrEqual(date, m_start);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof TimeInterval))
        {
            return false;
        }
        TimeInterval other = (TimeInterval) obj;
        return m_start.equalsType(other.m_start) && m_stop.equalsType(other.m_stop);
    }

    @Override
    public int hashCode()
    {
        return 31 * m_start.hashCode() + m_stop.hashCode();
    }
}
