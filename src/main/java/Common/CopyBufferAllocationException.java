package Common;

/**
 * Буфер копирования не может быть выделен.
 */
public class CopyBufferAllocationException extends Exception {

    public CopyBufferAllocationException(String message) {
        super(message);
    }
}
