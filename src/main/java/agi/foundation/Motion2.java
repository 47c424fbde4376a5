package agi.foundation;

import java.util.Arrays;

/**
 * A value together with its derivatives, where the derivatives have another type than the value
 * (such as a rotation and its angular rates). A motion is immutable.
 * @param <T> The type of the value.
 * @param <TDerivative> The type of the derivatives.
 */
public final class Motion2<T, TDerivative>
{
    private final T m_value;
    private final Object[] m_derivatives;

    /**
     * Initializes a motion from a value and its derivatives, first derivative first.
     */
    public Motion2(T value, TDerivative[] derivatives)
    {
        m_value = value;
        // The array is copied, so the caller's array can change afterwards without affecting the
        // motion.
        m_derivatives = Arrays.copyOf(derivatives, derivatives.length, Object[].class);
    }

    /**
     * Gets the value.
     */
    public T getValue()
    {
        return m_value;
    }

    /**
     * Gets a derivative.
     * @param order The order of the derivative, 1 or more.
     */
    @SuppressWarnings("unchecked")
    public TDerivative getDerivative(int order)
    {
        // Order 1 is stored at index 0. Order 0 or an order above the number of derivatives throws
        // ArrayIndexOutOfBoundsException.
        return (TDerivative) m_derivatives[order - 1];
    }
}
