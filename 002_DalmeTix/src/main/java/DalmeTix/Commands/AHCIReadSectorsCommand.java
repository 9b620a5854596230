/*
 * Reads a block of sectors from an AHCI-attached disk into a native copy buffer and stores that
 * buffer in __Result. One path issues a single-sector read-long and copies its data into the
 * buffer. The other path waits for the disk to be ready, then reads directly into the buffer in
 * __Mode. Every exit runs the finally block, which publishes the buffer, records the last read
 * result on the disk and turns a pending abort into an Aborted result.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

import java.nio.ByteBuffer;

public class AHCIReadSectorsCommand extends ReadSectorsCommand
{

    public AHCIReadSectorsCommand(ATADisk device)
    {
        super(device);
    }


    @Override
    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException
    {
        // Rejects a zero or negative count before anything is requested from the buffer manager.
        if (allocationCount <= 0) {
            throw new IllegalArgumentException("allocationCount <= 0");
        }
        // The channel's UniqueIndex is passed to the manager with the disk, so the buffer is
        // allocated for this port.
        int portIndex = __Disk.Channel().UniqueIndex();
        try {
            return CopyBufferManager.Instance().AllocateNativeBuffer(allocationCount, __Disk, portIndex);
        } catch (CopyBufferAllocationException e) {
            // The failure is logged with the block's LBA and count, then rethrown, so run's catch
            // turns it into an exception result.
            AtolaLogger.WriteError(String.format("Buffer is not allocated for block (%d, %d). Device: %s", __LBA, __LBCount, __Disk.ToModelString()));
            throw e;
        }
    }


    @Override
    public void run()
    {
        AHCIDisk disk = (AHCIDisk)__Disk;
        AHCIChannel channel = disk.AHCIChannel();
        ATAResultWithData result = null;

        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        CopyBuffer copyBuffer = null;
        boolean isOperationCompleted = false;
        try {

            // Assumes 512-byte sectors, so 8 sectors give 4096 bytes.
            int transferSize = __LBCount * 512;

            if (__UseReadLong) {
                // Read-long supports only one sector; the exception is caught below and becomes an
                // exception result.
                if (__LBCount > 1) {
                    throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                }
                result = __Disk.ReadLong(__LBA, __Timeout);
                copyBuffer = this.GetCopyBuffer(__AllocationCount);
                copyBuffer.Setup(Helper.ConvertToDiskResultWithData(result), 0);
                ByteBuffer byteBuffer = copyBuffer.Buffer();
                // Resets the view to the whole capacity, so put writes from offset 0.
                if (byteBuffer.limit() != byteBuffer.capacity() || byteBuffer.position() != 0) {
                    byteBuffer.position(0);
                    byteBuffer.limit(byteBuffer.capacity());
                }
                byteBuffer.put(result.Data());
                // Rewinds the buffer so the caller reads from the start.
                byteBuffer.position(0);

            }
            else {
                copyBuffer = this.GetCopyBuffer(__AllocationCount);
                copyBuffer.Setup(res, 0);
                copyBuffer.Buffer().position(0);

                // If the ready wait times out, the read is skipped and the status is read
                // immediately. The finally block still publishes the buffer.
                result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0L);
                if (result.IsTimeout()) {
                    ATAStatus status = disk.ReadStatusImmediate();
                    res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, 0, status);
                    return;
                }

                result = disk.DoReadWithResult(copyBuffer, __Mode, transferSize, __LBA, __LBCount, __Timeout);
            }
            // Status and error bytes are taken from the channel state as they stand after the
            // command.
            ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());

            if (result.IsTimeout()) {
                // isOperationCompleted is still false, so no timing is stored for a timeout.
                res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, (int)result.SectorInfo(), status);
                return;
            }

            // Set before the error check so that error results also get their timing stored.
            isOperationCompleted = true;
            if (result.IsError()) {
                res = SetZeroDataResult(copyBuffer, DiskResult.Error, (int)result.SectorInfo(), status);
                SetErrorStatus();
                return;
            }

            res = Helper.ConvertToDiskResultWithData(result);
            res.SetStatus(status.StatusByte(), status.ErrorByte());

            // On success the buffer gets the converted result and the full transfer size.
            copyBuffer.SetResultAndSize(res, transferSize);

        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            res = new DiskResultWithData(e);
            // copyBuffer is null when allocation or read-long failed before a buffer existed.
            if (copyBuffer != null) {
                copyBuffer.Setup(res, 0);
            }

        } finally {
            __Result = copyBuffer;
            __Disk.SetLastReadResult(res.DiskResult());
            // An abort overrides any earlier result and clears the disk's abort flag.
            if (__Disk.IsAborted()) {
                __Disk.CancelAbortCurrentOperation();
                res = DiskResultWithData.Create(DiskResult.Aborted, 0);
                if (copyBuffer != null) {
                    copyBuffer.Setup(res, 0);
                }
            }
            // copyBuffer is non-null here because the flag is only set after a buffer exists. The
            // time is divided by 1000 before it is stored.
            if (isOperationCompleted && result != null) {
                copyBuffer.Result().SetLongResult(result.Time() / 1000);
                copyBuffer.Result().SetOperationTime(result.Time() / 1000);
            }
        }

    }
}
