package agi.foundation.stoppingconditions;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Evaluates a {@link StoppingCondition} during a propagation. After each step the propagator asks
 * {@link #findCrossing} whether the condition's function crossed its threshold between the
 * previous and the current state, and where.
 */
public abstract class StoppingConditionEvaluator extends Evaluator
{
    /**
     * This caps the refinement steps. When the cap is reached, the last bracket end on the far
     * side is returned even if it is outside the tolerance.
     */
    private static final int s_maximumIterations = 100;
    /**
     * The search also stops once the bracket is narrower than this many seconds, even if the
     * function is not yet within the tolerance.
     */
    private static final double s_smallestIntervalInSeconds = 1e-9;

    private final StoppingCondition m_identifier;
    private final StopType m_stopType;
    private final double m_tolerance;
    private StoppingConditionEnabled m_enabled;

    /**
     * Initializes an evaluator, which starts with the enabled state and stop type of its condition.
     * @param group The group that the evaluator belongs to.
     * @param identifier The condition that this evaluator evaluates.
     * @param tolerance How close to its threshold the function must be at a crossing that is found.
     */
    protected StoppingConditionEvaluator(@Nonnull EvaluatorGroup group, @Nonnull StoppingCondition identifier, double tolerance)
    {
        super(group);
        m_identifier = identifier;
        // The stop type is fixed here, so later changes to the condition do not reach this
        // evaluator.
        m_stopType = identifier.getTypeOfStoppingCondition();
        m_enabled = identifier.getEnabled();
        m_tolerance = tolerance;
    }

    /**
     * Initializes a copy of an evaluator.
     */
    protected StoppingConditionEvaluator(@Nonnull StoppingConditionEvaluator existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_identifier = existingInstance.m_identifier;
        m_stopType = existingInstance.m_stopType;
        m_enabled = existingInstance.m_enabled;
        m_tolerance = existingInstance.m_tolerance;
    }

    /**
     * Gets the condition that this evaluator evaluates.
     */
    public final StoppingCondition getIdentifier()
    {
        return m_identifier;
    }

    /**
     * Gets whether this evaluator stops a propagation.
     */
    public final StoppingConditionEnabled getEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets whether this evaluator stops a propagation.
     */
    public final void setEnabled(StoppingConditionEnabled value)
    {
        m_enabled = value;
    }

    /**
     * Starts the condition at the initial state of a propagation; a function measured from the
     * start, such as an elapsed time, is measured from this state from now on.
     */
    public void initialize(@Nonnull ITimeBasedState initialState)
    {
    }

    /**
     * Evaluates the function of the condition at a state.
     */
    public abstract double evaluate(@Nonnull ITimeBasedState state);

    /**
     * Gets the current threshold of the condition, in the units of its function.
     */
    protected abstract double getThreshold();

    /**
     * Finds where the function crossed its threshold, in the direction of the stop type, between
     * two consecutive states. The crossing is searched by regula falsi (Illinois variant) on the
     * date, bracketed by the two states, until the function is within the tolerance of the
     * threshold; the state returned lies on the far side of the threshold (or on it), so that a
     * propagation restarted from it does not find the same crossing again.
     * @param previous The state before the step.
     * @param current The state after the step.
     * @param stateAt Gives the state at a date between the two.
     * @return The state at the crossing, or {@code null} when the function did not cross.
     */
    public final ITimeBasedState findCrossing(@Nonnull ITimeBasedState previous, @Nonnull ITimeBasedState current,
                                              @Nonnull Function<JulianDate, ITimeBasedState> stateAt)
    {
        final double threshold = getThreshold();
        // Both ends are measured against the one threshold read above, so the bracket stays
        // consistent during the search.
        double before = evaluate(previous) - threshold;
        double after = evaluate(current) - threshold;
        // A value exactly on the threshold can end a crossing but cannot start one. If a
        // propagation restarts on the threshold, it does not stop again at once.
        final boolean increasing = before < 0.0 && after >= 0.0;
        final boolean decreasing = before > 0.0 && after <= 0.0;
        // ANY_THRESHOLD takes either direction. This test must cover every StopType value.
        if (!(m_stopType == StopType.THRESHOLD_INCREASING ? increasing : m_stopType == StopType.THRESHOLD_DECREASING ? decreasing : increasing || decreasing))
        {
            return null;
        }
        final JulianDate start = previous.getCurrentDate();
        double a = 0.0;
        // The search works in seconds from the previous date. a is 0 and b is the length of the
        // step, for example 100 for a step of 100 s.
        double b = current.getCurrentDate().subtract(start).getTotalSeconds();
        // Keeps the true value at b for the tolerance test, because the Illinois step halves
        // after.
        double valueAtB = after;
        // Starts at the current state, which is on the far side. The result only moves to states
        // on that side or on the threshold.
        ITimeBasedState result = current;
        int lastMoved = 0;
        // If the step already ends within the tolerance, the loop does not run and the current
        // state is returned.
        for (int i = 0; i < s_maximumIterations && Math.abs(valueAtB) > m_tolerance && Math.abs(b - a) > s_smallestIntervalInSeconds; i++)
        {
            // This is the secant point between (a, before) and (b, after). For example, a = 0, b =
            // 100, before = -2 and after = 3 give c = (0 + 200) / 5 = 40.
            final double c = (a * after - b * before) / (after - before);
            final ITimeBasedState state = stateAt.apply(start.addSeconds(c));
            final double value = evaluate(state) - threshold;
            // A value exactly on the threshold replaces the far end, so the result can lie on the
            // threshold but never on the near side.
            if (value == 0.0 || Math.signum(value) == Math.signum(after))
            {
                b = c;
                after = value;
                valueAtB = value;
                result = state;
                if (lastMoved == 1)
                {
                    // This is the Illinois step. When the same end moves twice in a row, the
                    // stored value at the other end is halved. That pulls the next point toward
                    // the end that is not moving and avoids the slow one-sided convergence of
                    // plain regula falsi.
                    before /= 2.0;
                }
                lastMoved = 1;
            }
            else
            {
                a = c;
                before = value;
                if (lastMoved == -1)
                {
                    after /= 2.0;
                }
                lastMoved = -1;
            }
        }
        return result;
    }

    /**
     * An evaluator is not thread-safe: its enabled state and its start change.
     */
    @Override
    public boolean getIsThreadSafe()
    {
        return false;
    }
}
