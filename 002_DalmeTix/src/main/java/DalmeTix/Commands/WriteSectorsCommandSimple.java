/*
 * Write variant that opens the device and calls the disk's DoWriteSectors directly, timing only
 * that call. It has no write-protect check, emulator status, channel lock or status-register
 * mapping. GetByteBuffer gives the data, and a native CopyBuffer on a non-AHCI disk is copied into
 * a temporary common buffer that is freed right after the write. The write runs while holding the
 * buffer's monitor, which then clears the buffer. The result comes from the disk's
 * LastWriteResult, with the elapsed time in microseconds.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class WriteSectorsCommandSimple extends WriteSectorsCommand {

    /**
     * True only for the byte-array constructor; in that case GetByteBuffer builds a fresh direct
     * buffer from __ByteData on every call.
     */
    boolean __UseByteData;
    Stopwatch __Stopwatch;

    public WriteSectorsCommandSimple(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout) {
        super(device, byteData, LBA, LBCount, timeout);

        __UseByteData = true;
        __Stopwatch = Stopwatch.createStarted();
    }

    public WriteSectorsCommandSimple(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        super(device, copyBuffer, LBA, LBCount, timeout);

        __UseByteData = false;
        __Stopwatch = Stopwatch.createStarted();
    }

    public WriteSectorsCommandSimple(ATADisk device, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
        super(device, byteBuffer, LBA, LBCount, timeout);

        __ByteData = null;
        __CopyBuffer = null;
        __DirectByteBuffer = byteBuffer;
        __Stopwatch = Stopwatch.createStarted();
    }

    @Override
    protected ByteBuffer GetByteBuffer() {
        if (__UseByteData) {
            // The new buffer is sized to the whole array, not to LBCount * 512, and its position
            // stays at the end after put.
            ByteBuffer b = ByteBuffer.allocateDirect(__ByteData.length);
            b.put(__ByteData);
            return b;
        } else {
            return super.GetByteBuffer();
        }
    }

    @Override
    public void run() {
        final int bytesPerLB = 512;
        __Result = DiskResultWithData.CreateEmpty();

        int transferSize = __LBCount * bytesPerLB;

        ByteBuffer buffer = null;
        try {
            buffer = GetByteBuffer();
            long commandTime = 0;

            int deviceId = -1;
            try {
                // If opening fails, the command ends with Error and zero bytes before any
                // temporary buffer is allocated.
                deviceId = OpenDevice(false, true);
            } catch (Exception ex) {
                AtolaLogger.WriteError(ex);
                __Result = DiskResultWithData.Create(DiskResult.Error, 0);
                return;
            }

            CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(buffer);
            // commands sharing a buffer are serialized on it
            synchronized(buffer) {
                // The stopwatch started in the constructor is reset so only the device write is
                // measured.
                __Stopwatch.reset();
                __Stopwatch.start();

                try {
                    // The outcome is read later from LastWriteResult rather than from this call's
                    // return value.
                    __Disk.DoWriteSectors(tempCommonBuffer == null ? buffer : tempCommonBuffer.Buffer(), deviceId, __Disk.LBA48Supported(), __LBA, __LBCount);
                } finally {
                    if (UseCommonBufferInsteadNative() && tempCommonBuffer != null) {
                        CopyBufferManager.Instance().Free(tempCommonBuffer);
                    }
                }
                __Stopwatch.stop();
                commandTime = __Stopwatch.elapsed(TimeUnit.NANOSECONDS);

                
                if (buffer != null) {
                    buffer.clear();
                }


            }
            
            // Elapsed nanoseconds are divided by 1000, so 750,000 ns is reported as 750 µs.
            __Result = new DiskResultWithData(__Disk.LastWriteResult().DiskResult(), transferSize, __LBA, __LBCount, commandTime/1000);
            
        } catch (Throwable e) {
            // Any Throwable, including one from buffer allocation, gives an Error result carrying
            // the full transfer size.
            AtolaLogger.WriteError(e);
            __Result = DiskResultWithData.Create(DiskResult.Error, transferSize);

            if (buffer != null) {
                synchronized(buffer) {
                    buffer.clear();
                }
            }
        }
    }

}
