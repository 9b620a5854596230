/*
 * Reads a sector range into a newly allocated common CopyBuffer on a shorter path than its parent.
 * It opens the device read-only, reads under the channel command lock, and sets the buffer's
 * result from the disk's LastReadResult. ReadLong, timeout-flag checks, status decoding and abort
 * handling are not used here. A negative read result is turned into an exception, and its result
 * is stored in the buffer.
 */
package DalmeTix.Commands;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;

import java.nio.ByteBuffer;

public class ReadSectorsCommandSimple extends ReadSectorsCommand {

    public ReadSectorsCommandSimple(ATADisk device) {
        super(device);
    }

    @Override
    public void run() {
        CopyBuffer copyBuffer = null;

        try {
            // On allocation failure this only logs and returns. __Result keeps its earlier value,
            // which is null after Set.
            copyBuffer = this.GetCopyBuffer(this.__AllocationCount);
        }
        catch(CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            return;
        }

        this.__Result = copyBuffer;
        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        copyBuffer.Setup(res, 0);

        // Outside the try block, so an oversize range propagates out of run after __Result already
        // holds the buffer.
        int transferSize = CalculateTransferSize(this.__LBCount); //get the transfer size
        ByteBuffer buffer = copyBuffer.Buffer();
        try {
            int deviceId = -1;

            try {
                deviceId = this.OpenDevice(true, false);
            }
            catch(Exception e) {
                AtolaLogger.WriteError(e);
                // The buffer is freed and replaced by an error-only CopyBuffer, so the freed
                // buffer is never handed on as the result.
                CopyBufferManager.Instance().Free(copyBuffer);
                this.__Result = new CopyBuffer(new DiskResultWithData(e));
                return;
            }

            boolean useDMA = this.__Mode.equals(IOMode.DMA);
            buffer.position(0);

            synchronized (this.__Disk.ChannelCommandLock()) {
                int result = this.__Disk.DoReadSectors(buffer, deviceId, this.__Disk.LBA48Supported(), useDMA, this.__LBA, this.__LBCount, this.__Timeout);
                if (result < 0) {
                    // Any negative result becomes an exception, which the outer catch turns into
                    // the buffer's exception result.
                    throw new ATADeviceException();
                }
                // clear sets the position to 0 and the limit to capacity before the result is
                // recorded.
                buffer.clear();
            }

            // The result is taken from the disk's recorded last read result rather than built
            // here.
            copyBuffer.SetResultAndSize(__Disk.LastReadResult(), transferSize);

        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            res = new DiskResultWithData(e);
            copyBuffer.Setup(res, 0);
            this.__Result = copyBuffer;
            synchronized (buffer) {
                if (buffer != null) {
                    buffer.clear();
                }
            }
        }
    }


}
