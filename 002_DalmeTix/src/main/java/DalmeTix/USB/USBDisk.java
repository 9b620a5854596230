/*
 * Concrete USB device that builds 16-byte CDBs for every read and write, so the base class's
 * transfers can address full 64-bit LBAs and sector counts.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDisk;

public class USBDisk extends USBDevice {
    public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType) {
        super(channel, deviceLetters, linuxDeviceId, bridgeType);
    }

    @Override
    protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount) {
        // READ(16)
        return SCSIDisk.CreateScsi16CommandBlock(SCSICommands.READ_16, LBA, sectorsCount);
    }

    @Override
    protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount) {
        // WRITE(16)
        return SCSIDisk.CreateScsi16CommandBlock(SCSICommands.WRITE_16, LBA, sectorsCount);
    }

    /**
     * Labels the device with its OS device id, for example "USB Device 3".
     */
    @Override
    public String GetInformationId() {
        return "USB Device " + Integer.toString(__OSDeviceId);
    }
}
