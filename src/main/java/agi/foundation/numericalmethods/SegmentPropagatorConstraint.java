package agi.foundation.numericalmethods;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A goal that a solver meets while it targets a segment list: a value computed from the results of
 * the segments must lie between a lower and an upper bound. The solver aims at the middle of the
 * bounds and is done when the value is within half their width of it.
 */
public abstract class SegmentPropagatorConstraint extends DefinitionalObject
{
    private double m_lowerBound;
    private double m_upperBound;
    /**
     * Starts at the default, so constraints built without a scaling still have one.
     */
    @Nonnull
    private SolverConstraintScaling m_scaling = SolverConstraintScaling.getDefault();

    /**
     * Initializes a constraint whose bounds are both zero.
     */
    protected SegmentPropagatorConstraint()
    {
    }

    /**
     * Initializes a constraint with bounds.
     */
    protected SegmentPropagatorConstraint(double lowerBound, double upperBound)
    {
        // Uses the default scaling.
        this(lowerBound, upperBound, SolverConstraintScaling.getDefault());
    }

    /**
     * Initializes a constraint with bounds and a scaling.
     * @param lowerBound The lowest value allowed.
     * @param upperBound The highest value allowed.
     * @param scaling How the value is scaled for the solver.
     */
    protected SegmentPropagatorConstraint(double lowerBound, double upperBound, @Nonnull SolverConstraintScaling scaling)
    {
        // The bounds are not ordered here. Reversed bounds give the same midpoint and width,
        // because the width is taken as an absolute value.
        m_lowerBound = lowerBound;
        m_upperBound = upperBound;
        m_scaling = scaling;
    }

    /**
     * Initializes a copy of a constraint.
     */
    protected SegmentPropagatorConstraint(@Nonnull SegmentPropagatorConstraint existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_lowerBound = existingInstance.m_lowerBound;
        m_upperBound = existingInstance.m_upperBound;
        m_scaling = existingInstance.m_scaling;
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Compares the base settings here, then calls the abstract overload: the argument's static
        // type selects it, so this does not recurse.
        final SegmentPropagatorConstraint constraint = other instanceof SegmentPropagatorConstraint ? (SegmentPropagatorConstraint) other : null;
        return constraint != null
            && areSameDefinition(m_lowerBound, constraint.m_lowerBound)
            && areSameDefinition(m_upperBound, constraint.m_upperBound)
            && areSameDefinition(m_scaling, constraint.m_scaling)
            && checkForSameDefinition(constraint);
    }

    /**
     * Determines whether another constraint has the same settings as this one; the settings of
     * this base class were compared already.
     */
    protected abstract boolean checkForSameDefinition(SegmentPropagatorConstraint other);

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Hashes the same base settings that are compared for sameness.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), Double.hashCode(m_lowerBound), Double.hashCode(m_upperBound),
            m_scaling.hashCode());
    }

    /**
     * Throws when a property needed to make an evaluator is not set.
     */
    protected void validateProperties()
    {
        // Scaling must be non-null.
        PropertyInvalidException.validateNonNull(m_scaling, "Scaling");
    }

    /**
     * Gets an evaluator of this constraint.
     * @param group The group that the evaluator belongs to.
     */
    public abstract SegmentPropagatorConstraintEvaluator getEvaluator(@Nonnull EvaluatorGroup group);

    /**
     * Gets the lowest value allowed.
     */
    public final double getLowerBound()
    {
        return m_lowerBound;
    }

    /**
     * Sets the lowest value allowed.
     */
    public final void setLowerBound(double value)
    {
        // Checked before the change, so the bound is unchanged when this throws.
        throwIfFrozen();
        m_lowerBound = value;
    }

    /**
     * Gets the highest value allowed.
     */
    public final double getUpperBound()
    {
        return m_upperBound;
    }

    /**
     * Sets the highest value allowed.
     */
    public final void setUpperBound(double value)
    {
        // Checked before the change, so the bound is unchanged when this throws.
        throwIfFrozen();
        m_upperBound = value;
    }

    /**
     * Gets how the value is scaled for the solver.
     */
    @Nonnull
    public final SolverConstraintScaling getScaling()
    {
        return m_scaling;
    }
}
