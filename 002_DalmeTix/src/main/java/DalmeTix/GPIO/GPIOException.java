/*
 * A checked exception for GPIO failures, built empty, from a message, or by wrapping another
 * exception.
 */
package DalmeTix.GPIO;

public class GPIOException extends Exception
{
    public GPIOException()
    {
        super();
    }
    
    public GPIOException(String msg)
    {
        super(msg);
    }

    public GPIOException(Exception e)
    {
        super(e);
    }
}
