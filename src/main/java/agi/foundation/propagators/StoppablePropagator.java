package agi.foundation.propagators;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.stoppingconditions.StoppingCondition;
import agi.foundation.stoppingconditions.StoppingConditionEnabled;
import agi.foundation.stoppingconditions.StoppingConditionEvaluator;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Propagates a state in fixed steps, forward or backward, until a stopping condition is crossed,
 * or step by step. A subclass supplies the state after a step of a given length; from it the state
 * at any date within a step is found, which locates the crossings of the conditions.
 */
public abstract class StoppablePropagator extends Evaluator
{
    @Nonnull
    private final Duration m_step;
    private final List<StoppingConditionEvaluator> m_evaluators;
    private final List<StateElementAdapter> m_adapters;
    private EventHandler<StoppablePropagatorStepTakenArgs> m_stepTaken;
    private ITimeBasedState m_currentState;

    /**
     * Initializes a propagator.
     * @param group The group that the propagator belongs to.
     * @param step The length of a step; a positive duration.
     * @param evaluators The evaluators of the stopping conditions.
     * @param adapters The adapters that carry the elements of an initial state into this propagator's state.
     */
    protected StoppablePropagator(@Nonnull EvaluatorGroup group, @Nonnull Duration step, @Nonnull List<StoppingConditionEvaluator> evaluators,
                                  @Nonnull List<StateElementAdapter> adapters)
    {
        super(group);
        m_step = step;
        m_evaluators = evaluators;
        m_adapters = adapters;
    }

    /**
     * Initializes a copy of a propagator.
     */
    protected StoppablePropagator(@Nonnull StoppablePropagator existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_step = existingInstance.m_step;
        // The lists are copied before their references are updated, so the original propagator
        // keeps its own evaluators and adapters.
        m_evaluators = new ArrayList<StoppingConditionEvaluator>(existingInstance.m_evaluators);
        EvaluatorHelper.updateCollectionReferences(m_evaluators, context);
        m_adapters = new ArrayList<StateElementAdapter>(existingInstance.m_adapters);
        EvaluatorHelper.updateCollectionReferences(m_adapters, context);
        // A copy shares the step-taken handlers and the current state with the original.
        m_stepTaken = existingInstance.m_stepTaken;
        m_currentState = existingInstance.m_currentState;
    }

    /**
     * Gets the state from which this propagator starts when none is handed in, or {@code null}
     * when it has none.
     * @param sense The direction of the propagation.
     */
    public abstract ITimeBasedState getInitialState(@Nonnull IntegrationSense sense);

    /**
     * Propagates a state by a step no longer than this propagator's step: forward for a positive
     * step, backward for a negative one. The state handed in is not changed.
     */
    protected abstract ITimeBasedState propagate(@Nonnull ITimeBasedState state, @Nonnull Duration step);

    /**
     * Makes a copy of a state in this propagator's representation, before the adapters apply.
     */
    protected ITimeBasedState convertState(@Nonnull ITimeBasedState state)
    {
        // This clones with a fresh context, so propagating never changes the caller's state.
        return (ITimeBasedState) state.clone(new CopyContext());
    }

    /**
     * Gets the evaluators of the stopping conditions of this propagator.
     */
    public final List<StoppingConditionEvaluator> getStoppingConditionEvaluators()
    {
        return m_evaluators;
    }

    /**
     * Adds a handler of the event raised after each step.
     */
    public final void addStepTaken(EventHandler<StoppablePropagatorStepTakenArgs> value)
    {
        m_stepTaken = EventHandler.combine(m_stepTaken, value);
    }

    /**
     * Removes a handler of the event raised after each step.
     */
    public final void removeStepTaken(EventHandler<StoppablePropagatorStepTakenArgs> value)
    {
        m_stepTaken = EventHandler.remove(m_stepTaken, value);
    }

    /**
     * Starts this propagator at a state: a copy of it, with each element carried in by its adapter.
     */
    public final void initializePropagator(@Nonnull ITimeBasedState state)
    {
        // The adapters read from the handed-in state and write into the copy. They run in list
        // order, so a later adapter of the same element wins.
        m_currentState = convertState(state);
        for (final StateElementAdapter adapter : m_adapters)
        {
            adapter.modifyElementInState(state, m_currentState);
        }
    }

    /**
     * Gets the date of the current state.
     */
    public final JulianDate getCurrentDate()
    {
        // Before initializePropagator has run there is no current state, and this fails.
        return m_currentState.getCurrentDate();
    }

    /**
     * Takes one step from the current state, without checking the stopping conditions.
     * @param maximumStep The signed step to take, shortened to this propagator's step when longer;
     * negative to step backward.
     * @param raiseStepTaken Whether to raise the step-taken event.
     * @return The new current state.
     */
    public final ITimeBasedState takeStep(@Nonnull Duration maximumStep, boolean raiseStepTaken)
    {
        final double seconds = maximumStep.getTotalSeconds();
        // A longer step is cut to this propagator's step and keeps its sign. With a step of 60 s,
        // a maximum of -90 s becomes -60 s and 30 s stays 30 s. A zero maximum is kept, since its
        // signum is 0.
        final Duration step = Math.abs(seconds) <= m_step.getTotalSeconds() ? maximumStep : Duration.multiply(m_step, Math.signum(seconds));
        m_currentState = propagate(m_currentState, step);
        if (raiseStepTaken)
        {
            raiseStepTaken();
        }
        return m_currentState;
    }

