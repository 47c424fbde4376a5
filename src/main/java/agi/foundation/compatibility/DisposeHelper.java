package agi.foundation.compatibility;

/**
 * Disposes objects that hold resources.
 */
public final class DisposeHelper
{
    private DisposeHelper()
    {
    }

    /**
     * Disposes an object if it is {@link IDisposable} or otherwise closeable; does nothing for {@code null}.
     */
    public static void dispose(Object disposable)
    {
        // IDisposable is tested first because it is also AutoCloseable. A null argument passes
        // neither test, so nothing happens.
        if (disposable instanceof IDisposable)
        {
            ((IDisposable) disposable).dispose();
        }
        else if (disposable instanceof AutoCloseable)
        {
            try
            {
                ((AutoCloseable) disposable).close();
            }
            catch (Exception e)
            {
                // Checked exceptions thrown by close are rethrown unchecked, with the original as
                // the cause.
                throw new IllegalStateException(e);
            }
        }
    }
}
