package agi.foundation.segmentpropagation;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.propagators.StoppablePropagator;

import javax.annotation.Nonnull;

/**
 * Changes the propagator being used by a propagate segment
 *
 */
public class ChangePropagateSegmentsPropagatorOperator extends TargetedSegmentListOperator
{
    /**
     * Creates a new instance of this
     * {@link ChangePropagateSegmentsPropagatorOperator} class.
     */
    public ChangePropagateSegmentsPropagatorOperator()
    {
    }

    /**
     * Creates a new instance of this
     * {@link ChangePropagateSegmentsPropagatorOperator} class.
     */
    public ChangePropagateSegmentsPropagatorOperator(
        agi.foundation.segmentpropagation.PropagateSegment segment,
        agi.foundation.propagators.StoppablePropagatorDefinition newPropagator)
    {
        m_segment = segment;
        m_newPropagator = newPropagator;
    }

    protected ChangePropagateSegmentsPropagatorOperator(
        @Nonnull ChangePropagateSegmentsPropagatorOperator source,
        @Nonnull agi.foundation.infrastructure.CopyContext context)
    {
        super(source, context);
        m_newPropagator = context.updateReference(source.m_newPropagator);
        m_segment = context.updateReference(source.m_segment);
    }
    /**
     * Creates a copy of this instance of the
     * {@link ChangePropagateSegmentsPropagatorOperator} class.
     *
     * @param context The CopyContext (cache) to use during the cloning
     *                operation.
     * @return The cloned object.
     */
    @Override
    public Object clone(agi.foundation.infrastructure.CopyContext context)
    {
        return new ChangePropagateSegmentsPropagatorOperator(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(TargetedSegmentListOperator otherObject)
    {
        ChangePropagateSegmentsPropagatorOperator otherOperator = otherObject instanceof ChangePropagateSegmentsPropagatorOperator ? (ChangePropagateSegmentsPropagatorOperator)otherObject : null;
        // Both fields must match, and the type check is done last so that subclasses cannot equal
        // this class.
        return otherOperator != null && areSameDefinition(m_newPropagator, otherOperator.m_newPropagator) && areSameDefinition(m_segment, otherOperator.m_segment) && checkForSameDefinition(otherOperator);
    }

    protected boolean checkForSameDefinition(ChangePropagateSegmentsPropagatorOperator otherOperator)
    {
        // The class must match exactly, so an instance of a subclass never counts as the same
        // definition.
        return otherOperator != null && otherOperator.getClass() == ChangePropagateSegmentsPropagatorOperator.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The seed constant keeps this type's hash apart from other operators that hold the same
        // fields.
        return agi.foundation.infrastructure.HashCode.combine(489276459, super.computeCurrentDefinitionHashCode(), agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_newPropagator), agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_segment));
    }

    @Override
    public void enumerateDependencies(agi.foundation.infrastructure.DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // Both referenced definitions are enumerated, so changes to either one are tracked as
        // dependencies.
        enumerator.enumerate(m_newPropagator);
        enumerator.enumerate(m_segment);
    }

    /**
     * Gets the new propagator to be used when running the segment.
     */
    public final agi.foundation.propagators.StoppablePropagatorDefinition getNewPropagator()
    {
        return m_newPropagator;
    }

    /**
     * Throws once the operator is frozen.
     */
    public final void setNewPropagator(agi.foundation.propagators.StoppablePropagatorDefinition newPropagator)
    {
        throwIfFrozen();
        m_newPropagator = newPropagator;
    }

    private agi.foundation.propagators.StoppablePropagatorDefinition m_newPropagator;
    /**
     * Gets the segment where the propagator is to be changed.
     */
    public final agi.foundation.segmentpropagation.PropagateSegment getSegment()
    {
        return m_segment;
    }

    public final void setSegment(agi.foundation.segmentpropagation.PropagateSegment segment)
    {
        throwIfFrozen();
        m_segment = segment;
    }

    private agi.foundation.segmentpropagation.PropagateSegment m_segment;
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

