package agi.foundation.numericalmethods;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.segmentpropagation.SegmentDefinition;

import javax.annotation.Nonnull;

/**
 * An unknown that a solver varies while it targets a segment list. The solver varies an offset from
 * the variable's initial value, starting at zero: the bounds limit that offset, the maximum step
 * limits how far one iteration moves it, and the perturbation is the change used to take its
 * derivatives. The variable writes its value into the configuration of its segment.
 */
public abstract class SegmentPropagatorVariable extends DefinitionalObject
{
    /**
     * Bounds default to no limit and have no setter, so they are fixed once a constructor has run.
     */
    private double m_lowerBound = Double.NEGATIVE_INFINITY;
    private double m_upperBound = Double.POSITIVE_INFINITY;
    /**
     * Maximum step and perturbation keep their defaults (no limit and 0.1) unless set later,
     * because no constructor takes them.
     */
    private double m_maximumStep = Double.POSITIVE_INFINITY;
    private double m_perturbationValue = 0.1;
    /**
     * This is null after the no-argument constructor until setSegment is called, and
     * validateProperties rejects that state.
     */
    private SegmentDefinition m_segment;
    @Nonnull
    private SolverVariableScaling m_scaling = SolverVariableScaling.getDefault();

    /**
     * Initializes an unbounded variable with no segment.
     */
    protected SegmentPropagatorVariable()
    {
    }

    /**
     * Initializes a variable of a segment.
     * @param lowerBound The lowest offset allowed.
     * @param upperBound The highest offset allowed.
     * @param segment The segment whose configuration the variable sets.
     */
    protected SegmentPropagatorVariable(double lowerBound, double upperBound, SegmentDefinition segment)
    {
        this(lowerBound, upperBound, segment, SolverVariableScaling.getDefault());
    }

    /**
     * Initializes a variable of a segment.
     * @param lowerBound The lowest offset allowed.
     * @param upperBound The highest offset allowed.
     * @param segment The segment whose configuration the variable sets.
     * @param scaling How the variable is scaled for the solver.
     */
    protected SegmentPropagatorVariable(double lowerBound, double upperBound, SegmentDefinition segment, @Nonnull SolverVariableScaling scaling)
    {
        m_lowerBound = lowerBound;
        m_upperBound = upperBound;
        m_segment = segment;
        m_scaling = scaling;
    }

    /**
     * Initializes a copy of a variable.
     */
    protected SegmentPropagatorVariable(@Nonnull SegmentPropagatorVariable existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_lowerBound = existingInstance.m_lowerBound;
        m_upperBound = existingInstance.m_upperBound;
        m_maximumStep = existingInstance.m_maximumStep;
        m_perturbationValue = existingInstance.m_perturbationValue;
        // updateReference maps the segment to its copy when the context copies it too, so a copied
        // variable follows the copied segment.
        m_segment = context.updateReference(existingInstance.m_segment);
        m_scaling = existingInstance.m_scaling;
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other)
    {
        // The base settings are compared first. The last call goes to the abstract overload
        // because variable is typed SegmentPropagatorVariable, so it does not recurse.
        final SegmentPropagatorVariable variable = other instanceof SegmentPropagatorVariable ? (SegmentPropagatorVariable) other : null;
        return variable != null
            && areSameDefinition(m_lowerBound, variable.m_lowerBound)
            && areSameDefinition(m_upperBound, variable.m_upperBound)
            && areSameDefinition(m_maximumStep, variable.m_maximumStep)
            && areSameDefinition(m_perturbationValue, variable.m_perturbationValue)
            && areSameDefinition(m_segment, variable.m_segment)
            && areSameDefinition(m_scaling, variable.m_scaling)
            && checkForSameDefinition(variable);
    }

    /**
     * Determines whether another variable has the same settings as this one; the settings of this
     * base class were compared already.
     */
    protected abstract boolean checkForSameDefinition(SegmentPropagatorVariable other);

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // This combines the same fields the definition check compares, so a field added to one
        // must also be added to the other.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), Double.hashCode(m_lowerBound), Double.hashCode(m_upperBound),
            Double.hashCode(m_maximumStep), Double.hashCode(m_perturbationValue), getDefinitionHashCode(m_segment), m_scaling.hashCode());
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The segment is reported because it is part of this variable's definition.
        enumerator.enumerate(m_segment);
    }

    /**
     * Throws when a property needed to make an evaluator is not set.
     */
    protected void validateProperties()
    {
        PropertyInvalidException.validateNonNull(m_segment, "Segment");
        PropertyInvalidException.validateNonNull(m_scaling, "Scaling");
    }

    /**
     * Gets an evaluator of this variable.
     * @param group The group that the evaluator belongs to.
     */
    public abstract SegmentPropagatorVariableEvaluator getEvaluator(@Nonnull EvaluatorGroup group);

    /**
     * Gets the lowest offset allowed.
     */
    public final double getLowerBound()
    {
        return m_lowerBound;
    }

    /**
     * Gets the highest offset allowed.
     */
    public final double getUpperBound()
    {
        return m_upperBound;
    }

    /**
     * Gets the largest change of the variable in one iteration; unlimited by default.
     */
    public final double getMaximumStep()
    {
        return m_maximumStep;
    }

    /**
     * Sets the largest change of the variable in one iteration.
     */
    public final void setMaximumStep(double value)
    {
        // The frozen check comes before the write, so a frozen variable's definition and hash
        // cannot change.
        throwIfFrozen();
        m_maximumStep = value;
    }

    /**
     * Gets the change of the variable used to take derivatives; 0.1 by default.
     */
    public final double getPerturbationValue()
    {
        return m_perturbationValue;
    }

    /**
     * Sets the change of the variable used to take derivatives.
     */
    public final void setPerturbationValue(double value)
    {
        throwIfFrozen();
        m_perturbationValue = value;
    }

    /**
     * Gets the segment whose configuration the variable sets.
     */
    public final SegmentDefinition getSegment()
    {
        return m_segment;
    }

    /**
     * Sets the segment whose configuration the variable sets.
     */
    public final void setSegment(SegmentDefinition value)
    {
        throwIfFrozen();
        m_segment = value;
    }

    /**
     * Gets how the variable is scaled for the solver.
     */
    @Nonnull
    public final SolverVariableScaling getScaling()
    {
        return m_scaling;
    }
}