    /**
     * Propagates from a state until an enabled stopping condition is crossed. After each step each
     * condition that is not disabled is checked; the earliest crossing of an enabled condition
     * becomes the final state, and the crossings of conditions that only find events, up to it,
     * are recorded.
     * @param initial The initial state, which is not changed.
     * @param toInitialize Further evaluators to check, besides this propagator's; may be {@code null}.
     * @param sense The direction of the propagation.
     * @param firstIteration Whether the evaluators start at this initial state; otherwise they keep
     * their start (the elapsed time of a duration condition, for instance, runs on).
     * @param outputSparsity Keeps every n-th state, plus the initial and the final state.
     * @param progress The caller's progress tracker; may be {@code null}. A propagation always runs to
     * a stopping condition: its callers honour cancellation between propagations.
     * @return The results.
     */
    public final StoppablePropagatorResults propagateUntilStop(@Nonnull ITimeBasedState initial, List<StoppingConditionEvaluator> toInitialize,
                                                               @Nonnull IntegrationSense sense, boolean firstIteration, int outputSparsity,
                                                               ITrackCalculationProgress progress)
    {
        initializePropagator(initial);
        // This works on a copy, so the extra evaluators never join m_evaluators. The contains
        // check drops duplicates.
        final List<StoppingConditionEvaluator> evaluators = new ArrayList<StoppingConditionEvaluator>(m_evaluators);
        if (toInitialize != null)
        {
            for (final StoppingConditionEvaluator evaluator : toInitialize)
            {
                if (!evaluators.contains(evaluator))
                {
                    evaluators.add(evaluator);
                }
            }
        }
        // Disabled conditions are removed after the merge, so disabled ones among toInitialize are
        // dropped too.
        evaluators.removeIf(evaluator -> evaluator.getEnabled() == StoppingConditionEnabled.DISABLED);
        if (firstIteration)
        {
            for (final StoppingConditionEvaluator evaluator : evaluators)
            {
                evaluator.initialize(m_currentState);
            }
        }

        final ArrayList<ITimeBasedState> states = new ArrayList<ITimeBasedState>();
        states.add(m_currentState);
        final Map<StoppingCondition, List<ITimeBasedState>> events = new LinkedHashMap<StoppingCondition, List<ITimeBasedState>>();
        // For a decreasing sense the step is negated. propagate takes a signed step.
        final Duration step = sense == IntegrationSense.INCREASING ? m_step : Duration.multiply(m_step, -1.0);
        StoppingConditionEvaluator stopper = null;
        // The only exit is a crossing of an enabled condition. Event-only conditions never end the
        // loop.
        for (int steps = 1; stopper == null; steps++)
        {
            final ITimeBasedState previous = m_currentState;
            final ITimeBasedState next = takeStep(step, false);
            // Every intermediate state is propagated from the start of the step, so its offset is
            // never longer than one step in the propagation's direction.
            final Function<JulianDate, ITimeBasedState> stateAt = date -> propagate(previous, date.subtract(previous.getCurrentDate()));
            final Map<StoppingConditionEvaluator, ITimeBasedState> found = new LinkedHashMap<StoppingConditionEvaluator, ITimeBasedState>();
            for (final StoppingConditionEvaluator evaluator : evaluators)
            {
                final ITimeBasedState crossing = evaluator.findCrossing(previous, next, stateAt);
                if (crossing == null)
                {
                    continue;
                }
                // Disabled conditions were removed above, so the remaining non-enabled ones only
                // record events.
                if (evaluator.getEnabled() != StoppingConditionEnabled.ENABLED)
                {
                    found.put(evaluator, crossing);
                }
                else if (stopper == null || isBefore(crossing, m_currentState, sense))
                {
                    stopper = evaluator;
                    m_currentState = crossing;
                }
            }
            for (final Map.Entry<StoppingConditionEvaluator, ITimeBasedState> entry : found.entrySet())
            {
                // Events after the stopping crossing are dropped; an event at the same date is
                // kept.
                if (!isBefore(m_currentState, entry.getValue(), sense))
                {
                    // Events are keyed by condition, so evaluators of the same condition share one
                    // list.
                    events.computeIfAbsent(entry.getKey().getIdentifier(), condition -> new ArrayList<ITimeBasedState>()).add(entry.getValue());
                }
            }
            // Raised on every step, after any stopping crossing has been applied, so the current
            // date may fall inside the step.
            raiseStepTaken();
            // Keeps the state after steps n, 2n, 3n…; with 3 that is steps 3, 6 and 9. An
            // outputSparsity of 0 throws when dividing.
            if (stopper == null && steps % outputSparsity == 0)
            {
                states.add(m_currentState);
            }
        }
        // This compares references, so the final state is not added twice when it is already the
        // last one in the list.
        if (states.get(states.size() - 1) != m_currentState)
        {
            states.add(m_currentState);
        }
        return new StoppablePropagatorResults(states, stopper == null ? null : stopper.getIdentifier(),
            stopper == null ? Double.NaN : stopper.evaluate(m_currentState), events);
    }

    private void raiseStepTaken()
    {
        if (m_stepTaken != null)
        {
            m_stepTaken.invoke(this, new StoppablePropagatorStepTakenArgs());
        }
    }

    private static boolean isBefore(@Nonnull ITimeBasedState state, @Nonnull ITimeBasedState other, @Nonnull IntegrationSense sense)
    {
        final int comparison = state.getCurrentDate().compareTo(other.getCurrentDate());
        // A strict comparison in the direction of the propagation: when decreasing, the later date
        // counts as before.
        return sense == IntegrationSense.INCREASING ? comparison < 0 : comparison > 0;
    }

    /**
     * A propagator is not thread-safe: it holds its current state.
     */
    @Override
    public boolean getIsThreadSafe()
    {
        return false;
    }
}
