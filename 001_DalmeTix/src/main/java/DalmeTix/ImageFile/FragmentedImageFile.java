package DalmeTix.ImageFile;

import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;

import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ATADisk implementation that delegates all read requests to an underlying device and simulates a single huge read-only
 * file. Writes are not supported.
 */
public class FragmentedImageFile extends ImageFile {

    private final ExtentList ranges;

    /**
     * @param underlyingDisk ATADevice instance
     * @param extents A list of ranges describing single fragments
     * @throws ATADeviceException passed on from the underlying disk
     * @throws IOException passed on from the underlying disk
     */
    public FragmentedImageFile(ATADevice underlyingDisk, ExtentList extents)
    throws ATADeviceException, IOException {

        // The cast requires underlyingDisk to be an ATADisk; any other ATADevice fails here with
        // ClassCastException.
        super((ATADisk) underlyingDisk, "FragmentedImageFile");

        ranges = extents;

    }

    // ------- Write-related functionality is not supported for this type of image file

    /**
     * Not supported, always throws UnsupportedOperationException
     * @param byteData byte array of data to write
     * @param LBA sector (logical block address) to start at
     * @param LBCount how many sectors (logical blocks) to write
     * @param timeout timeout to set on the command
     */
    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Not supported, always throws UnsupportedOperationException
     * @param copyBuffer copy buffer of char native buffer of data to write
     * @param LBA sector (logical block address) to start at
     * @param LBCount how many sectors (logical blocks) to write
     * @param timeout timeout to set on the command
     */
    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Not supported, always throws UnsupportedOperationException
     * @param copyBuffer copy buffer of char native buffer of data to write
     * @param LBA sector (logical block address) to start at
     * @param LBCount how many sectors (logical blocks) to write to
     */
    @Override
    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    throws ATADeviceException {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Not supported, always throws UnsupportedOperationException
     * @param byteData byte array of data to write
     * @param LBA sector (logical block address) to start at
     * @param LBCount how many sectors (logical blocks) to write to
     */
    @Override
    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount)
    throws ATADeviceException {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Not supported, always throws UnsupportedOperationException
     * @param buffer byte ByteBuffer of data to write
     * @param deviceId ATA Device handle
     * @param LBA48Supported whether LBA48 is supported
     * @param LBA sector (logical block address) to start at
     * @param LBCount number of sectors to write
     */
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * DoReadSectors - Reads sectors by mapping them through the extent list onto the underlying disk
     * @param buffer buffer to hold the read data, must at least be of size sector size*LBCount
     * @param deviceId ATA Device handle
     * @param LBCount number of LBs to read starting at LBA
     * @return result of the last read, of the first failed one, or -1 if a sector is not mapped
     */
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA,
    int LBCount, int timeout) {

        long currentSector   = LBA;
        int currentTargetClusterOffset  = 0;
        long sectorsLeft      = LBCount;
        long currentClusterCount;
        // With a zero or negative LBCount the loop never runs and -1 is returned.
        int lastResult = -1;

        while (sectorsLeft > 0L) {

            // Each pass reads at most one extent, so a request spanning several fragments becomes
            // one underlying read per fragment.
            int mappingIndex = ranges.MappingIndexFor(currentSector);

            if (mappingIndex < 0) {
                // An unmapped sector stops the read; sectors from earlier fragments are already in
                // buffer.
                return -1;
            }

            Extent currentExtent = ranges.GetExtents()[mappingIndex];

            currentClusterCount = currentExtent.GetLength();
            // Clipped to sectorsLeft, then to the end of the extent. Example: extent VCN 100, LCN
            // 2000, length 50, reading 40 sectors from 130 takes 20 sectors at disk LBA 2030, then
            // continues at 150 with the next extent.
            if (currentClusterCount > sectorsLeft)
                currentClusterCount = sectorsLeft;

            long offsetInExtent = currentSector - currentExtent.GetVCN();
            if (offsetInExtent + currentClusterCount > currentExtent.GetLength()) {
                currentClusterCount = currentExtent.GetLength() - offsetInExtent;
            }

            // Bytes this fragment fills, at 512 bytes per sector; the next fragment's data starts
            // right after it.
            long targetClusterSize = currentClusterCount * 512L;

            // read data from the disk

            buffer.position(currentTargetClusterOffset);
            // The slice starts at this fragment's offset in buffer, so the underlying read fills
            // only its own part.
            lastResult = __UnderlyingDisk.DoReadSectors(buffer.slice(),
                deviceId,
                LBA48Supported,
                useDMA,
                currentExtent.GetLCN()+offsetInExtent,
                (int) currentClusterCount,
                timeout);

            // a failed fragment ends the read with its result
            if (lastResult < 0 || lastResult == 0x1_00_00
                || ATAStatus.Create((byte) lastResult, (byte) (lastResult >> 8)).Error) {
                // Failure means a negative result, exactly 0x1_00_00, or an Error flag from
                // ATAStatus.Create on the low byte and the next byte; data from earlier fragments
                // stays in buffer.
                return lastResult;
            }

            currentTargetClusterOffset += targetClusterSize;

            sectorsLeft -= currentClusterCount;
            currentSector += currentClusterCount;
        }

        // Result of the last fragment's read when every fragment succeeded.
        return lastResult;
    }

    /**
     * @return the extent list that maps the file's sectors onto the underlying disk
     */
    public ExtentList GetRanges() {
        return ranges;
    }

    /**
     * Overall sector or LB count, given by the length of the extent mapping
     * @return Number of LBs in array
     */
    @Override
    public long SectorCount() {
        return SectorCountInternal();
    }

    /**
     * Returns the sector count given by the extent mapping
     * @return Actual sector count
     */
    @Override
    protected long SectorCountInternal() {
        // The image size is the mapping length, not the size of the underlying disk.
        return ranges.GetMappingLength();
    }

    /**
     * Creates a ReadSectorsCommand that reads from this image file
     *
     * @param LBA sector (logical block address) to start at
     * @param LBCount how many sectors (logical blocks) to read
     * @param mode IO mode to use
     * @param timeout timeout to set on the command
     * @param useReadLong whether to use read long
     * @param allocationCount allocation count passed to the command
     * @return ReadSectorsCommand object that can be queued
     */
        
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        
       // The command targets this image file rather than the underlying disk.
       ReadSectorsCommand command = new ReadSectorsCommand(this);
       command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
       
       return command;
    }

    
}
