/*
 * Drives a SCSI disk reached over a Thunderbolt channel whose host block device may use a logical
 * sector size other than 512 bytes, while callers address it in 512-byte sectors. Reads are split
 * into READ(10) commands of at most MAX_SECTORS_COUNT sectors. Each start and count is converted
 * to logical blocks, and leading bytes added only for alignment are dropped. When a command errors
 * and the raw /dev/sd file is open, the chunk is retried as a positional file read. Identification
 * combines standard inquiry fields with the sector count from sysfs, and failed commands share one
 * handler that decides between closing the device, resetting the channel or doing nothing.
 */
package DalmeTix.Thunderbolt;

import DalmeTix.ATAChannel;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.ThunderboltRecognizer;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ThunderboltDevice extends SCSIDisk {

    /**
     * Upper bound, in 512-byte sectors, on one READ(10) chunk issued by DoReadWithResult.
     */
    public static final int MAX_SECTORS_COUNT = 0x200; 
    private static final String PATH_TO_LOGICAL_SECTOR_SIZE = "/queue/hw_sector_size";

    private SCSIDeviceInfo __DeviceInformation;

    /**
     * Computed while the object is built, from the sysfs hw_sector_size file, with a fallback of
     * 0x200 when the path, file or number is missing or unreadable; every LBA and count conversion
     * divides by it.
     */
    private final int __LogicalSectorSize = GetSectorSizeFromSysFs(); 

    /**
     * Set by HardAbortOperation so the reset it issues is not followed by a second one from
     * OnFailedCommand; cleared on first use.
     */
    private boolean __SkipNextAutoReset;

    /**
     * Opened by SetReadingType only when the logical sector size is not 0x200; while null, reads
     * never fall back to the file path.
     */
    private RandomAccessFile __AccessByFile;
    private FileChannel __AccessFileChannel;
    
    public ThunderboltDevice(ATAChannel channel, String deviceLetters)
    {
        super(channel, deviceLetters, 0);
    }

    public SCSIDeviceInfo DeviceInformation() {
        return __DeviceInformation;
    }
    
    /**
     * Creates the channel on the first file read and reuses it afterwards; requires __AccessByFile
     * to be open.
     */
    private FileChannel GetAccessFileChannel() {
        if (__AccessFileChannel == null)
            __AccessFileChannel = __AccessByFile.getChannel();
        return __AccessFileChannel;
    }

    /**
     * Order matters: a device gone after the host rescan is closed and nothing else happens;
     * timeouts and aborts never trigger a reset; a pending skip flag absorbs exactly one failure;
     * any other failure resets the channel at this location.
     */
    private void OnFailedCommand(Result result)
    {
        if (!Channel().DeviceAttachedWithHostRescan(__DeviceLetters)) {
            CloseDevice();
            return;
        }
    
        if (result.Timeout() || result.Aborted())
            return;

        if (__SkipNextAutoReset) {
            __SkipNextAutoReset = false;
            return;
        }

        __Channel.Reset(__Location);
    }

    @Override
    public ATAResultWithData SetMaxAddress(long lba) {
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
    
    @Override
    public Result ScsiInquiry() {
        
        // Only a successful base inquiry leads to IdentifyDevice, whose result then replaces the
        // inquiry result.
        final Result res = super.ScsiInquiry();
        if (res.OK())
            return IdentifyDevice();
        return res;
    }

    public void HardAbortOperation()
    {
        // Acts only while a command is running; the flag makes the failure this reset causes skip
        // the automatic reset.
        if (IsBusy()) {
            __SkipNextAutoReset = true;
            Channel().Reset(__Location);
        }
    }
    
    private Result IdentifyDevice()
    {
        // Standard inquiry data needs at least 36 bytes to hold the vendor (bytes 8-15), product
        // (16-31) and revision (32-35) fields copied below.
        if (__InquiryData == null || __InquiryData.length < 0x24)
            return Result.Error;

        __IdentifyData = new byte[0];

        // find vendor
        final byte[] vendor = Arrays.copyOfRange(__InquiryData, 8, 0x10);

        final byte[] product = Arrays.copyOfRange(__InquiryData, 0x10, 0x20);
        final String model = new String(vendor).trim() + " " + new String(product).trim();
        final byte[] revBytes = Arrays.copyOfRange(__InquiryData, 0x20, 0x24);
        final String revision = new String(revBytes).trim();

        String sectorsCountAsString = "";
        // The sysfs size file supplies the sector count stored in the device info; if it does not
        // exist, identification fails.
        String blockDevicePath = ThunderboltRecognizer.GetDevicePath(__DeviceLetters);
        try {
            File fileWithSize = new File(blockDevicePath + "/size");
            if (!fileWithSize.exists())
                return Result.Error;
            sectorsCountAsString = Helper.ReadTextFile(fileWithSize).trim();
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
        final int physicalSectorSize = GetPhysicalSectorSize(blockDevicePath);
        
        __DeviceInformation = new SCSIDeviceInfo( model, 
                "no serial data", 
                revision,
                Long.parseLong(sectorsCountAsString),
                physicalSectorSize, 
                __InquiryData, 
                LBA48Supported(), 
                false );
         
        return Result.OK;
    }

    private int GetSectorSizeFromSysFs() {
        try {
            String scsiDevPath = ThunderboltRecognizer.GetDevicePath(__DeviceLetters);
            if (scsiDevPath == null)
                return 0x200;
            File fileWithSectorSize = new File(scsiDevPath + PATH_TO_LOGICAL_SECTOR_SIZE);
            if (!fileWithSectorSize.exists())
                return 0x200;
            String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();
            if (sectorSizeAsString.equals(""))
                return 0x200;
            return Integer.valueOf(sectorSizeAsString);
        } catch (IOException | NumberFormatException ex) {
            AtolaLogger.WriteError(ex);
            return 0x200;
        }
    }

    /**
     * Converts a 512-byte-sector address to the logical block containing it, rounding down: with
     * 4096-byte logical sectors, LBA 13 gives 13*512/4096 = 1.
     */
    private long ToLogicalLBA(long lba) {
        return lba * 0x200 / __LogicalSectorSize;
    }

    /**
     * Rounds up so a partial block is still covered: 13 sectors with 4096-byte logical sectors
     * gives ceil(6656/4096) = 2.
     */
    private int ToLogicalSectorsCount(int sectorsCount) {
        return (int)Math.ceil(sectorsCount * 0x200 / (double)__LogicalSectorSize);
    }

    @Override
    public ThunderboltChannel Channel()
    {
        return (ThunderboltChannel) super.Channel();
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
         // Maps the outcome to a numeric status; a timeout, any other failure and success each
         // yield a distinct code.
         Result result = DoReadWithResult(buffer, LBA, LBCount, timeout);
         if (!result.OK())
             return result.DiskResult() == DiskResult.Timeout? 0x10000 : 0x51;
         return 0x50;
    }

    private Result ReadLikeFile(ByteBuffer buffer, int offset, long LBA, int LBCount, int timeout){
        // An abort pending on the channel is consumed here and reported without touching the
        // device.
        if (__Channel.IsAborted()) {
            __Channel.CancelAbortCurrentOperation();
            return new Result(DiskResult.Aborted);
        }

        // simulate error
        Result result = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, true);
        if (!result.OK())
            Channel().CurrentATAStatus().SetError(true);
        else {
            try {
                __IsBusy = true;
                __StopWatch.reset();
                __StopWatch.start();
                // The slice starts at offset and ends after LBCount*512 bytes, so the file read
                // fills exactly that window; the file position is LBA*512 regardless of the
                // logical sector size.
                buffer.position(offset);
                buffer.limit(offset + LBCount * 0x200);
                if (GetAccessFileChannel().read(buffer.slice(), LBA * 0x200) > 0)
                    result = new Result(DiskResult.Ok);
                else 
                    result = new Result(DiskResult.Error);
            } catch (IOException ex) {
                result = new Result(DiskResult.Error);
            } finally {
                __StopWatch.stop();
                result.SetElapsedTimeInNs(__StopWatch.elapsed(TimeUnit.NANOSECONDS));
                // Resets position and limit on every path so later users see the whole buffer.
                buffer.clear();
                __IsBusy = false;
            }
        }

        if (!result.OK())
            OnFailedCommand(result);

        // A read that succeeded but took longer than the caller's timeout is still reported as a
        // timeout.
        if (result.ElapsedTimeInMs() > timeout)
            return new Result(DiskResult.Timeout);
        return result;
    }

    protected Result DoReadWithResult(ByteBuffer buffer, long LBA, int LBCount, int timeout) {
        int offset = 0;
        // The first chunk is the whole request if it fits, otherwise MAX_SECTORS_COUNT sectors.
        int sectorsCount = LBCount < MAX_SECTORS_COUNT? LBCount : MAX_SECTORS_COUNT; 
        int sectorsRead = 0;
        long totalTime = 0;
        while (sectorsRead < LBCount) {
            if (__Channel.IsAborted()) {
                __Channel.CancelAbortCurrentOperation();
                return new Result(DiskResult.Aborted);
            }
            long curLba = LBA + sectorsRead;
            long curLogicalLba = ToLogicalLBA(curLba);
            int logicalSectorsCount = ToLogicalSectorsCount(sectorsCount);
            byte[] cdb = CreateScsi10CommandBlock(SCSICommands.READ_10, curLogicalLba, logicalSectorsCount);
            int transferSize = logicalSectorsCount * __LogicalSectorSize;
            // Each command gets only what remains of the overall budget; once that is spent, the
            // loop returns Timeout before issuing another command.
            int timeoutForCommand = timeout - (int)TimeUnit.NANOSECONDS.toMillis(totalTime);

            // simulate error
            Result result = DarthVader.GetDestructionStatus(Channel(), curLba, sectorsCount, true);
            long currentCommandTime = 0;
            if (!result.OK())
                Channel().CurrentATAStatus().SetError(true);
            else {
                if (timeoutForCommand <= 0)
                    return new Result(DiskResult.Timeout);
                result = ExecuteCommand(cdb, DataDirection.ddIn, buffer, transferSize, offset, timeoutForCommand);
                currentCommandTime = result.ElapsedTime(TimeUnit.NANOSECONDS);
                // File retry happens only when the device is still attached, the command reported
                // an error and the raw file is open.
                if (__Channel.IsDeviceAttached() && result.Error() && __AccessByFile != null) { 
                    result = ReadLikeFile(buffer, offset, curLba, sectorsCount, timeout);
                    if (!result.OK()) // ReadLikeFile runs OnFailedCommand for a failed read itself
                        return result;
                }
            }

            if (!result.OK()) {
                OnFailedCommand(result);
                return result;
            }

            long elapsedResultTime = result.ElapsedTime(TimeUnit.NANOSECONDS);
            // After a file retry, result holds the retry's time rather than the command's; the
            // loop adds whichever of the two is smaller.
            if (currentCommandTime < elapsedResultTime)
                totalTime += currentCommandTime;
            else
                totalTime += elapsedResultTime;
            // Distance, in 512-byte sectors, from the start of the logical block read to the
            // requested sector: with 4096-byte logical sectors and curLba 13, block 1 starts at
            // sector 8, so the offset is 5 and startByteOffset is 2560.
            long startLbaOffset = curLba - curLogicalLba * __LogicalSectorSize / 0x200;
            int startByteOffset = (int)startLbaOffset * 0x200;

            // drop the leading 512-byte sectors read only because of logical block alignment
            if (startLbaOffset > 0) {
                byte[] bytes = new byte[transferSize - startByteOffset];
                buffer.position(startByteOffset);
                buffer.get(bytes);
                buffer.position(0);
                buffer.put(bytes);
            }
            // Advances by the sectors delivered past the alignment gap: in that example 8192/512 -
            // 5 = 11 of the 13 requested, so the loop runs again for the remaining two.
            sectorsRead += (int) (transferSize / 0x200 - startLbaOffset);
            offset += transferSize - startByteOffset;
            int sectorsLeft = LBCount - sectorsRead;
            // The chunk size shrinks only for the final partial chunk; earlier chunks keep
            // MAX_SECTORS_COUNT.
            if (sectorsLeft < MAX_SECTORS_COUNT)
                sectorsCount = sectorsLeft;
        }
        Result res = new Result(DiskResult.Ok);
        res.SetElapsedTimeInNs(totalTime);
        return res;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout) {
        return ReadVerifyInternal(lba, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout) {
        return ReadVerifyInternal(lba, sectorCount, timeout);
    }

    private ATAResultWithData ReadVerifyInternal(long LBA, short sectorCount, int timeout) {
        // An emulated failure is returned as is, without any read.
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, LBA, sectorCount, true);
        if (!badEmulatorResult.IsOK())
            return badEmulatorResult;
        // Reads into the channel's copy buffer; only the outcome and elapsed time are reported
        // back.
        Result res = DoReadWithResult(SCSIChannel().CopyBuffer().Buffer(), LBA, sectorCount, timeout);
        // Abort, timeout and error are checked in that order, so the first match decides the ATA
        // result; anything else counts as success.
        ATAResult ataRes = ATAResult.ataOk;
        if (res.Aborted())
            ataRes = ATAResult.ataUserAborted;
        else if (res.Timeout())
            ataRes = ATAResult.ataRDYTimeout;
        else if (res.Error())
            ataRes = ATAResult.ataERR;
        
        return new ATAResultWithData(ataRes, res.ElapsedTime(TimeUnit.NANOSECONDS));
    }

    @Override
    public boolean GetPowerOnChannel() {
        // Power is reported as on exactly when the channel sees the device attached.
        boolean res = true;
        if (!Channel().IsDeviceAttached())
            res = false;
        return res;
    }

    public void UpdateDeviceInformation(SCSIDeviceInfo deviceInfo) {
        // checkNotNull throws NullPointerException on null; the inquiry data is replaced together
        // with the info so both stay consistent.
        __DeviceInformation = Preconditions.checkNotNull(deviceInfo);
        SetInquiryData(deviceInfo.InquiryData());
    }

    @Override
    public long SectorCount() {
        // Before identification has stored device info, the base class count is used.
        if (__DeviceInformation == null)
            return super.SectorCount();
        return __DeviceInformation.SectorsCount();
    }

    void SetReadingType() {
        // With 512-byte logical sectors the file fallback is not needed; otherwise the raw block
        // device is opened read-only.
        if (__LogicalSectorSize == 0x200)
            return;
        try {
            __AccessByFile = new RandomAccessFile("/dev/sd" + __DeviceLetters, "r");
        } catch (FileNotFoundException ex) {
            // When the open fails the field keeps its previous value, so for a fresh device the
            // file path stays unused.
            CloseAccess();
        }
    }

    private void CloseAccess() {
        if (__AccessByFile != null)
            try {
                __AccessByFile.close();
            } catch (IOException ex) {
            }
    }

    @Override
    public void CloseDevice() {
        // Releases the raw file before the base class closes the device.
        CloseAccess();
        super.CloseDevice();
    }
}
