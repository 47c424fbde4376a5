package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterizedValueEvaluator1;

import javax.annotation.Nonnull;

/**
 * The SwapSegmentOperator operator switches which segment of a {@link SwitchableSegment} is run. The segment to be run
 * must be parameterized; the operator sets that parameter to the segment that is not run initially.
 */
public class SwapSegmentOperator extends TargetedSegmentListOperator
{
    /**
     * May stay null until set; getOperatorEvaluator rejects a null segment.
     */
    private SwitchableSegment m_segment;

    /**
     * Initializes a new instance of the {@link SwapSegmentOperator} class.
     */
    public SwapSegmentOperator()
    {
        super();
    }

    /**
     * Initializes a new instance of the {@link SwapSegmentOperator} class.
     * @param segment - The SwitchableSegment describing two segments of which one will be run at any time, based on the value of its
     * segment-to-run parameter.
     */
    public SwapSegmentOperator(final SwitchableSegment segment)
    {
        super();
        this.m_segment = segment;
    }

    protected SwapSegmentOperator(@Nonnull final SwapSegmentOperator existingInstance,
        @Nonnull final CopyContext context)
    {
        super(existingInstance, context);

        // Passed through the copy context so a deep copy refers to the copied SwitchableSegment
        // when the context maps it.
        m_segment = context.updateReference(existingInstance.m_segment);
    }
    
    @Override
    public Object clone(final CopyContext context)
    {
        return new SwapSegmentOperator(this, context);
    }    
    
    @Override
    protected boolean checkForSameDefinition(final TargetedSegmentListOperator that)
    {
        final SwapSegmentOperator other = that instanceof SwapSegmentOperator ? (SwapSegmentOperator) that : null;

        // The segment is compared by definition, not by reference.
        return (other != null) && areSameDefinition(m_segment, other.m_segment) && checkForSameDefinition(other);
    }

    protected boolean checkForSameDefinition(final SwapSegmentOperator other)
    {
        // Exact class comparison, so a subclass never equals a plain SwapSegmentOperator.
        return other != null && other.getClass() == SwapSegmentOperator.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(
            -63549873,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_segment));
    }

    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The segment is reported so that enumerators also reach it.
        enumerator.enumerate(m_segment);
    }

    /**
     * Definitional Property. Gets the segment whose segment to run this operator swaps.
     */
    public final SwitchableSegment getSegment()
    {
        return m_segment;
    }

    /**
     * Definitional Property. Sets the segment whose segment to run this operator swaps.
     */
    public final void setSegment(final SwitchableSegment value)
    {
        throwIfFrozen();
        m_segment = value;
    }

    /**
     * Creates and returns a {@link TargetedSegmentListOperatorEvaluator}
     * which will perform the actual work of this operator.
     * @param group - The Evaluator Group.
     * @return An operator evaluator for this operator.
     */
    @Override
    public TargetedSegmentListOperatorEvaluator getOperatorEvaluator(@Nonnull final EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // Checked before building the evaluator, so a missing segment is reported as an invalid
        // "Segment" property.
        PropertyInvalidException.validateNonNull(getSegment(), "Segment");
        return new SwapOperator(this, this.getSegment(), group);
    }

    /**
     * Internal Evaluator class for the SwapSegmentOperator.
     * 
     * @deprecated Internal use only.
     */
    @Deprecated
    @Internal
    public static final class SwapOperator extends TargetedSegmentListOperatorEvaluator
    {
        private SegmentDefinition m_segmentToSwapTo;
        private boolean m_isDisposed;
        private ParameterizedValueEvaluator1<SegmentDefinition, SegmentDefinition> m_swapper;

        @Deprecated
        @Internal
        public SwapOperator(
            final TargetedSegmentListOperator identifier,
            @Nonnull final SwitchableSegment switchableSegment,
            @Nonnull final EvaluatorGroup group)
        {
            super(group, identifier);

            // The target is whichever segment is not run first: ALTERNATE gives the primary
            // segment, any other option gives the alternate.
            m_segmentToSwapTo = (switchableSegment.getSegmentToRunInitially() == SwitchableSegmentOption.ALTERNATE) ?
                switchableSegment.getPrimarySegment() : switchableSegment.getAlternateSegment();

            // Evaluating m_swapper with a segment sets the switchable segment's segment-to-run
            // parameter to that segment.
            m_swapper = group.parameterize(switchableSegment.getSegmentToRun().getEvaluator(group), switchableSegment.getSegmentToRunParameter());
        }

        private SwapOperator(@Nonnull final SwapOperator existingInstance,
            @Nonnull final CopyContext context)
        {
            super(existingInstance, context);

            // This starts out as the original's m_swapper; updateEvaluatorReferences below maps it
            // through the context.
            m_swapper = existingInstance.m_swapper;
            m_segmentToSwapTo = existingInstance.m_segmentToSwapTo;
            
            // Called here so the copy's m_swapper points at the context's copy.
            updateEvaluatorReferences(context);
        }
        
        @Override
        public void updateEvaluatorReferences(final CopyContext context)
        {
            m_swapper = context.updateReference(m_swapper);
            super.updateEvaluatorReferences(context);
        }
        
        @Override
        public Object clone(final CopyContext context)
        {
            return new SwapOperator(this, context);
        }
        
        @Override
        protected void dispose(final boolean disposeManaged)
        {
            // The flag makes repeated disposal a no-op; with disposeManaged false nothing is
            // released.
            if ((!m_isDisposed) && disposeManaged)
            {
                m_isDisposed = true;
                m_swapper.close();
            }
        }

        @Override
        public boolean getIsThreadSafe()
        {
            // Every evaluation goes through the single m_swapper held by this instance.
            return false;
        }

        @Override
        @Nonnull
        public TargetedSegmentListOperatorResults evaluate(
            final TargetedSegmentListResults previousResults,
            final TargetedSegmentListConfiguration configuration,
            final ITrackCalculationProgress progress)
        {
            // The call is made for its effect of setting the parameter; its return value is not
            // used.
            m_swapper.evaluate(m_segmentToSwapTo);
            return new TargetedSegmentListOperatorResults(getIdentifier(), true, configuration);
        }
    }
}
