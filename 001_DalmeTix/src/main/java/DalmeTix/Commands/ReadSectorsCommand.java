/*
 * Reads a range of sectors from an ATADisk into a CopyBuffer, which becomes the command's result
 * together with a DiskResultWithData marking Ok, Error, Timeout or Aborted. Callers load the
 * parameters with Set. run then allocates the buffer, opens the device read-only and, under the
 * disk's channel command lock, performs either a single-sector ReadLong or a regular PIO or DMA
 * read. A regular read returns an int packing the status byte in bits 0-7, the error byte in bits
 * 8-15, and a timeout flag at 65536. The finally block records the last read result on the disk,
 * turns a pending abort into an Aborted result, and stamps the elapsed time once the device call
 * has completed.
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

public class ReadSectorsCommand extends ATADiskCommand<CopyBuffer>  {

    protected static final int DEFAULT_TIMEOUT = 20000;
    protected long __LBA;
    protected int __LBCount;
    protected IOMode __Mode;
    /**
     * UseReadLong reads 1 block + ECC (for 1 LBA)
     */
    protected boolean __UseReadLong;
    /**
     * Number of allocation units requested from CopyBufferManager. It must be positive, and Set
     * resets it to 1 unless given explicitly.
     */
    protected int __AllocationCount = 1;

    private  CopyBuffer __CopyBuffer = null;

    public ReadSectorsCommand(ATADisk device) {
        super(device);
    }

    /**
     * The timeout flag is bit 16. On an IDE port it is tested as a bit, so 65536 | 0x51 counts as
     * a timeout. On other ports only the exact value 65536 counts.
     */
    private boolean IsTimeout(int readResult) {
        int timeoutFlag = 65536;

        if(__Disk.Channel().Port() == PortCommutation.IDE) {
            return (readResult & timeoutFlag) == timeoutFlag;
        }

        return readResult ==  timeoutFlag;
    }

    /**
     * If allocation fails, an error CopyBuffer is stored as the result and null is returned, so
     * the caller must stop. Otherwise the buffer is seeded with res and size 0, so an early exit
     * still leaves a valid result.
     */
    protected CopyBuffer SetupBuffer(DiskResultWithData res) {
        CopyBuffer copyBuffer;

        try {
            if(this.__CopyBuffer == null) {
                copyBuffer = this.GetCopyBuffer(this.__AllocationCount);
            }
            else {
                copyBuffer = this.__CopyBuffer;
            }
        }
        catch(CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            this.__Result = new CopyBuffer(new DiskResultWithData(ex));
            return null;
        }

        this.__Result = copyBuffer;
        copyBuffer.Setup(res, 0); // save res that can be used in copyBuffer, but error

        return copyBuffer;
    }


    /**
     * Clears the previous result and marks the command new. run dereferences __Mode on the regular
     * read path, so Set must be called before run.
     */
    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong, int allocationCount) {
        this.__IsNew = true;
        this.__Result = null;

        this.__LBA = LBA;
        this.__LBCount = LBCount;
        this.__Timeout = timeOut;
        this.__Mode = mode;
        this.__UseReadLong = useReadLong;
        this.__AllocationCount = allocationCount;
    }

    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) {
        this.Set(LBA, LBCount, mode, timeOut, useReadLong, 1);
    }


    @Override
    public void run() {
        ByteBuffer byteBuffer = null;
        int deviceId = -1;
        DiskResultWithData res = DiskResultWithData.CreateEmpty();

        // A null buffer means SetupBuffer already stored an error result.
        CopyBuffer copyBuffer = this.SetupBuffer(res);
        if(copyBuffer == null) {
            return;
        }

        boolean isOperationCompleted = false; //the command completed the operation, but error may occur
        long time = 0;

        //only one command at a time is sent on a channel
        synchronized(__Disk.ChannelCommandLock()) {
            try {
                try {
                    deviceId = this.OpenDevice(true, false);
                }
                catch (Exception e) {
                    AtolaLogger.WriteError(e);
                    // On an open failure the allocated buffer goes back to the manager. The return
                    // still passes through finally, which stores the new error buffer as the
                    // result and records the exception result on the disk.
                    CopyBufferManager.Instance().Free(copyBuffer);
                    res = new DiskResultWithData(e);
                    copyBuffer = new CopyBuffer(res); // the freed buffer is not handed on
                    return;
                }
                int transferSize = CalculateTransferSize(this.__LBCount); //get the transfer size

                byteBuffer = copyBuffer.Buffer();
                byteBuffer.position(0);

                // Guards against a buffer smaller than the requested range. The exception is
                // caught below and becomes the buffer's result.
                if (transferSize > byteBuffer.capacity()) {
                    throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");
                }

                // The clock starts just before the device call, so allocation and open time are
                // not counted.
                this.__StartTime = System.nanoTime();
                ATAStatus status;
                int readResult;
                if (__UseReadLong) {
                    // ReadLong handles exactly one sector. A larger count is rejected through the
                    // outer catch.
                    if (this.__LBCount > 1) {
                        throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                    }

                    ATAResultWithData readLongRes = this.__Disk.ReadLong(this.__LBA, this.__Timeout);
                    status = this.__Disk.ReadStatusImmediate();

                    // ReadLong reports its status separately, so 0 is used as a neutral read
                    // result for the later checks.
                    readResult = 0;

                    copyBuffer.EnsurePositionLimit();
                    // The ReadLong data is written from position 0, and the position is rewound so
                    // consumers read from the start.
                    byteBuffer.put(readLongRes.Data());
                    byteBuffer.position(0);
                } else {
                    //turn on IRQ
                    this.__Disk.Channel().TurnOnIRQ();

                    boolean useDMA = this.__Mode.equals(IOMode.DMA);

                    readResult = this.__Disk.DoReadSectors(byteBuffer, deviceId, this.__Disk.LBA48Supported(), useDMA, this.__LBA, this.__LBCount, this.__Timeout);
                    // For example, readResult 0x0451 gives status 0x51 and error 0x04.
                    status = ATAStatus.Create((byte) (readResult & 0xff), (byte) (readResult >> 8));

                    // Timeout is checked before the negative check. These returns leave
                    // isOperationCompleted false, so finally stamps no time on them.
                    if(this.IsTimeout(readResult)) {
                        res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, readResult, status);
                        return;
                    }

                    if(readResult < 0) {
                        res = SetZeroDataResult(copyBuffer, DiskResult.Error, readResult, status);
                        return;
                    }
                }

                // From this point on, finally writes the elapsed time into the buffer's result.
                isOperationCompleted = true;
                time = CalculateCommandTime(this.__StartTime);

                if (status.Error) {
                    res = SetZeroDataResult(copyBuffer, DiskResult.Error, readResult, status);

                    // The error byte goes to the channel's emulated state before the error status
                    // is set.
                    this.__Disk.Channel().EmulateError(status.ErrorByte());
                    this.SetErrorStatus();
                    return;

                } else {
                    //create res without data, because data copy from buffer when copy command is run
                    res = new DiskResultWithData(DiskResult.Ok, new byte[0], transferSize);
                    //setup status
                    res.SetStatus(status.StatusByte(), status.ErrorByte());

                    // The size is transferSize, which marks how much valid data the buffer holds
                    // for the later copy.
                    copyBuffer.SetResultAndSize(res, transferSize);
                    this.__Result = copyBuffer;
                }
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                res = new DiskResultWithData(e);
                copyBuffer.Setup(res, 0);
            } finally {
                // Whatever res holds at this point, Ok, Timeout, Error or an exception result,
                // becomes the disk's last read result before an abort check can replace it.
                this.__Disk.SetLastReadResult(res.DiskResult());
                // A pending abort overrides every other outcome and is cleared, so it does not
                // carry over to the next command.
                if(this.__Disk.IsAborted()) {
                    this.__Disk.CancelAbortCurrentOperation();
                    res = DiskResultWithData.Create(DiskResult.Aborted, 0);
                    copyBuffer.Setup(res, 0);
                }

                // A completed operation always has a result in its buffer. The same microsecond
                // value is stored as both the long result and the operation time.
                if(isOperationCompleted) {
                    if(copyBuffer.Result() == null) {
                        throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
                    }

                    copyBuffer.Result().SetLongResult(time);
                    copyBuffer.Result().SetOperationTime(time);
                }

                this.__Result = copyBuffer;
            }
        }
    }

    protected  DiskResultWithData SetZeroDataResult(CopyBuffer copyBuffer, DiskResult scsiResult, int readCommandResult, ATAStatus status) {
        // Records the outcome with zero data and passes the raw read result through.
        DiskResultWithData res  = new DiskResultWithData(scsiResult, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());

        // Size 0 marks that no bytes in the buffer are valid.
        copyBuffer.SetResultAndSize(res, 0);

        this.__Result = copyBuffer;

        return res;
    }


    /**
     * Get the buffer for command: allocates a common copy buffer for the disk.
     */
    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException {
        // A non-positive count throws IllegalArgumentException. SetupBuffer only catches
        // CopyBufferAllocationException, so this propagates.
        if(allocationCount <= 0) {
            throw new IllegalArgumentException("allocationCount <= 0");
        }

        try {
             return CopyBufferManager.Instance().AllocateCommonBuffer(allocationCount, this.__Disk);
        }
        catch (CopyBufferAllocationException ex) { //rethrow exception
            // The range and disk model are logged, then the exception is rethrown so the caller
            // decides how to report it.
            AtolaLogger.WriteError(String.format("Buffer is not allocated for block (%d, %d). Device: %s",
                    this.__LBA, this.__LBCount, this.__Disk.ToModelString() ));

            throw ex;
        }
    }

    public long LBA() {
        return __LBA;
    }

    public int LBCount() {
        return __LBCount;
    }
}
