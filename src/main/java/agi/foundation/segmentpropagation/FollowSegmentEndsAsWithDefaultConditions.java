package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.IntegrationSense;

import javax.annotation.Nonnull;

/**
 * Ending that adds no conditions of its own: the segment stops on whatever stopping conditions it
 * already has.
 */
public final class FollowSegmentEndsAsWithDefaultConditions extends FollowSegmentEnding
{
    /**
     * Initializes a new instance of the {@link FollowSegmentEndsAsWithDefaultConditions} class.
     */
    public FollowSegmentEndsAsWithDefaultConditions()
    {
    }

    /**
     * Initializes a new instance of the {@link FollowSegmentEndsAsWithDefaultConditions} class by copying an existing
     * instance.
     */
    private FollowSegmentEndsAsWithDefaultConditions(@Nonnull FollowSegmentEndsAsWithDefaultConditions existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);

    }

    @Override
    public Object clone(CopyContext context)
    {
        return new FollowSegmentEndsAsWithDefaultConditions(this, context);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        FollowSegmentEndsAsWithDefaultConditions otherEnding = other instanceof FollowSegmentEndsAsWithDefaultConditions ? (FollowSegmentEndsAsWithDefaultConditions)other : null;
        // Holds no state, so any two instances are the same definition.
        return otherEnding != null;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(82587395, super.computeCurrentDefinitionHashCode());
    }

    /**
     * Returns an ending propagator that ends on whatever condition is set on the follow segment.
     *
     * @param segment The {@link FollowSegment} to which this definition is being applied.
     * @param group The group of evaluators used to hold the {@link FollowSegmentEndingPropagator}.
     * @return The {@link FollowSegmentEndingPropagator} that was created.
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

        // Stateless, so a fresh instance per call is enough and nothing is taken from segment or
        // group.
        return new FollowSegmentEndsAsWithDefaultConditions.EndOnDefaultPropagator();
    }

    private static final class EndOnDefaultPropagator extends FollowSegmentEndingPropagator
    {
        /**
         * Initializes a new instance of the {@link FollowSegmentEndsAsWithDefaultConditions.EndOnDefaultPropagator} class.
         */
        public EndOnDefaultPropagator()
        {
        }

        /**
         * Initializes a new instance of the {@link FollowSegmentEndsAsWithDefaultConditions.EndOnDefaultPropagator} class by copying an existing
         * instance.
         */
        private EndOnDefaultPropagator(@Nonnull FollowSegmentEndsAsWithDefaultConditions.EndOnDefaultPropagator existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);

        }

        @Override
        public Object clone(CopyContext context)
        {
            return new FollowSegmentEndsAsWithDefaultConditions.EndOnDefaultPropagator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
        }

        @Override
        public boolean getIsThreadSafe()
        {
            // Stateless, so it can be shared across threads.
            return true;
        }

        @Override
        public SegmentResults propagateToFinalState(SegmentPropagator segmentPropagator, SegmentListResults previousSegmentResults, PropagateSegmentConfiguration propagateSegmentConfiguration, ITimeBasedState initialState, @Nonnull IntegrationSense integrationSense)
        {
            // The initial state and direction are unused; the state already sits in the
            // configuration as its default initial state.
            return segmentPropagator.propagate(previousSegmentResults, propagateSegmentConfiguration, null);
        }
    }
}
