package agi.foundation.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An ordered list of time intervals. Intervals are kept as added; they are not merged or sorted.
 */
public final class TimeIntervalCollection implements Iterable<TimeInterval>
{
    private final List<TimeInterval> m_intervals = new ArrayList<TimeInterval>();

    /**
     * Initializes an empty collection.
     */
    public TimeIntervalCollection()
    {
    }

    /**
     * Adds an interval to the end of the collection.
     * @param interval - The interval to add.
     * @throws IllegalArgumentException if {@code interval} is null.
     */
    public void add(@Nonnull TimeInterval interval)
    {
        if (interval == null)
        {
            throw new IllegalArgumentException("The time interval must not be null.");
        }
        m_intervals.add(interval);
    }

    /**
     * Gets the number of intervals in the collection.
     */
    public int getCount()
    {
        return m_intervals.size();
    }

    /**
     * Gets the interval at an index.
     * @param index - The index, from 0 to {@link #getCount()} - 1.
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    @Nonnull
    public TimeInterval get(int index)
    {
        return m_intervals.get(index);
    }

    /**
     * Returns whether any interval in the collection contains a date, ends included.
     * @param date - The date to test.
     */
    public boolean contains(@Nonnull JulianDate date)
    {
        for (TimeInterval interval : m_intervals)
        {
            if (interval.contains(date))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an iterator over the intervals; it does not support removal.
     */
    @Override
    public Iterator<TimeInterval> iterator()
    {
        return Collections.unmodifiableList(m_intervals).iterator();
    }
}
