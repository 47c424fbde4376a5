package agi.foundation.segmentpropagation;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Changes the enabled state of a return segment
 *
 */
public class ChangeReturnSegmentOperator extends TargetedSegmentListOperator
{
    /**
     * Creates a new instance of this
     * {@link ChangeReturnSegmentOperator} class.
     */
    public ChangeReturnSegmentOperator()
    {
    }

    /**
     * Creates a new instance of this
     * {@link ChangeReturnSegmentOperator} class.
     */
    public ChangeReturnSegmentOperator(
        agi.foundation.segmentpropagation.ReturnSegment segment,
        @Nonnull agi.foundation.segmentpropagation.ReturnSegmentBehavior behavior)
    {
        m_segment = segment;
        m_behavior = behavior;
    }

    protected ChangeReturnSegmentOperator(
        @Nonnull ChangeReturnSegmentOperator source,
        @Nonnull agi.foundation.infrastructure.CopyContext context)
    {
        super(source, context);
        m_segment = context.updateReference(source.m_segment);
        // The behavior is copied by reference, not remapped through the context.
        m_behavior = source.m_behavior;
    }

    /**
     * Creates a copy of this instance of the
     * {@link ChangeReturnSegmentOperator} class.
     *
     * @param context The CopyContext (cache) to use during the cloning
     *                operation.
     * @return The cloned object.
     */
    @Override
    public Object clone(agi.foundation.infrastructure.CopyContext context)
    {
        return new ChangeReturnSegmentOperator(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(TargetedSegmentListOperator otherObject)
    {
        ChangeReturnSegmentOperator otherOperator = otherObject instanceof ChangeReturnSegmentOperator ? (ChangeReturnSegmentOperator)otherObject : null;
        // The behavior takes part in equality and in the hash, but is not enumerated as a
        // dependency.
        return otherOperator != null && areSameDefinition(m_segment, otherOperator.m_segment) && areSameDefinition(m_behavior, otherOperator.m_behavior) && checkForSameDefinition(otherOperator);
    }

    protected boolean checkForSameDefinition(ChangeReturnSegmentOperator otherOperator)
    {
        return otherOperator != null && otherOperator.getClass() == ChangeReturnSegmentOperator.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return agi.foundation.infrastructure.HashCode.combine(463897233, super.computeCurrentDefinitionHashCode(), agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_segment), agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_behavior));
    }

    @Override
    public void enumerateDependencies(agi.foundation.infrastructure.DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_segment);
    }

    /**
     * Gets the return segment.
     */
    public final agi.foundation.segmentpropagation.ReturnSegment getReturnSegment()
    {
        return m_segment;
    }

    public final void setReturnSegment(agi.foundation.segmentpropagation.ReturnSegment segment)
    {
        throwIfFrozen();
        m_segment = segment;
    }
    private agi.foundation.segmentpropagation.ReturnSegment m_segment;

    /**
     * Gets the desired enable state of the return segment.
     */
    @Nonnull
    public final agi.foundation.segmentpropagation.ReturnSegmentBehavior getReturnSegmentEnabled()
    {
        return m_behavior;
    }

    public final void setReturnSegmentEnabled(@Nonnull agi.foundation.segmentpropagation.ReturnSegmentBehavior behavior)
    {
        throwIfFrozen();
        m_behavior = behavior;
    }

    @Nonnull
    private agi.foundation.segmentpropagation.ReturnSegmentBehavior m_behavior = agi.foundation.segmentpropagation.ReturnSegmentBehavior.getDefault();

    /**
     * Retrieves an evaluator for this {@link TargetedSegmentListOperator}.
     *
     * @param group Group to which the new evaluator will belong.
     * @return An evaluator for this {@link TargetedSegmentListOperator}
     *         definition.
     */
    @Override
    public agi.foundation.segmentpropagation.TargetedSegmentListOperatorEvaluator getOperatorEvaluator(@Nonnull agi.foundation.EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // Only the segment is checked, because the behavior field has a default value and is
        // marked @Nonnull.
        PropertyInvalidException.validateNonNull(getReturnSegment(), "ReturnSegment");

        return new Evaluator(group, this);
    }

    /**
     * An evaluator for the {@link ChangeReturnSegmentOperator}.
     */
    private static final class Evaluator extends agi.foundation.segmentpropagation.TargetedSegmentListOperatorEvaluator
    {
        /** Initializes a new instance of the {@link Evaluator} class. */
        public Evaluator(
            @Nonnull agi.foundation.EvaluatorGroup group,
            @Nonnull ChangeReturnSegmentOperator definition)
        {
            super(group, definition);
            // The behavior is read once here, so later changes to the definition do not affect
            // this evaluator.
            m_newBehavior = definition.getReturnSegmentEnabled();
            m_returnSegment = definition.getReturnSegment();
        }

        private Evaluator(
            @Nonnull Evaluator source,
            @Nonnull CopyContext context)
        {
            super(source, context);
            m_newBehavior = source.m_newBehavior;
            m_returnSegment = source.m_returnSegment;
            updateEvaluatorReferences(context);
        }


        @Override
        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
        }

        @Override
        public boolean getIsThreadSafe()
        {
            // Always false, because evaluate alters a shared segment configuration.
            return false;
        }

        @Nonnull
        private agi.foundation.segmentpropagation.ReturnSegmentBehavior m_newBehavior = agi.foundation.segmentpropagation.ReturnSegmentBehavior.getDefault();
        private SegmentDefinition m_returnSegment;

        /**
         * Sets the new behavior in the configuration of the return segment.
         *
         * @param targetedSegmentListResults Initial results to use.
         * @param segmentListConfiguration Configuration of all the segments.
         * @param progress Method of tracking progress of the propagation.
         * @return The results from running this operator.
         */
        @Override
        public TargetedSegmentListOperatorResults evaluate(
            TargetedSegmentListResults targetedSegmentListResults,
            TargetedSegmentListConfiguration segmentListConfiguration,
            ITrackCalculationProgress progress)
        {
            // Assumes the segment's configuration in the list is a ReturnSegmentConfiguration, so
            // the cast fails for any other type.
            ReturnSegmentConfiguration configuration = (ReturnSegmentConfiguration)segmentListConfiguration.getSegmentsConfiguration(m_returnSegment);
            configuration.setReturnSegmentBehavior(m_newBehavior);
            return new TargetedSegmentListOperatorResults(getIdentifier(), true, segmentListConfiguration);
        }
    }
}
