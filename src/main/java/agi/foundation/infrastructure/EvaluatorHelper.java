package agi.foundation.infrastructure;

import agi.foundation.compatibility.DisposeHelper;

import java.util.List;

/**
 * Operations on lists of evaluators and definitions.
 */
public final class EvaluatorHelper
{
    private EvaluatorHelper()
    {
    }

    /**
     * Replaces each item of a list, in place, with the copy that the context maps for it.
     * @param list The list, which may be {@code null}.
     * @param context The copy context.
     */
    public static <T> void updateCollectionReferences(List<T> list, CopyContext context)
    {
        if (list == null)
        {
            return;
        }
        for (int i = 0; i < list.size(); i++)
        {
            // Replaced in place, so the list must be modifiable. Under CopyForAnotherThread, an
            // item that is not thread-safe becomes a clone.
            list.set(i, context.updateReference(list.get(i)));
        }
    }

    /**
     * Disposes every item of a collection.
     */
    public static void dispose(Iterable<?> items)
    {
        // A null collection disposes nothing; otherwise every item, in iteration order, goes to
        // DisposeHelper.
        if (items != null)
        {
            for (final Object item : items)
            {
                DisposeHelper.dispose(item);
            }
        }
    }
}
