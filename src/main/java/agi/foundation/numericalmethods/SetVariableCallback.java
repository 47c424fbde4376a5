package agi.foundation.numericalmethods;

import agi.foundation.compatibility.Delegate;
import agi.foundation.infrastructure.ICloneWithContext;

import javax.annotation.Nonnull;

/**
 * Represents a method that sets a variable on a {@link ICloneWithContext} object.
 *
 * @param <T> The type of the entity to set the variable on
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class SetVariableCallback<T extends ICloneWithContext> extends Delegate
{
    /** Initializes a new instance of the {@link SetVariableCallback} class. */
    public SetVariableCallback() {}

    /**
     * Initializes a new instance of the {@link SetVariableCallback} class.
     *
     * @param target The object on which the method is invoked.
     * @param name The name of a static or instance method to be represented by this delegate.
     * @param parameterTypes The types of the parameters of the method this delegate represents.
     */
    public SetVariableCallback(@Nonnull Object target, @Nonnull String name, @Nonnull Class<?>... parameterTypes) {
        super(target, name, parameterTypes);
    }

    /**
     * Initializes a new instance of the {@link SetVariableCallback} class.
     *
     * @param type The class declaring the static method to be represented by this delegate.
     * @param name The name of the static method to be represented by this delegate.
     * @param parameterTypes The types of the parameters of the method this delegate represents.
     */
    public SetVariableCallback(@Nonnull Class<?> type, @Nonnull String name, @Nonnull Class<?>... parameterTypes) {
        super(type, name, parameterTypes);
    }

    /**
     * Calls the method this delegate represents on the target.
     *
     * @param value The value of the variable.
     * @param context The context into which the variable is being set.
     */
    public abstract void invoke(double value, T context);

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Only another SetVariableCallback can be equal; the rest of the comparison is left to
        // Delegate.
        if (!(obj instanceof SetVariableCallback<?>)) {
            return false;
        }

        return super.equals(obj);
    }

    /**
     * Wraps a {@link Function} in a new {@link SetVariableCallback} object.
     */
    @Nonnull
    public static <T extends ICloneWithContext> SetVariableCallback<T> of(@Nonnull Function<T> function) {
        // The function has no target or method name, so equality between two such wrappers rests
        // on Delegate's handling of that case.
        return new FunctionImpl<T>(function);
    }

    /**
     * Wraps a {@link Function} in a new {@link SetVariableCallback} object.
     *
     * @param object The object on which the method is invoked.
     * @param name The name of the method to be represented by this delegate.
     * @param parameterTypes The types of the parameters of the method this delegate represents.
     */
    @Nonnull
    public static <T extends ICloneWithContext> SetVariableCallback<T> of(@Nonnull Function<T> function, @Nonnull Object object,
        @Nonnull String name, @Nonnull Class<?>... parameterTypes) {
        // Target and method name are passed to Delegate for identity and equality, while invoke
        // always calls the wrapped function.
        return new FunctionImpl<T>(function, object, name, parameterTypes);
    }

    /**
     * Wraps a {@link Function} in a new {@link SetVariableCallback} object.
     *
     * @param clazz The class declaring the static method to be represented by this delegate.
     * @param name The name of the method to be represented by this delegate.
     * @param parameterTypes The types of the parameters of the method this delegate represents.
     */
    @Nonnull
    public static <T extends ICloneWithContext> SetVariableCallback<T> of(@Nonnull Function<T> function, @Nonnull Class<?> clazz,
        @Nonnull String name, @Nonnull Class<?>... parameterTypes) {
        return new FunctionImpl<T>(function, clazz, name, parameterTypes);
    }

    // Lambda-friendly form of invoke, turned into a delegate by the of factories.
    @FunctionalInterface public interface Function<T extends ICloneWithContext>
    {
        /**
         * Calls the method this delegate represents on the target.
         *
         * @param value The value of the variable.
         * @param context The context into which the variable is being set.
         */
        void invoke(double value, T context);
    }

    private static final class FunctionImpl<T extends ICloneWithContext> extends SetVariableCallback<T> {
        @Nonnull private final Function<T> f;

        public FunctionImpl(@Nonnull Function<T> f) {
            this.f = f;
        }

        public FunctionImpl(@Nonnull Function<T> f, @Nonnull Object target, @Nonnull String name, @Nonnull Class<?>... parameterTypes) {
            super(target, name, parameterTypes);
            this.f = f;
        }

        public FunctionImpl(@Nonnull Function<T> f, @Nonnull Class<?> type, @Nonnull String name, @Nonnull Class<?>... parameterTypes) {
            super(type, name, parameterTypes);
            this.f = f;
        }

        @Override public void invoke(double value, T context)
        {
            // Forwards directly; the target and method name given to the base class are not used
            // in this call.
            f.invoke(value, context);
        }
    }
}
