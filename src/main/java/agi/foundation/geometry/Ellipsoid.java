package agi.foundation.geometry;

import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;

import javax.annotation.Nonnull;

/**
 * An ellipsoid of revolution about the z axis (an oblate spheroid): the shape of a central body,
 * on which positions in the body's fixed frame convert to and from longitude, geodetic latitude and
 * height.
 */
public final class Ellipsoid
{
    private final double m_equatorialRadius;
    private final double m_polarRadius;
    private final double m_eccentricitySquared;

    /**
     * Initializes an ellipsoid.
     * @param equatorialRadius The radius at the equator, in metres.
     * @param polarRadius The distance from the centre to a pole, in metres.
     */
    public Ellipsoid(double equatorialRadius, double polarRadius)
    {
        m_equatorialRadius = equatorialRadius;
        m_polarRadius = polarRadius;
        // e^2 = 1 - b^2 / a^2. With a = 2 and b = 1 this gives 0.75; equal radii give 0, a sphere.
        m_eccentricitySquared = 1.0 - (polarRadius * polarRadius) / (equatorialRadius * equatorialRadius);
    }

    /**
     * Converts a position in the fixed frame into longitude, geodetic latitude and height.
     */
    @Nonnull
    public Cartographic cartesianToCartographic(@Nonnull Cartesian position)
    {
        // p is the distance from the z axis.
        final double p = Math.hypot(position.getX(), position.getY());
        final double z = position.getZ();
        // This is the starting latitude. For a sphere, e^2 is 0 and this start is already the
        // answer.
        double latitude = Math.atan2(z, p * (1.0 - m_eccentricitySquared));
        // Each step shrinks the error by a factor of about the eccentricity squared.
        for (int i = 0; i < 10; i++)
        {
            final double sin = Math.sin(latitude);
            // This is the update tan(lat) = (z + e^2 N sin(lat)) / p, with N the prime vertical
            // radius at the current latitude.
            latitude = Math.atan2(z + m_eccentricitySquared * primeVerticalRadius(sin) * sin, p);
        }
        final double sin = Math.sin(latitude);
        // This form divides by neither cos nor sin of the latitude, so it holds at the poles and
        // at the equator. The point (a, 0, 0) gives latitude 0 and height a - a = 0.
        final double height = p * Math.cos(latitude) + z * sin - m_equatorialRadius * Math.sqrt(1.0 - m_eccentricitySquared * sin * sin);
        // Longitude lies in (-pi, pi]. On the z axis, Math.atan2(0, 0) gives 0.
        return new Cartographic(Math.atan2(position.getY(), position.getX()), latitude, height);
    }

    /**
     * Converts longitude, geodetic latitude and height into a position in the fixed frame.
     */
    @Nonnull
    public Cartesian cartographicToCartesian(@Nonnull Cartographic position)
    {
        final double sin = Math.sin(position.getLatitude());
        final double n = primeVerticalRadius(sin);
        final double horizontal = (n + position.getHeight()) * Math.cos(position.getLatitude());
        return new Cartesian(horizontal * Math.cos(position.getLongitude()), horizontal * Math.sin(position.getLongitude()),
                             (n * (1.0 - m_eccentricitySquared) + position.getHeight()) * sin);
    }

    private double primeVerticalRadius(double sinLatitude)
    {
        // N = a / sqrt(1 - e^2 sin^2 lat). N is a at the equator and a^2 / b at a pole: 4 with a =
        // 2 and b = 1.
        return m_equatorialRadius / Math.sqrt(1.0 - m_eccentricitySquared * sinLatitude * sinLatitude);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only the two radii are compared; the eccentricity follows from them.
        return obj instanceof Ellipsoid && ((Ellipsoid) obj).m_equatorialRadius == m_equatorialRadius
            && ((Ellipsoid) obj).m_polarRadius == m_polarRadius;
    }

    @Override
    public int hashCode()
    {
        // The hash is built from the same two radii as equals.
        return 31 * Double.hashCode(m_equatorialRadius) + Double.hashCode(m_polarRadius);
    }
}
