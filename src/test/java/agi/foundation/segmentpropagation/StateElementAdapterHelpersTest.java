/*
 * Checks that adapting a state writes each adapted element from a source state into a target, here
 * position moved from a body's inertial frame to its fixed frame, and mass copied as is. It also
 * checks that adapting a whole ephemeris returns new state objects, and that the source state is
 * left as it was.
 */
package agi.foundation.segmentpropagation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.ReferenceFrameAdapter;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.propagators.NumericalPropagatorState;
import agi.foundation.time.TimeConstants;

import java.util.List;

import org.junit.jupiter.api.Test;

class StateElementAdapterHelpersTest
{
    /**
     * The body's rotation and the source velocity (7000 km times this rate along y) use the same
     * rate, so the point turns with the fixed frame.
     */
    private static final double RATE = 7.2921159e-5;

    @Test
    void adaptersCarryElementsFromTheSourceStateIntoTheTarget()
    {
        CentralBody earth = new CentralBody(6378137.0, 6356752.3, RATE, TimeConstants.J2000, 0.0);
        EvaluatorGroup group = new EvaluatorGroup();
        // The adapter is taken from the target definition (fixed frame) and given the source
        // definition (inertial frame).
        StateElementAdapter toFixed = new ReferenceFrameAdapter("Position", earth.getFixedFrame())
            .getAdapter(new ReferenceFrameAdapter("Position", earth.getInertialFrame()), group);
        // With no source definition given, the mass adapter moves the value across unchanged.
        StateElementAdapter mass = new StateElementAdapterDefinition("Mass").getAdapter(null, group);

        NumericalPropagatorState source = new NumericalPropagatorState(TimeConstants.J2000);
        source.modifyMotion("Position", new Motion1<Cartesian>(new Cartesian(7000e3, 0, 0), new Cartesian(0, 7000e3 * RATE, 0)));
        source.modifyMotion("Mass", new Motion1<Double>(500.0));
        NumericalPropagatorState target = new NumericalPropagatorState(TimeConstants.J2000);
        // The target starts with mass 1.0, so the 500.0 read later shows the adapter overwrote it.
        target.modifyMotion("Mass", new Motion1<Double>(1.0));

        // Both adapters run in one call, with the list saying which elements are carried into the
        // target.
        StateElementAdapterHelpers.adaptState(source, target, List.of(toFixed, mass));

        // Moving with the frame's rotation, the point is at rest in the fixed frame.
        Motion1<Cartesian> fixed = target.getMotion("Position");
        // At J2000 the position along x is unchanged by the conversion.
        assertEquals(7000e3, fixed.getValue().getX(), 1e-6);
        assertEquals(0.0, fixed.getFirstDerivative().getMagnitude(), 1e-9);
        assertEquals(500.0, (Double) target.getValue("Mass"));
        // The source is read, never written.
        assertEquals(7000e3 * RATE, source.<Cartesian>getMotion("Position").getFirstDerivative().getY(), 1e-9);

        List<ITimeBasedState> adapted = StateElementAdapterHelpers.adaptEphemeris(List.of(source), List.of(toFixed), new CopyContext());
        // Ephemeris adaptation builds a new state rather than changing the input one.
        assertNotSame(source, adapted.get(0));
        assertEquals(0.0, adapted.get(0).<Cartesian>getMotion("Position").getFirstDerivative().getMagnitude(), 1e-9);
        // Even after the whole ephemeris is adapted, the source velocity still has the full
        // co-rotating speed.
        assertEquals(7000e3 * RATE, source.<Cartesian>getMotion("Position").getFirstDerivative().getY(), 1e-9);
    }
}
