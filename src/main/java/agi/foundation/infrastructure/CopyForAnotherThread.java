package agi.foundation.infrastructure;

/**
 * A copy context whose copies are safe to use on another thread: a reference to an object that is
 * not thread-safe resolves to a clone of it, and every other reference to the object itself.
 */
public class CopyForAnotherThread extends CopyContext
{
    @Override
    public <T> T updateReference(T original)
    {
        // Only objects that report themselves as not thread-safe are cloned. Everything else,
        // including objects that are not IThreadAware, resolves as in CopyContext.
        if (original instanceof IThreadAware && !((IThreadAware) original).getIsThreadSafe())
        {
            return cloneIfNotMapped(original);
        }
        return super.updateReference(original);
    }
}
