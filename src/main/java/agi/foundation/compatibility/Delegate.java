package agi.foundation.compatibility;

import java.util.Arrays;
import java.util.Objects;

/**
 * The base of the callback classes. A delegate names the method it stands for by its target (an
 * object, or the class of a static method), the method's name and its parameter types; two delegates
 * that name the same method on the same target are equal. A delegate that names no method is equal
 * only to itself.
 */
public abstract class Delegate
{
    private final Object m_target;
    private final String m_methodName;
    private final Class<?>[] m_parameterTypes;

    /**
     * Initializes a delegate that names no method.
     */
    protected Delegate()
    {
        m_target = null;
        m_methodName = null;
        m_parameterTypes = null;
    }

    /**
     * Initializes a delegate for an instance method.
     * @param target The object on which the method is called.
     * @param methodName The name of the method.
     * @param parameterTypes The parameter types of the method.
     */
    protected Delegate(Object target, String methodName, Class<?>... parameterTypes)
    {
        m_target = target;
        m_methodName = methodName;
        m_parameterTypes = parameterTypes;
    }

    /**
     * Initializes a delegate for a static method.
     * @param targetType The class that declares the method.
     * @param methodName The name of the method.
     * @param parameterTypes The parameter types of the method.
     */
    protected Delegate(Class<?> targetType, String methodName, Class<?>... parameterTypes)
    {
        // The cast selects the instance constructor, so the class object itself becomes the
        // target.
        this((Object) targetType, methodName, parameterTypes);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // A delegate that names no method equals nothing but itself.
        if (!(obj instanceof Delegate) || m_methodName == null)
        {
            return false;
        }
        final Delegate other = (Delegate) obj;
        // Targets are compared by identity, so two distinct but equal target objects give unequal
        // delegates.
        return m_target == other.m_target
            && m_methodName.equals(other.m_methodName)
            && Arrays.equals(m_parameterTypes, other.m_parameterTypes);
    }

    @Override
    public int hashCode()
    {
        if (m_methodName == null)
        {
            // The identity hash matches the identity-only equality used for delegates that name no
            // method.
            return System.identityHashCode(this);
        }
        // The target is hashed by identity to agree with the == comparison in equals.
        return Objects.hash(System.identityHashCode(m_target), m_methodName, Arrays.hashCode(m_parameterTypes));
    }
}
