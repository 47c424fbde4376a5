/*
 * Builds a three-segment list that propagates a satellite about a point mass, then prints the
 * state it hands on after the last segment. One propagator definition holds the equations of
 * motion and is shared by the initial-state and propagation segments. The propagation and hold
 * segments each get a duration stopping condition. Any IllegalStateException raised while building
 * or running the list is printed instead of a state.
 */
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.NumericalPropagatorElement;
import agi.foundation.segmentpropagation.HoldSegment;
import agi.foundation.segmentpropagation.NumericalInitialStateSegment;
import agi.foundation.segmentpropagation.NumericalPropagatorSegment;
import agi.foundation.segmentpropagation.SegmentList;
import agi.foundation.segmentpropagation.SegmentListPropagator;
import agi.foundation.stoppingconditions.DurationStoppingCondition;
import agi.foundation.time.Duration;
import agi.foundation.time.TimeConstants;

/**
 * Builds a segment list (a numerical initial state, a propagation that stops after an hour, then a
 * ten-minute hold), propagates it and prints the final state. Run it as the README says.
 */
public class SegmentListExample
{
    public static void main(String[] args)
    {
        // The caller's part: the equations of motion, here a satellite about a point mass.
        final double mu = 3.986004418e14;
        NumericalPropagatorDefinition orbit = new NumericalPropagatorDefinition(TimeConstants.J2000, Duration.fromSeconds(10.0));
        // The derivative is the point-mass acceleration -mu r/|r|^3. At the start, |r| = 7000 km
        // gives 3.986e14 / 4.9e13 ≈ 8.13 m/s² toward the origin. The 7546 m/s speed is about
        // sqrt(mu/r), so the orbit starts near circular.
        orbit.addElement(new NumericalPropagatorElement<Cartesian>("Position",
            new Motion1<Cartesian>(new Cartesian(7000e3, 0.0, 0.0), new Cartesian(0.0, 7546.0, 0.0)),
            state -> {
                Cartesian r = state.<Cartesian>getValue("Position");
                return Cartesian.multiply(r, -mu / Math.pow(r.getMagnitude(), 3));
            }));

        try
        {
            NumericalInitialStateSegment initial = new NumericalInitialStateSegment(orbit);
            NumericalPropagatorSegment propagate = new NumericalPropagatorSegment();
            propagate.setPropagatorDefinition(orbit);
            propagate.getStoppingConditions().add(new DurationStoppingCondition(Duration.fromSeconds(3600.0)));
            HoldSegment hold = new HoldSegment();
            hold.getStoppingConditions().add(new DurationStoppingCondition(Duration.fromSeconds(600.0)));

            SegmentList list = new SegmentList();
            list.getSegments().add(initial);
            list.getSegments().add(propagate);
            list.getSegments().add(hold);

            SegmentListPropagator propagator = (SegmentListPropagator) list.getSegmentPropagator(new EvaluatorGroup(), null);
            ITimeBasedState last = propagator.propagateSegmentList(null).getStateForNextSegment();
            System.out.println("Final state at " + last.getCurrentDate() + ": " + last.getMotion("Position"));
        }
        catch (IllegalStateException refusal)
        {
            // PropertyInvalidException and DataUnavailableException both extend
            // IllegalStateException, so they are caught and printed here too.
            System.out.println("Refused: " + refusal.getMessage());
        }
    }
}
