package agi.foundation.infrastructure;

/**
 * An object that reports whether it may be used from several threads at once.
 */
public interface IThreadAware
{
    /**
     * Gets whether this object may be used from several threads at once.
     */
    boolean getIsThreadSafe();
}
