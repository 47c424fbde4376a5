package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.propagators.StoppablePropagatorResults;
import agi.foundation.stoppingconditions.StoppingCondition;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Results of propagating a segment definition.
 */
public class SinglePropagateSegmentResults extends SegmentResults {
    /**
     * Kept in the given order; the copy constructor copies the list and remaps each element
     * through the copy context.
     */
    private List<StateElementAdapter> m_backwardsAdapters;
    private StoppingCondition m_conditionStoppedOn;
    private boolean m_stoppedOnMaximumDuration;
    private StoppablePropagatorResults m_stoppablePropagatorResults;

    /**
     * Initializes a new instance of the {@link SinglePropagateSegmentResults} class.
     * @param segment The segment being propagated.
     * @param initialState The state before propagating the segment.
     * @param configuration The configuration for segment propagation.
     * @param propagatorResults The propagator results.
     * @param stoppedOnMaximumDuration Indicates whether this segment propagated
     * its full maximum duration.
     * @param backwardsAdapters The set of backwards adapters to use when propagating backwards.
     */
    public SinglePropagateSegmentResults(@Nonnull SegmentPropagator segment, ITimeBasedState initialState, PropagateSegmentConfiguration configuration, StoppablePropagatorResults propagatorResults, boolean stoppedOnMaximumDuration, List<StateElementAdapter> backwardsAdapters) {
        // The segment propagation license is checked on every construction, including construction
        // by propagators.
        super(segment);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        setInitialState(initialState);
        setConfiguration(configuration);
        m_stoppablePropagatorResults = propagatorResults;
        m_stoppedOnMaximumDuration = stoppedOnMaximumDuration;
        m_backwardsAdapters = backwardsAdapters;
        // Taken from the propagator results once at construction; setConditionStoppedOn can
        // replace it later without changing those results.
        m_conditionStoppedOn = propagatorResults.getConditionStoppedOn();
    }

    /**
     * Initializes a new instance of this class from another.
     * @param value The other instance.
     * @param context The context to use when copying.
     */
    protected SinglePropagateSegmentResults(@Nonnull SinglePropagateSegmentResults value, @Nonnull CopyContext context) {
        super(value, context);

        // A null list stays null; otherwise a new list is made so the copy's remapped adapters do
        // not change the source's list.
        m_backwardsAdapters = value.m_backwardsAdapters == null ? null : new ArrayList<StateElementAdapter>(value.m_backwardsAdapters);
        EvaluatorHelper.updateCollectionReferences(m_backwardsAdapters, context);

        // The stopping condition is shared, not remapped, so a copy still refers to the source's
        // condition definition.
        m_conditionStoppedOn = value.m_conditionStoppedOn;
        m_stoppablePropagatorResults = context.updateReference(value.getStoppablePropagatorResults());
        m_stoppedOnMaximumDuration = value.getStoppedOnMaximumDuration();
    }

    /*
     * (non-Javadoc)
     * @see SegmentResults#clone(CopyContext)
     */
    public Object clone(CopyContext context) {
        return new SinglePropagateSegmentResults(this, context);
    }

    /**
     * Gets the stopping condition that caused propagation to stop.
     *
     */
    public final StoppingCondition getConditionStoppedOn() {
        return m_conditionStoppedOn;
    }

    /**
     * Sets the stopping condition that caused propagation to stop.
     *
     * @param conditionStoppedOn The stopping condition.
     */
    public final void setConditionStoppedOn(StoppingCondition conditionStoppedOn) {
        m_conditionStoppedOn = conditionStoppedOn;
    }

    /**
     * Gets the value that caused propagation to stop.
     *
     */
    public final double getValueOfStoppingCondition() {
        // Reads the current propagator results on each call; the value can differ from
        // getConditionStoppedOn after that condition is replaced.
        return getStoppablePropagatorResults().getValueOfConditionThatStopped();
    }

    /**
     * Gets an ordered list of state element adapters that may be used to propagate
     * the final state backwards to the initial state.
     *
     */
    public final List<StateElementAdapter> getBackwardsAdapters() {
        return m_backwardsAdapters;
    }

    /**
     * Gets a value indicating whether this segment propagated its full maximum duration.
     *
     */
    public final boolean getStoppedOnMaximumDuration() {
        return m_stoppedOnMaximumDuration;
    }

    /**
     * Gets the underlying stoppable propagator results.
     *
     */
    public final StoppablePropagatorResults getStoppablePropagatorResults() {
        return m_stoppablePropagatorResults;
    }
}
