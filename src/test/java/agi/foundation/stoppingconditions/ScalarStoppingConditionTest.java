/*
 * Tests that a stoppable numerical propagator stops on the threshold crossing of an active scalar
 * condition, and only records the crossing of a condition set to find events. Both conditions
 * watch the same value, x, read through the nested StateValue scalar from the propagation state
 * parameter's current state. Propagation runs forward from J2000 in 0.1 s steps. It stops at pi /
 * 3 on the 0.5 crossing, with one recorded event at acos(0.8) for the 0.8 crossing.
 */
package agi.foundation.stoppingconditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.NumericalPropagatorElement;
import agi.foundation.propagators.StoppableNumericalPropagator;
import agi.foundation.propagators.StoppablePropagator;
import agi.foundation.propagators.StoppablePropagatorResults;
import agi.foundation.propagators.advanced.PropagationStateParameter;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ScalarStoppingConditionTest
{
    @Test
    public void stopsOnTheCrossingWhileAnEventOnlyConditionDoesNot()
    {
        // x = cos t falls through 0.8 at acos(0.8) and through 0.5 at pi / 3.
        final NumericalPropagatorDefinition oscillator = new NumericalPropagatorDefinition(TimeConstants.J2000, Duration.fromSeconds(0.1));
        // The element starts at value 1 with rate 0, and its function returns -x, giving the
        // cosine motion in the comment above.
        oscillator.addElement(new NumericalPropagatorElement<Double>("x", new Motion1<Double>(1.0, 0.0), state -> -state.<Double>getValue("x")));
        final StoppableNumericalPropagator definition = new StoppableNumericalPropagator();
        definition.setPropagatorDefinition(oscillator);
        // The crossing must be decreasing and found within 1e-9; cos t falls through 0.8 at about
        // 0.6435 s.
        final ScalarStoppingCondition event = new ScalarStoppingCondition(new StateValue("x"), 0.8, 1e-9, StopType.THRESHOLD_DECREASING);
        // In this mode the crossing is recorded in the events but does not end propagation.
        event.setEnabled(StoppingConditionEnabled.DISABLED_BUT_STILL_FIND_EVENTS);
        final ScalarStoppingCondition stop = new ScalarStoppingCondition(new StateValue("x"), 0.5, 1e-9, StopType.THRESHOLD_DECREASING);
        definition.getStoppingConditions().add(event);
        definition.getStoppingConditions().add(stop);
        // Both conditions must be in the list before the propagator is built from the definition.
        final StoppablePropagator propagator = definition.getStoppablePropagator(new EvaluatorGroup());

        final StoppablePropagatorResults results = propagator.propagateUntilStop(propagator.getInitialState(IntegrationSense.INCREASING), null,
            IntegrationSense.INCREASING, true, 1, null);

        // The run passes the 0.8 crossing at about 0.6435 s and stops on the 0.5 crossing at about
        // 1.0472 s.
        assertSame(stop, results.getConditionStoppedOn());
        assertEquals(0.5, results.getValueOfConditionThatStopped(), 1e-9);
        // The last propagated state is the refined crossing, not the end of a full 0.1 s step.
        final ITimeBasedState last = results.getPropagatedStates().get(results.getPropagatedStates().size() - 1);
        assertEquals(0.5, last.<Double>getValue("x"), 1e-9);
        assertEquals(Math.PI / 3, results.getFinalDate().subtract(TimeConstants.J2000).getTotalSeconds(), 1e-5);
        // Events are keyed by condition object; there is one because x falls through 0.8 only once
        // before the stop.
        final List<ITimeBasedState> events = results.getEvents().get(event);
        assertEquals(1, events.size());
        assertEquals(0.8, events.get(0).<Double>getValue("x"), 1e-9);
        assertEquals(Math.acos(0.8), events.get(0).getCurrentDate().subtract(TimeConstants.J2000).getTotalSeconds(), 1e-5);
    }

    /**
     * The value of an element of the propagated state, read through the propagation state parameter.
     */
    private static final class StateValue extends Scalar
    {
        /**
         * The name of the element read from the propagated state.
         */
        private final String m_element;

        StateValue(String element)
        {
            m_element = element;
        }

        @Override
        public Object clone(CopyContext context)
        {
            // Returns the same instance; its only field is a final String.
            return this;
        }

        @Override
        protected boolean checkForSameDefinition(DefinitionalObject other)
        {
            // Identity comparison, so two instances naming the same element are not the same
            // definition.
            return other == this;
        }

        @Override
        public ScalarEvaluator getEvaluator(EvaluatorGroup group)
        {
            return new ScalarEvaluator(group)
            {
                @Override
                public Motion1<Double> evaluate(JulianDate date, int order)
                {
                    // The date and order are ignored, and the motion carries only the value, read
                    // from the default parameter's current state.
                    return new Motion1<Double>(PropagationStateParameter.getDefaultInstance().getValue().getState().<Double>getValue(m_element));
                }

                @Override
                public Object clone(CopyContext context)
                {
                    return this;
                }

                @Override
                public boolean getIsThreadSafe()
                {
                    // Reports not thread-safe, since it reads a shared default parameter instance.
                    return false;
                }
            };
        }
    }
}
