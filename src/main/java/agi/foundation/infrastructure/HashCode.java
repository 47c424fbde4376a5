package agi.foundation.infrastructure;

/**
 * Combines hash codes.
 */
public final class HashCode
{
    private HashCode()
    {
    }

    /**
     * Combines several hash codes into one; the order of the codes matters.
     */
    public static int combine(int... hashes)
    {
        int result = 17;
        for (final int hash : hashes)
        {
            // int overflow wraps around silently. For example, combine(1, 2) = (17 * 31 + 1) * 31
            // + 2 = 16370, while combine(2, 1) gives a different code.
            result = result * 31 + hash;
        }
        return result;
    }
}
