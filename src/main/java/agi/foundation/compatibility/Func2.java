package agi.foundation.compatibility;

/**
 * A function of one argument.
 * @param <T> The type of the argument.
 * @param <TResult> The type of the result.
 */
public abstract class Func2<T, TResult>
{
    /**
     * Calls the function.
     * @param arg The argument.
     * @return The result.
     */
    public abstract TResult invoke(T arg);
}
