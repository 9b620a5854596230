package DalmeTix;

/**
 * Ошибка работы с ATA устройством.
 */
public class ATADeviceException extends Exception {

    public ATADeviceException() {
        super();
    }

    public ATADeviceException(String message) {
        super(message);
    }
}
