/*
 * Checks stoppable propagators that stop on a duration stopping condition. A numerical propagator
 * integrates two equations with known solutions, once forward and once backward. It must stop on
 * that condition at the duration, with a state count and a final state that match the closed
 * forms. A constant-state propagator must advance by its step, end exactly on the stop time and
 * leave the state unchanged.
 */
package agi.foundation.propagators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.stoppingconditions.DurationStoppingCondition;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;

import java.util.List;

import org.junit.jupiter.api.Test;

public class StoppablePropagatorTest
{
    private static final JulianDate EPOCH = TimeConstants.J2000;

    @Test
    public void numericalPropagationStopsAtTheDurationWithTheKnownState()
    {
        // x'' = -x from x = 1, x' = 0 gives x = cos t; r'' = (0, 0, -10) gives a parabola.
        final NumericalPropagatorDefinition equations = new NumericalPropagatorDefinition(EPOCH, Duration.fromSeconds(0.01));
        equations.addElement(new NumericalPropagatorElement<Double>("x", new Motion1<Double>(1.0, 0.0), state -> -state.<Double>getValue("x")));
        equations.addElement(new NumericalPropagatorElement<Cartesian>("r", new Motion1<Cartesian>(new Cartesian(1, 2, 3), new Cartesian(4, 5, 6)),
            state -> new Cartesian(0, 0, -10)));
        // Each sign gets a new definition over the same equations. The integration sense follows
        // the sign of the duration.
        for (final double t : new double[] { 2.345, -2.345 })
        {
            final StoppableNumericalPropagator definition = new StoppableNumericalPropagator();
            definition.setPropagatorDefinition(equations);
            final DurationStoppingCondition condition = new DurationStoppingCondition(Duration.fromSeconds(t));
            definition.getStoppingConditions().add(condition);
            final StoppablePropagator propagator = definition.getStoppablePropagator(new EvaluatorGroup());
            final IntegrationSense sense = t > 0 ? IntegrationSense.INCREASING : IntegrationSense.DECREASING;

            // The starting state comes from the propagator for that sense, so it holds the initial
            // values of both elements.
            final StoppablePropagatorResults results = propagator.propagateUntilStop(propagator.getInitialState(sense), null, sense, true, 1, null);

            assertSame(condition, results.getConditionStoppedOn());
            final double end = results.getFinalDate().subtract(EPOCH).getTotalSeconds();
            assertEquals(t, end, 1e-8);
            final List<ITimeBasedState> states = results.getPropagatedStates();
            // 2.345 s at 0.01 s per step gives 234 full steps to 2.34 s and one last 0.005 s step.
            // Adding the initial state, that makes 1 + 234 + 1 = 236 states in either direction.
            assertEquals(236, states.size());
            final Motion1<Double> x = states.get(states.size() - 1).getMotion("x");
            // x = cos t and x' = −sin t. For t = −2.345 the value is the same as forward and the
            // derivative changes sign.
            assertEquals(Math.cos(end), x.getValue(), 1e-9);
            assertEquals(-Math.sin(end), x.getFirstDerivative(), 1e-9);
            final Motion1<Cartesian> r = states.get(states.size() - 1).getMotion("r");
            // Constant acceleration (0, 0, −10) gives r = r0 + v0 t − 5t² in z only, and v = v0 −
            // 10t in z.
            assertEquals(0.0, Cartesian.subtract(new Cartesian(1 + 4 * end, 2 + 5 * end, 3 + 6 * end - 5 * end * end), r.getValue()).getMagnitude(), 1e-9);
            assertEquals(0.0, Cartesian.subtract(new Cartesian(4, 5, 6 - 10 * end), r.getFirstDerivative()).getMagnitude(), 1e-9);
        }
    }

    @Test
    public void constantStatePropagatorKeepsTheState()
    {
        final ConstantStateStoppablePropagator definition = new ConstantStateStoppablePropagator();
        definition.setStep(Duration.fromSeconds(3.0));
        definition.getStoppingConditions().add(new DurationStoppingCondition(Duration.fromSeconds(10.0)));
        // Built by hand with one element, m, and passed as the starting state.
        final NumericalPropagatorState initial = new NumericalPropagatorState(EPOCH);
        initial.modifyMotion("m", new Motion1<Double>(5.0, -1.0));

        final StoppablePropagatorResults results = definition.getStoppablePropagator(new EvaluatorGroup())
            .propagateUntilStop(initial, null, IntegrationSense.INCREASING, true, 1, null);

        // Steps of 3 s give states at 0, 3, 6 and 9 s. A shorter 1 s step then ends exactly on the
        // 10 s condition.
        final double[] seconds = { 0.0, 3.0, 6.0, 9.0, 10.0 };
        assertEquals(seconds.length, results.getPropagatedStates().size());
        for (int i = 0; i < seconds.length; i++)
        {
            final ITimeBasedState state = results.getPropagatedStates().get(i);
            assertEquals(seconds[i], state.getCurrentDate().subtract(EPOCH).getTotalSeconds(), 1e-8);
            // Both the value 5 and the derivative −1 must be unchanged at every state, so the
            // derivative is never applied to the value.
            assertEquals(new Motion1<Double>(5.0, -1.0), state.getMotion("m"));
        }
    }
}
