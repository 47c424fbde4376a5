package agi.foundation.numericalmethods;

import agi.foundation.compatibility.Delegate;
import agi.foundation.segmentpropagation.SegmentResults;

import javax.annotation.Nonnull;

/**
 * Provides a callback that can be used by a DelegateBasedConstraint
 to calculate a constraint value
 
 */
public abstract class DelegateBasedConstraintCallback extends Delegate {

    /**
     * Provides an implementation for the DelegateBasedConstraint delegate definition
     * 
     * @param results an instance of {@link agi.foundation.segmentpropagation.SegmentResults} providing access to information about segment results
     *            
     */
    public abstract double invoke(SegmentResults results);

    /**
     * Empty constructor
     */
    public DelegateBasedConstraintCallback() {
    }

    /**
     * Constructs a new callback
     * @param owner The type to invoke against.
     * @param methodName The name of a specific method to invoke.
     * @param parameterTypes The types of parameters accepted by the specific target method.
     */
    public DelegateBasedConstraintCallback(@Nonnull Class<?> owner, @Nonnull String methodName, @Nonnull Class<?> ...parameterTypes) {
        // Records the static method target, which equality is based on.
        super(owner, methodName, parameterTypes);
    }

    /**
     * Constructs a new callback
     * @param owner The object to invoke against.
     * @param methodName The name of a specific method to invoke.
     * @param parameterTypes The types of parameters accepted by the specific target method.
     */
    public DelegateBasedConstraintCallback(@Nonnull Object owner, @Nonnull String methodName, @Nonnull Class<?> ...parameterTypes) {
        super(owner, methodName, parameterTypes);
    }

    /**
     * Returns a value that indicates whether the specified object is equal to this one.
     * Two DelegateBasedConstraintCallback instances are equal if they point to the same method on the same type.
     *
     * @param other The object to compare with the current delegate.
     *
     * @return True if the method represented by the current instance and the method represented by other are the same;  otherwise, false.
     */
    @Override
    public boolean equals(Object other) {
        // The identity check is a shortcut. After it, equality requires the same callback type and
        // the same target method, as decided by Delegate.
        if (other == this) {
            return true;
        }
        // Rejects other delegate types even when they point at the same method.
        if (!(other instanceof DelegateBasedConstraintCallback)) {
            return false;
        }
        return super.equals(other);
    }

    /**
     * Creates a DelegateBasedConstraintCallback to wrap a Lambda object.
     */
    @Nonnull
    public static DelegateBasedConstraintCallback of(@Nonnull final Function f) {
        // A lambda-only wrapper has no method target, so it relies on Delegate's equality with no
        // target information.
        return new FunctionImpl(f);
    }

    /**
     * Creates a DelegateBasedConstraintCallback to invoke a specified method on the given object.
     */
    @Nonnull
    public static DelegateBasedConstraintCallback of(@Nonnull Function f, @Nonnull Object owner, @Nonnull String methodName, @Nonnull Class<?> ...parameterTypes) {
        // The method target is recorded for equality, but invoke always calls f, never the named
        // method.
        return new FunctionImpl(f, owner, methodName, parameterTypes);
    }

    /**
     * Creates a DelegateBasedConstraintCallback to invoke a specified static method on the given type.
     */
    @Nonnull
    public static DelegateBasedConstraintCallback of(@Nonnull Function f, @Nonnull Class<?> type, @Nonnull String methodName, @Nonnull Class<?> ...parameterTypes) {
        return new FunctionImpl(f, type, methodName, parameterTypes);
    }

    /**
     * A functional interface whose invoke method signature matches DelegateBasedConstraintCallback.invoke.
     */
    @FunctionalInterface
    public interface Function {

        /**
         * Provides an implementation for the DelegateBasedConstraint delegate definition
         * 
         * @param results an instance of {@link agi.foundation.segmentpropagation.SegmentResults} providing access to information about segment results
         *            
         */
        public double invoke(SegmentResults results);
    }

    /**
     * Adapts a functional interface to the abstract delegate. The method target, when given,
     * serves only identity and equality.
     */
    private static final class FunctionImpl extends DelegateBasedConstraintCallback {

        @Nonnull
        private final Function f;

        public FunctionImpl(@Nonnull Function f) {
            this.f = f;
        }

        public FunctionImpl(@Nonnull Function f, @Nonnull Object owner, @Nonnull String methodName, @Nonnull Class<?> ...parameterTypes) {
            super(owner, methodName, parameterTypes);
            this.f = f;
        }

        public FunctionImpl(@Nonnull Function f, @Nonnull Class<?> type, @Nonnull String methodName, @Nonnull Class<?> ...parameterTypes) {
            super(type, methodName, parameterTypes);
            this.f = f;
        }
    
        @Override
        public double invoke(SegmentResults results) {
            return f.invoke(results);
        }
    }

}
