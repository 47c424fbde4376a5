package agi.foundation.compatibility;

import java.util.Objects;

/**
 * Helpers for objects that may be {@code null}.
 */
public final class ObjectHelper
{
    private ObjectHelper()
    {
    }

    /**
     * Determines whether two objects are equal; two {@code null} references are equal.
     */
    public static boolean equals(Object a, Object b)
    {
        // Two nulls are equal, and otherwise the result is a.equals(b).
        return Objects.equals(a, b);
    }
}
