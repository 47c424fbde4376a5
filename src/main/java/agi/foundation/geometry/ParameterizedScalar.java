/*
 * Defines a scalar whose evaluated value is whatever the wrapped parameter currently holds. The
 * evaluator built by getEvaluator ignores the date and order and returns the parameter's value, so
 * the parameter must be set before each evaluation. Copies and evaluators share the one parameter
 * object, and two such scalars are the same definition only when they hold that very object.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * A scalar whose value, with its derivatives, is the current value of a {@link DoubleParameter}.
 */
public class ParameterizedScalar extends Scalar
{
    private final DoubleParameter m_parameter;

    /**
     * Initializes a scalar on a parameter.
     */
    public ParameterizedScalar(DoubleParameter parameter)
    {
        m_parameter = parameter;
    }

    /**
     * Initializes a copy of a scalar; the copy reads the same parameter.
     */
    protected ParameterizedScalar(@Nonnull ParameterizedScalar existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // Copied as is, not through the context, so the copy reads the same parameter as the
        // original.
        m_parameter = existingInstance.m_parameter;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ParameterizedScalar(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Parameters are compared by identity, so equal but distinct parameters make different
        // definitions.
        return other instanceof ParameterizedScalar && m_parameter == ((ParameterizedScalar) other).m_parameter;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_parameter));
    }

    /**
     * Gets the parameter whose value this scalar is.
     */
    public final DoubleParameter getParameter()
    {
        return m_parameter;
    }

    @Override
    public ScalarEvaluator getEvaluator(@Nonnull EvaluatorGroup group)
    {
        final DoubleParameter parameter = m_parameter;
        return new ScalarEvaluator(group)
        {
            @Override
            public Motion1<Double> evaluate(@Nonnull JulianDate date, int order)
            {
                return parameter.getValue();
            }

            @Override
            public Object clone(CopyContext context)
            {
                // Returning itself means every copy, including one made for another thread, shares
                // this evaluator and its parameter.
                return this;
            }

            @Override
            public boolean getIsThreadSafe()
            {
                return false;
            }
        };
    }
}
