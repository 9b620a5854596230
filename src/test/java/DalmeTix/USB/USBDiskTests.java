/*
 * Builds USB disks the way channel identification does: Channel overrides the sysfs letter lookup,
 * then InitializeDisk, CreateDisk and SetMasterDevice run in turn. The SCSI library's settings for
 * each device are system properties keyed by its letters and are set before any disk is opened.
 * Tests check identification behind a SAT bridge, of a flash drive and behind a JMicron bridge.
 * They also check a 300-sector write and read-back, SMART attributes through the bridge, and reads
 * that fail with Error or Timeout.
 */
package DalmeTix.USB;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.SmartProccesor;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * USB jobs through the disks USBChannel.CreateDisk makes, on the libSCSI stand-in (stubs/native/SCSI.c): the
 * stand-in's settings are given as system properties before the first open of each /dev/sd path. Finding the disk
 * letters through sysfs can't run here, so the channel is handed the letters the stand-in serves.
 */
public class USBDiskTests
{
    /** ATA disk behind a SAT bridge */
    private static final String SAT_DISK = "ua";
    /** flash drive: plain SCSI, no ATA pass-through */
    private static final String FLASH = "ub";
    /** ATA disk behind a JMicron bridge: made a USBFlash that holds its IDENTIFY data */
    private static final String JMICRON_DISK = "ue";

    /**
     * SMART entries are comma-separated. As ReadsSmartThroughBridge reads them, the attribute id
     * comes first, the value second and the threshold last; for example, "5:100:100:0:140" gives
     * attribute 5 threshold 140.
     */
    @BeforeAll
    public static void ConfigureStandIn()
    {
        System.setProperty("SCSI_STUB_MODEL_" + SAT_DISK, "WDC WD10EZEX-00BN5A0");
        System.setProperty("SCSI_STUB_SERIAL_" + SAT_DISK, "WD-WCC3F1234567");
        System.setProperty("SCSI_STUB_SECTORS_" + SAT_DISK, "1953525168");
        System.setProperty("SCSI_STUB_SMART_" + SAT_DISK, "5:100:100:0:140,9:87:87:11500:0,194:112:95:35:0");
        // LBAs 5000 to 5003 fail, so the 20-sector read from 4990, which covers 4990 to 5009, must
        // report Error.
        System.setProperty("SCSI_STUB_BAD_LBAS_" + SAT_DISK, "5000-5003");
        // LBA 7000 times out. It is read with a 100 timeout instead of 20000.
        System.setProperty("SCSI_STUB_TIMEOUT_LBAS_" + SAT_DISK, "7000");
        System.setProperty("SCSI_STUB_SMART_" + JMICRON_DISK, "194:112:95:35:0");
        System.setProperty("SCSI_STUB_PASSTHROUGH_" + JMICRON_DISK, "jmicron");
        System.setProperty("SCSI_STUB_PASSTHROUGH_" + FLASH, "none");
        System.setProperty("SCSI_STUB_REMOVABLE_" + FLASH, "1");
        System.setProperty("SCSI_STUB_VENDOR_" + FLASH, "SanDisk");
        System.setProperty("SCSI_STUB_MODEL_" + FLASH, "Cruzer Blade");
        System.setProperty("SCSI_STUB_SERIAL_" + FLASH, "4C530001230915117193");
        System.setProperty("SCSI_STUB_SECTORS_" + FLASH, "30031872");
    }

    /** Channel whose sysfs lookup finds the given letters */
    private static USBChannel Channel(String letters)
    {
        // The override hands the channel the letters directly instead of looking them up.
        USBChannel channel = new USBChannel(new USBController(), (byte) 2, (byte) 1)
        {
            @Override
            protected String GetDiskLetters()
            {
                return letters;
            }
        };
        assertTrue(channel.IsDeviceAttached());
        return channel;
    }

    /** Identify, then CreateDisk, as USBChannel.IdentifyDevice and USBController.FindTargetDisk do */
    private static USBDevice CreateDisk(String letters) throws Exception
    {
        USBChannel channel = Channel(letters);
        // as DQ77KBRecognizer sets it from sysfs idVendor
        channel.SetIdVendor(letters.equals(JMICRON_DISK) ? 0x152D : 0);
        ATAIdentifyStatusWithData status = channel.InitializeDisk();
        assertEquals(ATAIdentifyStatus.idsDiskDetected, status.Status());
        USBDevice disk = channel.CreateDisk(status);
        // Registers the new disk as the channel's master device, as the controller does after
        // identification.
        channel.SetMasterDevice(disk);
        return disk;
    }

