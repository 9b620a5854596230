/*
 * Writes sectors to an AHCI disk from a caller's native copy buffer or from a byte array copied
 * into a temporary one, after first checking the write-protection switch. The run method waits for
 * the disk to be ready, issues the write and turns the channel status and the write result into a
 * DiskResult. The finally block frees only a buffer this command allocated and always records
 * result, bytes moved, LBA range and time, unless an exception result is already stored.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Pools.LargeByteArrayPool;

public class AHCIWriteSectorsCommand extends WriteSectorsCommand
{
    public AHCIWriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout)
    {
        super(device, byteData, LBA, LBCount, timeout);
    }

    public AHCIWriteSectorsCommand(ATADisk device, CopyBuffer buffer, long LBA, int LBCount, int timeout)
    {
        super(device, buffer, LBA, LBCount, timeout);
    }

    @Override
    public void run()
    {
        AHCIDisk disk = (AHCIDisk)__Disk;
        AHCIChannel channel = disk.AHCIChannel();
        DiskResult scsiResult = DiskResult.Error;
        __Result = DiskResultWithData.CreateEmpty();
        // Blocks the write only when the source is write-protected and the disk is not on the
        // target channel, so target disks can still be written.
        if (GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget()) {
            AtolaLogger.Write("Write Sectors command blocked by Write Protection");
            __Result = DiskResultWithData.Create(DiskResult.Error, 0);
            return;
        }
        ATAResultWithData result = null;
        // Sectors are taken as 512 bytes, so for example 8 sectors give a transfer of 4096 bytes.
        int transferSize = __LBCount * 512;
        int transferredBytes = 0;
        boolean autoFreeBuffer = false;
        try {

            // Without a caller buffer the byte array is copied into a native buffer, and
            // autoFreeBuffer marks it for release in finally so a caller's buffer is never freed
            // here.
            if (__CopyBuffer == null) {
                __CopyBuffer = CopyBufferManager.Instance().AllocateNativeBuffer(1, __Disk, __Disk.Channel().UniqueIndex());
                autoFreeBuffer = true;
                __CopyBuffer.FillBuffer(__ByteData);

                // Free the byteData object to the pool
                LargeByteArrayPool.Free(__ByteData);
            }

            result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0L);
            if (result.IsTimeout()) {
                scsiResult = DiskResult.Timeout;
                // Returning here still runs finally, which stores a Timeout result with zero
                // bytes.
                return;
            }

            result = disk.DoWriteWithResult(__CopyBuffer, transferSize, __LBA, __LBCount, __Timeout);
            transferredBytes = (int)result.SectorInfo();

            ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());

            // Error is chosen first, then timeout, then user abort, so an error status wins even
            // when the result also reports a timeout.
            if (status.Error || result.IsError()) {
                scsiResult = DiskResult.Error;
            }
            else {
                if (result.IsTimeout()) {
                    scsiResult = DiskResult.Timeout;
                }
                else {
                    if(result.Result() == ATAResult.ataUserAborted){
                        scsiResult = DiskResult.Aborted;
                    }else{
                        scsiResult = DiskResult.Ok;
                    }

                }
            }

        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            __Result = new DiskResultWithData(e);
            return;
        } finally {

            // Only a buffer allocated above is released, because autoFreeBuffer is set only at
            // that allocation.
            if (autoFreeBuffer && __CopyBuffer != null) {
                CopyBufferManager.Instance().Free(__CopyBuffer);
            }

            long time;
            if (result == null) {
                time = 0;
            }
            else {
                time = result.Time() / 1000;
            }
            // Keeps the exception result stored by the catch block from being replaced by a normal
            // result.
            if (__Result.Exception() == null) {
                __Result = new DiskResultWithData(scsiResult, transferredBytes, __LBA, __LBCount, time);
            }
        }

    }
}
