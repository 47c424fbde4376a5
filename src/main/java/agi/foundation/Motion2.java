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
        m_derivatives = Arrays.copyOf(derivatives, derivatives.length, Object[].class);
    }

    /**
     * Gets the order of the motion: the number of derivatives it holds.
     */
    public int getOrder()
    {
        return m_derivatives.length;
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
        return (TDerivative) m_derivatives[order - 1];
    }

    /**
     * Gets the first derivative.
     */
    public TDerivative getFirstDerivative()
    {
        return getDerivative(1);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Motion2<?, ?>))
        {
            return false;
        }
        final Motion2<?, ?> other = (Motion2<?, ?>) obj;
        return m_value.equals(other.m_value) && Arrays.equals(m_derivatives, other.m_derivatives);
    }

    @Override
    public int hashCode()
    {
        return 31 * m_value.hashCode() + Arrays.hashCode(m_derivatives);
    }
}
