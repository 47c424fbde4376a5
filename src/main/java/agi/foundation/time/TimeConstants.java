package agi.foundation.time;

/**
 * Holds standard time constants and epochs.
 */
public final class TimeConstants
{
    /**
     * Holds only constants, so no instance is ever made.
     */
    private TimeConstants()
    {
    }

    /**
     * The number of seconds in one day.
     */
    public static final double SecondsPerDay = 86400.0;

    /**
     * The J2000 epoch, Julian date 2451545.0 (day 2451545, 0 seconds into the Julian day).
     */
    public static final JulianDate J2000 = new JulianDate(2451545, 0.0);
}
