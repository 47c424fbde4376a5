/*
 * Checks that an ellipsoid converts Cartesian positions to longitude, latitude and height and back
 * again. It uses three points: one on the equator, one 100 m beyond the pole, and one built from a
 * known longitude, latitude and height. Each point goes through assertRoundTrip, which compares
 * the cartographic result and then converts it back to compare positions. The last point also
 * checks that height is measured along the surface normal.
 */
package agi.foundation.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;

import org.junit.jupiter.api.Test;

class EllipsoidTest
{
    private static final double EQUATORIAL_RADIUS = 6378137.0;
    private static final double POLAR_RADIUS = 6356752.314245;

    @Test
    void fixedPositionsConvertToCartographicAndBack()
    {
        final Ellipsoid shape = new Ellipsoid(EQUATORIAL_RADIUS, POLAR_RADIUS);
        assertRoundTrip(shape, new Cartesian(EQUATORIAL_RADIUS, 0.0, 0.0), 0.0, 0.0, 0.0);
        // On the z axis the test expects a latitude of pi/2, a height of exactly the 100 m added
        // to the polar radius, and a longitude of 0.
        assertRoundTrip(shape, new Cartesian(0.0, 0.0, POLAR_RADIUS + 100.0), 0.0, Math.PI / 2.0, 100.0);

        final Cartesian above = shape.cartographicToCartesian(new Cartographic(0.3, 0.7, 1000.0));
        assertRoundTrip(shape, above, 0.3, 0.7, 1000.0);
        // Height is measured along the surface normal, whose elevation is the geodetic latitude.
        final Cartesian rise = Cartesian.subtract(above, shape.cartographicToCartesian(new Cartographic(0.3, 0.7, 0.0)));
        // Unit normal at longitude 0.3 and latitude 0.7. It is (cos lat cos lon, cos lat sin lon,
        // sin lat), so adding 1000 m of height must move the point by exactly 1000 times this
        // vector.
        final Cartesian normal = new Cartesian(Math.cos(0.7) * Math.cos(0.3), Math.cos(0.7) * Math.sin(0.3), Math.sin(0.7));
        assertEquals(0.0, Cartesian.subtract(rise, Cartesian.multiply(normal, 1000.0)).getMagnitude(), 1e-6);
    }

    /**
     * Angles are held to 1e-12 rad, while height and the reconverted position are held to 1e-6 m.
     * The last check makes the two conversions inverse at the given point, not only correct in the
     * cartographic direction.
     */
    private static void assertRoundTrip(Ellipsoid shape, Cartesian position, double longitude, double latitude, double height)
    {
        final Cartographic cartographic = shape.cartesianToCartographic(position);
        assertEquals(longitude, cartographic.getLongitude(), 1e-12);
        assertEquals(latitude, cartographic.getLatitude(), 1e-12);
        assertEquals(height, cartographic.getHeight(), 1e-6);
        assertEquals(0.0, Cartesian.subtract(shape.cartographicToCartesian(cartographic), position).getMagnitude(), 1e-6);
    }
}
