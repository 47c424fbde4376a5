package agi.foundation.compatibility;

import java.util.ArrayList;

/**
 * Query-style helpers for iterables.
 */
public final class IterableHelper
{
    private IterableHelper()
    {
    }

    /**
     * Returns the first element that satisfies a predicate, or {@code null} when there is none.
     */
    public static <T> T firstOrDefault(Iterable<T> source, Func2<T, Boolean> predicate)
    {
        for (final T item : source)
        {
            // A predicate that returns null fails with NullPointerException when the result is
            // unboxed.
            if (predicate.invoke(item))
            {
                return item;
            }
        }
        // A matching element that is itself null cannot be told apart from finding no match.
        return null;
    }

    /**
     * Copies the elements of an iterable into a new list.
     */
    public static <T> ArrayList<T> toList(Iterable<T> source)
    {
        final ArrayList<T> result = new ArrayList<T>();
        for (final T item : source)
        {
            result.add(item);
        }
        return result;
    }
}
