/*
 * Writes a run of sectors to a disk from one of three data sources (a byte array, a CopyBuffer or
 * a caller-filled ByteBuffer) and stores the outcome as a DiskResultWithData. A constructor or the
 * public Set records the source and address, GetByteBuffer picks the buffer, and run opens the
 * device, copies array data into that buffer, asks DarthVader whether the range should fail and
 * otherwise calls DoWriteSectors, all while holding the channel's command lock. The integer from
 * the emulator or the native call is mapped to Ok, Timeout or Error, with IDE bridge values first
 * unpacked by ExtractResultForIDEBridge, and the elapsed time is stored in microseconds.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.USB.USBDevice;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Pools.LargeByteArrayPool;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class WriteSectorsCommand extends ATADiskCommand<DiskResultWithData> {

    protected long __LBA;
    protected int __LBCount;
    /**
     * Each constructor and the public Set leave at most one of these three sources non-null;
     * GetByteBuffer checks the direct buffer first, then the CopyBuffer, then falls back to the
     * base class buffer.
     */
    protected byte[] __ByteData;
    protected CopyBuffer __CopyBuffer;
    protected ByteBuffer __DirectByteBuffer;
    /**
     * Created started, but run resets and restarts it just before the emulator check, so setup and
     * device opening are not timed.
     */
    protected final Stopwatch __Stopwatch;

    // #region Constructors

    public WriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout) {
        super(device);
        __ByteData = byteData;
        __CopyBuffer = null;
        __DirectByteBuffer = null;
        __Stopwatch = Stopwatch.createStarted();
        Set(LBA, LBCount, timeout);
    }

    public WriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        super(device);
        __ByteData = null;
        __CopyBuffer = copyBuffer;
        __DirectByteBuffer = null;
        __Stopwatch = Stopwatch.createStarted();
        Set(LBA, LBCount, timeout);
    }

    public WriteSectorsCommand(ATADisk device, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
        super(device);
        __ByteData = null;
        __CopyBuffer = null;
        __DirectByteBuffer = byteBuffer;
        __Stopwatch = Stopwatch.createStarted();
        Set(LBA, LBCount, timeout);
    }

    // #endregion

    private void Set(long LBA, int LBCount, int timeout) {
        // Shared by the constructors and the public Set, so a reused instance starts again with an
        // empty result and the new address.
        __IsNew = true;
        __Result = DiskResultWithData.CreateEmpty();
        __LBA = LBA;
        __LBCount = LBCount;
        __Timeout = timeout;
    }

    /**
     * When UseCommonBufferInsteadNative holds, the data is copied into a newly allocated one-unit
     * common buffer, which the caller must free; otherwise null tells the caller to write from
     * byteBuffer itself. run frees it in its finally block.
     */
    protected CopyBuffer AllocateTempCommonBufferIfNeeded(ByteBuffer byteBuffer) throws CopyBufferAllocationException {
        if (UseCommonBufferInsteadNative()) {
            CopyBuffer tempCommonBuffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, __Disk);
            tempCommonBuffer.FillBuffer(byteBuffer);
            return tempCommonBuffer;
        }

        return null;
    }

    protected boolean UseCommonBufferInsteadNative() {
        // True only for a native CopyBuffer source on a disk that is not an AHCIDisk; byte-array
        // and direct ByteBuffer sources never take the temporary copy.
        return __CopyBuffer != null && __CopyBuffer.IsNative() && !(__Disk instanceof AHCIDisk);
    }

    @Override
    protected ByteBuffer GetByteBuffer() {
        if (__DirectByteBuffer != null) {
            return __DirectByteBuffer;
        }

        if (__CopyBuffer != null) {
            return __CopyBuffer.Buffer();
        }

        return super.GetByteBuffer();
    }

    // #region ATADiskCommand<DiskResultWithData>

    @Override
    public void run() {
        // Starts as Error so that any path skipping the status mapping still ends with an Error
        // result in the finally block.
        DiskResult scsiResult = DiskResult.Error;
        __Result = DiskResultWithData.CreateEmpty();

        // This check runs before the lock is taken or the device opened; a target channel may
        // still be written while the source is write-protected.
        if (GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget()) {
            AtolaLogger.Write("Write Sectors command blocked by Write Protection");

            __Result = DiskResultWithData.Create(DiskResult.Error, 0);
            return;
        }

        // Checked below against the chosen buffer's capacity; a larger size throws, and the outer
        // catch turns that into an exception result.
        int transferSize = CalculateTransferSize(__LBCount);
        int deviceId = -1;

        // The whole sequence from opening the device to reading the status holds the channel's
        // command lock, so commands on one channel do not interleave.
        synchronized(__Disk.ChannelCommandLock()) {
            long commandTime = 0;

            try {
                try {
                    deviceId = OpenDevice(false, true);

                } catch (Exception exception) {
                    AtolaLogger.WriteError(exception);
                    scsiResult = DiskResult.Error;
                    // This early return still passes through the outer finally, which replaces
                    // this result with an Error result carrying transferSize, since no exception
                    // is stored.
                    __Result = DiskResultWithData.Create(scsiResult, 0);

                    return;
                }

                ByteBuffer byteBuffer = GetByteBuffer();

                if (transferSize > byteBuffer.capacity()) {
                    throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
                }

                // Only transferSize bytes are copied, starting at position 0, and the array is
                // then handed to LargeByteArrayPool.Free although ByteData() still returns it.
                if (__CopyBuffer == null && __ByteData != null) { // a direct byte buffer is already filled
                    byte[] byteData = __ByteData;

                    byteBuffer.position(0);
                    byteBuffer.put(byteData, 0, transferSize);
                    LargeByteArrayPool.Free(byteData);
                }

                __Disk.Channel().TurnOnIRQ();

                CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(byteBuffer);
                int jniResult = 0;
                int badEmulatorResult = 0;

                try {
                    __Stopwatch.reset();
                    __Stopwatch.start();

                    // With isReading false only ranges flagged for write errors fail; a nonzero
                    // code (1 for timeout, -1 for error) replaces the device call, after the
                    // emulator has slept for the range's delay.
                    badEmulatorResult = DarthVader.GetDestructionJNIStatus(__Disk.Channel(), __LBA, __LBCount, false);

                    if (badEmulatorResult == 0) {
                        jniResult = __Disk.DoWriteSectors(
                                tempCommonBuffer == null ?
                                        byteBuffer :
                                        tempCommonBuffer.Buffer(),
                                deviceId,
                                __Disk.LBA48Supported(),
                                __LBA,
                                __LBCount);

                    } else {
                        jniResult = badEmulatorResult;
                    }

                } finally {
                    // tempCommonBuffer is non-null only when UseCommonBufferInsteadNative was true
                    // at allocation, so it is freed even if DoWriteSectors throws.
                    if (UseCommonBufferInsteadNative() && tempCommonBuffer != null) {
                        CopyBufferManager.Instance().Free(tempCommonBuffer);
                    }
                }

                __Stopwatch.stop();
                commandTime = __Stopwatch.elapsed(TimeUnit.NANOSECONDS);

                // A real IDE bridge result packs a timeout flag, status and error bytes into one
                // int and must be unpacked; an emulated code is already 0, 1 or -1 and passes
                // through.
                if (__Disk instanceof IDEBridgeDisk) {

                    if (badEmulatorResult == 0) {
                        jniResult = ExtractResultForIDEBridge(jniResult);
                    } else {
                        jniResult = badEmulatorResult;
                    }
                }

                // Zero still needs the live status register to decide Ok or Error; 1 means
                // timeout; any other value is an error and SetErrorStatus records it.
                if (jniResult == 0) {
                    ATAStatus status = __Disk.ReadStatusImmediate();
                    scsiResult = status.Error ? DiskResult.Error : DiskResult.Ok;

                } else {
                    if (jniResult == 1) {
                        scsiResult = DiskResult.Timeout;
                    } else {
                        scsiResult = DiskResult.Error;

                        SetErrorStatus();
                    }
                }

            } catch (Exception exception) {
                AtolaLogger.WriteError(exception);
                __Result = new DiskResultWithData(exception);

            } finally {
                // Built on every path; commandTime is nanoseconds, so 2,500,000 ns is stored as
                // 2500 µs. It replaces __Result only when no exception was stored by the catch.
                DiskResultWithData result = new DiskResultWithData(scsiResult, transferSize, __LBA, __LBCount, commandTime / 1000);

                if (__Disk instanceof USBDevice) {
                    result.SetOperationTime(((USBDevice) __Disk).LastOpeationTime());
                }

                if (__Result.Exception() == null) {
                    __Result = result;
                }
            }
        }
    }

    // #endregion

    // #region Properties

    public long LBA() {
        return __LBA;
    }

    public int LBCount() {
        return __LBCount;
    }

    public byte[] ByteData() {
        return __ByteData;
    }

    // #endregion

    public void Set(CopyBuffer copyBuffer, long LBA, int LBCount) {
        // Switches the instance to a CopyBuffer source while keeping the current timeout, so one
        // command object can be reused for further writes.
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }

        __ByteData = null;
        __CopyBuffer = copyBuffer;
        __DirectByteBuffer = null;

        Set(LBA, LBCount, __Timeout);
    }

    public CopyBuffer CopyBuffer() {
        return __CopyBuffer;
    }

    /**
     * Example: 0x10051 has bit 16 set and yields 1 whatever the status; 0x0051 yields itself if
     * its status byte reports an error, otherwise 0.
     */
    public int ExtractResultForIDEBridge(int jniResult) {
        ATAStatus tempStatus = ATAStatus.Create(
                (byte) (jniResult & 0xFF),
                (byte) (jniResult >> 8));

        int result;
        //бит 16 - признак таймаута, младший байт - статус, следующий байт - регистр ошибки
        if ((jniResult >> 16 & 1) == 1) {
            result = 1; //device timeout
        } else if (tempStatus.Error) {
            result = jniResult; //значит нет таймаута, значит просто возвращаем что вернулось
        } else {
            result = 0;
        }

        return result;
    }
}
