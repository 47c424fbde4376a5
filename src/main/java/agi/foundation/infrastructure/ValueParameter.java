package agi.foundation.infrastructure;

/**
 * A parameter that holds a value of any type; the parameter of a {@link ParameterizedValueDefinition}.
 * @param <T> The type of the value.
 */
public class ValueParameter<T> implements IEvaluatorParameter<T>
{
    /**
     * Null until setValue is called; getValue returns the last value set.
     */
    private T m_value;

    @Override
    public T getValue()
    {
        return m_value;
    }

    @Override
    public void setValue(T value)
    {
        m_value = value;
    }
}
