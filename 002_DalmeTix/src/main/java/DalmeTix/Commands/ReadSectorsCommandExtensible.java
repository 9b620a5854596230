/*
 * Reads a sector range through a supplied extension into a freshly allocated copy buffer and
 * publishes that buffer as __Result.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;

import java.nio.ByteBuffer;

public class ReadSectorsCommandExtensible extends ReadSectorsCommand
{

    private final ReadSectorsCommandExtension __Extension;

    public ReadSectorsCommandExtensible(ATADisk device, ReadSectorsCommandExtension extension)
    {
        super(device);
        this.__Extension = extension;
    }

    @Override
    public void run()
    {
        CopyBuffer copyBuffer = null;
        try {
            // If allocation fails, the error is logged and the method returns without setting
            // __Result.
            copyBuffer = GetCopyBuffer(__AllocationCount);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            return;
        }
        // The buffer is published before the read, so a failed read still leaves it in __Result.
        __Result = copyBuffer;
        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        copyBuffer.Setup(res, 0);
        final int readSize = __LBCount * 512;
        // Uses a long multiply, so LBA 3 gives byte offset 1536.
        final long offset = __LBA * 512L;

        ByteBuffer buffer = copyBuffer.Buffer();
        try {
            buffer.position(0);
            // The lock on the buffer is held through both the read and the clear. clear only
            // resets position and limit.
            synchronized (buffer) {
                __Extension.read(offset, buffer, readSize);

                if (buffer != null) { // For FindBugs
                    buffer.clear();
                }
            }
            // The status comes from the disk's last recorded read result, with size readSize.
            copyBuffer.SetResultAndSize(__Disk.LastReadResult(), readSize);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            // Any failure replaces the result with one that carries the exception, with a size of
            // 0.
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
