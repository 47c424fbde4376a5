package agi.foundation.compatibility;

/**
 * The exception thrown when an argument passed to a method is invalid.
 */
public class ArgumentException extends IllegalArgumentException
{
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance with a message.
     * @param message The message that describes the error.
     */
    public ArgumentException(String message)
    {
        this(message, null);
    }

    /**
     * Initializes a new instance with a message and the name of the invalid parameter.
     * @param message The message that describes the error.
     * @param paramName The name of the parameter that caused the exception.
     */
    public ArgumentException(String message, String paramName)
    {
        // With a parameter name, the message becomes, for example, "Bad value (Parameter 'x')".
        // Without one, the message is used as given.
        super(paramName == null ? message : message + " (Parameter '" + paramName + "')");
    }

}
