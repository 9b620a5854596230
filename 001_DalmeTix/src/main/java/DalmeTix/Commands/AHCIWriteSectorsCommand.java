/*
 * Writes a run of sectors to an AHCI disk. The data comes either from a CopyBuffer the caller
 * supplies or from a byte array, which is copied into a native buffer the command allocates for
 * itself. run waits until the disk is ready, issues the write, and then maps the channel's status
 * and error bytes plus the write result onto a DiskResult. The finally block frees a buffer the
 * command allocated itself and builds the final result, unless an exception result was already
 * stored.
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
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Pools.LargeByteArrayPool;

public class AHCIWriteSectorsCommand extends WriteSectorsCommand {

    public AHCIWriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout) {
        super(device, byteData, LBA, LBCount, timeout);
    }

    public AHCIWriteSectorsCommand(ATADisk device, CopyBuffer buffer, long LBA, int LBCount, int timeout) {
        super(device, buffer, LBA, LBCount, timeout);
    }

    @Override
    public void run() {
        // The cast requires the disk given to the constructor to be an AHCIDisk. Any other ATADisk
        // fails here, before the try block.
        AHCIDisk disk = (AHCIDisk) __Disk;
        AHCIChannel channel = disk.AHCIChannel();

        DiskResult scsiResult = DiskResult.Error;
        // Starting from an empty result gives the finally block a result whose Exception() it can
        // test on every path.
        this.__Result = DiskResultWithData.CreateEmpty();
        ATAResultWithData result = null;


        // This call is outside the try block. If sectors times sector size exceeds
        // ATADevice.MAX_TRANSFER_SIZE, the IllegalStateException propagates out of run and no
        // buffer has been allocated yet.
        int transferSize = CalculateTransferSize(this.__LBCount);
        int transferredBytes = 0;
        boolean autoFreeBuffer = false;
        try {
            // With no caller buffer, the command owns the native buffer it allocates.
            // autoFreeBuffer makes finally release it whether the write succeeds or throws.
            if(this.__CopyBuffer == null) {
                this.__CopyBuffer = CopyBufferManager.Instance().AllocateNativeBuffer(1, __Disk, this.__Disk.Channel().UniqueIndex());
                autoFreeBuffer = true;

                this.__CopyBuffer.FillBuffer(this.__ByteData);

                LargeByteArrayPool.Free(this.__ByteData); //return byte array back to pool
            }

            // The wait result is wrapped with sector info 0. On a timeout the write is skipped,
            // transferredBytes stays 0 and the result becomes Timeout.
            result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0L);
            if(result.IsTimeout()) {
                scsiResult = DiskResult.Timeout;
            }
            else {
                result = disk.DoWriteWithResult(this.__CopyBuffer, transferSize, this.__LBA, this.__LBCount, this.__Timeout);
                // The SectorInfo of the write result is reported as the number of bytes
                // transferred.
                transferredBytes = (int) result.SectorInfo();

                // Checks run in a fixed order. A status error bit or an error result wins over a
                // timeout, a timeout wins over a user abort, and only if none apply is the result
                // Ok.
                ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());

                if(status.Error || result.IsError()) {
                    scsiResult =  DiskResult.Error;
                }
                else if(result.IsTimeout()) {
                    scsiResult = DiskResult.Timeout;
                }
                else if(result.Result() == ATAResult.ataUserAborted) {
                    scsiResult = DiskResult.Aborted;
                }
                else {
                    scsiResult = DiskResult.Ok;
                }
            }
        }
        catch(Exception e) {
            AtolaLogger.WriteError(e);
            // Storing the exception result before returning makes Exception() non-null, so finally
            // keeps this result instead of overwriting it.
            this.__Result = new DiskResultWithData(e);
            return;
        }
        finally {
            if(autoFreeBuffer) { //command manages the allocation of buffer
                if(this.__CopyBuffer != null) {
                    CopyBufferManager.Instance().Free(this.__CopyBuffer);
                }
            }

            //create result of command
            if(this.__Result.Exception() == null) {
                // The time is divided by 1000, for example 250000 becomes 250. If no result
                // exists, the time is 0.
                this.__Result = new DiskResultWithData(scsiResult, transferredBytes, this.__LBA, this.__LBCount,
                        result == null ? 0L : result.Time()/1000L);
            }
        }
    }


}
