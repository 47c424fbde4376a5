package agi.foundation.infrastructure;

/**
 * An object that can be deep-copied through a {@link CopyContext}.
 */
public interface ICloneWithContext
{
    /**
     * Clones this object using the given context.
     * @param context The context of the copy, which maps originals to their copies.
     * @return The copy.
     */
    Object clone(CopyContext context);
}
