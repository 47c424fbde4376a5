package agi.foundation.propagators;

import agi.foundation.Motion1;
import agi.foundation.coordinates.StateElementAdapterDefinition;

import javax.annotation.Nonnull;

/**
 * An element that a {@link NumericalPropagatorDefinition} integrates: its initial motion holds the
 * value and the derivatives that the state carries (a mass alone, or a position with its velocity),
 * and a callback gives the next derivative from the current state. Elements are immutable.
 * @param <T> The type of the value: {@link Double} or {@link agi.foundation.coordinates.Cartesian}.
 */
public final class NumericalPropagatorElement<T>
{
    /**
     * All fields are final and have no setters. The identification is the key of the element's
     * motion in the state, so it should be unique among a definition's elements.
     */
    private final String m_identification;
    private final Motion1<T> m_initialMotion;
    private final HighestDerivative<T> m_highestDerivative;
    private final StateElementAdapterDefinition m_adapter;

    /**
     * Initializes an element that is carried between segments as it is.
     * @param identification The name of the element in the state.
     * @param initialMotion The value and derivatives of the element at the epoch.
     * @param highestDerivative Gives the derivative one order above the highest in the motion.
     */
    public NumericalPropagatorElement(String identification, @Nonnull Motion1<T> initialMotion, @Nonnull HighestDerivative<T> highestDerivative)
    {
        // The default adapter is keyed by the same identification as the element.
        this(identification, initialMotion, highestDerivative, new StateElementAdapterDefinition(identification));
    }

    /**
     * Initializes an element.
     * @param identification The name of the element in the state.
     * @param initialMotion The value and derivatives of the element at the epoch.
     * @param highestDerivative Gives the derivative one order above the highest in the motion.
     * @param adapter How the element is carried between segments.
     */
    public NumericalPropagatorElement(String identification, @Nonnull Motion1<T> initialMotion, @Nonnull HighestDerivative<T> highestDerivative,
                                      @Nonnull StateElementAdapterDefinition adapter)
    {
        // Nothing is checked or copied here. The initial motion's order sets how many derivatives
        // the state carries for this element.
        m_identification = identification;
        m_initialMotion = initialMotion;
        m_highestDerivative = highestDerivative;
        m_adapter = adapter;
    }

    /**
     * Gets the name of the element in the state.
     */
    public String getIdentification()
    {
        return m_identification;
    }

    /**
     * Gets the value and derivatives of the element at the epoch.
     */
    @Nonnull
    public Motion1<T> getInitialMotion()
    {
        return m_initialMotion;
    }

    /**
     * Gets the callback that gives the derivative one order above the highest in the motion.
     */
    @Nonnull
    public HighestDerivative<T> getHighestDerivative()
    {
        return m_highestDerivative;
    }

    /**
     * Gets how the element is carried between segments.
     */
    @Nonnull
    public StateElementAdapterDefinition getAdapter()
    {
        return m_adapter;
    }

    /**
     * Gives the highest derivative of an element from the current state of the propagation, such
     * as an acceleration for a position with its velocity, or a mass flow for a mass.
     * @param <T> The type of the value.
     */
    @FunctionalInterface
    public interface HighestDerivative<T>
    {
        /**
         * Computes the derivative.
         * @param state The state of the propagation, with every element at the state's date.
         */
        T evaluate(@Nonnull NumericalPropagatorState state);
    }
}
