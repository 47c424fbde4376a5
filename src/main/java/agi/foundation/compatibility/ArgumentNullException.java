package agi.foundation.compatibility;

/**
 * The exception thrown when a {@code null} argument is passed to a method that does not accept it.
 */
public class ArgumentNullException extends ArgumentException
{
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance with the name of the parameter that was {@code null}.
     * @param paramName The name of the parameter.
     */
    public ArgumentNullException(String paramName)
    {
        // The parameter name comes first here, which is the reverse of the order ArgumentException
        // takes.
        this(paramName, "Value cannot be null.");
    }

    /**
     * Initializes a new instance with the name of the parameter and a message.
     * @param paramName The name of the parameter.
     * @param message The message that describes the error.
     */
    public ArgumentNullException(String paramName, String message)
    {
        // This swaps the name and message back into the order ArgumentException expects.
        super(message, paramName);
    }
}
