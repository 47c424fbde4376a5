package agi.foundation.infrastructure;

import agi.foundation.compatibility.ArgumentNullException;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The base of definitions: objects that describe a calculation and from which evaluators are made.
 * A definition can be frozen, after which it refuses every change; two definitions that describe the
 * same calculation are the same definition and have the same definition hash code.
 */
public abstract class DefinitionalObject implements ICloneWithContext
{
    /**
     * Not copied: a copy starts unfrozen even when the original is frozen.
     */
    private boolean m_isFrozen;

    /**
     * Initializes a new definition.
     */
    protected DefinitionalObject()
    {
    }

    /**
     * Initializes a copy of a definition. The copy is not frozen.
     * @param existingInstance The definition to copy.
     * @param context The context of the copy.
     */
    protected DefinitionalObject(@Nonnull DefinitionalObject existingInstance, @Nonnull CopyContext context)
    {
        if (existingInstance == null)
        {
            throw new ArgumentNullException("existingInstance");
        }
        if (context == null)
        {
            throw new ArgumentNullException("context");
        }
        // Mapped before the subclass constructors copy their fields, so a reference back to
        // existingInstance inside those fields already resolves to this copy.
        context.addObjectMapping(existingInstance, this);
    }

    /**
     * Clones this definition using the given context.
     */
    public abstract Object clone(CopyContext context);

    /**
     * Determines whether another object is a definition of the same type and with the same settings.
     * Called by {@link #isSameDefinition} with an object other than {@code this}.
     */
    protected abstract boolean checkForSameDefinition(DefinitionalObject other);

    /**
     * Computes a hash code from the settings that {@link #checkForSameDefinition} compares.
     */
    protected int computeCurrentDefinitionHashCode()
    {
        // The base of the chain: subclasses combine this with their own settings through
        // HashCode.combine.
        return 0;
    }

    /**
     * Hands each definition that this one depends on to the enumerator.
     */
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
    }

    /**
     * Freezes the objects that this definition aggregates, when the definition itself is frozen.
     */
    protected void freezeAggregatedObjects()
    {
    }

    /**
     * Freezes this definition, so that it refuses every later change.
     */
    public void freeze()
    {
        // Repeated calls do nothing. The flag is set before freezeAggregatedObjects runs, so a
        // cycle of aggregated objects that freezes back to this one stops here.
        if (!m_isFrozen)
        {
            m_isFrozen = true;
            freezeAggregatedObjects();
        }
    }

    /**
     * Throws when this definition is frozen; called before every change.
     * @throws IllegalStateException The definition is frozen.
     */
    protected void throwIfFrozen()
    {
        if (m_isFrozen)
        {
            throw new IllegalStateException("The " + getClass().getSimpleName() + " is frozen and can not be changed.");
        }
    }

    /**
     * Determines whether another object is the same definition as this one.
     */
    public boolean isSameDefinition(Object other)
    {
        // This identity check means checkForSameDefinition is only ever called with a different
        // object.
        if (other == this)
        {
            return true;
        }
        // null and objects that are not definitions are never the same as a definition.
        return other instanceof DefinitionalObject && checkForSameDefinition((DefinitionalObject) other);
    }

    /**
     * Determines whether two objects are the same definition: definitions are compared with
     * {@link #isSameDefinition}, other objects with {@code equals}; two {@code null} references are the same.
     */
    public static boolean areSameDefinition(Object a, Object b)
    {
        if (a == b)
        {
            return true;
        }
        // Only one of the two can be null here, since two nulls were caught by a == b.
        if (a == null || b == null)
        {
            return false;
        }
        // The test depends on a: a definition uses isSameDefinition, and any other object uses its
        // own equals.
        if (a instanceof DefinitionalObject)
        {
            return ((DefinitionalObject) a).isSameDefinition(b);
        }
        return a.equals(b);
    }

    /**
     * Determines whether two lists hold, in order, the same definitions.
     */
    public static <T> boolean collectionItemsAreSameDefinition(List<T> a, List<T> b)
    {
        if (a == b)
        {
            return true;
        }
        // Lists of different lengths are never the same. A null list is the same only as another
        // null, which a == b caught.
        if (a == null || b == null || a.size() != b.size())
        {
            return false;
        }
        for (int i = 0; i < a.size(); i++)
        {
            if (!areSameDefinition(a.get(i), b.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the definition hash code of an object: that of a definition's settings, the
     * {@code hashCode} of other objects and 0 for {@code null}.
     */
    public static int getDefinitionHashCode(Object value)
    {
        if (value == null)
        {
            return 0;
        }
        if (value instanceof DefinitionalObject)
        {
            // Uses the definition's settings, not its identity, so definitions that
            // areSameDefinition counts as the same get equal codes.
            return ((DefinitionalObject) value).computeCurrentDefinitionHashCode();
        }
        return value.hashCode();
    }

    /**
     * Combines the definition hash codes of the items of a list, in order.
     */
    public static <T> int getCollectionHashCode(List<T> list)
    {
        if (list == null)
        {
            return 0;
        }
        // An empty list gives HashCode.combine() of no codes, which is 17, unlike a null list,
        // which gives 0.
        final int[] hashes = new int[list.size()];
        for (int i = 0; i < hashes.length; i++)
        {
            hashes[i] = getDefinitionHashCode(list.get(i));
        }
        return HashCode.combine(hashes);
    }
}
