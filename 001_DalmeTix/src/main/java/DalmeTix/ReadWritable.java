package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import java.io.IOException;

/**
 * Device which disk read/write operations
 */
public interface ReadWritable {

    /**
     * Reset device
     */
    void Reset();

    /**
     * Get specific device channel
     */
    ATAChannel Channel();

    /**
     * Location of device
     */
    ATADeviceLocation Location();

    /**
     * Waiting for device ready
     * @param timeout Waiting timeout
     * @return Ready result
     */
    ATAResult WaitRDY(int timeout);

    /* Включает\Выключает питание у жесткого диска\SSD\флешки */
    void SetPower(boolean on);

    /**
     * Read ATA status immediately
     * @return ATA status
     */
    ATAStatus ReadStatusImmediate();

    /**
     * Abort current command
     */
    void AbortCurrentOperation();

    /**
     * Cancel abort current command
     */
    void CancelAbortCurrentOperation();

    /**
     * Free all {@link CopyBuffer} store in device
     */
    void FreeAllCopyBuffers();

    /**
     * Read data from device
     * @param block {@link Block} of data
     * @param ioMode Read mode
     * @param timeout Command timeout
     * @param useReadLong Read 1 block + ECC (READ LONG)
     * @param useTwoAllocationCount Allocate the {@link CopyBuffer} of two 2 MB units instead of one
     * @return {@link CopyBuffer} with read data
     */
    CopyBuffer Read(Block block, IOMode ioMode, int timeout, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException;

    /**
     * Write data to disk
     * @param data Data for write
     * @param lba Disk offset in sectors
     * @param sectorsCount Data length in sectors
     * @param timeout Command timeout
     * @return Result of write
     */
    DiskResultWithData Write(CopyBuffer data, long lba, int sectorsCount, int timeout) throws ATADeviceException, IOException;

    /**
     * Index of {@link ReadWritable} device
     */
    byte Index();

    /**
     * Get disk sector size
     * @return Size in bytes
     */
    int SectorSize();

}
