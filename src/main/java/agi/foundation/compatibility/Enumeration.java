package agi.foundation.compatibility;

/**
 * Implemented by enumerations whose constants carry a stable integer value.
 */
public interface Enumeration
{
    /**
     * Gets the integer value of this constant.
     */
    int getValue();
}
