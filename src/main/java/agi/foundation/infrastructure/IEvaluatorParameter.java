package agi.foundation.infrastructure;

/**
 * An input of a calculation whose value is supplied when the calculation is evaluated. A definition
 * built on a parameter reads the parameter's current value; a parameterized evaluator (see
 * {@code EvaluatorGroup.parameterize}) sets that value before it evaluates.
 * @param <T> The type of the value.
 */
public interface IEvaluatorParameter<T>
{
    /**
     * Gets the current value of the parameter.
     */
    T getValue();

    /**
     * Sets the current value of the parameter.
     */
    void setValue(T value);
}
