package agi.foundation.infrastructure;

import agi.foundation.EvaluatorGroup;

import javax.annotation.Nonnull;

/**
 * The definition of a value that does not depend on time, evaluated through a {@link ValueEvaluator}.
 * @param <T> The type of the value.
 */
public abstract class ValueDefinition<T> extends DefinitionalObject
{
    /**
     * Initializes a new definition.
     */
    protected ValueDefinition()
    {
    }

    /**
     * Initializes a copy of a definition.
     */
    protected ValueDefinition(@Nonnull ValueDefinition<T> existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
    }

    /**
     * Gets an evaluator of this value.
     * @param group The group that the evaluator belongs to.
     */
    public abstract ValueEvaluator<T> getEvaluator(@Nonnull EvaluatorGroup group);

    /**
     * Creates the definition of a constant value.
     */
    @Nonnull
    public static <T> ValueDefinition<T> toValueDefinition(T value)
    {
        // The value is not checked, so a null value makes a definition whose evaluator returns
        // null.
        return new ConstantValueDefinition<T>(value);
    }

    /**
     * The definition of a constant value.
     */
    private static final class ConstantValueDefinition<T> extends ValueDefinition<T>
    {
        private final T m_value;

        ConstantValueDefinition(T value)
        {
            m_value = value;
        }

        private ConstantValueDefinition(@Nonnull ConstantValueDefinition<T> existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);
            // The copy refers to the same value object as the original.
            m_value = existingInstance.m_value;
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new ConstantValueDefinition<T>(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(DefinitionalObject other)
        {
            // Two constants are the same definition only when their values are; a definition of
            // any other class never is.
            return other instanceof ConstantValueDefinition<?>
                && areSameDefinition(m_value, ((ConstantValueDefinition<?>) other).m_value);
        }

        @Override
        protected int computeCurrentDefinitionHashCode()
        {
            // Combines the value's definition hash, so two constants that are the same definition
            // hash alike.
            return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_value));
        }

        @Override
        public ValueEvaluator<T> getEvaluator(@Nonnull EvaluatorGroup group)
        {
            // The evaluator captures the value itself, not this definition.
            final T value = m_value;
            return new ValueEvaluator<T>(group)
            {
                @Override
                public T evaluate()
                {
                    return value;
                }

                @Override
                public Object clone(CopyContext context)
                {
                    // Returns itself: it holds only a fixed value, so every copy would behave the
                    // same and stay in the same group.
                    return this;
                }

                @Override
                public boolean getIsThreadSafe()
                {
                    // Thread safe because it only returns a value captured once and never changed.
                    return true;
                }
            };
        }
    }
}
