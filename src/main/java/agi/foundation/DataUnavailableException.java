package agi.foundation;

/**
 * The exception thrown when data is requested for a date outside of the data that is available.
 */
public class DataUnavailableException extends IllegalStateException
{
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance.
     * @param message The message that describes the error.
     */
    public DataUnavailableException(String message)
    {
        // Being an IllegalStateException, this is also caught by handlers written for that type.
        super(message);
    }
}
