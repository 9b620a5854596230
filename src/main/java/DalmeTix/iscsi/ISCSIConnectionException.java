/*
 * Checked exception that carries an iSCSI connection error value and uses its constant name as the
 * message.
 */
package DalmeTix.iscsi;

/**
 * Ошибка подключения к цели iSCSI.
 */
public class ISCSIConnectionException extends Exception {
    private final IScsiConnectionError __Error;

    public ISCSIConnectionException(IScsiConnectionError error) {
        // A null error fails here with NullPointerException, before the field is set.
        super(error.name());
        __Error = error;
    }

    public IScsiConnectionError Error() {
        return __Error;
    }
}
