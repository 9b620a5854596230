/*
 * Reads a block of sectors into a pooled copy buffer with a minimal path: no channel lock, no
 * status decoding and no timeout or abort handling. The outcome is taken from the disk's last read
 * result after DoReadSectors returns, and the buffer size is set to the full LBCount * 512 bytes.
 * On allocation failure it returns without touching the result, which stays null after Set.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;

import java.nio.ByteBuffer;

public class ReadSectorsCommandSimple extends ReadSectorsCommand
{

    public ReadSectorsCommandSimple(ATADisk device)
    {
        super(device);
    }


    @Override
    public void run()
    {
        CopyBuffer copyBuffer = null;
        try {
            copyBuffer = GetCopyBuffer(__AllocationCount);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            return;
        }
        __Result = copyBuffer;
        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        copyBuffer.Setup(res, 0);
        // At 512 bytes a sector, 8 sectors give a read size of 4096 bytes.
        final int readSize = __LBCount * 512;
        final long offset = __LBA * 512L;
        int deviceId = -1;
        ByteBuffer buffer = copyBuffer.Buffer();
        try {
            try {
                deviceId = OpenDevice(true, false);
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                // The pooled buffer is given back and replaced by one that carries only the open
                // error.
                CopyBufferManager.Instance().Free(copyBuffer);
                __Result = new CopyBuffer(new DiskResultWithData(e));
                return;
            }


            boolean useDMA = __Mode.equals(IOMode.DMA);
            buffer.position(0);
            // The read runs while holding the buffer's monitor, so other code that locks the same
            // buffer waits until the read and clear are done.
            synchronized (buffer) {
                __Disk.DoReadSectors(buffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __Timeout);
                if (buffer != null) { // For FindBugs
                    // clear resets position to 0 and limit to capacity so the data can be read
                    // from the start.
                    buffer.clear();
                }
            }
            // The outcome comes from the disk's last read result rather than from the value
            // DoReadSectors returns.
            copyBuffer.SetResultAndSize(__Disk.LastReadResult(), readSize);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            res = new DiskResultWithData(e);
            copyBuffer.Setup(res, 0);
            __Result = copyBuffer;
            synchronized (buffer) {
                if (buffer != null) {// For FindBugs
                    buffer.clear();
                }
            }
        }
    }
}
