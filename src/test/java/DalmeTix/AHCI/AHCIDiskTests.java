/*
 * Exercises AHCIDisk end to end on controllers built by AHCIStandIn.Controller, whose arguments
 * are triples of setting name, port and value, turned into per-port system properties before the
 * controller is created. Each test builds its own controller and gets a disk from
 * AHCIStandIn.Disk, which identifies the master position and attaches the disk. The tests then
 * check identify fields, sector data, max-address and DCO limits, verify errors and faults
 * injected through DarthVader. Sector data comes from Pattern, so any sector can be checked from
 * its number alone, and Read copies it out of the pooled CopyBuffer.
 */
package DalmeTix.AHCI;

import static DalmeTix.AHCI.AHCIStandIn.Bytes;
import static DalmeTix.AHCI.AHCIStandIn.Controller;
import static DalmeTix.AHCI.AHCIStandIn.Disk;
import static DalmeTix.AHCI.AHCIStandIn.Pattern;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.ATADeviceException;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.file.Path;

/**
 * SATA disk jobs (identify, read, write, HPA, DCO, verify, DarthVader) through AHCIDisk on the libAHCI stand-in.
 */
public class AHCIDiskTests
{
    /**
     * Reads count 512-byte sectors by DMA and returns a copy of their bytes; the copy is needed
     * because the buffer goes back to CopyBufferManager before the method returns. The finally
     * frees it even when the result assertion fails, so a failing test does not keep the pooled
     * buffer.
     */
    private static byte[] Read(AHCIDisk disk, long lba, int count) throws ATADeviceException
    {
        CopyBuffer buffer = disk.ReadSectors(lba, count, IOMode.DMA, 5000);
        try
        {
            assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
            // count * 512 holds on the 4096-byte logical disk too, because counts on this path are
            // in 512-byte sectors, as FourKLogicalDiskReadsAndWrites512ByteRanges shows.
            return Bytes(buffer.Buffer(), 0, count * 512);
        }
        finally
        {
            CopyBufferManager.Instance().Free(buffer);
        }
    }

    @Test
    public void IdentifiesTheDiskOnAPort()
    {
        // Port 0 gets a full identity and no LOGICAL setting, port 1 only a 4096-byte logical
        // size, port 3 only a model, and port 2 is marked as not attached.
        AHCIController controller = Controller("MODEL", 0, "WDC WD10EZEX-00BN5A0", "SERIAL", 0, "WD-WCC3F0000001",
                "FIRMWARE", 0, "01.01A01", "SECTORS", 0, 1953525168L, "LOGICAL", 1, 4096, "MODEL", 3, "ST2000DM001-1CH164",
                "ATTACHED", 2, 0);

        // The disk on port 0 is the one expected as source.
        AHCIDisk source = controller.FindSourceDisk();
        assertNotNull(source);
        assertEquals("WDC WD10EZEX-00BN5A0", source.Model());
        assertEquals("WD-WCC3F0000001", source.SerialNumber());
        assertEquals("01.01A01", source.FirmwareRevision());
        assertEquals(1953525168L, source.SectorCount());
        // 512 is the size expected when the port has no LOGICAL setting.
        assertEquals(512, source.SectorSize());
        assertTrue(source.LBA48Supported());

        assertEquals(4096, Disk(controller, 1).SectorSize());
        // channels 2 and 3 are on ports 3 and 2
        assertEquals("ST2000DM001-1CH164", Disk(controller, 2).Model());
        // Channel 3 sits on port 2, whose ATTACHED setting is 0, so identify reports no device
        // there.
        assertEquals(ATAIdentifyStatus.idsNotDetected, AHCIStandIn.Channel(controller, 3).IdentifyDevice(ATADeviceLocation.dlMaster, 1000).Status());
    }

