package agi.foundation.compatibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for arrays.
 */
public final class ArrayHelper
{
    private ArrayHelper()
    {
    }

    /**
     * Creates a modifiable list holding the elements of an array.
     */
    public static <T> List<T> arrayAsList(T[] array)
    {
        // The list is copied so that it can grow and shrink, which the fixed-size view from
        // Arrays.asList cannot.
        return new ArrayList<T>(Arrays.asList(array));
    }

    /**
     * Copies every element of an array into another, starting at an index of the destination.
     */
    public static <T> void copyTo(T[] source, T[] destination, int index)
    {
        // This throws IndexOutOfBoundsException when the destination lacks room for every element
        // from index onwards.
        System.arraycopy(source, 0, destination, index, source.length);
    }
}
