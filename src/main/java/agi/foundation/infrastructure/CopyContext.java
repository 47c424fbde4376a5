package agi.foundation.infrastructure;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The context of one deep copy: it remembers which copy was made for which original, so that every
 * reference to an original within the copy resolves to the same copy.
 */
public class CopyContext
{
    /**
     * Keyed by identity, not equals, so two distinct originals that are equal still get separate
     * copies.
     */
    private final Map<Object, Object> m_mappings = new IdentityHashMap<Object, Object>();

    /**
     * Records that an object was copied to another.
     * @param original The original object.
     * @param copy Its copy.
     */
    public void addObjectMapping(Object original, Object copy)
    {
        m_mappings.put(original, copy);
    }

    /**
     * Gets the copy that was mapped for an object.
     * @param original The object.
     * @return Its mapped copy, or the object itself when none was mapped.
     */
    @SuppressWarnings("unchecked")
    public <T> T updateReference(T original)
    {
        final Object copy = m_mappings.get(original);
        // An original with no mapping is shared by the copy rather than cloned.
        return copy != null ? (T) copy : original;
    }

    /**
     * Gets the copy that was mapped for an object; when none was, clones the object through this
     * context and remembers the clone. An object that can not be cloned is handed back as it is.
     * @param original The object.
     * @return Its copy.
     */
    @SuppressWarnings("unchecked")
    public <T> T cloneIfNotMapped(T original)
    {
        // null is never cloned or recorded.
        if (original == null)
        {
            return null;
        }
        final Object mapped = m_mappings.get(original);
        if (mapped != null)
        {
            return (T) mapped;
        }
        // An object that can not clone through a context is shared as it is and is not recorded.
        if (!(original instanceof ICloneWithContext))
        {
            return original;
        }
        final Object copy = ((ICloneWithContext) original).clone(this);
        // A definition's copy constructor has already mapped itself before copying its fields, so
        // references back to the original resolve during the clone. This put repeats that pair and
        // also covers other ICloneWithContext types.
        addObjectMapping(original, copy);
        return (T) copy;
    }
}
