package DalmeTix.Sas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.ScsiCommandSize;
import DalmeTix.System.ExtensionRecognizer;
import DalmeTix.System.SasDeviceRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * SAS jobs through the disks SasController.FindSourceDisk (SasChannel.IdentifyDevice and CreateDisk) makes, on the
 * libSCSI stand-in (stubs/native/SCSI.c). The sysfs files the SAS code reads (the HBA, disk letters, vendor, size,
 * sector sizes) are written into a directory that the setting DalmeTix.SysFsRoot names; the stand-in's settings are
 * system properties set before the first open of each /dev/sd path.
 */
public class SasDiskTests
{
    /** SAS disk with 512-byte logical sectors on SCSI host 5, the host of the HBA */
    private static final String SAS_512 = "xa";
    /** SAS disk with 4K logical sectors on host 6 */
    private static final String SAS_4K = "xb";
    /** SATA disk behind the HBA on host 7 */
    private static final String ATA = "xc";
    /** disk on host 8 that sysfs lists but that does not answer */
    private static final String DEAD = "xd";

    /**
     * JUnit creates the directory once for the class.
     */
    @TempDir
    static Path SysFs;

    @BeforeAll
    public static void Configure() throws IOException
    {
        // Points the SAS code at the files written below.
        System.setProperty(ExtensionRecognizer.SYSFS_ROOT_SETTING, SysFs.toString());
        // The only controller entry (target 127) is on host 5, so FindDrives()[0] is expected to
        // be host 5's controller.
        Files.createDirectories(SysFs.resolve("class/scsi_device/5:0:127:0")); // Marvell 94xx controller device
        Disk(5, SAS_512, "SEAGATE", "ST600MM0006", 512, 4096, 2000000);
        Disk(6, SAS_4K, "HGST", "HUH721010AL4200", 4096, 4096, 1600000);
        Disk(7, ATA, "ATA", "WDC WD2003FZEX-00Z4SA0", 512, 512, 3000000);
        Disk(8, DEAD, "SEAGATE", "ST600MM0006", 512, 512, 2000000);
        System.setProperty("SCSI_STUB_ABSENT_" + DEAD, "1");
        System.setProperty("SCSI_STUB_SERIAL_" + SAS_512, "S0M1ABCD");
        System.setProperty("SCSI_STUB_FIRMWARE_" + SAS_512, "0004");
        System.setProperty("SCSI_STUB_SERIAL_" + ATA, "WD-WMC1F0123456");
        System.setProperty("SCSI_STUB_BAD_LBAS_" + SAS_512, "5000");
        System.setProperty("SCSI_STUB_TIMEOUT_LBAS_" + SAS_512, "7000");
        System.setProperty("SCSI_STUB_BAD_LBAS_" + SAS_4K, "625"); // 512-byte sectors 5000-5007
        System.setProperty("SCSI_STUB_TIMEOUT_LBAS_" + SAS_4K, "875"); // 7000-7007
    }

    @AfterAll
    public static void Restore()
    {
        // The SCSI_STUB_ properties stay set for the rest of the JVM.
        System.clearProperty(ExtensionRecognizer.SYSFS_ROOT_SETTING);
    }

    /** sysfs of the disk on port 0 of SCSI host "host", and the same disk in the stand-in */
    private static void Disk(int host, String letters, String vendor, String model, int logical, int physical, long sectors512)
            throws IOException
    {
        // Port 0 of the host: the device directory is host:0:0:0 and the block entry is sd plus
        // the letters.
        Path device = SysFs.resolve("class/scsi_device/" + host + ":0:0:0/device");
        Path block = device.resolve("block/sd" + letters);
        Files.createDirectories(block.resolve("queue"));
        // Vendor padded to 8 characters, e.g. "ATA" becomes "ATA     " plus a newline.
        Files.writeString(device.resolve("vendor"), String.format("%-8s\n", vendor));
        // The sysfs size is in 512-byte units whatever the logical size, e.g. 1600000 for the 4K
        // disk.
        Files.writeString(block.resolve("size"), sectors512 + "\n");
        Files.writeString(block.resolve("queue/logical_block_size"), logical + "\n");
        Files.writeString(block.resolve("queue/physical_block_size"), physical + "\n");
        System.setProperty("SCSI_STUB_VENDOR_" + letters, vendor);
        System.setProperty("SCSI_STUB_MODEL_" + letters, model);
        System.setProperty("SCSI_STUB_SECTOR_SIZE_" + letters, String.valueOf(logical));
        System.setProperty("SCSI_STUB_SECTORS_" + letters, String.valueOf(sectors512 * 512 / logical));
    }

