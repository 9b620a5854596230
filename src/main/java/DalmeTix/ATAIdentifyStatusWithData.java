/*
 * Pairs an identify outcome with the 512-byte IDENTIFY data. The status-only constructor stores an
 * empty array, so DeviceInfo does not return null for those results.
 */
package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * Результат идентификации устройства: состояние и данные IDENTIFY (512 байт).
 */
public class ATAIdentifyStatusWithData {

    private final ATAIdentifyStatus __Status;
    private final byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo) {
        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status) {
        this(status, new byte[0]);
    }

    public ATAIdentifyStatus Status() {
        return __Status;
    }

    public byte[] DeviceInfo() {
        return __DeviceInfo;
    }

    /**
     * Истина, если данные принадлежат тому же диску (модель, серийный номер и версия микропрограммы совпадают).
     */
    public boolean ModelSerialFirmwareEquals(ATADevice oldDevice) {
        // Results without full data, such as status-only ones, and devices that are not ATADisk
        // never match.
        if (!(oldDevice instanceof ATADisk) || __DeviceInfo.length < 512) {
            return false;
        }
        ATADisk oldDisk = (ATADisk) oldDevice;
        // These are the IDENTIFY word ranges for the model (27-46), serial number (10-19) and
        // firmware revision (23-26). All three must equal the old disk's values.
        return ATADisk.IdentifyString(__DeviceInfo, 27, 46).equals(oldDisk.Model())
                && ATADisk.IdentifyString(__DeviceInfo, 10, 19).equals(oldDisk.SerialNumber())
                && ATADisk.IdentifyString(__DeviceInfo, 23, 26).equals(oldDisk.FirmwareRevision());
    }
}
