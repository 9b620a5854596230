/*
 * Reads a block of sectors from a disk into a copy buffer, either one the caller supplied or one
 * taken from the common pool. Set loads the LBA, count, mode, timeout, read-long flag and
 * allocation count and marks the command new; run then prepares the buffer, takes the disk's
 * channel command lock, opens the device and reads with either a single-sector read-long or a
 * normal PIO or DMA read. The packed read result and ATA status choose between Ok, Timeout and
 * Error, and the finally block records the last read result, turns a pending abort into Aborted
 * and stores the elapsed time. Result always returns the copy buffer, whose own result and size
 * describe what happened.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

public class ReadSectorsCommand extends ATADiskCommand<CopyBuffer>
{

    //region -- Fields --

    protected static final int DEFAULT_TIMEOUT = 20 * 1000;

    protected long __LBA;
    protected int __LBCount;
    protected IOMode __Mode;
    protected boolean __UseReadLong;
    protected int __AllocationCount = 1;
    /**
     * Caller-supplied buffer; when null, run allocates one from the pool.
     */
    private CopyBuffer __CopyBuffer = null;
    //endregion

    //region -- Constructors --

    public ReadSectorsCommand(ATADisk device)
    {
        super(device);
    }

    public ReadSectorsCommand(ATADisk device, CopyBuffer buffer)
    {
        super(device);
        this.__CopyBuffer = buffer;
    }
    //endregion

    //region -- Private functions --
    private boolean IsTimeout(int readResult)
    {
        // Bit 16 marks a timeout: on IDE ports it is tested as a flag among other bits, elsewhere
        // the whole result must equal 65536, so 0x10050 is a timeout on IDE but not on other
        // ports.
        int timeoutFlag = 65536;
        return __Disk.Channel().Port() == PortCommutation.IDE ? (readResult & timeoutFlag) == timeoutFlag : readResult == timeoutFlag;
    }

    protected CopyBuffer SetupBuffer(DiskResultWithData res)
    {
        CopyBuffer copyBuffer;
        try {
            // On allocation failure the result becomes a buffer that carries only the exception
            // result, and null tells run to stop at once.
            if (__CopyBuffer == null) {
                copyBuffer = GetCopyBuffer(__AllocationCount);
            }
            else {
                copyBuffer = this.__CopyBuffer;
            }
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            // This command still returns a data, so just return it.
            __Result = new CopyBuffer(new DiskResultWithData(ex));
            return null;
        }

        __Result = copyBuffer;
        // The buffer starts with the empty result and size 0 until the read fills it.
        copyBuffer.Setup(res, 0);
        return copyBuffer;
    }
    //endregion

    //region -- Public functions --

    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong, int allocationCount)
    {
        // Clears the previous result so a reused command object never shows stale data before run
        // finishes.
        __IsNew = true;
        __Result = null;

        this.__LBA = LBA;
        this.__LBCount = LBCount;
        this.__Timeout = timeOut;
        this.__Mode = mode;
        this.__UseReadLong = useReadLong;
        this.__AllocationCount = allocationCount;

    }

    /**
     * Uses an allocation count of 1.
     */
    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong)
    {
        Set(LBA, LBCount, mode, timeOut, useReadLong, 1);
    }
    //endregion

    @Override
    public void run()
    {
        DiskResultWithData res = DiskResultWithData.CreateEmpty();

        CopyBuffer copyBuffer = SetupBuffer(res);
        if (copyBuffer == null) {
            return;
        }

        boolean isOperationCompleted = false;
        long time = 0;
        int deviceId;
        // Holding the channel command lock keeps reads and other commands on the same channel from
        // overlapping.
        synchronized (__Disk.ChannelCommandLock()) {
            try {
                try {
                    deviceId = OpenDevice(true, false);
                } catch (Exception e) {
                    AtolaLogger.WriteError(e);
                    res = new DiskResultWithData(e);
                    // A pooled buffer is returned and replaced by one holding only the error,
                    // while a caller's buffer is reused to carry the error.
                    if (__CopyBuffer == null) { // the caller's buffer stays the caller's
                        CopyBufferManager.Instance().Free(copyBuffer);
                        copyBuffer = new CopyBuffer(res);
                    }
                    copyBuffer.Setup(res, 0);
                    // Returning here skips timing, because isOperationCompleted is still false
                    // when finally runs.
                    return;
                }

                int transferSize = __LBCount * 512;
                ByteBuffer byteBuffer = copyBuffer.Buffer();
                byteBuffer.position(0);

                // Example: 4096 sectors make 2097152 bytes, which still fits a 2 MiB buffer; one
                // more sector would throw.
                if (transferSize > byteBuffer.capacity()) {
                    throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");
                }

                ATAStatus status;
                __StartTime = System.nanoTime();
                int readResult;

                if (__UseReadLong) {
                    // Read-long works on one sector only, and readResult is set to 0 because no
                    // packed status is returned.
                    if (__LBCount > 1) {
                        throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                    }
                    ATAResultWithData readLongRes = __Disk.ReadLong(__LBA, __Timeout);
                    status = __Disk.ReadStatusImmediate();
                    readResult = 0;
                    // After the read-long data is copied in, position goes back to 0 so readers
                    // start at the first byte.
                    copyBuffer.EnsurePositionLimit();
                    byteBuffer.put(readLongRes.Data());
                    byteBuffer.position(0);
                } else {
                    __Disk.Channel().TurnOnIRQ();
                    boolean useDMA = __Mode.equals(IOMode.DMA);

                    readResult = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __Timeout);
                    // The low byte of the read result is the status byte and the next byte is the
                    // error byte.
                    status = ATAStatus.Create((byte) (readResult & 0xFF), (byte) (readResult >> 8));

                    // Timeout is tested before the sign, so a packed timeout result is not
                    // reported as a plain error.
                    if (IsTimeout(readResult)) {
                        res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, readResult, status);
                        return;
                    }

                    if (readResult < 0) {
                        res = SetZeroDataResult(copyBuffer, DiskResult.Error, readResult, status);
                        return;
                    }
                }
                isOperationCompleted = true;
                time = CalculateCommandTime(__StartTime);
                if (status.Error) {
                    res = SetZeroDataResult(copyBuffer, DiskResult.Error, readResult, status);

                    // The error byte is passed on to the channel before the status byte is
                    // emulated with its error bit.
                    __Disk.Channel().EmulateError(status.ErrorByte());

                    // Since ATA Status does not contain Error bit we will emulate error
                    SetErrorStatus();
                    return;
                }

                // Success carries no copied data array; the bytes stay in the copy buffer, whose
                // size is set to the full transfer.
                res = new DiskResultWithData(DiskResult.Ok, new byte[0], transferSize);
                res.SetStatus(status.StatusByte(), status.ErrorByte());

                copyBuffer.SetResultAndSize(res, transferSize);
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                res = new DiskResultWithData(e);
                copyBuffer.Setup(res, 0);
            } finally {

                // The disk keeps the last read outcome even when an abort overrides the result
                // below.
                __Disk.SetLastReadResult(res.DiskResult());

                // A pending abort clears the abort request and replaces any outcome with Aborted
                // and zero bytes.
                if (__Disk.IsAborted()) {
                    __Disk.CancelAbortCurrentOperation();
                    res = DiskResultWithData.Create(DiskResult.Aborted, 0);
                    copyBuffer.Setup(res, 0);
                }

                // Time is stored only when the read itself finished, in microseconds from
                // CalculateCommandTime.
                if (isOperationCompleted) {
                    if (copyBuffer.Result() == null) {
                        throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
                    }

                    copyBuffer.Result().SetLongResult(time);
                    copyBuffer.Result().SetOperationTime(time);
                }

                __Result = copyBuffer;
            }
        }
    }

    /**
     * Records a result with no data, keeping the raw read result and status so callers can inspect
     * why.
     */
    protected DiskResultWithData SetZeroDataResult(CopyBuffer copyBuffer, DiskResult scsiResult, int readCommandResult, ATAStatus status)
    {
        DiskResultWithData res = new DiskResultWithData(scsiResult, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        copyBuffer.SetResultAndSize(res, 0);
        __Result = copyBuffer;
        return res;
    }

    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException
    {
        // A count of zero or less is rejected before touching the pool.
        if (allocationCount <= 0) {
            throw new IllegalArgumentException("allocationCount <= 0");
        }
        try {
            return CopyBufferManager.Instance().AllocateCommonBuffer(allocationCount, __Disk);
        } catch (CopyBufferAllocationException e) {
            // Logs which block and device failed, then rethrows so SetupBuffer can build the error
            // result.
            AtolaLogger.WriteError(String.format("Buffer is not allocated for block (%d, %d). Device: %s", __LBA, __LBCount, __Disk.ToModelString()));
            throw e;
        }
    }

    //region -- Properties --

    public long LBA()
    {
        return __LBA;
    }

    public int LBCount()
    {
        return __LBCount;
    }
    //endregion
}
