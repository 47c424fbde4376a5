package agi.foundation.coordinates;

/**
 * An immutable position given by longitude and latitude (radians) and height (metres) above a
 * central body's surface.
 */
public final class Cartographic
{
    private final double m_longitude;
    private final double m_latitude;
    private final double m_height;

    /**
     * Initializes the position at zero longitude, latitude and height.
     */
    public Cartographic()
    {
        this(0.0, 0.0, 0.0);
    }

    /**
     * Initializes a position.
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     * @param height The height above the surface, in metres.
     */
    public Cartographic(double longitude, double latitude, double height)
    {
        m_longitude = longitude;
        m_latitude = latitude;
        m_height = height;
    }

    /**
     * Gets the longitude, in radians.
     */
    public double getLongitude()
    {
        return m_longitude;
    }

    /**
     * Gets the latitude, in radians.
     */
    public double getLatitude()
    {
        return m_latitude;
    }

    /**
     * Gets the height above the surface, in metres.
     */
    public double getHeight()
    {
        return m_height;
    }

    /**
     * Gets whether the latitude is within a tolerance of a pole (plus or minus a quarter turn).
     * @param tolerance The tolerance, in radians.
     */
    public boolean isAtPole(double tolerance)
    {
        // Taking the absolute value of the latitude tests both poles at once. For example, a
        // latitude of -1.5707 lies 9.6e-5 from the pole, so a tolerance of 1e-4 gives true. A
        // negative tolerance always gives false.
        return Math.abs(Math.abs(m_latitude) - Math.PI / 2.0) <= tolerance;
    }
}
