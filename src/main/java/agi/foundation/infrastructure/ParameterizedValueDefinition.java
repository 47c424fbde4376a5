package agi.foundation.infrastructure;

import agi.foundation.EvaluatorGroup;

import javax.annotation.Nonnull;

/**
 * The definition of a value that is the current value of a {@link ValueParameter}.
 * @param <T> The type of the value.
 */
public class ParameterizedValueDefinition<T> extends ValueDefinition<T>
{
    /**
     * Not final: setParameter may replace it until the definition is frozen. Compared by identity
     * in checkForSameDefinition.
     */
    private ValueParameter<T> m_parameter;

    /**
     * Initializes a definition with a new parameter.
     */
    public ParameterizedValueDefinition()
    {
        // Each definition made this way gets its own new parameter, so two of them are never the
        // same definition.
        this(new ValueParameter<T>());
    }

    /**
     * Initializes a definition on a parameter.
     */
    public ParameterizedValueDefinition(ValueParameter<T> parameter)
    {
        m_parameter = parameter;
    }

    /**
     * Initializes a copy of a definition; the copy reads the same parameter.
     */
    protected ParameterizedValueDefinition(@Nonnull ParameterizedValueDefinition<T> existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // Shared, not copied through the context, so the copy reads the same parameter. The copy
        // starts unfrozen, so setParameter still works on it.
        m_parameter = existingInstance.m_parameter;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ParameterizedValueDefinition<T>(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Identity of the parameter object: definitions on distinct parameters differ even when
        // those parameters hold equal values.
        return other instanceof ParameterizedValueDefinition<?>
            && m_parameter == ((ParameterizedValueDefinition<?>) other).m_parameter;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_parameter));
    }

    /**
     * Gets the parameter whose value this definition is.
     */
    public final ValueParameter<T> getParameter()
    {
        return m_parameter;
    }

    /**
     * Sets the parameter whose value this definition is.
     */
    public final void setParameter(ValueParameter<T> value)
    {
        // Refused once the definition is frozen, so a frozen definition always reads the same
        // parameter object.
        throwIfFrozen();
        m_parameter = value;
    }

    @Override
    public ValueEvaluator<T> getEvaluator(@Nonnull EvaluatorGroup group)
    {
        // Captured when the evaluator is made, so a later setParameter does not affect evaluators
        // that already exist.
        final ValueParameter<T> parameter = m_parameter;
        return new ValueEvaluator<T>(group)
        {
            @Override
            public T evaluate()
            {
                return parameter.getValue();
            }

            @Override
            public Object clone(CopyContext context)
            {
                return this;
            }

            @Override
            public boolean getIsThreadSafe()
            {
                // Parameterized evaluators write the parameter that this evaluator reads, so it
                // reports itself as not shareable between threads.
                return false;
            }
        };
    }
}
