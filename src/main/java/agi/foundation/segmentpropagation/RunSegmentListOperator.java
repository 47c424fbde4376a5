package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An operator that propagates all of the segments in its parent segment list results.
 */
public class RunSegmentListOperator extends TargetedSegmentListOperator
{
    /**
     * Construct a RunSegmentListOperator.
     */
    public RunSegmentListOperator(boolean nominalRun)
    {
        // The flag makes this operator force a nominal run, whatever the incoming configuration
        // says.
        m_nominalRun = nominalRun;
    }

    public RunSegmentListOperator()
    {
        this(false);
    }

    /**
     * Deep copy constructor.
     * @param copyMe Deep copied instance to be initialized.
     * @param context The copy context keeps track of object references when cloning object graphs.
     */
    protected RunSegmentListOperator(@Nonnull RunSegmentListOperator copyMe, @Nonnull CopyContext context)
    {
        super(copyMe, context);

        m_nominalRun = copyMe.m_nominalRun;
    }

    /**{@inheritDoc}*/
    @Override
    public Object clone(CopyContext context)
    {
        return new RunSegmentListOperator(this, context);
    }

    /**{@inheritDoc}*/
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The nominal flag is part of the definition, so two operators with different flags
        // neither hash nor compare as equal.
        return HashCode.combine(1988885762, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_nominalRun));
    }

    /**{@inheritDoc}*/
    @Override
    protected boolean checkForSameDefinition(TargetedSegmentListOperator operator)
    {
        RunSegmentListOperator otherOperator = operator instanceof RunSegmentListOperator ? (RunSegmentListOperator)operator : null;
        // Matching requires an equal flag and that the other operator be exactly a
        // RunSegmentListOperator.
        return otherOperator != null && areSameDefinition(m_nominalRun, otherOperator.m_nominalRun) && this.checkForSameDefinition(otherOperator);
    }

    /**
     * deepest derived type checks for equality must return true to indicate the definitions are equal, the derived
     * type does nothing. this checks to make sure an extra derivation of the actual type is not sneaking through
     * to getting equality when it shouldn't.
     */
    protected boolean checkForSameDefinition(@Nullable RunSegmentListOperator operator)
    {
        return operator != null && operator.getClass() == RunSegmentListOperator.class;
    }

    /**
     * If true, then this operator will propagate all of the segments in its parent segment list results as a nominal run.
     */
    public final boolean getNominalRun()
    {
        return m_nominalRun;
    }

    public final void setNominalRun(boolean value)
    {
        throwIfFrozen();

        m_nominalRun = value;
    }

    private boolean m_nominalRun;

    /**
     * Returns a {@link TargetedSegmentListOperatorEvaluator} that runs the segments of the parent segment list.
     * @param group The {@link EvaluatorGroup} in which to create the evaluator.
     */
	@Override
    public TargetedSegmentListOperatorEvaluator getOperatorEvaluator(EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        return new RunSegmentsOperatorEvaluator(group, this);
    }

    //region RunSegmentsOperatorEvaluator Type
    private static final class RunSegmentsOperatorEvaluator extends TargetedSegmentListOperatorEvaluator
    {
        /**
         * Initializes a new instance of the RunSegmentsOperatorEvaluator class.
         */
        public RunSegmentsOperatorEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull RunSegmentListOperator operatorDefinition)
        {
            super(evaluatorGroup, operatorDefinition);

            // The flag is captured once when the evaluator is made; later changes to the
            // definition do not reach it.
            m_nominalRun = operatorDefinition.getNominalRun();
        }

        private RunSegmentsOperatorEvaluator(@Nonnull RunSegmentsOperatorEvaluator copyMe, @Nonnull CopyContext context)
        {
            super(copyMe, context);

            m_nominalRun = copyMe.m_nominalRun;
        }

        /**{@inheritDoc}*/
        @Override
        public Object clone(CopyContext context)
        {
            return new RunSegmentsOperatorEvaluator(this, context);
        }

        /**{@inheritDoc}*/
        @Override
        protected void dispose(boolean disposing)
        { /* Base call not needed. */ }

		/**{@inheritDoc}*/
		@Override
        public boolean getIsThreadSafe()
		{
			// It keeps no changing state of its own apart from the flag copied at construction.
			return true;
		}

        /**{@inheritDoc}*/
		@Override
        @Nonnull
        public TargetedSegmentListOperatorResults evaluate(TargetedSegmentListResults targetedResults, TargetedSegmentListConfiguration configuration, ITrackCalculationProgress progress)
        {

            // When the flag is false, the configuration passed in is used unchanged, including
            // whatever nominal setting it already has.
            if (m_nominalRun)
            {
                // Clone the configuration to set the nominal run property, so we don't affect the inputted configuration.
                configuration = (TargetedSegmentListConfiguration)configuration.clone(new CopyContext());
                configuration.setNominalRun(m_nominalRun);
            }

            // Runs the segments of the targeted list's own propagator and writes the outcomes into
            // targetedResults.
            SegmentListPropagator.propagateSegments(
                    targetedResults,
                    ((SegmentListPropagator)targetedResults.getPropagator()).getSegments(), configuration, progress);
            // The configuration recorded here is the one actually used for the run, which is the
            // clone when a nominal run was forced.
            TargetedSegmentListOperatorResults returnValue = new TargetedSegmentListOperatorResults(getIdentifier(), true, configuration);
            returnValue.setFinalSegmentsResults(targetedResults);
            return returnValue;
        }

        private boolean m_nominalRun;
    }
    //endregion
}
