package agi.foundation.numericalmethods;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The settings of one constraint of a {@link MultivariableFunctionSolver}: the value the function
 * must reach, how close it must come (both in the constraint's own, unscaled units) and its scaling.
 */
public final class SolverConstraintSettings
{
    /**
     * Only the desired value can change after construction. Because it takes part in equals and
     * hashCode, changing it changes both.
     */
    private double m_desiredValue;
    private final double m_tolerance;
    @Nonnull
    private final SolverConstraintScaling m_scaling;

    /**
     * Initializes the settings of a constraint.
     * @param desiredValue The value the constraint must reach.
     * @param tolerance The largest difference from the desired value at which the constraint is met.
     * @param scaling The scaling of the constraint.
     */
    public SolverConstraintSettings(double desiredValue, double tolerance, @Nonnull SolverConstraintScaling scaling)
    {
        m_desiredValue = desiredValue;
        // The tolerance is in unscaled units. For example, desired value 100 with tolerance 0.5 is
        // met anywhere from 99.5 to 100.5.
        m_tolerance = tolerance;
        m_scaling = scaling;
    }

    /**
     * Gets the value the constraint must reach.
     */
    public double getDesiredValue()
    {
        return m_desiredValue;
    }

    /**
     * Sets the value the constraint must reach.
     */
    public void setDesiredValue(double value)
    {
        m_desiredValue = value;
    }

    /**
     * Gets the largest difference from the desired value at which the constraint is met.
     */
    public double getTolerance()
    {
        return m_tolerance;
    }

    /**
     * Gets the scaling of the constraint.
     */
    @Nonnull
    public SolverConstraintScaling getScaling()
    {
        return m_scaling;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SolverConstraintSettings))
        {
            return false;
        }
        final SolverConstraintSettings other = (SolverConstraintSettings) obj;
        // Doubles are compared with ==, so values must match exactly: 0.1 and 0.1000000001 differ.
        return m_desiredValue == other.m_desiredValue && m_tolerance == other.m_tolerance && m_scaling.equals(other.m_scaling);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_desiredValue, m_tolerance, m_scaling);
    }
}
