package agi.foundation.numericalmethods;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.segmentpropagation.SegmentListResults;

import javax.annotation.Nonnull;

/**
 * Computes the value of a {@link SegmentPropagatorConstraint} from the results of a segment list.
 */
public abstract class SegmentPropagatorConstraintEvaluator extends Evaluator
{
    private final SegmentPropagatorConstraint m_identifier;

    /**
     * Initializes an evaluator of a constraint.
     * @param group The group that the evaluator belongs to.
     * @param identifier The constraint.
     */
    public SegmentPropagatorConstraintEvaluator(@Nonnull EvaluatorGroup group, @Nonnull SegmentPropagatorConstraint identifier)
    {
        super(group);
        // Bounds are read from the constraint at each call, so later bound changes show in the
        // settings created.
        m_identifier = identifier;
    }

    /**
     * Initializes a copy of an evaluator; the copy belongs to the same group.
     */
    protected SegmentPropagatorConstraintEvaluator(@Nonnull SegmentPropagatorConstraintEvaluator existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The copy refers to the same constraint object.
        m_identifier = existingInstance.m_identifier;
    }

    /**
     * Nothing to update: the only reference held is to the constraint, not to an evaluator.
     */
    @Override
    public void updateEvaluatorReferences(CopyContext context)
    {
    }

    /**
     * Computes the value of the constraint.
     * @param results The results of the segment list.
     */
    public abstract double evaluate(@Nonnull SegmentListResults results);

    /**
     * Gets the value that the solver aims at: the middle of the bounds.
     */
    public double desiredValue()
    {
        // Example: bounds 2 and 6 give 4.
        return (m_identifier.getLowerBound() + m_identifier.getUpperBound()) / 2.0;
    }

    /**
     * Creates the settings that the solver meets this constraint with: the middle of the bounds
     * within half their width.
     */
    @Nonnull
    public SolverConstraintSettings createSettings()
    {
        // Example: bounds 2 and 6 give desired 4 and tolerance 2, so any value from 2 to 6 meets
        // the constraint.
        return new SolverConstraintSettings(desiredValue(), Math.abs(m_identifier.getUpperBound() - m_identifier.getLowerBound()) / 2.0,
            m_identifier.getScaling());
    }
}
