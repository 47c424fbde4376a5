package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.stoppingconditions.StoppingCondition;
import agi.foundation.stoppingconditions.StoppingConditionEnabled;
import agi.foundation.stoppingconditions.StoppingConditionEvaluator;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Ending that adds its own conditions to the segment's stopping conditions and enables them only
 * during the final propagation.
 */
public class FollowSegmentEndsWithStoppingConditions extends FollowSegmentEnding
{
    /**
     * Initializes a new instance of the {@link FollowSegmentEndsWithStoppingConditions} class where the input
     * stopping conditions that determine the ending state will be placed into the
     * {@link FollowSegment#getStoppingConditions} collection prior to the final propagation.
     *
     */
    public FollowSegmentEndsWithStoppingConditions(StoppingCondition...conditions)
    {
        // A null or empty argument leaves the list empty; getPropagator then refuses to build a
        // propagator until conditions are added.
        if(conditions != null && conditions.length != 0)
            this.getConditions().addAll(ArrayHelper.<StoppingCondition>arrayAsList(conditions));
    }

    /**
     * Initializes a new instance of the {@link FollowSegmentEndsWithStoppingConditions} class by copying an existing
     * instance.
     */
    protected FollowSegmentEndsWithStoppingConditions(@Nonnull FollowSegmentEndsWithStoppingConditions existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);

        // Copied into a new list so the copy's list is independent of the original's.
        m_conditions = new ArrayList<StoppingCondition>(existingInstance.m_conditions);
        EvaluatorHelper.<StoppingCondition>updateCollectionReferences(m_conditions, context);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new FollowSegmentEndsWithStoppingConditions(this, context);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        FollowSegmentEndsWithStoppingConditions otherEnding = other instanceof FollowSegmentEndsWithStoppingConditions ? (FollowSegmentEndsWithStoppingConditions)other : null;
        // Conditions are compared in order, and the typed overload below excludes subclasses.
        return otherEnding != null && collectionItemsAreSameDefinition(m_conditions, otherEnding.m_conditions) && this.checkForSameDefinition(otherEnding);
    }

    protected boolean checkForSameDefinition(FollowSegmentEndsWithStoppingConditions other)
    {
        return other != null && other.getClass() == FollowSegmentEndsWithStoppingConditions.class;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(82187395, super.computeCurrentDefinitionHashCode(), getCollectionHashCode(m_conditions));
    }

    /**
     * Enumerates the IEvaluator objects on which this object depends..
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateCollection(m_conditions);
    }

    /**
     * Gets the stopping conditions that are used to end the segment.
     */
    public final ArrayList<StoppingCondition> getConditions()
    {
        // The live list is returned; edits change this definition directly.
        return m_conditions;
    }

    /**
     * Gets a {@link FollowSegmentEndingPropagator} that ends on a stopping condition set on the FollowSegment.
     *
     * @param segment The {@link FollowSegment} to which this definition is being applied.
     * @param group The group of evaluators used to hold the {@link FollowSegmentEndingPropagator}.
     * @return A {@link FollowSegmentEndingPropagator} that ends on the stopping condition set on the FollowSegment.
     * @exception java.lang.IllegalArgumentException {@code segment} is {@code null}.
     * @exception java.lang.IllegalArgumentException {@code group} is {@code null}.
     */
    @Override
    public FollowSegmentEndingPropagator getPropagator(FollowSegment segment, EvaluatorGroup group)
    {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        if (segment == null) {
            throw new ArgumentNullException("segment");
        }
        // An empty list would give an ending that never stops, so it is rejected here.
        if (this.getConditions().size() == 0) {
            throw new PropertyInvalidException("Conditions", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        return new FollowSegmentEndsWithStoppingConditions.EndOnStoppingConditionsPropagator(this, group, segment);
    }

    private ArrayList<StoppingCondition> m_conditions = new ArrayList<StoppingCondition>();

    private static final class EndOnStoppingConditionsPropagator extends FollowSegmentEndingPropagator
    {
        /**
         * Every propagator built adds the owner's conditions to the segment's stopping list again;
         * calling getPropagator twice on one segment adds them twice.
         */
        public EndOnStoppingConditionsPropagator(@Nonnull FollowSegmentEndsWithStoppingConditions owner, @Nonnull EvaluatorGroup group, @Nonnull FollowSegment segment)
        {
            m_conditions = new ArrayList<StoppingConditionEvaluator>();
            for (StoppingCondition condition : owner.getConditions()) {
                // We want the stopping conditions in the followSegment stopping conditions list to be the same as the ones set for propagation.
                segment.getStoppingConditions().add(condition);
                final StoppingConditionEvaluator evaluator = condition.getEvaluator(group);
                // Starts disabled so the conditions don't fire while other segments are
                // propagated; they are enabled only inside propagateToFinalState.
                evaluator.setEnabled(StoppingConditionEnabled.DISABLED);
                m_conditions.add(evaluator);
            }

            // Set once and never cleared, so conditions are re-initialized from the initial state
            // on every propagation.
            m_initializeStoppingConditions = true;
        }

        /**
         * Initializes a new instance of the {@link FollowSegmentEndsWithStoppingConditions.EndOnStoppingConditionsPropagator} class by copying an existing
         * instance.
         */
        private EndOnStoppingConditionsPropagator(@Nonnull FollowSegmentEndsWithStoppingConditions.EndOnStoppingConditionsPropagator existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);

            m_conditions = new ArrayList<StoppingConditionEvaluator>(existingInstance.m_conditions);
            EvaluatorHelper.<StoppingConditionEvaluator>updateCollectionReferences(m_conditions, context);
            m_initializeStoppingConditions = existingInstance.m_initializeStoppingConditions;
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new FollowSegmentEndsWithStoppingConditions.EndOnStoppingConditionsPropagator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            if (disposing) {
                EvaluatorHelper.<StoppingConditionEvaluator>dispose(m_conditions);
            }
        }

        @Override
        public boolean getIsThreadSafe()
        {
            // Mutates the enabled flag of shared evaluators, so each thread needs its own copy.
            return false;
        }

        @Override
        public SegmentResults propagateToFinalState(@Nonnull SegmentPropagator segmentPropagator, SegmentListResults previousSegmentResults, PropagateSegmentConfiguration propagateSegmentConfiguration, ITimeBasedState initialState, @Nonnull IntegrationSense integrationSense)
        {
            for (final StoppingConditionEvaluator condition : m_conditions) {
                condition.setEnabled(StoppingConditionEnabled.ENABLED);
                if (m_initializeStoppingConditions) {
                    // Initialized from the new initial state so threshold-crossing checks start
                    // from this run and not an earlier one.
                    condition.initialize(initialState);
                }
            }

            PropagateSegmentResults results;
            try {
                results = (PropagateSegmentResults) segmentPropagator.propagate(previousSegmentResults, propagateSegmentConfiguration, null);
            } finally {
                // Conditions are disabled again after propagation, also when it throws.
                for (final StoppingConditionEvaluator condition : m_conditions) {
                    condition.setEnabled(StoppingConditionEnabled.DISABLED);
                }
            }

            return results;
        }

        private boolean m_initializeStoppingConditions;
        private ArrayList<StoppingConditionEvaluator> m_conditions;
    }
}
