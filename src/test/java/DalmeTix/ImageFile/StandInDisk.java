package DalmeTix.ImageFile;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;

import Common.DiskResultWithData;

/**
 * A SATA disk on port 1 of the libAHCI stand-in (stubs/native/AHCI.c), blank at every Attach(), and files laid out
 * on it as extents.
 */
public final class StandInDisk {

    public static final int TIMEOUT = 20000;

    private StandInDisk() {
    }

    public static AHCIDisk Attach() {
        AHCIController controller = new AHCIController(0xF7F1A000L);
        AHCIChannel channel = new AHCIChannel(controller, (byte) 1, (byte) 1);
        // Any status other than idsDiskDetected fails here, so Attach never returns a disk without
        // device info.
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, TIMEOUT);
        if (status.Status() != ATAIdentifyStatus.idsDiskDetected) {
            throw new IllegalStateException("No disk on the AHCI stand-in: " + status.Status());
        }
        AHCIDisk disk = new AHCIDisk(channel, status.DeviceInfo());
        // The disk was identified at dlMaster, so it is registered on the channel as the master
        // device.
        channel.SetMasterDevice(disk);
        return disk;
    }

    /** Writes the file's bytes (zero-padded to whole sectors) into its extents {VCN, LBA, length}. */
    public static void LayOut(AHCIDisk disk, byte[] file, long[]... extents) throws ATADeviceException {
        for (long[] extent : extents) {
            byte[] sectors = new byte[(int) extent[2] * 512];
            // The start is clamped to the file length, so an extent that begins past the end
            // copies nothing and writes only zeros.
            int from = (int) Math.min(file.length, extent[0] * 512);
            System.arraycopy(file, from, sectors, 0, Math.min(sectors.length, file.length - from));
            DiskResultWithData result = disk.WriteSectors(sectors, extent[1], (int) extent[2]);
            if (!result.OK()) {
                throw new IllegalStateException("Write at LBA " + extent[1] + ": " + result.DiskResult());
            }
        }
    }
}
