/*
 * Checks the transformation between a central body's fixed and inertial frames for a point at rest
 * in the fixed frame. Going from fixed to inertial, the point must turn about z by the body's
 * angle at the date and gain the velocity omega cross r. Transforming that motion back must return
 * the original point with zero velocity. Each transformation is evaluated at the date with order
 * 1, so the first derivative is carried along.
 */
package agi.foundation.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import agi.foundation.Motion1;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;

import org.junit.jupiter.api.Test;

class GeometryTransformerTest
{
    @Test
    void aPointAtRestInTheFixedFrameMovesWithTheRotationInTheInertialFrame()
    {
        final double rate = 7.292115e-5;
        final CentralBody body = new CentralBody(6378137.0, 6356752.314245, rate, TimeConstants.J2000, 0.5);
        final JulianDate date = TimeConstants.J2000.addSeconds(3600.0);
        final Cartesian fixed = new Cartesian(4.0e6, 3.0e6, 5.0e6);

        final Motion1<Cartesian> inertial = GeometryTransformer.getReferenceFrameTransformation(body.getFixedFrame(), body.getInertialFrame())
            .evaluate(date, 1).getValue().transform(new Motion1<Cartesian>(fixed, Cartesian.getZero()), 1);
        // The expected angle is 0.5 plus the rotation over one hour: 0.5 + 7.292115e-5 × 3600 ≈
        // 0.7625 rad.
        final double angle = 0.5 + rate * 3600.0;
        final Cartesian expected = new Cartesian(Math.cos(angle) * 4.0e6 - Math.sin(angle) * 3.0e6, Math.sin(angle) * 4.0e6 + Math.cos(angle) * 3.0e6, 5.0e6);
        assertClose(expected, inertial.getValue(), 1e-6);
        // A rigid rotation about z at the given rate gives the inertial velocity (0, 0, rate) × r,
        // taken at the rotated position.
        assertClose(new Cartesian(0.0, 0.0, rate).cross(expected), inertial.getFirstDerivative(), 1e-9);

        // Going back must remove the omega cross r term, so the fixed-frame velocity comes out as
        // zero within 1e-9.
        final Motion1<Cartesian> back = GeometryTransformer.getReferenceFrameTransformation(body.getInertialFrame(), body.getFixedFrame())
            .evaluate(date, 1).getValue().transform(inertial, 1);
        assertClose(fixed, back.getValue(), 1e-6);
        assertClose(Cartesian.getZero(), back.getFirstDerivative(), 1e-9);
    }

    private static void assertClose(Cartesian expected, Cartesian actual, double tolerance)
    {
        assertEquals(0.0, Cartesian.subtract(actual, expected).getMagnitude(), tolerance);
    }
}
