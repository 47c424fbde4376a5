package agi.foundation.compatibility;

import java.util.Map;

/**
 * Dictionary-style helpers for maps.
 */
public final class MapHelper
{
    private MapHelper()
    {
    }

    /**
     * Adds a key and value to a map.
     * @throws ArgumentException The map already holds the key.
     */
    public static <K, V> void add(Map<K, V> map, K key, V value)
    {
        // A key mapped to null still counts as present and is rejected.
        if (map.containsKey(key))
        {
            throw new ArgumentException("An item with the same key has already been added.", "key");
        }
        map.put(key, value);
    }

    /**
     * Looks up a key.
     * @param map The map to search.
     * @param key The key.
     * @param value A one-element array that receives the value, or {@code null} when the key is absent.
     * @return Whether the map holds the key.
     */
    public static <K, V> boolean tryGetValue(Map<K, V> map, K key, V[] value)
    {
        final boolean found = map.containsKey(key);
        // value[0] is always written, so the array needs at least one slot. Null appears both for
        // an absent key and for a key mapped to null, so rely on the return value.
        value[0] = found ? map.get(key) : null;
        return found;
    }
}
