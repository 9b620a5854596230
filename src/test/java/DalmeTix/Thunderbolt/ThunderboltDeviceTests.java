package DalmeTix.Thunderbolt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import DalmeTix.ATAController;
import DalmeTix.Enums.IOMode;
import DalmeTix.System.ExtensionRecognizer;
import DalmeTix.System.ThunderboltRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Thunderbolt jobs through the controller ThunderboltRecognizer finds and the disk ThunderboltController.FindSourceDisk
 * (ThunderboltChannel.IdentifyDevice and CreateDisk) makes, on the libSCSI stand-in (stubs/native/SCSI.c). The sysfs
 * the recognizer reads (the Thunderbolt domain under its controller, /block/sdX links into the PCI tree, size and
 * sector sizes) is built in a directory that the setting DalmeTix.SysFsRoot names.
 */
public class ThunderboltDeviceTests
{
    /** disk in a Thunderbolt enclosure, SCSI host 9 */
    private static final String LETTERS = "ya";
    /** SATA disk on the board, not behind Thunderbolt */
    private static final String BOARD_DISK = "yb";

    @TempDir
    static Path SysFs;

    @BeforeAll
    public static void Configure() throws IOException
    {
        // Set before any recognizer runs, so every sysfs path resolves under the temporary
        // directory.
        System.setProperty(ExtensionRecognizer.SYSFS_ROOT_SETTING, SysFs.toString());
        // upstream port of the controller; its NHI (with the domain) and the tunnelled devices are behind its downstream ports
        Path controller = SysFs.resolve("devices/pci0000:00/0000:00:01.0/0000:05:00.0");
        // Disks under the same upstream port 05:00.0 as this domain count as behind Thunderbolt.
        Link("bus/thunderbolt/devices/domain0", Files.createDirectories(controller.resolve("0000:06:00.0/0000:07:00.0/domain0")));
        // Under 00:1f.2, outside the controller's subtree; FindDisk still expects one controller
        // whose source disk is LETTERS.
        BlockDevice(BOARD_DISK, SysFs.resolve("devices/pci0000:00/0000:00:1f.2/ata1/host0/target0:0:0/0:0:0:0"), 1000);
        // host9 in the path is where GetHost(LETTERS) gets 9; the sector count matches
        // SCSI_STUB_SECTORS.
        BlockDevice(LETTERS, controller.resolve("0000:06:03.0/0000:08:00.0/host9/target9:0:0/9:0:0:0"), 3907029168L);

        // Every setting is keyed by the disk letters.
        System.setProperty("SCSI_STUB_VENDOR_" + LETTERS, "LaCie");
        System.setProperty("SCSI_STUB_MODEL_" + LETTERS, "Rugged TB");
        System.setProperty("SCSI_STUB_FIRMWARE_" + LETTERS, "0102");
        System.setProperty("SCSI_STUB_SECTORS_" + LETTERS, "3907029168");
    }

    @AfterAll
    public static void Restore()
    {
        // Only the sysfs root is cleared; the SCSI_STUB_ properties stay set.
        System.clearProperty(ExtensionRecognizer.SYSFS_ROOT_SETTING);
    }

    private static void Link(String link, Path target) throws IOException
    {
        Path path = SysFs.resolve(link);
        Files.createDirectories(path.getParent());
        Files.createSymbolicLink(path, target);
    }

    /** sdX under a SCSI device, linked from /block */
    private static void BlockDevice(String letters, Path scsiDevice, long sectors512) throws IOException
    {
        // The queue directory holds the sector sizes; size sits one level up, beside it.
        Path block = Files.createDirectories(scsiDevice.resolve("block/sd" + letters + "/queue"));
        Files.writeString(block.resolve("hw_sector_size"), "512\n");
        Files.writeString(block.resolve("physical_block_size"), "4096\n");
        // Size is in 512-byte sectors whatever the physical block size.
        Files.writeString(block.getParent().resolve("size"), sectors512 + "\n");
        Link("block/sd" + letters, block.getParent());
    }

    private static ThunderboltDevice FindDisk()
    {
        ATAController[] controllers = new ThunderboltRecognizer().FindDrives();
        assertEquals(1, controllers.length);
        // The cast fails with ClassCastException if the recognizer returns another controller
        // type.
        return assertInstanceOf(ThunderboltDevice.class, ((ThunderboltController) controllers[0]).FindSourceDisk());
    }

    @Test
    public void IdentifiesDiskBehindThunderbolt()
    {
        ThunderboltDevice disk = FindDisk();

        assertEquals(LETTERS, disk.DeviceLetters());
        // The model is the vendor and the model joined by a space.
        assertEquals("LaCie Rugged TB", disk.DeviceInformation().Model());
        assertEquals("0102", disk.DeviceInformation().FirmwareRevision());
        assertEquals(3907029168L, disk.DeviceInformation().SectorsCount());
        assertEquals(3907029168L, disk.SectorCount());
        // Taken from physical_block_size (4096), not hw_sector_size (512).
        assertEquals(4096, disk.DeviceInformation().PhysicalSectorSize());
        assertEquals(9, ThunderboltRecognizer.GetHost(LETTERS));
    }

    @Test
    public void WrittenSectorsReadBack() throws Exception
    {
        ThunderboltDevice disk = FindDisk();
        // 600 sectors need two READ(10) commands: 512 + 88.
        byte[] data = new byte[600 * 512]; // more than one READ(10) of the device (512 sectors)
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 13 + 5);

        // A clone is written, so the check compares against data the write cannot have changed.
        assertEquals(DiskResult.Ok, disk.WriteSectors(data.clone(), 3907020000L, 600).DiskResult());

        CopyBuffer read = disk.ReadSectors(3907020000L, 600, IOMode.DMA, 20000);
        try
        {
            assertEquals(DiskResult.Ok, read.Result().DiskResult());
            byte[] actual = new byte[data.length];
            // clear() on the duplicate reads from position 0 without moving the original buffer.
            read.Buffer().duplicate().clear().get(actual);
            assertArrayEquals(data, actual);
        }
        finally
        {
            CopyBufferManager.Instance().Free(read);
        }

        // 3907029160 + 16 = 3907029176, past the 3907029168 sectors; 8 of them are out of range,
        // so the whole read is Error.
        CopyBuffer pastEnd = disk.ReadSectors(3907029160L, 16, IOMode.DMA, 20000);
        assertEquals(DiskResult.Error, pastEnd.Result().DiskResult());
        // Freed even when the read failed.
        CopyBufferManager.Instance().Free(pastEnd);
    }
}
