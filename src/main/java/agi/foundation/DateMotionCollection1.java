package agi.foundation;

import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of dates, each with a motion: a sampled trajectory.
 * @param <T> The type of the motions' values.
 */
public class DateMotionCollection1<T>
{
    private final List<JulianDate> m_dates = new ArrayList<JulianDate>();
    private final List<Motion1<T>> m_motions = new ArrayList<Motion1<T>>();

    /**
     * Adds a date with its motion at the end of the series.
     */
    public void add(JulianDate date, Motion1<T> motion)
    {
        // Both lists grow together, so index i of the dates pairs with index i of the motions.
        m_dates.add(date);
        m_motions.add(motion);
    }

    /**
     * Gets the dates, in the order they were added.
     */
    public List<JulianDate> getDates()
    {
        // This returns the live list; adding or removing through it breaks the pairing with the
        // motions.
        return m_dates;
    }

    /**
     * Gets the motions, in the order of their dates.
     */
    public List<Motion1<T>> getMotions()
    {
        return m_motions;
    }

    /**
     * Gets the number of dates in the series.
     */
    public int getCount()
    {
        // The count is taken from the dates, which always has the same size as the motions.
        return m_dates.size();
    }
}
