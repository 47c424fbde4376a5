package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Delegate;

import javax.annotation.Nonnull;

/**
 * A delegate that determines the new stopping condition threshold to use for a {@link ChangeStoppingConditionThresholdOperator} of type T.
 * @param <T>	The type of the {@link ChangeStoppingConditionThresholdOperator#getThreshold()} and return type of the method.
 * @param	currentThreshold	The path's current stopping condition threshold.
 */
public abstract class ComputeNewThresholdCallback<T> extends Delegate
{
	/** Initializes a new instance of the {@link ComputeNewThresholdCallback} class.
	 */
	public ComputeNewThresholdCallback()
	{

	}

	public ComputeNewThresholdCallback(@Nonnull Object target, @Nonnull String methodName, @Nonnull Class<?> ... parameterTypes)
	{
		super(target, methodName, parameterTypes);
	}

	public ComputeNewThresholdCallback(@Nonnull Class<?> targetType, @Nonnull String methodName, @Nonnull Class<?> ... parameterTypes)
	{
		super(targetType, methodName, parameterTypes);
	}

	/**
	 * Receives the current threshold and returns the one to use next; the operator calls it once
	 * per evaluation.
	 */
	public abstract T invoke(T currentThreshold);

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		// Only another callback of this type can be equal; the final comparison is left to the
		// base delegate.
		if (!(other instanceof ComputeNewThresholdCallback))
			return false;

		return super.equals(other);
	}

	/**
	 * Creates a new {@link ComputeNewThresholdCallback} referencing the specifed {@link Function} implementation.
	 */
	@Nonnull
	public static <T> ComputeNewThresholdCallback<T> of(@Nonnull Function<T> f)
	{
		// Wraps a lambda or method reference so it can be used wherever this delegate type is
		// required.
		return new FunctionImpl<T>(f);
	}

	/**
	 * Creates a new {@link ComputeNewThresholdCallback} referencing the specifed {@link Function} implementation.
	 */
	@Nonnull
	public static <T> ComputeNewThresholdCallback<T> of(@Nonnull Function<T> f, @Nonnull Object target, @Nonnull String methodName, @Nonnull Class<?> ... parameterTypes)
	{
		return new FunctionImpl<T>(f, target, methodName, parameterTypes);
	}

	/**
	 * Creates a new {@link ComputeNewThresholdCallback} referencing the specifed {@link Function} implementation.
	 */
	@Nonnull
	public static <T> ComputeNewThresholdCallback<T> of(@Nonnull Function<T> f, @Nonnull Class<?> targetType, @Nonnull String methodName, @Nonnull Class<?> ... parameterTypes)
	{
		return new FunctionImpl<T>(f, targetType, methodName, parameterTypes);
	}

	/**
	 * The functional interface referenced by a {@link ComputeNewThresholdCallback}.
	 * @param	<T>	The return type of the function.
	 */
	@FunctionalInterface
	public static interface Function<T>
	{
		/**
		 * Determines the new stopping condition threshold to use for a {@link ChangeStoppingConditionThresholdOperator} of type T.
		 * @param	currentThreshold		The path's current stopping condition threshold.
		 */
		T invoke(T currentThreshold);
	}

	private static final class FunctionImpl<T> extends ComputeNewThresholdCallback<T>
	{
		public FunctionImpl(@Nonnull Function<T> f)
		{
			// This constructor leaves the base delegate without a target or method, so equality
			// among such wrappers depends on how the base compares empty delegates.
			this.f = f;
		}

		public FunctionImpl(@Nonnull Function<T> f, @Nonnull Object target, @Nonnull String methodName, @Nonnull Class<?> ... parameterTypes)
		{
			super(target, methodName, parameterTypes);
			this.f = f;
		}

		public FunctionImpl(@Nonnull Function<T> f, @Nonnull Class<?> targetType, @Nonnull String methodName, @Nonnull Class<?> ... parameterTypes)
		{
			super(targetType, methodName, parameterTypes);
			this.f = f;
		}

		@Nonnull
		private final Function<T> f;

		@Override
		public T invoke(T currentThreshold)
		{
			return f.invoke(currentThreshold);
		}
	}
}
