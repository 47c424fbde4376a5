package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.Func2;
import agi.foundation.compatibility.IterableHelper;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * All the results requires for a a list of SegmentDefinitions and
 * TargetedSegmentListOperators.
 */
public class TargetedSegmentListResults extends SegmentListResults
{
    /**
     * Creates a new TargetedSegmentListResults instance.
     * @param segments The segment definitions and targeted operators used to
     *        go from the initial state to the final state. This allows for
     *        pauses of coast at discreet intervals.
     * @param initialState The initial state that will be used to propagate multiple segments.
     */
    public TargetedSegmentListResults(@Nonnull SegmentPropagator segments, ITimeBasedState initialState)
    {
        super(segments, initialState);

        // The license is checked after the base constructor because Java requires the super call
        // to come first.
        ComponentLibrary.getSegmentPropagation().validateLicense();

        // New results start with an empty operator list and not aborted.
        m_operatorResults = new ArrayList<TargetedSegmentListOperatorResults>();
        m_aborted = false;
    }

    /**
     * Creates a new TargetedSegmentListResults instance from an existing
     * instance.
     */
    protected TargetedSegmentListResults(@Nonnull TargetedSegmentListResults existingInstance, @Nonnull CopyContext clonedObjects)
    {
        super(existingInstance, clonedObjects);

        // The aborted flag is copied as is. Operator results are deep-copied below.
        m_aborted = existingInstance.m_aborted;

        if (existingInstance.getOperatorResults() == null)
        {
            m_operatorResults = new ArrayList<TargetedSegmentListOperatorResults>();
        }
        else
        {
            // The clone gets its own list, so adding or removing entries on either instance leaves
            // the other unchanged.
            m_operatorResults = new ArrayList<TargetedSegmentListOperatorResults>();
            for (TargetedSegmentListOperatorResults operatorResult : existingInstance.getOperatorResults())
            {
                // Each entry is cloned with the same context, so its parent configuration and
                // final segment results map to the same clones as the rest of this copy; the null
                // of an operation that failed stays null.
                m_operatorResults.add(operatorResult == null ? null : (TargetedSegmentListOperatorResults)operatorResult.clone(clonedObjects));
            }
        }
    }

    /**
     * Returns a new instance that is a clone of this instance.
     */
    @Override
	public Object clone(CopyContext clonedObjects)
    {
        return new TargetedSegmentListResults(this, clonedObjects);
    }

    /**
     * Gets the results associated with each of the targeted operations in the
     * propagator. These will contain the results of evaluating the operation.
     * For operations that could not be evaluated or threw an exception during
     * propagation null will be present. All targets will have a valid
     * TargetedSegmentListOperatorResults instance set.
     */
    @Nonnull
    public final ArrayList<TargetedSegmentListOperatorResults> getOperatorResults()
    {
        // Returns the live list, not a copy. Changes made by the caller show up in these results.
        return m_operatorResults;
    }

    /**
     * Retrieves the operator results for the operator with the specified
     * identifier.
     * @param identifier Identifier.
     * @return Operator results.
     */
    public final TargetedSegmentListOperatorResults getOperatorResult(final TargetedSegmentListOperator identifier)
    {
        // The first match in list order wins if the same operator appears more than once.
        return IterableHelper.firstOrDefault(m_operatorResults, new Func2<TargetedSegmentListOperatorResults, Boolean>()
        {
            /**
             * Evaluates the Lambda Expression.
             * @return Whether or not the condition was matched.
             */
            public Boolean invoke(TargetedSegmentListOperatorResults operatorResults)
            {
                // Reference comparison: only the exact operator instance matches. A distinct
                // operator with an equal definition does not.
                return operatorResults != null && operatorResults.getIdentifier() == identifier;
            }
        });
    }

    /**
     * Gets a value indicating whether the propagator was aborted before it
     * finished. If an error occurs or the operators and segment propagation
     * finishes this will be false. Targets with no operators will still be
     * considered aborted. If a targeted propagation has no operations the
     * SegmentIndex will be -1, indicating it couldn't be reached and Aborted
     * will be true.
     */
    public final boolean getAborted()
    {
        return m_aborted;
    }

    /**
     * Sets a value indicating whether the propagator was aborted before it
     * finished. If an error occurs or the operators and segment propagation
     * finishes this will be false. Targets with no operators will still be
     * considered aborted. If a targeted propagation has no operations the
     * SegmentIndex will be -1, indicating it couldn't be reached and Aborted
     * will be true.
     */
    public final void setAborted(boolean value)
    {
        m_aborted = value;
    }

    @Nonnull
    private ArrayList<TargetedSegmentListOperatorResults> m_operatorResults;
    /**
     * False until setAborted is called. The value is carried over by the copy constructor.
     */
    private boolean m_aborted;
}