    @Test
    public void IdentifiesDiskBehindSatBridge() throws Exception
    {
        USBDevice disk = CreateDisk(SAT_DISK);

        assertInstanceOf(USBDisk.class, disk);
        assertEquals(BridgeType.Sat, disk.BridgeType());
        assertEquals("WDC WD10EZEX-00BN5A0", disk.Model());
        assertEquals("WD-WCC3F1234567", disk.SerialNumber());
        assertEquals(1953525168L, disk.SectorCount());
        assertTrue(disk.LBA48Supported());
    }

    @Test
    public void IdentifiesFlashDriveByInquiryAndReadCapacity() throws Exception
    {
        USBDevice disk = CreateDisk(FLASH);

        assertInstanceOf(USBFlash.class, disk);
        assertEquals("SanDisk Cruzer Blade", disk.Model());
        assertEquals("4C530001230915117193", disk.SerialNumber());
        assertEquals(30031872L, disk.SectorCount());
        assertTrue(disk.IsRemovableDrive());
    }

    @Test
    public void WrittenSectorsReadBack() throws Exception
    {
        for (String letters : new String[]{SAT_DISK, FLASH})
        {
            USBDevice disk = CreateDisk(letters);
            // 300 sectors exceed the 256-sector transfer, so at least two transfers are needed
            // each way.
            byte[] data = new byte[300 * 512]; // more than one USB transfer (256 sectors)
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) (i * 7 + letters.hashCode());
            // The comparison uses a copy made before the write, so it doesn't depend on what
            // WriteSectors leaves in data.
            byte[] expected = data.clone();

            DiskResultWithData written = disk.WriteSectors(data, 1000, 300);
            assertEquals(DiskResult.Ok, written.DiskResult(), letters);

            CopyBuffer read = disk.ReadSectors(1000, 300, IOMode.DMA, 20000);
            try
            {
                assertEquals(DiskResult.Ok, read.Result().DiskResult(), letters);
                byte[] actual = new byte[expected.length];
                // duplicate().clear() reads from position 0 up to the limit without moving the
                // buffer's own position.
                read.Buffer().duplicate().clear().get(actual);
                assertArrayEquals(expected, actual, letters);
            }
            finally
            {
                // Freed even when an assertion fails.
                CopyBufferManager.Instance().Free(read);
            }
        }
    }

    @Test
    public void ReadsSmartThroughBridge() throws Exception
    {
        USBDevice disk = CreateDisk(SAT_DISK);

        assertTrue(disk.SmartSupported());
        assertEquals(112L, SmartProccesor.SmartAttributeValue(disk, 194).Number());
        assertEquals(87L, SmartProccesor.SmartAttributeWorst(disk, 9).Number());
        assertEquals(140L, SmartProccesor.SmartAttributeThreshold(disk, 5).Number());

        // SMART enabled on the disk stays enabled after the read
        USBDevice bridged = CreateDisk(JMICRON_DISK);
        assertInstanceOf(USBFlash.class, bridged);
        assertEquals(112L, SmartProccesor.SmartAttributeValue(bridged, 194).Number());
        // A fresh disk on the same letters still reports SMART as supported.
        assertTrue(CreateDisk(JMICRON_DISK).SmartSupported());
        // The flash drive has no ATA pass-through, so it can't report SMART.
        assertFalse(CreateDisk(FLASH).SmartSupported());
    }

    @Test
    public void FailedReadsComeBackAsErrorAndTimeout() throws Exception
    {
        USBDevice disk = CreateDisk(SAT_DISK);

        // 4990 plus 20 sectors covers the bad LBAs 5000 to 5003.
        CopyBuffer bad = disk.ReadSectors(4990, 20, IOMode.DMA, 20000);
        CopyBuffer slow = disk.ReadSectors(7000, 1, IOMode.DMA, 100);
        try
        {
            assertEquals(DiskResult.Error, bad.Result().DiskResult());
            assertEquals(DiskResult.Timeout, slow.Result().DiskResult());
        }
        finally
        {
            // Both buffers go back to the manager, even the failed ones.
            CopyBufferManager.Instance().Free(bad);
            CopyBufferManager.Instance().Free(slow);
        }
    }
}
