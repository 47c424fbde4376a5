package agi.foundation.infrastructure;

/**
 * How a parameterized evaluator treats a parameter that the evaluator it wraps does not read, or a
 * parameter that it reads but is not given. A parameter's value is held by the parameter itself, so
 * an evaluator that does not read it is unaffected by it, and one that reads a parameter not given
 * reads its last value: both actions are accepted and behave the same.
 */
public enum ParameterAction
{
    /**
     * The wrapped evaluator may read parameters that are not given.
     */
    ALLOW_MISSING_PARAMETERS,

    /**
     * The given parameter may be one that the wrapped evaluator does not read.
     */
    ALLOW_SURPLUS_PARAMETERS
}