        // Both properties are checked here instead of in the setters, so they may be null until an
        // evaluator is requested.
        PropertyInvalidException.validateNonNull(getSegment(), "Segment");
        PropertyInvalidException.validateNonNull(getNewPropagator(), "NewPropagator");

        return new Operator(group, this);
    }

    /**
     * An evaluator for the {@link ChangePropagateSegmentsPropagatorOperator}.
     */
    private static final class Operator extends agi.foundation.segmentpropagation.TargetedSegmentListOperatorEvaluator
    {
        /** Initializes a new instance of the {@link Operator} class. */
        public Operator(
            @Nonnull agi.foundation.EvaluatorGroup group,
            @Nonnull ChangePropagateSegmentsPropagatorOperator definition)
        {
            super(group, definition);
            // Only the segment reference is kept; the new propagator is built once, below, with
            // adapters borrowed from the segment.
            m_segment = definition.getSegment();

            java.util.ArrayList<agi.foundation.coordinates.StateElementAdapterDefinition> temporaryAdapters = new java.util.ArrayList<agi.foundation.coordinates.StateElementAdapterDefinition>();

            // Copy the adapters of the segment's propagator to the new propagator.
            for (agi.foundation.coordinates.StateElementAdapterDefinition adapter : definition.getSegment().getStoppablePropagator().getAllAdapters())
            {
                // An adapter that the new propagator already has for the element is kept; only
                // adapters set here are recorded, so that only they are removed later.
                if (!definition.getNewPropagator().containsAdapter(adapter.getElementIdentification()))
                {
                    definition.getNewPropagator().setAdapter(adapter);
                    temporaryAdapters.add(adapter);
                }
            }

            // Set appropriate adapters in the target StoppablePropagator
            // based on the adapters in the PropagateSegment.
            for (String element : definition.getSegment().getElements())
            {
                agi.foundation.coordinates.StateElementAdapterDefinition adapter = definition.getSegment().getElementAdapter(element);
                // Element adapters are added only for elements that have no adapter yet, so
                // adapters copied from the segment's propagator take precedence.
                if (!definition.getNewPropagator().containsAdapter(element) && adapter != null)
                {
                    definition.getNewPropagator().setAdapter(adapter);
                    temporaryAdapters.add(adapter);
                }
            }

            // The evaluator must be built while the temporary adapters are still present, or they
            // would be missing from it.
            m_newPropagator = definition.getNewPropagator().getStoppablePropagator(group);

            // Restore the destination propagator to its prior state.
            for (agi.foundation.coordinates.StateElementAdapterDefinition adapter : temporaryAdapters)
            {
                // Removing by element drops every temporarily set adapter, so the definition ends
                // up as it was before this constructor ran.
                definition.getNewPropagator().removeAdapter(adapter.getElementIdentification());
            }
        }

        private Operator(
            @Nonnull Operator source,
            @Nonnull CopyContext context)
        {
            super(source, context);
            m_segment = source.m_segment;
            m_newPropagator = source.m_newPropagator;
            // Only the propagator is remapped; the segment is a definition and is shared as-is
            // between copies.
            updateEvaluatorReferences(context);
        }
        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_newPropagator = context.updateReference(m_newPropagator);
            super.updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Operator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            if (disposing)
            {
                // This evaluator owns the propagator it built and closes it here.
                m_newPropagator.close();
            }
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return m_newPropagator.getIsThreadSafe();
        }

        private StoppablePropagator m_newPropagator;
        private SegmentDefinition m_segment;

        /**
         * Sets the new propagator in the configuration of the segment.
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
            // Assumes the segment's configuration in the list is a PropagateSegmentConfiguration,
            // so the cast fails for any other type.
            PropagateSegmentConfiguration configuration = (PropagateSegmentConfiguration)segmentListConfiguration.getSegmentsConfiguration(m_segment);
            configuration.setPropagator(m_newPropagator);
            // Clearing this flag makes the segment use the propagator just set instead of its
            // original one.
            configuration.setUseOriginalPropagator(false);
            // Always reports success and passes the same, now altered, configuration on.
            return new TargetedSegmentListOperatorResults(getIdentifier(), true, segmentListConfiguration);
        }
    }
}
