package agi.foundation.compatibility;

/**
 * The exception thrown when an argument lies outside the range of values that a method accepts.
 */
public class ArgumentOutOfRangeException extends ArgumentException
{
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance with the name of the parameter and a message.
     * @param paramName The name of the parameter.
     * @param message The message that describes the error.
     */
    public ArgumentOutOfRangeException(String paramName, String message)
    {
        // As in ArgumentNullException, the name comes first and is swapped here.
        super(message, paramName);
    }
}
