/*
 * Checks a simple ascent propagator that joins a launch point at rest to a burnout position and
 * velocity. It also checks a static helper that turns an inertial speed, flight-path angle and
 * azimuth at a fixed-frame position into fixed-frame motion. The first test sets every launch and
 * burnout setting, records warnings through a handler, and evaluates at both epochs. It then
 * changes only the azimuth and evaluates again, and the warnings list collects an entry from each
 * set-up.
 */
package agi.foundation.propagators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleAscentPropagatorTest
{
    private static final double RATE = 7.292115e-5;
    /**
     * Shared by both tests, which use the same radii, rotation rate, epoch and angle.
     */
    private static final CentralBody EARTH = new CentralBody(6378137.0, 6356752.314245, RATE, TimeConstants.J2000, 0.5);

    @Test
    void theAscentRunsFromRestAtLaunchToTheBurnoutPositionAndVelocityAndWarnsOfWhatItCannotMeet()
    {
        // Warnings accumulate across both set-ups. Index 0 belongs to the first and index 1 to the
        // second.
        final List<SimpleAscentPropagatorWarnings> warnings = new ArrayList<SimpleAscentPropagatorWarnings>();
        final SimpleAscentPropagator propagator = new SimpleAscentPropagator();
        propagator.addWarningsHandler(new EventHandler<SimpleAscentPropagatorWarnings>()
        {
            @Override
            public void invoke(Object sender, SimpleAscentPropagatorWarnings e)
            {
                warnings.add(e);
            }
        });
        final JulianDate launchEpoch = TimeConstants.J2000;
        final JulianDate burnoutEpoch = launchEpoch.addSeconds(500.0);
        // Cartographic takes longitude, latitude and height. Launch is on the equator at longitude
        // 0.1, and burnout is on the equator at longitude 0.15, 150 km up.
        final Cartographic launch = new Cartographic(0.1, 0.0, 0.0);
        final Cartographic burnout = new Cartographic(0.15, 0.0, 150000.0);
        propagator.setOrder(1);
        propagator.setCentralBody(EARTH);
        // With this acceleration the first set-up reports that the conditions cannot be met with
        // the set initial acceleration.
        propagator.setInitialAcceleration(20.0);
        propagator.setBurnoutVelocityMagnitude(7000.0);
        propagator.setBurnoutVelocityFightPathAngle(0.1);
        // Eastward along the equator: the burnout velocity lies in the plane of the ascent.
        propagator.setBurnoutVelocityAzimuth(Math.PI / 2.0);
        propagator.setLaunchPosition(launch);
        propagator.setBurnoutPosition(burnout);
        propagator.setLaunchEpoch(launchEpoch);
        propagator.setBurnoutEpoch(burnoutEpoch);

        final MotionEvaluator1<Cartesian> evaluator = propagator.getEvaluator(new EvaluatorGroup());
        // At the launch epoch the position is the launch point on the shape and the velocity is
        // zero.
        final Motion1<Cartesian> start = evaluator.evaluate(launchEpoch, 1);
        assertClose(EARTH.getShape().cartographicToCartesian(launch), start.getValue(), 1e-6);
        assertClose(Cartesian.getZero(), start.getFirstDerivative(), 1e-9);
        final Motion1<Cartesian> end = evaluator.evaluate(burnoutEpoch, 1);
        assertClose(EARTH.getShape().cartographicToCartesian(burnout), end.getValue(), 1e-6);
        // East and up unit vectors at longitude 0.15 on the equator. The expected burnout velocity
        // is 7000 cos 0.1 ≈ 6965.0 east plus 7000 sin 0.1 ≈ 698.8 up.
        final Cartesian east = new Cartesian(-Math.sin(0.15), Math.cos(0.15), 0.0);
        final Cartesian up = new Cartesian(Math.cos(0.15), Math.sin(0.15), 0.0);
        assertClose(Cartesian.add(Cartesian.multiply(east, 7000.0 * Math.cos(0.1)), Cartesian.multiply(up, 7000.0 * Math.sin(0.1))), end.getFirstDerivative(), 1e-6);
        // The only warning is about the initial acceleration. With an in-plane velocity there is
        // no discontinuity and no flight-path-angle mismatch.
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).getUnableToMeetConditionsWithSetInitialAcceleration());
        assertFalse(warnings.get(0).getVelocityDiscontinuityAtBurnout() || warnings.get(0).getFinalFlightPathAngleMismatch());

        // A north-east burnout velocity leaves the plane: the curve drops its northward part.
        propagator.setBurnoutVelocityAzimuth(Math.PI / 4.0);
        // A new evaluator is needed for the changed azimuth to take effect.
        final Cartesian reached = propagator.getEvaluator(new EvaluatorGroup()).evaluate(burnoutEpoch, 1).getFirstDerivative();
        // The reached velocity has no z part, so it differs from the requested north-east
        // velocity. The second warning therefore reports both a velocity discontinuity and a
        // flight-path-angle mismatch.
        assertEquals(0.0, reached.getZ(), 1e-6);
        assertTrue(warnings.get(1).getVelocityDiscontinuityAtBurnout() && warnings.get(1).getFinalFlightPathAngleMismatch());
    }

    @Test
    void anInertialVelocityLosesTheRotationOfTheFixedFrame()
    {
        final JulianDate date = TimeConstants.J2000.addSeconds(3600.0);
        // Inertial-to-fixed transformation one hour after J2000, evaluated with its first
        // derivative.
        final Motion1<KinematicTransformation> transformation = GeometryTransformer.getReferenceFrameTransformation(EARTH.getInertialFrame(), EARTH.getFixedFrame()).evaluate(date, 1);
        final double radius = 6378137.0;
        final Cartesian position = new Cartesian(radius, 0.0, 0.0);

        // Eastward at the equator at the speed of the surface: at rest in the fixed frame.
        final Motion1<Cartesian> eastward = SimpleAscentPropagator.mixedFixedPositionAndInertialVelocityToMotionFixed(false, transformation, position, RATE * radius, 0.0, Math.PI / 2.0);
        // The position passes through unchanged, which is why the tolerance is zero.
        assertClose(position, eastward.getValue(), 0.0);
        assertClose(Cartesian.getZero(), eastward.getFirstDerivative(), 1e-9);

        // Northward: the surface speed shows up westward.
        final Motion1<Cartesian> northward = SimpleAscentPropagator.mixedFixedPositionAndInertialVelocityToMotionFixed(false, transformation, position, 1000.0, 0.0, 0.0);
        // Azimuth 0 points north (+z). The fixed-frame velocity keeps 1000 m/s in z and loses the
        // ground speed of about 465.1 m/s along +y, which is east at this point.
        assertClose(new Cartesian(0.0, -RATE * radius, 1000.0), northward.getFirstDerivative(), 1e-9);
    }

    private static void assertClose(Cartesian expected, Cartesian actual, double tolerance)
    {
        assertEquals(0.0, Cartesian.subtract(actual, expected).getMagnitude(), tolerance);
    }
}
