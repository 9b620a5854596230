/*
 * Carries the result of an identify request for a disk. It holds the status, kept by the parent
 * class, along with sector count, sector size, model, serial and the target's ipPort, iqn and lun,
 * all fixed at construction and exposed by getters. The override tells whether a previously known
 * device is the same disk.
 */
package DalmeTix.iscsi;

import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class IScsiIdStatus extends ATAIdentifyStatusWithData {
    private final long sectorsCount;
    private final int sectorSize;
    private final String model;
    private final String serial;
    private final String ipPort;
    private final String iqn;
    private final int lun;

    public IScsiIdStatus(ATAIdentifyStatus status, long sectorsCount, int sectorSize, String model, String serial, String ipPort, String iqn, int lun) {
        super(status);
        this.sectorsCount = sectorsCount;
        this.sectorSize = sectorSize;
        this.model = model;
        this.serial = serial;
        this.ipPort = ipPort;
        this.iqn = iqn;
        this.lun = lun;
    }

    public long getSectorsCount() {
        return sectorsCount;
    }

    public int getSectorSize() {
        return sectorSize;
    }

    public String getModel() {
        return model;
    }

    public String getSerial() {
        return serial;
    }

    public String getIpPort() {
        return ipPort;
    }

    public String getIqn() {
        return iqn;
    }

    public int getLun() {
        return lun;
    }

    @Override
    public boolean ModelSerialFirmwareEquals(ATADevice oldDevice) {
        // Any device that is not an IScsiDisk never matches, so the result is false.
        if (oldDevice instanceof IScsiDisk) {
            IScsiDisk oldIScsiDisk = (IScsiDisk)oldDevice;
            // Only model, serial, sector size and sector count must agree; firmware, ipPort, iqn
            // and lun are not compared, so the same disk reached at another address still matches.
            return oldIScsiDisk.Model().equals(model) &&
                    oldIScsiDisk.SerialNumber().equals(serial) &&
                    oldIScsiDisk.SectorSize() == sectorSize &&
                    oldIScsiDisk.SectorCount() == sectorsCount;
        }
        else return false;
    }
}
