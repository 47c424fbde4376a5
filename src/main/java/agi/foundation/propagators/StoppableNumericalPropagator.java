/*
 * Integrates the elements of a numerical definition in fixed steps so they can be run until a
 * stopping condition is crossed. The definition is the only setting added to the base; it is
 * copied, compared, hashed and enumerated alongside the stopping conditions. When a propagator is
 * made, the nested propagator takes the definition's step and, for each step, packs each element's
 * motion into arrays, takes four derivative evaluations at the start, middle and end dates, and
 * writes the weighted sum back into a copy of the state.
 */
package agi.foundation.propagators;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.stoppingconditions.StoppingConditionEvaluator;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A stoppable propagator that integrates the elements of a {@link NumericalPropagatorDefinition}
 * with a fixed-step fourth-order Runge-Kutta method; a step is shortened to land on a crossing or
 * on a requested date. Its states are {@link NumericalPropagatorState}s.
 */
public class StoppableNumericalPropagator extends StoppablePropagatorDefinition
{
    private NumericalPropagatorDefinition m_propagatorDefinition;

    /**
     * Initializes a propagator without a numerical definition.
     */
    public StoppableNumericalPropagator()
    {
    }

    /**
     * Initializes a copy of a propagator.
     */
    protected StoppableNumericalPropagator(@Nonnull StoppableNumericalPropagator existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The copy context decides whether the copy shares the existing definition or gets its own
        // copy.
        m_propagatorDefinition = context.updateReference(existingInstance.m_propagatorDefinition);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new StoppableNumericalPropagator(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // The cast is reached only after the base check has confirmed both objects are of the same
        // class, because the && stops at the first false operand.
        return super.checkForSameDefinition(other)
            && areSameDefinition(m_propagatorDefinition, ((StoppableNumericalPropagator) other).m_propagatorDefinition);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_propagatorDefinition));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_propagatorDefinition);
    }

    /**
     * Gets the definition of the numerical propagation.
     */
    public final NumericalPropagatorDefinition getPropagatorDefinition()
    {
        return m_propagatorDefinition;
    }

    /**
     * Sets the definition of the numerical propagation.
     */
    public final void setPropagatorDefinition(NumericalPropagatorDefinition value)
    {
        throwIfFrozen();
        m_propagatorDefinition = value;
    }

    @Override
    protected StoppablePropagator createStoppablePropagator(@Nonnull EvaluatorGroup group, @Nonnull List<StoppingConditionEvaluator> evaluators,
                                                            @Nonnull List<StateElementAdapter> adapters)
    {
        // The definition must be set by now, because the propagator's constructor reads its step.
        return new Propagator(group, m_propagatorDefinition, evaluators, adapters);
    }

    /**
     * Integrates the elements. The integrated quantities of an element are its value and the
     * derivatives of its initial motion; each is the derivative of the one before, and the
     * element's callback gives the derivative of the last. Other elements of the state are carried
     * along unchanged.
     */
    private static final class Propagator extends StoppablePropagator
    {
        private final NumericalPropagatorDefinition m_definition;

        Propagator(@Nonnull EvaluatorGroup group, @Nonnull NumericalPropagatorDefinition definition, @Nonnull List<StoppingConditionEvaluator> evaluators,
                   @Nonnull List<StateElementAdapter> adapters)
        {
            super(group, definition.getStep(), evaluators, adapters);
            m_definition = definition;
        }

        private Propagator(@Nonnull Propagator existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);
            m_definition = existingInstance.m_definition;
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Propagator(this, context);
        }

        @Override
        public ITimeBasedState getInitialState(@Nonnull IntegrationSense sense)
        {
            // The initial state comes from the definition for either sense of integration.
            return m_definition.createNumericalPropagatorState(getGroup());
        }

        @Override
        protected ITimeBasedState convertState(@Nonnull ITimeBasedState state)
        {
            // A numerical state is needed so that each step can build new states from it with
            // createState.
            return new NumericalPropagatorState(state);
        }

        @Override
        protected ITimeBasedState propagate(@Nonnull ITimeBasedState state, @Nonnull Duration step)
        {
            final JulianDate start = state.getCurrentDate();
            // The half-step date is used by both middle evaluations of the fourth-order method.
            final JulianDate middle = JulianDate.add(start, Duration.multiply(step, 0.5));
            final JulianDate end = JulianDate.add(start, step);
            // The step between the dates, which can differ from the step asked for by the rounding of the dates.
            final double h = end.subtract(start).getTotalSeconds();
            final Object[][] y = new Object[m_definition.getElements().size()][];
            for (int i = 0; i < y.length; i++)
            {
                final Motion1<Object> motion = state.getMotion(m_definition.getElements().get(i).getIdentification());
                // An element of order n has n + 1 quantities; an order of 2 gives value, first and
                // second derivative.
                y[i] = new Object[m_definition.getElements().get(i).getInitialMotion().getOrder() + 1];
                for (int j = 0; j < y[i].length; j++)
                {
                    // Only the quantities up to the element's order are integrated, even if the
                    // stored motion holds more.
                    y[i][j] = motion.get(j);
                }
            }
            final Object[][] k1 = derivatives(state, start, y);
            // k2 and k3 are both evaluated at the middle date, each from the previous slope over
            // half the step; with h = 60 s, k2 uses y + 30·k1.
            final Object[][] k2 = derivatives(state, middle, combine(y, h / 2.0, k1));
            final Object[][] k3 = derivatives(state, middle, combine(y, h / 2.0, k2));
            final Object[][] k4 = derivatives(state, end, combine(y, h, k3));
            // The slopes are weighted h/6, h/3, h/3, h/6; with h = 60 s that is 10, 20, 20 and 10
            // seconds.
            return createState(state, end, combine(combine(combine(combine(y, h / 6.0, k1), h / 3.0, k2), h / 3.0, k3), h / 6.0, k4));
        }

        private NumericalPropagatorState createState(@Nonnull ITimeBasedState state, @Nonnull JulianDate date, @Nonnull Object[][] y)
        {
            // Starting from a copy keeps the caller's state unchanged and carries over elements
            // that are not integrated.
            final NumericalPropagatorState result = new NumericalPropagatorState(state);
            result.setCurrentDate(date);
            for (int i = 0; i < y.length; i++)
            {
                // Each element's motion is replaced in the order of the definition's element list,
                // which matches the row order of y.
                result.modifyMotion(m_definition.getElements().get(i).getIdentification(), new Motion1<Object>(y[i]));
            }
            return result;
        }

        private Object[][] derivatives(@Nonnull ITimeBasedState state, @Nonnull JulianDate date, @Nonnull Object[][] y)
        {
            // The highest-derivative callbacks are evaluated against a trial state holding the
            // trial date and values, not the step's starting state.
            final NumericalPropagatorState current = createState(state, date, y);
            final Object[][] result = new Object[y.length][];
            for (int i = 0; i < y.length; i++)
            {
                final int count = y[i].length;
                result[i] = new Object[count];
                // Shifting the quantities down one place works because each quantity is the
                // derivative of the one before it; for three quantities, result gets y[1], y[2],
                // then the callback's value.
                System.arraycopy(y[i], 1, result[i], 0, count - 1);
                result[i][count - 1] = m_definition.getElements().get(i).getHighestDerivative().evaluate(current);
            }
            return result;
        }

        /**
         * Computes {@code y + h * k} for each quantity.
         */
        private static Object[][] combine(@Nonnull Object[][] y, double h, @Nonnull Object[][] k)
        {
            final Object[][] result = new Object[y.length][];
            for (int i = 0; i < y.length; i++)
            {
                result[i] = new Object[y[i].length];
                for (int j = 0; j < y[i].length; j++)
                {
                    // Each quantity is expected to be either a Cartesian or a Double, and its
                    // slope k is taken to have the same type, so both are added component-wise.
                    result[i][j] = y[i][j] instanceof Cartesian
                        ? Cartesian.add((Cartesian) y[i][j], Cartesian.multiply((Cartesian) k[i][j], h))
                        : (Object) ((Double) y[i][j] + h * (Double) k[i][j]);
                }
            }
            return result;
        }
    }
}
