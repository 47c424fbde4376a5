package agi.foundation;

/**
 * The exception thrown when a property of a definition is unset or invalid at the time it is used.
 */
public class PropertyInvalidException extends IllegalStateException
{
    private static final long serialVersionUID = 1L;

    /**
     * The message for a property that must not be {@code null}.
     */
    public static final String PropertyCannotBeNull = "The property can not be null.";

    /**
     * The message for a collection property that must not be empty.
     */
    public static final String PropertyCannotHaveZeroElements = "The property can not have zero elements.";

    /**
     * The message for a property that must be set.
     */
    public static final String PropertyMustBeSet = "The property must be set.";

    /**
     * The message for a property that must be greater than zero.
     */
    public static final String PropertyMustBeGreaterThanZero = "The property must be greater than zero.";

    /**
     * Initializes a new instance.
     * @param propertyName The name of the invalid property.
     * @param message The message that describes the error.
     */
    public PropertyInvalidException(String propertyName, String message)
    {
        // For a property named Duration, the message is "Duration: The property must be greater
        // than zero."
        super(propertyName + ": " + message);
    }

    /**
     * Throws when a property is {@code null}.
     */
    public static void validateNonNull(Object value, String propertyName)
    {
        // Only null is refused; any other value passes, including an empty collection.
        if (value == null)
        {
            throw new PropertyInvalidException(propertyName, PropertyCannotBeNull);
        }
    }

    /**
     * Throws when a property is not greater than zero.
     */
    public static void validateGreaterThanZero(double value, String propertyName)
    {
        // This is written as a negation so that NaN fails along with zero and negatives.
        if (!(value > 0.0))
        {
            throw new PropertyInvalidException(propertyName, PropertyMustBeGreaterThanZero);
        }
    }
}