    @Test
    public void WrittenSectorsComeBackOnRead(@TempDir Path folder) throws Exception
    {
        Path image = folder.resolve("port0.img");
        // The DISK setting backs port 0 with a file, so writes can be checked in the file itself.
        AHCIDisk disk = Disk(Controller("DISK", 0, image, "SECTORS", 0, 4096), 0);

        assertEquals(DiskResult.Ok, disk.WriteSectors(Pattern(100, 16, 1), 100, 16).DiskResult());
        assertArrayEquals(Pattern(100, 16, 1), Read(disk, 100, 16));
        try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "r"))
        {
            byte[] sector = new byte[512];
            // Sector n of the image lies at byte n * 512. Sector 107 is the eighth of the 16
            // sectors written from 100, and Pattern(107, 1, 1) equals that slice of Pattern(100,
            // 16, 1) because each byte depends only on its own sector number.
            file.seek(107 * 512L);
            file.readFully(sector);
            assertArrayEquals(Pattern(107, 1, 1), sector);
        }

        // through the command objects
        CopyBuffer data = new CopyBuffer(8 * 512);
        // Seeds 7 and, below, 9 make these writes differ from the first one, so a read cannot pass
        // on data left by another write.
        data.FillBuffer(Pattern(2000, 8, 7));
        WriteSectorsCommand write = disk.CreateWriteSectorsCommand(data, 2000, 8, 5000);
        write.run();
        assertEquals(DiskResult.Ok, write.Result().DiskResult());
        WriteSectorsCommand bytes = new WriteSectorsCommand(disk, Pattern(1200, 13, 9), 1200, 13, 5000);
        bytes.run();
        assertEquals(DiskResult.Ok, bytes.Result().DiskResult());
        assertArrayEquals(Pattern(1200, 13, 9), Read(disk, 1200, 13));
        // The read command keeps its data in a pooled CopyBuffer returned by Result(); that
        // buffer's own Result() carries the disk result, and the finally hands the buffer back.
        ReadSectorsCommand read = disk.CreateReadSectorsCommand(2000, 8, IOMode.DMA, 5000, false, 1);
        read.run();
        try
        {
            assertEquals(DiskResult.Ok, read.Result().Result().DiskResult());
            assertArrayEquals(Pattern(2000, 8, 7), Bytes(read.Result().Buffer(), 0, 8 * 512));
        }
        finally
        {
            CopyBufferManager.Instance().Free(read.Result());
        }
    }

    @Test
    public void FourKLogicalDiskReadsAndWrites512ByteRanges() throws Exception
    {
        AHCIDisk disk = Disk(Controller("LOGICAL", 0, 4096, "SECTORS", 0, 1024), 0);
        assertEquals(4096, disk.SectorSize());

        // Writes of one sector at 3 and two at 7 are smaller than a 4096-byte logical sector. The
        // read below expects every other 512-byte sector of the first 16 to stay zero, so
        // neighbours within the same logical sector must be kept.
        assertEquals(DiskResult.Ok, disk.WriteSectors(Pattern(3, 1, 1), 3, 1).DiskResult());
        assertEquals(DiskResult.Ok, disk.WriteSectors(Pattern(7, 2, 2), 7, 2).DiskResult());

        byte[] expected = new byte[16 * 512];
        System.arraycopy(Pattern(3, 1, 1), 0, expected, 3 * 512, 512);
        System.arraycopy(Pattern(7, 2, 2), 0, expected, 7 * 512, 1024);
        assertArrayEquals(expected, Read(disk, 0, 16));

        // Sectors 6 to 9 span bytes 3072 to 5119 and cross the boundary between logical sectors 0
        // and 1 at byte 4096. They hold sectors 7 and 8 from the second write, with zeros around
        // them.
        byte[] across = new byte[4 * 512];
        System.arraycopy(expected, 6 * 512, across, 0, across.length);
        assertArrayEquals(across, Read(disk, 6, 4));
    }

    @Test
    public void ReadsNativeMaxAndSetsMax() throws Exception
    {
        AHCIController controller = Controller("SECTORS", 0, 100000);
        AHCIDisk disk = Disk(controller, 0);
        // Native max is the last addressable LBA, one less than the 100000 sectors, both through
        // the Ext command and through the plain one.
        assertEquals(99999L, disk.ReadNativeMaxAddressExt().LBA());
        assertEquals(99999L, disk.ReadNativeMaxAddress().LBA());

        // A max of LBA 49999 leaves 50000 sectors. A fresh Disk is identified so the count is read
        // after the change, while the native max stays at 99999.
        assertTrue(disk.SetMaxAddress(49999).IsOK());
        disk = Disk(controller, 0);
        assertEquals(50000L, disk.SectorCount());
        assertEquals(99999L, disk.ReadNativeMaxAddressExt().LBA());

        // Setting the max back to 99999 gives the full 100000 sectors again.
        assertTrue(disk.SetMaxAddress(99999).IsOK());
        assertEquals(100000L, Disk(controller, 0).SectorCount());
    }

    @Test
    public void ReadsSetsAndRestoresTheDco()
    {
        AHCIController controller = Controller("SECTORS", 0, 100000);
        AHCIDisk disk = Disk(controller, 0);

        Result dco = disk.ReadDeviceConfigurationOverlay();
        assertTrue(dco.OK());
        byte[] data = dco.Bytes();
        // Bytes 6 to 9 of the DCO data hold the maximum LBA in little-endian order; here it is
        // 99999, one less than the sector count.
        assertEquals(99999L, (data[6] & 0xFFL) | (data[7] & 0xFFL) << 8 | (data[8] & 0xFFL) << 16 | (data[9] & 0xFFL) << 24);

        // Only bytes 6 to 8 are rewritten. 79999 is 0x01387F (bytes 7F, 38, 01), and byte 9 is
        // already zero because 99999 is below 2^24.
        data[6] = (byte) 79999;
        data[7] = (byte) (79999 >> 8);
        data[8] = (byte) (79999 >> 16);
        assertTrue(disk.SetDeviceConfigurationOverlay(new DeviceConfigurationIdentifySector(data)).OK());
        disk = Disk(controller, 0);
        assertEquals(80000L, disk.SectorCount());
        assertEquals(79999L, disk.ReadNativeMaxAddressExt().LBA());

        // Restoring brings both the native max and the identified count back to the full size.
        assertTrue(disk.RestoreDeviceConfigurationOverlay().OK());
        assertEquals(99999L, disk.ReadNativeMaxAddressExt().LBA());
        assertEquals(100000L, Disk(controller, 0).SectorCount());
    }

    @Test
    public void ReadVerifyFindsUnreadableSectors()
    {
        AHCIDisk disk = Disk(Controller("SECTORS", 0, 100000, "BAD", 0, "5000-5009"), 0);

        // 4000 plus 256 sectors ends at 4255, before the bad range 5000 to 5009.
        assertTrue(disk.ReadVerify(4000, (short) 256, 5000).IsOK());
        // The range 4990 to 5009 covers the bad sectors, and the LBA reported is the first bad
        // one, 5000.
        ATAResultWithData bad = disk.ReadVerify(4990, (short) 20, 5000);
        assertTrue(bad.IsError());
        assertEquals(5000L, bad.LBA());
        // 99990 plus 10 sectors ends exactly at the last LBA, 99999. From 99995 the range would
        // end at 100004, past the end, and it fails.
        assertTrue(disk.ReadVerify(99990, (short) 10, 5000).IsOK());
        assertTrue(disk.ReadVerify(99995, (short) 10, 5000).IsError());

        // MakeBadSCT's READ LONG and WRITE LONG are 28-bit commands: on a 48-bit disk too they reach a sector
        // above 2^24
        AHCIDisk large = Disk(Controller("SECTORS", 0, 20000000), 0);
        // high is 2^24 + 5 = 16777221 on a 20000000-sector disk. If the bits above bit 24 were
        // lost, the mark would land on sector 5, which the last check rules out.
        long high = (1L << 24) + 5;
        assertEquals(ATAResult.ataOk, large.MakeBadSCT(high, 5000));
        assertTrue(large.ReadVerify(high, (short) 1, 5000).IsError());
        assertTrue(large.ReadVerify(5, (short) 1, 5000).IsOK());
    }

    @Test
    public void FaultyChannelGivesItsErrorAndTimeoutUntilRestore() throws Exception
    {
        // With no settings, port 0 still gives a disk. It is written here first so that its
        // content can be checked after the faults.
        AHCIDisk disk = Disk(Controller(), 0);
        AHCIChannel channel = disk.AHCIChannel();
        assertEquals(DiskResult.Ok, disk.WriteSectors(Pattern(150, 8, 3), 150, 8).DiskResult());

        // Deactivate in the finally undoes this even when an assertion fails.
        DarthVader.Activate(channel);
        try
        {
            // After this Destroy call both the read and the write of sectors 150 to 157 end in
            // Error, and the failed read's buffer is still freed.
            DarthVader.Destroy(channel, new long[]{100}, new long[]{199}, new boolean[]{true}, new long[]{0}, new boolean[]{false});
            CopyBuffer failed = disk.ReadSectors(150, 8, IOMode.DMA, 5000);
            assertEquals(DiskResult.Error, failed.Result().DiskResult());
            CopyBufferManager.Instance().Free(failed);
            // The pattern written here uses seed 4, not the seed 3 stored before, so the read
            // after Restore shows that the failed write changed nothing.
            assertEquals(DiskResult.Error, disk.WriteSectors(Pattern(150, 8, 4), 150, 8).DiskResult());

            // The same call with 20 and true in the last two arrays turns the read into a Timeout
            // instead of an Error.
            DarthVader.Destroy(channel, new long[]{100}, new long[]{199}, new boolean[]{true}, new long[]{20}, new boolean[]{true});
            CopyBuffer timedOut = disk.ReadSectors(150, 8, IOMode.DMA, 5000);
            assertEquals(DiskResult.Timeout, timedOut.Result().DiskResult());
            CopyBufferManager.Instance().Free(timedOut);

            // After Restore the read succeeds again and returns the data written before the
            // faults.
            DarthVader.Restore(channel);
            assertArrayEquals(Pattern(150, 8, 3), Read(disk, 150, 8));
        }
        finally
        {
            DarthVader.Deactivate(channel);
        }
    }
}
