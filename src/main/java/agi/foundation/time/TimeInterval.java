package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * An immutable span between two dates. The stop may be earlier than the start, as for an
 * interval covered by propagating backwards.
 */
public final class TimeInterval
{
    /**
     * The one empty instance; its null ends are what contains() tests to return false.
     */
    private static final TimeInterval s_empty = new TimeInterval();

    private final JulianDate m_start;
    private final JulianDate m_stop;

    /**
     * Only s_empty is built this way; the public constructor always sets two non-null ends.
     */
    private TimeInterval()
    {
        m_start = null;
        m_stop = null;
    }

    /**
     * Gets the empty interval, which contains no date.
     */
    @Nonnull
    public static TimeInterval getEmpty()
    {
        return s_empty;
    }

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
     * Returns whether a date lies in this interval, both ends included, whichever end is earlier.
     * @param date - The date to test.
     */
    public boolean contains(@Nonnull JulianDate date)
    {
        if (m_start == null)
        {
            return false;
        }
        // Orders the ends first, so an interval whose stop is before its start still contains the
        // dates between them.
        if (JulianDate.lessThanOrEqual(m_start, m_stop))
        {
            return JulianDate.lessThanOrEqual(m_start, date) && JulianDate.lessThanOrEqual(date, m_stop);
        }
        return JulianDate.lessThanOrEqual(m_stop, date) && JulianDate.lessThanOrEqual(date, m_start);
    }
}
