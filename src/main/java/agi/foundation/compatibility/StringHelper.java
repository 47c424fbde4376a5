package agi.foundation.compatibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for strings.
 */
public final class StringHelper
{
    private StringHelper()
    {
    }

    /**
     * Determines whether a string is {@code null} or has no characters.
     */
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    /**
     * Splits a string at every occurrence of any of the separators. Empty parts are kept.
     * @param value The string to split.
     * @param separators The separator characters.
     * @return The parts between the separators.
     */
    public static String[] split(String value, char[] separators)
    {
        final List<String> parts = new ArrayList<String>();
        int start = 0;
        // For example, "a,,b" split at ',' gives "a", "", "b".
        for (int i = 0; i < value.length(); i++)
        {
            for (final char separator : separators)
            {
                if (value.charAt(i) == separator)
                {
                    parts.add(value.substring(start, i));
                    start = i + 1;
                    // The break makes a character that matches several separators split only once.
                    break;
                }
            }
        }
        // The part after the last separator is always added, so "" gives one empty part and "a,"
        // gives "a" and "".
        parts.add(value.substring(start));
        return parts.toArray(new String[0]);
    }
}
