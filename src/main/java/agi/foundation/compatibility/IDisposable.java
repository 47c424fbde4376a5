package agi.foundation.compatibility;

/**
 * An object that holds resources which are released explicitly.
 */
public interface IDisposable extends AutoCloseable
{
    /**
     * Releases the resources held by this object.
     */
    void dispose();

    /**
     * Releases the resources held by this object, as {@link #dispose()} does.
     */
    @Override
    default void close()
    {
        // Because close forwards to dispose, try-with-resources disposes the object.
        dispose();
    }
}
