package agi.foundation.numericalmethods;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The settings of one variable of a {@link MultivariableFunctionSolver}: where it starts, the range it
 * must stay in, the largest change of one iteration and its scaling; the perturbation for its
 * numerical derivatives comes from the function. Every value except the scaling is in the variable's own (unscaled) units.
 */
public final class SolverVariableSettings
{
    /**
     * Every value is fixed at construction.
     */
    private final double m_initialValue;
    private final double m_lowerBound;
    private final double m_upperBound;
    private final double m_maximumStep;
    @Nonnull
    private final SolverVariableScaling m_scaling;

    /**
     * Initializes the settings of a variable.
     * @param initialValue The value of the first iteration.
     * @param lowerBound The smallest value the solver may give the variable.
     * @param upperBound The largest value the solver may give the variable.
     * @param maximumStep The largest change of the variable in one iteration
     * ({@link Double#POSITIVE_INFINITY} for no limit).
     * @param scaling The scaling of the variable.
     */
    public SolverVariableSettings(double initialValue, double lowerBound, double upperBound, double maximumStep,
        @Nonnull SolverVariableScaling scaling)
    {
        // As an example, a segment variable with bounds -10 and 5 starts at 0, so the solver may
        // move it at most 10 down or 5 up, all in unscaled units.
        m_initialValue = initialValue;
        m_lowerBound = lowerBound;
        m_upperBound = upperBound;
        // With a maximum step of 2 and a current value of 0, the next iterate lies between -2 and
        // 2. Positive infinity, the segment variable's default, means no limit.
        m_maximumStep = maximumStep;
        m_scaling = scaling;
    }

    /**
     * Gets the value of the first iteration.
     */
    public double getInitialValue()
    {
        return m_initialValue;
    }

    /**
     * Gets the smallest value the solver may give the variable.
     */
    public double getLowerBound()
    {
        return m_lowerBound;
    }

    /**
     * Gets the largest value the solver may give the variable.
     */
    public double getUpperBound()
    {
        return m_upperBound;
    }

    /**
     * Gets the largest change of the variable in one iteration.
     */
    public double getMaximumStep()
    {
        return m_maximumStep;
    }

    /**
     * Gets the scaling of the variable.
     */
    @Nonnull
    public SolverVariableScaling getScaling()
    {
        return m_scaling;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SolverVariableSettings))
        {
            return false;
        }
        final SolverVariableSettings other = (SolverVariableSettings) obj;
        // Every value must match exactly. Infinite bounds compare equal to themselves, so two
        // unbounded settings are equal.
        return m_initialValue == other.m_initialValue && m_lowerBound == other.m_lowerBound && m_upperBound == other.m_upperBound
            && m_maximumStep == other.m_maximumStep && m_scaling.equals(other.m_scaling);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_initialValue, m_lowerBound, m_upperBound, m_maximumStep, m_scaling);
    }
}
