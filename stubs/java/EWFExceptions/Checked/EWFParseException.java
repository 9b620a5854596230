package EWFExceptions.Checked;

/**
 * Plain stand-in of the EWFLib exception (outside code): the data is not a valid EWF-E01 image.
 */
public class EWFParseException extends Exception {

    public EWFParseException(String message) {
        super(message);
    }

    public EWFParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
