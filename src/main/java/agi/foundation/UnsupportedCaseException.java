package agi.foundation;

/**
 * The exception thrown when a value of an enumeration is not handled.
 */
public class UnsupportedCaseException extends IllegalStateException
{
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance.
     */
    public UnsupportedCaseException()
    {
        // The message is fixed; callers cannot supply their own.
        super("The case is not supported.");
    }
}
