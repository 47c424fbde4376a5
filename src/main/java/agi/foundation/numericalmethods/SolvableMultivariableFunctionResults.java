package agi.foundation.numericalmethods;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;

import javax.annotation.Nonnull;

/**
 * The result of one evaluation of a {@link SolvableMultivariableFunction}: the variable values it
 * was evaluated at and the constraint values it produced, in the solver's order.
 */
public class SolvableMultivariableFunctionResults implements ICloneWithContext
{
    private final double[] m_variableValues;
    private final double[] m_constraintValues;

    /**
     * Initializes the results of an evaluation.
     * @param variableValues The variable values the function was evaluated at.
     * @param constraintValues The constraint values the function produced.
     */
    public SolvableMultivariableFunctionResults(double[] variableValues, double[] constraintValues)
    {
        // The arrays are kept as given, so later changes the caller makes to them show in these
        // results.
        m_variableValues = variableValues;
        m_constraintValues = constraintValues;
    }

    /**
     * Initializes a copy of results.
     * @param existingInstance The results to copy.
     * @param context The context of the copy.
     */
    protected SolvableMultivariableFunctionResults(@Nonnull SolvableMultivariableFunctionResults existingInstance, @Nonnull CopyContext context)
    {
        context.addObjectMapping(existingInstance, this);
        // The copy owns its own arrays. Both arrays must be non-null, or clone throws.
        m_variableValues = existingInstance.m_variableValues.clone();
        m_constraintValues = existingInstance.m_constraintValues.clone();
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new SolvableMultivariableFunctionResults(this, context);
    }

    /**
     * Gets the variable values the function was evaluated at.
     */
    public final double[] getVariableValues()
    {
        // This returns the held array, not a copy.
        return m_variableValues;
    }

    /**
     * Gets the constraint values the function produced.
     */
    public final double[] getConstraintValues()
    {
        return m_constraintValues;
    }
}
