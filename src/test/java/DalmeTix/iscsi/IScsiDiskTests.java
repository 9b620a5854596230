/*
 * Configure runs once for the class: it points the sysfs-root setting at a temporary directory,
 * writes a running state for SCSI device 7:0:0:1 there, and sets system properties keyed by the
 * disk letters that give the "za" disk its identity, size, a failing sector and a hanging sector,
 * and mark "zb" absent. Each test then builds a new controller and channel through Channel. The
 * tests check the identify data and the source-disk lookup, a write-then-read round trip through
 * pooled CopyBuffers, and the raw status codes of DoReadSectors and DoWriteSectors.
 */
package DalmeTix.iscsi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.System.ExtensionRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * iSCSI LUN jobs through IScsiChannel and its IScsiDisk on the libSCSI stand-in (stubs/native/SCSI.c), for a LUN whose
 * disk letters the session gave (logging in and finding them through sysfs can't run here). The state file IScsiDisk
 * waits on is written into a directory that the setting DalmeTix.SysFsRoot names.
 */
public class IScsiDiskTests
{
    /**
     * Every SCSI_STUB_ property set in Configure ends with these letters, so they tie the settings
     * to the disk the channel opens.
     */
    private static final String LETTERS = "za";
    /** a LUN whose device no longer opens */
    private static final String GONE = "zb";
    /** SCSI host of the session (targetH:0:0) and the LUN */
    private static final int HOST = 7;
    private static final int LUN = 1;
    private static final IScsiConnection CONNECTION = new IScsiConnection("iqn.2003-01.org.linux-iscsi.test:storage", "127.0.0.1:3260");

    @TempDir
    static Path SysFs;

    @BeforeAll
    public static void Configure() throws IOException
    {
        // This is set before any channel is built, so that the state file written below is the one
        // the disk finds.
        System.setProperty(ExtensionRecognizer.SYSFS_ROOT_SETTING, SysFs.toString());
        // Follows the sysfs layout class/scsi_device/host:0:0:lun; with HOST 7 and LUN 1 this is
        // class/scsi_device/7:0:0:1/device.
        Path device = Files.createDirectories(SysFs.resolve("class/scsi_device/" + HOST + ":0:0:" + LUN + "/device"));
        Files.writeString(device.resolve("state"), "running\n");

        System.setProperty("SCSI_STUB_VENDOR_" + LETTERS, "LIO-ORG");
        System.setProperty("SCSI_STUB_MODEL_" + LETTERS, "storage");
        System.setProperty("SCSI_STUB_SERIAL_" + LETTERS, "6001405a1b2c3d4e");
        System.setProperty("SCSI_STUB_SECTORS_" + LETTERS, "204800");
        // ReadSectors(4990, 20) covers LBAs 4990 to 5009, so it includes 5000 and fails.
        System.setProperty("SCSI_STUB_BAD_LBAS_" + LETTERS, "5000");
        // A one-sector read at LBA 7000 with a 100 ms timeout returns 0x10000 in
        // ReadAndWriteResultsAreMapped.
        System.setProperty("SCSI_STUB_TIMEOUT_LBAS_" + LETTERS, "7000");
        System.setProperty("SCSI_STUB_ABSENT_" + GONE, "1");
    }

    @AfterAll
    public static void Restore()
    {
        // Only the sysfs root is cleared; the SCSI_STUB_ properties stay set for the rest of the
        // JVM.
        System.clearProperty(ExtensionRecognizer.SYSFS_ROOT_SETTING);
    }

    /** The LUN channel as IScsiTarget.GetChannel makes it (its disk answers INQUIRY), added to its controller */
    private static IScsiChannel Channel(boolean isSource)
    {
        IScsiController controller = new IScsiController();
        IScsiChannel channel = new IScsiChannel(controller, controller.GetNextChannelIndex(), LETTERS, isSource, CONNECTION, LUN, HOST);
        // The assertion stops the test here if INQUIRY fails, before the model and serial checks
        // depend on it.
        assertTrue(channel.Disk().ScsiInquiry().OK());
        // The channel is added only after INQUIRY succeeds; FindSourceDisk in
        // IdStatusDescribesTheLun finds it through this list.
        controller.Channels().add(channel);
        return channel;
    }

    @Test
    public void IdStatusDescribesTheLun()
    {
        IScsiChannel channel = Channel(true);
        IScsiIdStatus status = (IScsiIdStatus) channel.IdentifyDevice(ATADeviceLocation.dlMaster, 1000);

        assertEquals(ATAIdentifyStatus.idsDiskDetected, status.Status());
        // 204800 sectors of 512 bytes is 104857600 bytes.
        assertEquals(204800L, status.getSectorsCount());
        assertEquals(512, status.getSectorSize());
        // The model is the vendor and model properties joined by one space.
        assertEquals("LIO-ORG storage", status.getModel());
        assertEquals("6001405a1b2c3d4e", status.getSerial());
        assertEquals("127.0.0.1:3260", status.getIpPort());
        assertEquals(CONNECTION.IQN, status.getIqn());
        assertEquals(LUN, status.getLun());
        assertSame(channel.Disk(), ((IScsiController) channel.Controller()).FindSourceDisk());
    }

    @Test
    public void WrittenSectorsReadBackAndFailedReadIsError() throws Exception
    {
        IScsiDisk disk = (IScsiDisk) Channel(false).Disk();
        // 64 sectors of 512 bytes is 32768 bytes.
        byte[] data = new byte[64 * 512];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 17 + 3);

        // A clone is written so that data stays unchanged for the comparison, even if WriteSectors
        // alters the array it is given.
        assertEquals(DiskResult.Ok, disk.WriteSectors(data.clone(), 100, 64).DiskResult());

        CopyBuffer read = disk.ReadSectors(100, 64, IOMode.DMA, 20000);
        CopyBuffer bad = disk.ReadSectors(4990, 20, IOMode.DMA, 20000);
        // Both buffers come from CopyBufferManager's pool; the finally block returns them even
        // when an assertion fails.
        try
        {
            assertEquals(DiskResult.Ok, read.Result().DiskResult());
            byte[] actual = new byte[data.length];
            // duplicate().clear() reads from position 0 without moving the pooled buffer's own
            // position or limit.
            read.Buffer().duplicate().clear().get(actual);
            assertArrayEquals(data, actual);

            assertEquals(DiskResult.Error, bad.Result().DiskResult());
            // This is the same 0x51 that DoReadSectors returns for LBA 5000 below.
            assertEquals((byte) 0x51, bad.Result().Status().StatusByte());
        }
        finally
        {
            CopyBufferManager.Instance().Free(read);
            CopyBufferManager.Instance().Free(bad);
        }

        // the device does not open: the read's result carries the reason, not a buffer given back to the pool
        IScsiController controller = new IScsiController();
        // This channel skips the INQUIRY check in Channel and is not added to its controller.
        IScsiChannel gone = new IScsiChannel(controller, controller.GetNextChannelIndex(), GONE, false, CONNECTION, LUN,
                HOST);
        CopyBuffer failed = gone.Disk().ReadSectors(100, 8, IOMode.DMA, 20000);
        assertEquals(DiskResult.Error, failed.Result().DiskResult());
        // The failure comes back as the result's exception instead of being thrown.
        assertInstanceOf(UnsupportedOperationException.class, failed.Result().Exception());
    }

    @Test
    public void ReadAndWriteResultsAreMapped()
    {
        IScsiDisk disk = (IScsiDisk) Channel(false).Disk();
        // 8 sectors of 512 bytes; the same direct buffer serves every read and write below.
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 512);

        assertEquals(0, disk.DoReadSectors(buffer, -1, false, true, 100, 8, 20000));
        assertEquals(0x51, disk.DoReadSectors(buffer, -1, false, true, 5000, 1, 20000)); // MEDIUM ERROR
        // 204800 is one past the last LBA, 204799.
        assertEquals(0x51, disk.DoReadSectors(buffer, -1, false, true, 204800, 1, 20000)); // beyond the end
        // The same hanging LBA with a 20000 ms timeout is never read, so only this short timeout
        // is tested.
        assertEquals(0x10000, disk.DoReadSectors(buffer, -1, false, true, 7000, 1, 100)); // abandoned at the timeout

        assertEquals(0, disk.DoWriteSectors(buffer, -1, false, 100, 8));
        // A write past the end gives 2, not the 0x51 that the matching read gives.
        assertEquals(2, disk.DoWriteSectors(buffer, -1, false, 204800, 1));
        // a source LUN is opened read-only
        assertEquals(2, ((IScsiDisk) Channel(true).Disk()).DoWriteSectors(buffer, -1, false, 100, 8));
    }
}
