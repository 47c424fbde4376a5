package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Delegate;
import agi.foundation.coordinates.ITimeBasedState;

import javax.annotation.Nonnull;

/**
 * Represents a callback which computes a modified ITimeBasedState.
 * The delegate takes two arguments, an ITimeBasedState and a time,
 * and returns the modified state.
 */
public abstract class SingleValueUpdaterCallback extends Delegate
{
    /**
     * Used by FunctionImpl when no target method is associated; subclasses created this way must
     * supply the behaviour through invoke.
     */
    public SingleValueUpdaterCallback()
    {
        super();
    }

    /**
     * Initializes a new instance of the {@link SingleValueUpdaterCallback} class.
     * @param target - The object on which to attempt to invoke the method.
     * @param methodName - The name of the method to invoke.
     * @param parameterTypes - The types of the arguments the callback method accepts, in order.
     */
    public SingleValueUpdaterCallback(@Nonnull final Object target, @Nonnull final String methodName,
        @Nonnull final Class<?>... parameterTypes)
    {
        super(target, methodName, parameterTypes);
    }

    /**
     * Initializes a new instance of the {@link SingleValueUpdaterCallback} class.
     * @param targetType - The type on which to attempt to invoke the static method.
     * @param methodName - The name of the static method to invoke.
     * @param parameterTypes - The types of the arguments the callback method accepts, in order.
     */
    public SingleValueUpdaterCallback(@Nonnull final Class<?> targetType, @Nonnull final String methodName,
        @Nonnull final Class<?>... parameterTypes)
    {
        super(targetType, methodName, parameterTypes);
    }

    /**
     * Receives the segment's state and its run time and returns the state to use in its place.
     */
    public abstract ITimeBasedState invoke(ITimeBasedState segmentState, double segmentRunTime);

    @Override
    public boolean equals(final Object obj)
    {
        // Reference equality short-circuits before the type test and the Delegate comparison.
        if (obj == this)
        {
            return true;
        }
        else if (!(obj instanceof SingleValueUpdaterCallback))
        {
            return false;
        }

        // Only other SingleValueUpdaterCallback instances reach here; the rest of the comparison
        // is left to Delegate.
        return super.equals(obj);
    }

    /**
     * Wraps the specified Function interface in a
     * {@link SingleValueUpdaterCallback} object.
     * @param function - A function interface implementation to be invoked by the
     * {@link SingleValueUpdaterCallback} object.
     * @return A {@link SingleValueUpdaterCallback} object that represents the
     * {@link Function} interface implementation to be invoked.
     */
    @Nonnull
    public static SingleValueUpdaterCallback of(@Nonnull final Function function)
    {
        // The wrapper has no target or method, so each call goes straight to the supplied
        // function.
        return new FunctionImpl(function);
    }

    /**
     * Wraps the specified Function interface in a {@link SingleValueUpdaterCallback} object
     * and associates it with the specified object.
     * @param function - A function interface implementation to be invoked by the
     * {@link SingleValueUpdaterCallback} object.
     * @param target - The object on which to attempt to invoke the method.
     * @param methodName - The name of the method to invoke.
     * @param parameterTypes - The types of the arguments the callback method accepts, in order.
     *
     * @return A {@link SingleValueUpdaterCallback} object that represents the {@link Function} interface
     * implementation to be invoked and is associated with the specified object.
     */
    @Nonnull
    public static SingleValueUpdaterCallback of(@Nonnull final Function function, @Nonnull final Object target,
        @Nonnull final String methodName, @Nonnull final Class<?>... parameterTypes)
    {
        // The target and method are only handed to Delegate; invoke still runs the supplied
        // function, not the named method.
        return new FunctionImpl(function, target, methodName, parameterTypes);
    }

    /**
     * Wraps the specified Function interface in a {@link SingleValueUpdaterCallback} object
     * and associates it with the specified type.
     * @param function - A function interface implementation to be invoked by the
     * {@link SingleValueUpdaterCallback} object.
     * @param targetType - The type on which the static method will be invoked.
     * @param methodName - The name of the static method to invoke.
     * @param parameterTypes - The types of the arguments the callback method accepts, in order.
     *
     * @return A {@link SingleValueUpdaterCallback} object that represents the {@link Function}
     * interface implementation to be invoked and is associated with the specified type.
     */
    @Nonnull
    public static SingleValueUpdaterCallback of(@Nonnull final Function function, @Nonnull final Class<?> targetType,
        @Nonnull final String methodName, @Nonnull final Class<?>... parameterTypes)
    {
        return new FunctionImpl(function, targetType, methodName, parameterTypes);
    }

    /**
     * Has the same signature as invoke, so a lambda can be wrapped through any overload of of.
     */
    @FunctionalInterface
    public interface Function
    {
        ITimeBasedState invoke(ITimeBasedState segmentState, double segmentRunTime);
    }

    /**
     * Adapts a Function to this abstract class; every overload of of returns one of these.
     */
    private static final class FunctionImpl extends SingleValueUpdaterCallback
    {
        @Nonnull
        private final Function function;

        public FunctionImpl(@Nonnull final Function function)
        {
            super();
            this.function = function;
        }

        public FunctionImpl(@Nonnull final Function function, @Nonnull final Object target,
            @Nonnull final String methodName, @Nonnull final Class<?>... parameterTypes)
        {
            super(target, methodName, parameterTypes);
            this.function = function;
        }

        public FunctionImpl(@Nonnull final Function function, @Nonnull final Class<?> targetType,
            @Nonnull final String methodName, @Nonnull final Class<?>... parameterTypes)
        {
            super(targetType, methodName, parameterTypes);
            this.function = function;
        }

        @Override
        public ITimeBasedState invoke(final ITimeBasedState segmentState, final double segmentRunTime)
        {
            // Forwards the arguments unchanged and returns whatever the function returns, null
            // included.
            return function.invoke(segmentState, segmentRunTime);
        }
    }
}
