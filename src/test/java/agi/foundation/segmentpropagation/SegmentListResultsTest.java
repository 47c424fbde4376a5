/*
 * Tests how a list of segment results joins each segment's ephemeris into one overall trajectory,
 * and how a single segment keeps its computed points in date order. Each helper state sits a given
 * number of seconds after J2000 and carries a "Mass" equal to those seconds, so either its date or
 * its mass identifies it. seconds() maps states back to those offsets so whole lists can be
 * compared. The first test reuses one list, adding a segment and then calling regenerate each
 * time, so each step builds on the trajectory left by the step before.
 */
package agi.foundation.segmentpropagation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import agi.foundation.Motion1;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.propagators.NumericalPropagatorState;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SegmentListResultsTest
{
    private static ITimeBasedState stateAt(double seconds)
    {
        NumericalPropagatorState state = new NumericalPropagatorState(TimeConstants.J2000.addSeconds(seconds));
        // Setting mass to the offset lets the next-segment checks read the mass to tell which
        // state was chosen.
        state.modifyMotion("Mass", new Motion1<Double>(seconds));
        return state;
    }

    private static SegmentResults segment(double... seconds)
    {
        SegmentResults results = new SegmentResults(null);
        for (double s : seconds)
        {
            // States go straight into the overall-trajectory list, not through addEphemerisPoint,
            // so no date sorting happens and segment(15, 12, 10) keeps its descending order.
            results.getEphemerisForOverallTrajectory().add(stateAt(s));
        }
        return results;
    }

    private static List<Double> seconds(List<ITimeBasedState> states)
    {
        List<Double> result = new ArrayList<Double>();
        for (ITimeBasedState state : states)
        {
            // For stateAt(20) this gives 20.0.
            result.add(JulianDate.subtract(state.getCurrentDate(), TimeConstants.J2000).getTotalSeconds());
        }
        return result;
    }

    @Test
    void overallTrajectoryIsRegeneratedFromTheSegmentsStates()
    {
        SegmentListResults list = new SegmentListResults(null, stateAt(0));
        // With no segments yet, the next segment starts from the initial state given to the
        // constructor, whose mass is 0.
        assertEquals(0.0, (Double) list.getStateForNextSegment().getValue("Mass"));

        SegmentResults first = segment(0, 10, 20);
        SegmentResults second = segment(20, 30, 40);
        list.getSegmentResults().add(first);
        list.getSegmentResults().add(second);
        // Regeneration runs only when called here, after both segments are added; 0, 10, 20 and
        // 20, 30, 40 join into five states.
        list.regenerateEphemerisForOverallTrajectory();
        // The state shared by two segments that follow each other appears once, from the later one.
        assertEquals(List.of(0.0, 10.0, 20.0, 30.0, 40.0), seconds(list.getEphemerisForOverallTrajectory()));
        // The state at index 2, offset 20, is the second segment's object, not the first's.
        assertSame(second.getEphemerisForOverallTrajectory().get(0), list.getEphemerisForOverallTrajectory().get(2));
        // The next segment starts from the trajectory's last state, whose mass is 40.
        assertEquals(40.0, (Double) list.getStateForNextSegment().getValue("Mass"));

        // A segment that starts inside the trajectory cuts it there.
        list.getSegmentResults().add(segment(10, 15));
        list.regenerateEphemerisForOverallTrajectory();
        // The new segment starts at 10, so 20, 30 and 40 are dropped and the trajectory ends at
        // 15.
        assertEquals(List.of(0.0, 10.0, 15.0), seconds(list.getEphemerisForOverallTrajectory()));
        assertEquals(seconds(list.getEphemerisForOverallTrajectory()), seconds(list.getEntireComputedEphemeris()));

        // A segment that ended inside the trajectory before it contributes only its final state.
        SegmentResults overriding = segment(15, 12, 10);
        // Because of this flag, the states 15 and 12 are not appended; the trajectory is cut at
        // the segment's final date, 10.
        overriding.setOverrideSegmentListEphemeris(true);
        list.getSegmentResults().add(overriding);
        list.regenerateEphemerisForOverallTrajectory();
        assertEquals(List.of(0.0, 10.0), seconds(list.getEphemerisForOverallTrajectory()));
        // The next segment starts from the overriding segment's own last object, not from an
        // earlier state with the same date.
        assertSame(overriding.getEphemerisForOverallTrajectory().get(2), list.getStateForNextSegment());
        assertSame(overriding, list.getFinalSegmentResult());
    }

    @Test
    void ephemerisPointsAreInsertedInDateOrder()
    {
        SegmentResults results = new SegmentResults(null);
        // The dates arrive out of order, 0, 20, 10 and 10 again, and are sorted on insertion.
        results.addEphemerisPoint(stateAt(0));
        results.addEphemerisPoint(stateAt(20));
        results.addEphemerisPoint(stateAt(10));
        ITimeBasedState sameDate = stateAt(10);
        results.addEphemerisPoint(sameDate);
        assertEquals(List.of(0.0, 10.0, 10.0, 20.0), seconds(results.getEntireComputedEphemeris()));
        // A point whose date equals an existing one goes after it, so the later-added state at 10
        // sits at index 2.
        assertSame(sameDate, results.getEntireComputedEphemeris().get(2));
        // The lookup returns every index that holds the date, here both states at 10.
        assertEquals(List.of(1, 2), results.indexOfStateWithDateFromEntireComputedEphemeris(TimeConstants.J2000.addSeconds(10)));
        assertEquals(seconds(results.getEntireComputedEphemeris()), seconds(results.getEphemerisForOverallTrajectory()));
    }
}
