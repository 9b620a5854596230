/*
 * Declares a device's I/O contract: its channel, location and index, reset, power, WaitRDY with a
 * timeout, an immediate status read, aborting and cancelling an abort, freeing all copy buffers,
 * and sector writes and block reads through CopyBuffer.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import java.io.IOException;

public interface ReadWritable
{
    void Reset();
    ATAChannel Channel();
    ATADeviceLocation Location();
    ATAResult WaitRDY(int timeout);
    void SetPower(boolean on);
    ATAStatus ReadStatusImmediate();
    void AbortCurrentOperation();
    void CancelAbortCurrentOperation();
    void FreeAllCopyBuffers();
    DiskResultWithData Write(CopyBuffer buffer, long sectorStart, int sectorCount, int timeout) throws ATADeviceException, IOException;
    CopyBuffer Read(Block block, IOMode ioMode, int timeout, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException;
    byte Index();
}
