package agi.foundation;

import java.util.Arrays;

/**
 * A value together with its derivatives up to an order: element 0 is the value, element 1 its first
 * derivative, and so on. A motion is immutable.
 * @param <T> The type of the value and of its derivatives.
 */
public final class Motion1<T>
{
    private final Object[] m_values;

    /**
     * Initializes an empty motion, whose order is -1.
     */
    public Motion1()
    {
        // With no elements, the order is -1 and get(0) throws ArrayIndexOutOfBoundsException.
        m_values = new Object[0];
    }

    /**
     * Initializes a motion of order 0 that holds only a value.
     */
    public Motion1(T value)
    {
        // With order 0, getFirstDerivative throws ArrayIndexOutOfBoundsException.
        m_values = new Object[] { value };
    }

    /**
     * Initializes a motion of order 1 from a value and its first derivative.
     */
    public Motion1(T value, T firstDerivative)
    {
        m_values = new Object[] { value, firstDerivative };
    }

    /**
     * Initializes a motion from an array holding the value followed by its derivatives.
     */
    public Motion1(T[] valueAndDerivatives)
    {
        // The array is copied, so later changes to the caller's array do not reach the motion. The
        // elements themselves are shared, not copied.
        m_values = Arrays.copyOf(valueAndDerivatives, valueAndDerivatives.length, Object[].class);
    }

    /**
     * Gets the order of the motion: the number of derivatives it holds.
     */
    public int getOrder()
    {
        // For example, a value with its first derivative has length 2 and order 1.
        return m_values.length - 1;
    }

    /**
     * Gets the value (index 0) or one of its derivatives.
     * @param index The order of the derivative.
     */
    @SuppressWarnings("unchecked")
    public T get(int index)
    {
        // An index above the order throws ArrayIndexOutOfBoundsException.
        return (T) m_values[index];
    }

    /**
     * Gets the value.
     */
    public T getValue()
    {
        return get(0);
    }

    /**
     * Gets the first derivative.
     */
    public T getFirstDerivative()
    {
        return get(1);
    }

    @Override
    public boolean equals(Object obj)
    {
        // The comparison is element by element, so motions of different order are never equal. The
        // type parameter is not compared.
        return obj instanceof Motion1<?> && Arrays.equals(m_values, ((Motion1<?>) obj).m_values);
    }

    @Override
    public int hashCode()
    {
        // This is built from the same array as equals, so equal motions hash alike.
        return Arrays.hashCode(m_values);
    }

    @Override
    public String toString()
    {
        return Arrays.toString(m_values);
    }
}
