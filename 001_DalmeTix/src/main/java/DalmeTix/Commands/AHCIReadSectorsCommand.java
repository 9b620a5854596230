/*
 * Reads a block of sectors from an AHCI disk into a native copy buffer bound to the disk's port,
 * and attaches a disk result to that buffer. run either does a single-sector read-long or waits
 * for the disk and then runs a normal read. It builds a status from the channel state and turns a
 * timeout or error into a zero-data result. Its finally block always publishes the buffer, records
 * the last read result, replaces the outcome with Aborted if the disk was aborted, and stores
 * timing for completed operations.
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

public class AHCIReadSectorsCommand extends ReadSectorsCommand {

    public AHCIReadSectorsCommand(ATADisk device) {
        super(device);
    }

    /**
     * Get the buffer for command: allocates a native buffer bound to the port of the disk channel.
     */
    @Override
    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException {
        // Reject non-positive counts before the allocator is called.
        if(allocationCount <= 0) {
            throw new IllegalArgumentException("allocationCount <= 0");
        }

        //get the port of the disk channel
        int portIndex =  this.__Disk.Channel().UniqueIndex();

        try {
            // The buffer is allocated for this disk and tied to the channel's unique index as its
            // port.
            return CopyBufferManager.Instance().AllocateNativeBuffer(allocationCount, this.__Disk, portIndex);
        }
        catch (CopyBufferAllocationException ex) { //rethrow exception
            // Logs the block range and disk model, then rethrows so run's catch still records the
            // failure.
            AtolaLogger.WriteError(String.format("Buffer is not allocated for block (%d, %d). Device: %s",
                    this.__LBA, this.__LBCount, this.__Disk.ToModelString() ));

            throw ex;
        }
    }

    @Override
    public void run() {
        AHCIDisk disk = (AHCIDisk) __Disk;
        AHCIChannel channel = disk.AHCIChannel();
        ATAResultWithData result = null;
        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        CopyBuffer copyBuffer = null;
        int transferSize = 0;
        boolean isOperationCompleted = false; //the command completed the operation, but error may occur
        try {

            transferSize = CalculateTransferSize(this.__LBCount);
            if(__UseReadLong) {
                // Read-long supports only one sector; a larger count throws, and the catch below
                // turns that into an exception result.
                if(this.__LBCount > 1) {
                    throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                }

                result = this.__Disk.ReadLong(this.__LBA,  this.__Timeout);

                copyBuffer = this.GetCopyBuffer(this.__AllocationCount);
                copyBuffer.Setup(Helper.ConvertToDiskResultWithData(result), 0);
                ByteBuffer byteBuffer = copyBuffer.Buffer();

                // Resets position and limit so the put writes from offset zero over the full
                // capacity; the later position(0) rewinds it for readers.
                if(byteBuffer.limit() != byteBuffer.capacity() || byteBuffer.position() != 0) {
                    byteBuffer.position(0);
                    byteBuffer.limit(byteBuffer.capacity());
                }

                byteBuffer.put(result.Data());
                byteBuffer.position(0);
            }
            else {
                copyBuffer = this.GetCopyBuffer(this.__AllocationCount);
                // res is still the empty result here, so the buffer carries a placeholder until
                // the real outcome replaces it.
                copyBuffer.Setup(res, 0); // save res that can be used in copyBuffer, but error
                copyBuffer.Buffer().position(0);

                result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0L);
                // If the disk is not ready in time, status is read directly from the disk and the
                // read is never issued.
                if(result.IsTimeout()) {
                    ATAStatus status = disk.ReadStatusImmediate();
                    res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, 0,  status);
                    return;
                }

                result = disk.DoReadWithResult(copyBuffer, __Mode, transferSize, this.__LBA, this.__LBCount, this.__Timeout);
            }

            // Status for both paths is taken from the channel state left by the command.
            ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());

            if(result.IsTimeout()) {
                res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, (int) result.SectorInfo(), status);
                // Returning inside try still runs the finally block, so the buffer and last result
                // are still published.
                return;
            }
            else {
                // Set for errors as well, so timing is stored after a success or an error but not
                // after a timeout or an exception.
                isOperationCompleted = true;
                if(result.IsError()) {
                    res = SetZeroDataResult(copyBuffer, DiskResult.Error, (int)result.SectorInfo(),  status);
                    this.SetErrorStatus();
                    return;
                }
                else {
                    res = Helper.ConvertToDiskResultWithData(result);
                    res.SetStatus(status.StatusByte(), status.ErrorByte());

                    copyBuffer.SetResultAndSize(res, transferSize);
                }
            }
        }
        catch(Exception e) {
            AtolaLogger.WriteError(e);
            res = new DiskResultWithData(e);
            if(copyBuffer != null) {
                // copyBuffer is null when allocation failed, so there is nothing to update.
                copyBuffer.Setup(res, 0);
            }
        }
        finally {

            // May be null if buffer allocation threw.
            this.__Result = copyBuffer;

            // Recorded before the abort check, so the disk keeps the underlying result even when
            // the outcome becomes Aborted.
            this.__Disk.SetLastReadResult(res.DiskResult());

            if(this.__Disk.IsAborted()) {
                this.__Disk.CancelAbortCurrentOperation();
                res = DiskResultWithData.Create(DiskResult.Aborted, 0);
                if(copyBuffer != null) {
                    copyBuffer.Setup(res, 0);
                }
            }

            // A completed operation implies the buffer was allocated, so copyBuffer is non-null
            // here; the result's time is divided by 1000 before it is stored.
            if(isOperationCompleted && result != null) {
                copyBuffer.Result().SetLongResult(result.Time()/1000);
                copyBuffer.Result().SetOperationTime(result.Time() / 1000);
            }
        }
    }
}
