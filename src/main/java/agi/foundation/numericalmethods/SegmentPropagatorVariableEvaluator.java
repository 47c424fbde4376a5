package agi.foundation.numericalmethods;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.segmentpropagation.SegmentConfiguration;
import agi.foundation.segmentpropagation.SegmentDefinition;

import javax.annotation.Nonnull;

/**
 * Writes the value that a solver chose for a {@link SegmentPropagatorVariable} into the
 * configuration of the variable's segment.
 */
public abstract class SegmentPropagatorVariableEvaluator extends Evaluator
{
    /**
     * createSettings reads the bounds, step and scaling from this variable each time it runs, not
     * from a snapshot.
     */
    private final SegmentPropagatorVariable m_identifier;

    /**
     * Initializes an evaluator of a variable.
     * @param group The group that the evaluator belongs to.
     * @param identifier The variable.
     */
    protected SegmentPropagatorVariableEvaluator(@Nonnull EvaluatorGroup group, @Nonnull SegmentPropagatorVariable identifier)
    {
        super(group);
        m_identifier = identifier;
    }

    /**
     * Initializes a copy of an evaluator; the copy belongs to the same group.
     */
    protected SegmentPropagatorVariableEvaluator(@Nonnull SegmentPropagatorVariableEvaluator existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The copy shares the same variable instead of mapping it through the context.
        m_identifier = existingInstance.m_identifier;
    }

    /**
     * There is nothing to remap, because this evaluator holds no other evaluator.
     */
    @Override
    public void updateEvaluatorReferences(CopyContext context)
    {
    }

    /**
     * Writes a value of the variable into the configuration of its segment.
     * @param value The offset that the solver chose.
     * @param configuration The configuration of the variable's segment.
     */
    public abstract void evaluate(double value, SegmentConfiguration configuration);

    /**
     * Restores what {@link #evaluate} changed outside the configuration, after the evaluation with
     * the given value is done.
     */
    public void reset(double value)
    {
    }

    /**
     * Creates the settings that the solver varies this variable with, starting from no offset.
     */
    @Nonnull
    public SolverVariableSettings createSettings()
    {
        // The initial value is 0 because the solver varies an offset from the variable's initial
        // value. The perturbation is not part of these settings.
        return new SolverVariableSettings(0.0, m_identifier.getLowerBound(), m_identifier.getUpperBound(),
            m_identifier.getMaximumStep(), m_identifier.getScaling());
    }

    /**
     * Gets the variable that made this evaluator.
     */
    public final SegmentPropagatorVariable getIdentifier()
    {
        return m_identifier;
    }

    /**
     * Gets the segment whose configuration the variable sets.
     */
    public final SegmentDefinition getSegmentIdentifier()
    {
        return m_identifier.getSegment();
    }
}
