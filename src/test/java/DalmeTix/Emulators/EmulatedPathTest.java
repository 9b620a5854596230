/*
 * Tests emulated disks created on channels of the single controller that EmulatedRecognizer finds.
 * Most tests build an EmulatedInfo with a type, an operation time, error LBAs and a fill, create a
 * disk from it, and check identify data, filled read content, read and write errors and timeouts.
 * The last test uses a disk backed by a direct buffer. Pooled read buffers go back to
 * CopyBufferManager after use.
 */
package DalmeTix.Emulators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.EmulatedType;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.EmulatedRecognizer;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.Enums.FillType;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

class EmulatedPathTest {

    /**
     * Exactly one controller is expected, so a change in what the recognizer finds fails here
     * first.
     */
    private static EmulatedController Controller() {
        ATAController[] controllers = new EmulatedRecognizer().FindDrives();
        assertEquals(1, controllers.length);
        return (EmulatedController) controllers[0];
    }

    /**
     * Creates a 1000-sector disk named Test Model on channel 1; errorLbas lists the sectors that
     * fail for the error types.
     */
    private static EmulatedDiskBase Disk(EmulatedType type, int operationTime, FillType fill, String pattern, long... errorLbas) {
        EmulatedInfo info = new EmulatedInfo(type, operationTime, errorLbas, fill, pattern, "", 1, 1000);
        return Controller().Channel(1).CreateDisk(1000, info, "Test Model");
    }

    /**
     * Reads by DMA and returns only the disk result; the data buffer goes back to the pool.
     */
    private static DiskResult Read(EmulatedDiskBase disk, long lba, int count, int timeout) throws ATADeviceException {
        CopyBuffer buffer = disk.ReadSectors(lba, count, IOMode.DMA, timeout);
        CopyBufferManager.Instance().Free(buffer);
        return buffer.Result().DiskResult();
    }

    @Test
    void IdentifyShowsModelAndSizeOfCreatedDisk() {
        EmulatedChannel channel = Controller().Channel(0);
        // 4096 is given both as the size and in the info, and identify must report that count
        // along with the model.
        channel.CreateDisk(4096, new EmulatedInfo(EmulatedType.GoodDisk, 1, new long[0], FillType.Pattern, "00", "", 1, 4096), "Model X");
        SCSIIdentifyStatusWithData result = (SCSIIdentifyStatusWithData) channel.IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        assertEquals(ATAIdentifyStatus.idsEmulated, result.Status());
        assertEquals("Model X", result.SCSIDeviceInformation().Model());
        assertEquals(4096, result.SCSIDeviceInformation().SectorsCount());
        // CreateDisk leaves the new disk as the channel's master device.
        assertEquals(4096, ((EmulatedDiskBase) channel.MasterDevice()).SectorCount());
    }

    @Test
    void ReadFillsPatternAndLbaNumbers() throws ATADeviceException {
        // The pattern A55A repeats across the read, so bytes 1022 and 1023, the last two of the
        // second sector, are A5 and 5A.
        CopyBuffer pattern = Disk(EmulatedType.GoodDisk, 1, FillType.Pattern, "A55A").ReadSectors(0, 2, IOMode.DMA, 1000);
        assertEquals((byte) 0xA5, pattern.Buffer().get(1022));
        assertEquals((byte) 0x5A, pattern.Buffer().get(1023));
        CopyBufferManager.Instance().Free(pattern);

        // With LBA numbers, the second sector of a read from 41 is sector 42, whose data starts
        // with the text 42 and then a zero byte.
        CopyBuffer numbers = Disk(EmulatedType.GoodDisk, 1, FillType.LBANumber, "").ReadSectors(41, 2, IOMode.DMA, 1000);
        assertEquals('4', numbers.Buffer().get(512));
        assertEquals('2', numbers.Buffer().get(513));
        assertEquals(0, numbers.Buffer().get(514));
        CopyBufferManager.Instance().Free(numbers);
    }

    @Test
    void ReadErrorOnlyForRangesHoldingAnErrorLba() throws ATADeviceException {
        // With error LBA 50, a one-sector read of 50 fails and so does the range 43 to 50, while
        // 42 to 49 and 51 to 58 miss it and succeed.
        EmulatedDiskBase disk = Disk(EmulatedType.WithReadErrors, 1, FillType.Pattern, "00", 50);
        assertEquals(DiskResult.Error, Read(disk, 50, 1, 1000));
        assertEquals(DiskResult.Error, Read(disk, 43, 8, 1000));
        assertEquals(DiskResult.Ok, Read(disk, 42, 8, 1000));
        assertEquals(DiskResult.Ok, Read(disk, 51, 8, 1000));
    }

    @Test
    void TimeoutShorterThanOperationTimeTimesOut() throws ATADeviceException {
        // With an operation time of 30, a timeout of 29 is too short, and a timeout of 30, equal
        // to it, is enough.
        EmulatedDiskBase disk = Disk(EmulatedType.WithTimeouts, 30, FillType.Pattern, "00");
        assertEquals(DiskResult.Timeout, Read(disk, 0, 1, 29));
        assertEquals(DiskResult.Ok, Read(disk, 0, 1, 30));
    }

    @Test
    void WriteErrorAtErrorLba() throws ATADeviceException {
        // With write error LBA 10, the write of 8 to 11 includes it and fails, while 11 to 14 does
        // not. A read of 10 still succeeds because on this type only writes fail.
        EmulatedDiskBase disk = Disk(EmulatedType.WithWriteErrors, 1, FillType.Pattern, "00", 10);
        CopyBuffer data = new CopyBuffer(4 * 512);
        assertEquals(DiskResult.Error, disk.WriteSectors(data, 8, 4, 1000).DiskResult());
        assertEquals(DiskResult.Ok, disk.WriteSectors(data, 11, 4, 1000).DiskResult());
        assertEquals(DiskResult.Ok, Read(disk, 10, 1, 1000));
    }

    @Test
    void DiskWithDataGivesBackWhatWasWritten() throws ATADeviceException {
        // The disk's data lives in a 16-sector direct buffer, so only LBAs 0 to 15 exist.
        EmulatedDiskWithData disk = EmulatedDiskWithData.Create(Controller().Channel(2), 0, ByteBuffer.allocateDirect(16 * 512));
        CopyBuffer data = new CopyBuffer(2 * 512);
        data.Fill(0, 1024, (byte) 0x3C);
        assertEquals(DiskResult.Ok, disk.Write(data, 3, 2, 1000).DiskResult());
        // Block(2, 4) reads sectors 2 to 5. Byte 511 ends sector 2, bytes 512 to 1535 are sectors
        // 3 and 4 written with 0x3C, and byte 1536 starts sector 5.
        CopyBuffer back = disk.Read(new Block(2, 4), IOMode.DMA, 1000, false, false);
        assertEquals(0, back.Buffer().get(511));
        assertEquals(0x3C, back.Buffer().get(512));
        assertEquals(0x3C, back.Buffer().get(1535));
        assertEquals(0, back.Buffer().get(1536));
        CopyBufferManager.Instance().Free(back);
        // A write at 16 lies past the 16-sector buffer and ends in Error.
        assertEquals(DiskResult.Error, disk.Write(data, 16, 2, 1000).DiskResult());
    }
}