    /** Controller with the channel of port 0, as SasDeviceRecognizer makes them */
    private static SasController Controller(int host)
    {
        // One channel on port 0, the only port the sysfs tree fills.
        SasController controller = new SasController(host);
        controller.Channels().add(new SasChannel(controller, (byte) 0));
        return controller;
    }

    private static byte[] Pattern(int sectors, int seed)
    {
        byte[] data = new byte[sectors * 512];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31 + seed);
        return data;
    }

    private static DiskResult Read(ATADisk disk, long lba, int count, int timeout, byte[] expected) throws Exception
    {
        CopyBuffer read = disk.ReadSectors(lba, count, IOMode.DMA, timeout);
        try
        {
            // A null expected skips the data check; the tests that only need the result code pass
            // it.
            if (expected != null)
            {
                byte[] actual = new byte[expected.length];
                // duplicate().clear() reads from index 0 without moving the shared buffer's own
                // position or limit.
                read.Buffer().duplicate().clear().get(actual);
                assertArrayEquals(expected, actual);
            }
            return read.Result().DiskResult();
        }
        finally
        {
            // Freed in finally, even when the comparison fails.
            CopyBufferManager.Instance().Free(read);
        }
    }

    @Test
    public void IdentifiesSasDiskOfTheFoundController()
    {
        ATADisk disk = ((SasController) new SasDeviceRecognizer().FindDrives()[0]).FindSourceDisk();

        SasDisk sas = assertInstanceOf(SasDisk.class, disk);
        assertEquals("SEAGATE ST600MM0006", sas.Model());
        assertEquals("S0M1ABCD", sas.SerialNumber());
        assertEquals("0004", sas.FirmwareRevision());
        assertEquals(2000000L, sas.SectorCount());
        assertEquals(512, sas.SectorSize());
        // Taken from physical_block_size in sysfs, while the logical size stays 512.
        assertEquals(4096, sas.DeviceInformation().PhysicalSectorSize());

        SasDisk sas4K = assertInstanceOf(SasDisk.class, Controller(6).FindSourceDisk());
        assertEquals("HGST HUH721010AL4200", sas4K.Model());
        assertEquals(4096, sas4K.SectorSize());
        assertEquals(1600000L, sas4K.SectorCount());
    }

    @Test
    public void IdentifiesAtaDiskBehindTheHba()
    {
        // The disk whose vendor is ATA comes back as an ATAPassThroughDisk, with the model as
        // given and no vendor prefix.
        ATAPassThroughDisk disk = assertInstanceOf(ATAPassThroughDisk.class, Controller(7).FindSourceDisk());

        assertEquals("WDC WD2003FZEX-00Z4SA0", disk.Model());
        assertEquals("WD-WMC1F0123456", disk.SerialNumber());
        assertEquals(3000000L, disk.SectorCount());
    }

    @Test
    public void ControllerWithoutAnsweringDiskFindsNone()
    {
        // DEAD is listed in sysfs but does not answer, so no disk is found.
        assertNull(Controller(8).FindSourceDisk());
    }

    @Test
    public void WrittenSectorsReadBackWith512AndWith4KLogicalSectors() throws Exception
    {
        for (int host : new int[]{5, 6})
        {
            ATADisk disk = Controller(host).FindSourceDisk();
            byte[] background = Pattern(40, host);
            byte[] data = Pattern(21, host + 100);
            byte[] expected = background.clone();
            // The data lands 5 sectors into the read, at LBA 8 + 5 = 13.
            System.arraycopy(data, 0, expected, 5 * 512, data.length);

            // 8..47 are whole 4K sectors; 13..33 starts and ends inside them (read-modify-write on the 4K disk)
            assertEquals(DiskResult.Ok, disk.WriteSectors(background.clone(), 8, 40).DiskResult());
            // On the 4K disk, 13 is sector 5 of 4K sector 1 (LBAs 8..15), and the write ends at 33
            // inside 4K sector 4 (32..39).
            assertEquals(DiskResult.Ok, disk.WriteSectors(data.clone(), 13, 21).DiskResult());

            assertEquals(DiskResult.Ok, Read(disk, 8, 40, 20000, expected));
            // A short read that starts at the unaligned LBA 13.
            assertEquals(DiskResult.Ok, Read(disk, 13, 3, 20000, Arrays.copyOf(data, 3 * 512)));
        }
    }

    @Test
    public void FailedCommandsMapToErrorAndTimeout() throws Exception
    {
        for (int host : new int[]{5, 6})
        {
            SasDisk disk = (SasDisk) Controller(host).FindSourceDisk();
            String name = disk.Model();

            // MEDIUM ERROR and CHECK CONDITION beyond the end are errors, a command past its time is a timeout
            assertEquals(DiskResult.Error, Read(disk, 4990, 20, 20000, null), name);
            assertEquals(DiskResult.Timeout, Read(disk, 7000, 1, 100, null), name);
            assertEquals(DiskResult.Error, disk.WriteSectors(new byte[8 * 512], 5000, 8).DiskResult(), name);
            // A write that starts at SectorCount() lies wholly past the end.
            assertEquals(DiskResult.Error, disk.WriteSectors(new byte[8 * 512], disk.SectorCount(), 8).DiskResult(), name);

            // DoReadSectors codes: 512-byte disks answer like SCSIDisk (0 = OK), 4K disks through the converter (0x50)
            ByteBuffer buffer = ByteBuffer.allocateDirect(65536);
            assertEquals(host == 6 ? 0x50 : 0, disk.DoReadSectors(buffer, -1, false, true, 0, 8, 20000), name);
            // Both disks give 0x51 at the bad LBA and 0x10000 at the slow one.
            assertEquals(0x51, disk.DoReadSectors(buffer, -1, false, true, 5000, 8, 20000), name);
            assertEquals(0x10000, disk.DoReadSectors(buffer, -1, false, true, 7000, 8, 100), name);
        }
    }

    @Test
    public void CommandSizeChoosesTheCdbLayout() throws Exception
    {
        // CreateCommand is reached by reflection.
        Method create = SasDisk.class.getDeclaredMethod("CreateCommand", ScsiCommandSize.class, byte.class, long.class, int.class);
        create.setAccessible(true);
        SasDisk disk = new SasDisk(Controller(5).Channel(0), SAS_512, 0);

        // B6 puts the LBA in bytes 1..3 (0x01 0x23 0x45) and the count in byte 4. B10 puts the LBA
        // in bytes 2..5 and the count in bytes 7..8. B12 uses LBA bytes 2..5 and count bytes 6..9.
        // B16 uses LBA bytes 2..9 (0x100012345) and count bytes 10..13.
        assertArrayEquals(new byte[]{0x08, 0x01, 0x23, 0x45, 8, 0},
                (byte[]) create.invoke(disk, ScsiCommandSize.B6, (byte) 0x08, 0x12345L, 8));
        assertArrayEquals(new byte[]{0x28, 0, 0, 0x01, 0x23, 0x45, 0, 0, 8, 0},
                (byte[]) create.invoke(disk, ScsiCommandSize.B10, (byte) 0x28, 0x12345L, 8));
        assertArrayEquals(new byte[]{(byte) 0xA8, 0, 0, 0x01, 0x23, 0x45, 0, 0, 0, 8, 0, 0},
                (byte[]) create.invoke(disk, ScsiCommandSize.B12, (byte) 0xA8, 0x12345L, 8));
        assertArrayEquals(new byte[]{(byte) 0x88, 0, 0, 0, 0, 0x01, 0, 0x01, 0x23, 0x45, 0, 0, 0, 8, 0, 0},
                (byte[]) create.invoke(disk, ScsiCommandSize.B16, (byte) 0x88, 0x100012345L, 8));
    }
}
