package EWFExceptions.Checked;

/**
 * Plain stand-in of the EWFLib exception (outside code): the image could not be read from its source.
 */
public class EWFIoException extends Exception {

    public EWFIoException(String message) {
        super(message);
    }

    public EWFIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
