/*
 * Emulates a 512-byte-sector disk whose read and write outcomes come from a pluggable
 * BehaviorBase, chosen by static factories from an EmulatedType. Each factory constructs the disk
 * and hands it to its channel through SetMasterDevice. Writes store nothing: they only ask the
 * behavior for a result and record it. Reads allocate a common copy buffer, fill it from the
 * configured image file when one exists, otherwise with a pattern or sector numbers, then attach
 * the behavior's result and position the buffer for reading. Low-level device operations throw
 * UnsupportedOperationException.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

public class EmulatedDisk extends EmulatedDiskBase {

    /**
     * Strategy that decides the DiskResult of every read and write; GetErrorLBA also queries it.
     */
    private final BehaviorBase __Behavior;
    /**
     * False only for the benchmark disk, letting reads skip generating data when no image file
     * supplies it.
     */
    private final boolean __FillBufferInReadSectors;

    private EmulatedDisk(BehaviorBase behavior, ATAChannel channel, long sectorsCount, int operationTime, boolean fillBufferInReadSectors) {
        super(channel, operationTime, sectorsCount);
        Preconditions.checkNotNull(behavior);
        this.__Behavior = behavior;
        __FillBufferInReadSectors = fillBufferInReadSectors;
    }

    private static final EmulatedDisk Create(BehaviorBase behavior, ATAChannel channel, long sectorCount, int operationTime) {
        return Create(behavior, channel, sectorCount, operationTime, true);
    }

    private static final EmulatedDisk Create(BehaviorBase behavior, ATAChannel channel, long sectorCount, int operationTime, boolean fillBufferInReadSectors) {
        EmulatedDisk result = new EmulatedDisk(behavior, channel, sectorCount, operationTime, fillBufferInReadSectors);
        // Every factory path ends here, so each created disk is handed to its channel through
        // SetMasterDevice.
        channel.SetMasterDevice(result);
        return result;
    }

    public static EmulatedDisk CreateDiskForBenchmark(ATAChannel channel, long sectorCount, int operationTime) {
        // Benchmark disks behave like good disks but pass false, so ReadInternal leaves the buffer
        // contents as allocated unless an image file exists.
        return Create(new GoodDiskBehavior(), channel, sectorCount, operationTime, false);
    }

    public static EmulatedDisk CreateGoodDisk(ATAChannel channel, long sectorCount, int operationTime) {
        return Create(new GoodDiskBehavior(), channel, sectorCount, operationTime);
    }

    public static EmulatedDisk CreateWithReadErrors(ATAChannel channel, long sectorCount, int operationTime, long... errorLbas) {
        return Create(new ErrorReadBehavior(errorLbas), channel, sectorCount, operationTime);
    }

    public static EmulatedDisk CreateWithWriteErrors(ATAChannel channel, long sectorCount, int operationTime, long... errorLbas) {
        return Create(new ErrorWriteBehavior(errorLbas), channel, sectorCount, operationTime);
    }

    public static EmulatedDisk CreateWithTimeouts(ATAChannel channel, long sectorCount, int operationTime) {
        return Create(new TimeoutBehavior(operationTime), channel, sectorCount, operationTime);
    }

    public static EmulatedDisk CreateCustom(ATAChannel channel, long sectorCount, int operationTime, long... errorLbas) {
        return Create(new ErrorWithTimeoutBehavior(operationTime, errorLbas), channel, sectorCount, operationTime);
    }

    public static EmulatedDisk CreateDisk(EmulatedChannel channel, EmulatedInfo info, long sectorCount) {
        EmulatedDisk disk;
        int operationTime = info.GetOperationTime();
        long[] errorLbas = info.GetErrorLBA();
        // Maps each EmulatedType to its factory; error LBAs go only to the Custom, read-error and
        // write-error variants, and any unlisted type falls back to a good disk.
        switch (info.GetEmulatedtype()) {
            case GoodDisk:
                disk = CreateGoodDisk(channel, sectorCount, operationTime);
                break;
            case Custom:
                disk = CreateCustom(channel, sectorCount, operationTime, errorLbas);
                break;
            case DiskForBenchmark:
                disk = CreateDiskForBenchmark(channel, sectorCount, operationTime);
                break;
            case WithReadErrors:
                disk = CreateWithReadErrors(channel, sectorCount, operationTime, errorLbas);
                break;
            case WithTimeouts:
                disk = CreateWithTimeouts(channel, sectorCount, operationTime);
                break;
            case WithWriteErrors:
                disk = CreateWithWriteErrors(channel, sectorCount, operationTime, errorLbas);
                break;
            default:
                disk = CreateGoodDisk(channel, sectorCount, operationTime);
                break;
        }
        // Set after construction because the fill routines read the fill type, pattern and image
        // path from this info on every read.
        disk.SetEmulatedInfo(info);
        return disk;
    }

    private void FillBufferWithPattern(Block block, final CopyBuffer result) {
        // The limit is set before rewinding, so puts start at position 0 and stop at the block's
        // end; for 8 sectors the limit is 4096, and a 16-byte pattern array is put 256 times.
        int length = block.CountAsInt() * 512;
        result.Buffer().limit(length);
        result.Buffer().rewind();
        byte[] patternBytes = Helper.CreatePatternByteArray(GetEmulatedInfo().GetFillPattern());
        for (int i = 0; i < length; i += patternBytes.length) {
            result.Buffer().put(patternBytes);
        }
    }

    private void FillOneSectorWithPattern(final CopyBuffer result) {
        byte[] patternBytes = Helper.CreatePatternByteArray(GetEmulatedInfo().GetFillPattern());
        // Appends one sector's worth of pattern at the buffer's current position without
        // rewinding, so it can follow file data already written for earlier sectors.
        for (int i = 0; i < 512; i += patternBytes.length) {
            result.Buffer().put(patternBytes);
        }
    }

    private void FillBufferWithLBA(Block block, final CopyBuffer result) {
        byte[] byteData = new byte[512];
        // Writes sectors one after another from the buffer's current position; sector First+i gets
        // its own number, so a block starting at 100 yields 100, 101, 102 and so on.
        for (int i = 0; i < block.Count(); i++) {
            Long sectorToWrite = block.First() + i;
            FillOneSectorWithLBA(sectorToWrite, result);
        }
    }

    private void FillOneSectorWithLBA(Long sectorToWrite, final CopyBuffer result) {
        byte[] byteData = new byte[512];
        // The sector number's decimal digits as text fill the start of the sector and the rest
        // stays zero; LBA 1234 gives four digit bytes followed by 508 zero bytes.
        byte[] lbaBytes = sectorToWrite.toString().getBytes();
        System.arraycopy(lbaBytes, 0, byteData, 0, lbaBytes.length);
        result.Buffer().put(byteData, 0, byteData.length);
    }

    private boolean FillBufferWithImageFile(Block block, final CopyBuffer result) {
        File file = new File(GetEmulatedInfo().GetImageFilePath());
        byte[] byteData = new byte[512];
        // A missing file returns false so ReadInternal falls back to generating data.
        if (file.exists()) {
            try (FileInputStream is = new FileInputStream(file)) {
                // Byte offset of the block's first sector in the image, computed as long so large
                // LBAs do not overflow int.
                long start = block.First() * 512L;
                is.skip(start);
                for (int i = 0; i < block.Count(); i++) {
                    // A sector comes from the file only if it lies wholly inside it; with a
                    // 2048-byte image and a block starting at LBA 2, sectors 2 and 3 are read
                    // (2048 >= 1536 and 2048 >= 2048) and the rest are generated.
                    if (file.length() >= start + 512 * (i + 1)) {
                        is.read(byteData);
                        result.Buffer().put(byteData, 0, byteData.length);
                    } else {
                        // Past the end of the image: fill the rest as configured
                        if (GetEmulatedInfo().GetFillType() == FillType.LBANumber) {
                            Long sectorToWrite = block.First() + i;
                            FillOneSectorWithLBA(sectorToWrite, result);
                        } else {
                            FillOneSectorWithPattern(result);
                        }
                    }

                }
                // True means every sector of the block was written, even if some were generated,
                // so ReadInternal does not fill the buffer again.
                return true;
            } catch (Exception e) {
                // Any I/O failure is reported as false, which lets ReadInternal generate the data
                // instead.
                return false;
            }
        }
        return false;
    }

    @Override
    public int SectorSize() {
        return 512;
    }

    @Override
    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
        try {
            try (CopyBuffer buffer = CopyBufferManager.Instance().Allocate(this)) {
                // The buffer is closed by try-with-resources when WriteInternal returns; the
                // timeout here is fixed at 20000.
                return WriteInternal(buffer, LBA, LBCount, 20000);
            }
        } catch (CopyBufferAllocationException ex) {
            // Allocation failure yields an Error result with zero bytes instead of an exception.
            AtolaLogger.WriteError(ex);
            return DiskResultWithData.Create(DiskResult.Error, 0);
        }
    }

    @Override
    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException {
        return WriteSectors(copyBuffer, lba, sectorCount, timeout, false);
    }

    @Override
    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout, boolean useCommonThread) throws ATADeviceException {
        return WriteInternal(copyBuffer, lba, sectorCount, timeout);
    }

    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException {
        return WriteInternal(copyBuffer, lba, sectorCount, timeout);
    }


    @Override
    DiskResultWithData WriteInternal(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException {
        // Nothing is stored; the behavior alone decides the outcome for this LBA range and
        // timeout, and that outcome is recorded as the last write result.
        DiskResult scsiResult = __Behavior.GetWriteResult(lba, sectorCount, timeout);
        SetLastWriteResult(scsiResult);
        // Reports sectorCount*512 bytes whatever the result, so 8 sectors report 4096.
        return DiskResultWithData.Create(scsiResult, sectorCount * 512, lba, sectorCount);
    }

    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong, boolean useCommonThread) throws ATADeviceException {
        // Each ReadSectors overload routes to ReadInternal with a single-buffer allocation; only
        // Read and ReadLong can request two.
        return ReadInternal(new Block(LBA, LBCount), timeOut, useReadLong, false);
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException {
        return ReadInternal(block, timeOut, useReadLong, useTwoAllocationCount);
    }

    @Override
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        return ReadInternal(new Block(LBA, LBCount), timeOut, false, false);
    }

    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        return ReadInternal(new Block(LBA, LBCount), timeOut, false, false);
    }

    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException {
        return ReadInternal(new Block(LBA, LBCount), timeOut, useReadLong, false);
    }

    @Override
    public ATAResultWithData ReadLong(long lba, int timeout) {
        // Starts with an Error buffer so an ATADeviceException still produces an error result
        // rather than a null.
        CopyBuffer buffer = new CopyBuffer(DiskResult.Error);
        try {
            // Read-long requests take the always-Ok branch in ReadInternal and ask for an
            // allocation count of 2.
            buffer = ReadInternal(new Block(lba, 1L), timeout, true, true);
        } catch (ATADeviceException ex) {
            AtolaLogger.WriteError(ex);
        }
        if (buffer == null) { // no common buffer was free
            buffer = new CopyBuffer(DiskResult.Error);
        }
        return Helper.ConvertToATAResultWithData(buffer.Result());
    }


    @Override
    CopyBuffer ReadInternal(Block block, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException {
        CopyBuffer result;
        try {
            // Allocation is tied to the current thread; on failure the exception is logged and
            // null is returned, which callers such as ReadLong must handle.
            result = CopyBufferManager.Instance().AllocateCommonBuffer(useTwoAllocationCount ? 2 : 1, Thread.currentThread());
            boolean fillWithImageFile = FillBufferWithImageFile(block, result);
            // Generated data is used only when no image file filled the buffer and the disk is not
            // a benchmark disk; fill types other than Pattern and LBANumber leave the buffer as
            // allocated.
            if (!fillWithImageFile && __FillBufferInReadSectors) {
                FillType type = GetEmulatedInfo().GetFillType();
                if (type == FillType.Pattern) {
                    FillBufferWithPattern(block, result);
                } else if (type == FillType.LBANumber) {
                    FillBufferWithLBA(block, result);
                }
            }
            // A read-long request is always Ok and bypasses the behavior, so injected read errors
            // and timeouts never apply to it.
            DiskResult scsiResult = useReadLong ? DiskResult.Ok : __Behavior.GetReadResult(block.LBA(), block.CountAsInt(), timeOut);
            DiskResultWithData diskResult = DiskResultWithData.Create(scsiResult, (int) block.Count() * 512, block.LBA(), block.CountAsInt());
            result.Setup(diskResult, (int) block.Count() * 512);
            // Rewinding and limiting after filling make the buffer readable from its start over
            // exactly the block's bytes, 4096 for 8 sectors.
            result.Buffer().rewind();
            result.Buffer().limit(block.CountAsInt() * 512);
            SetLastReadResult(scsiResult);
        } catch (CopyBufferAllocationException e) {
            AtolaLogger.Write(e);
            return null;
        }
        return result;
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        // The device-open, raw sector I/O and configuration overlay entry points here all throw,
        // so callers must use the block-level read and write methods above.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Close(int deviceId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData SetMaxAddress(long lba) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result ReadDeviceConfigurationOverlay() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public long[] GetErrorLBA() {
        // Only behaviors that are ErrorBehaviour instances report error LBAs; any other behavior
        // yields a new empty array.
        if (__Behavior instanceof ErrorBehaviour) {
            return ((ErrorBehaviour) __Behavior).GetErrorLBAs();
        } else {
            return new long[0];
        }
    }
}
