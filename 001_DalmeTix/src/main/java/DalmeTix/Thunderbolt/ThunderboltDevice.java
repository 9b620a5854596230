/*
 * Presents a drive reached over Thunderbolt as a SCSI disk whose callers address it in 512-byte
 * sectors, while the drive itself may use a larger logical block size read once from sysfs.
 * Identification parses the standard INQUIRY bytes and takes capacity from sysfs, storing both in
 * a SCSIDeviceInfo. Reads go through DoReadWithResult, which splits a request into READ(10)
 * commands of at most MAX_SECTORS_COUNT sectors. It maps each 512-byte LBA to a logical block and
 * drops leading bytes when a logical block starts before the requested sector. Before each command
 * it checks for abort, the emulator and the remaining time budget, and after a failure it asks the
 * channel to rescan or closes the device.
 */
package DalmeTix.Thunderbolt;

import DalmeTix.ATAChannel;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SCSI.Native;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.SCSIResultBase;
import DalmeTix.System.ThunderboltRecognizer;
import DalmeTix.USB.SCSIResultNativelyAnalyzed;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Thunderbolt device
 */
public class ThunderboltDevice extends SCSIDisk {

    /**
     * Upper limit, in 512-byte sectors, for one READ(10) in DoReadWithResult; longer requests are
     * split into chunks of this size.
     */
    public static final int MAX_SECTORS_COUNT = 512;

    /**
     * Appended to the device path from ThunderboltRecognizer; the file holds the logical block
     * size in bytes.
     */
    private static final String PATH_TO_LOGICAL_SECTOR_SIZE = "/queue/logical_block_size";
    private SCSIDeviceInfo __DeviceInformation;
    private final int __LogicalSectorSize;

    /**
     * Constructor
     *
     * @param channel     Channel this device is part of
     * @param deviceLetters list of disk letters
     */
    public ThunderboltDevice(ATAChannel channel, String deviceLetters) {
        super(channel, deviceLetters, 0);
        // Read only once; every later LBA and count conversion divides by this value, so it is
        // fixed for the object's lifetime.
        __LogicalSectorSize = GetSectorSizeFromSysFs();
    }

    /**
     * Device information updated after identification
     *
     * @return device information or {@code null} if device was not initialized
     */
    public SCSIDeviceInfo DeviceInformation() {
        // Stays null until IdentifyDevice succeeds or UpdateDeviceInformation is called.
        return __DeviceInformation;
    }

    /**
     * Called only after ExecuteCommand fails in DoReadWithResult. If the device is still absent
     * after a host rescan it is closed. Otherwise the channel is reset, except after a timeout or
     * abort.
     */
    private void OnFailedCommand(Result result) {
        // Check to see if we can rescan for a reattach and try again.
        // If not, then shutdown the disk.
        if (!Channel().DeviceAttachedWithHostRescan(__DeviceLetters)) {
            CloseDevice();
        }
        else if (!(result.Timeout() || result.Aborted())) {
            // Reset the device to clear the failed command.
            __Channel.Reset(__Location);
        }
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
        // The base inquiry fills __InquiryData; on success the stored device information is built
        // from it, and that result replaces the base one.
        Result res = super.ScsiInquiry();
        if (res.OK())
            return IdentifyDevice();
        return res;
    }

    private Result IdentifyDevice() {
        // INQUIRY
        //
        // Bytes   field name
        // 8-15    T10 VENDOR IDENTIFICATION
        // 16-31   PRODUCT IDENTIFICATION
        // 32-35   PRODUCT REVISION LEVEL

        if (__InquiryData == null || __InquiryData.length < 36) {
            // The revision field ends at byte 35, so shorter inquiry data cannot be parsed.
            return Result.Error;
        }

        // We don't provide any product-specific identification data
        //
        __IdentifyData = new byte[0];

        byte[] vendor = Arrays.copyOfRange(__InquiryData, 8, 16);   // VENDOR IDENTIFICATION

        byte[] product = Arrays.copyOfRange(__InquiryData, 16, 32); // PRODUCT IDENTIFICATION
        // Vendor and product are trimmed separately and joined with a single space.
        String model = new String(vendor).trim() + " " + new String(product).trim();

        byte[] revBytes = Arrays.copyOfRange(__InquiryData, 32, 36); // PRODUCT REVISION LEVEL
        String revision = new String(revBytes).trim();

        String blockDevicePath = ThunderboltRecognizer.GetDevicePath(__DeviceLetters);
        int physicalSectorSize = GetPhysicalSectorSize(blockDevicePath);
        // The serial is fixed text because INQUIRY carries no serial here; the capacity is
        // converted by SectorSize().
        __DeviceInformation = new SCSIDeviceInfo(model, "no serial data", revision, GetSectorCountFromSysFs(), SectorSize(), physicalSectorSize, __InquiryData, LBA48Supported(), false, false);

        return Result.OK;
    }

    /**
     * Sector size in bytes
     *
     * @return bytes
     */
    private int GetSectorSizeFromSysFs() {
        // Any missing path, missing file, empty contents, read error or non-numeric text falls
        // back to 512.
        try {
            String scsiDevPath = ThunderboltRecognizer.GetDevicePath(__DeviceLetters);
            if (scsiDevPath == null)
                return 512;
            File fileWithSectorSize = new File(scsiDevPath + PATH_TO_LOGICAL_SECTOR_SIZE);
            if (!fileWithSectorSize.exists())
                return 512;
            String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();
            if (sectorSizeAsString.equals(""))
                return 512;
            
            return Integer.valueOf(sectorSizeAsString);
        } catch (IOException | NumberFormatException ex) {
            AtolaLogger.WriteError(ex);
            return 512;
        }
    }

    /**
     * Number of sectors
     *
     * @return number of sectors
     */
    private long GetSectorCountFromSysFs() {
        // sysfs "size" counts 512-byte units whatever the block size. For example, 7814037168 with
        // SectorSize() 4096 gives 7814037168 * 512 / 4096 = 976754646. Any failure, including a
        // null path, logs the error and yields 0.
        try {
            String sectorCount512AsString = "";
            String blockDevicePath = ThunderboltRecognizer.GetDevicePath(__DeviceLetters);
            File fileWithSize = new File(blockDevicePath + "/size");
            sectorCount512AsString = Helper.ReadTextFile(fileWithSize).trim();
            return Long.parseLong(sectorCount512AsString) * 512L / SectorSize();
        } catch (Exception ex) {
            AtolaLogger.WriteError(ex);
            return 0L;
        }
    }

    /**
     * Convert LBA to logical LBA
     *
     * @param lba LBA
     */
    private long ToLogicalLBA(long lba) {
        // Rounds down, so the logical block may start before the requested sector: LBA 13 with
        // 4096-byte blocks gives 6656 / 4096 = 1, which begins at 512-byte sector 8.
        return lba * 512L / __LogicalSectorSize;
    }

    /**
     * Convert number of sectors to logical number of sectors
     *
     * @param sectorsCount number of sectors
     */
    private int ToLogicalSectorsCount(int sectorsCount) {
        // Rounds up so the whole range is covered: 10 sectors with 4096-byte blocks gives
        // ceil(5120 / 4096) = 2 blocks.
        return (int) Math.ceil(sectorsCount * 512.0 / __LogicalSectorSize);
    }

    @Override
    public ThunderboltChannel Channel() {
        // The cast throws ClassCastException if the device was built with some other channel type.
        return (ThunderboltChannel) super.Channel();
    }

    @Override
    protected SCSIResultBase RunNativeExecuteCmd(int deviceId, byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout) {
        int dataTransferFlag = DataDirectionToFlag(dataDirection);
        int result = Native.ExecuteCommand(deviceId, cdb, cdb.length, dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout);
        return new SCSIResultNativelyAnalyzed(result, this, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        Result result = DoReadWithResult(buffer, LBA, LBCount, timeout);
        if (!result.OK()) {
            // A timeout is reported with a code distinct from other failures; success returns its
            // own code.
            return result.DiskResult() == DiskResult.Timeout ? 0x00010000 : 0x51;
        }
        return 0x50;
    }

    protected Result DoReadWithResult(ByteBuffer buffer, long LBA, int LBCount, int timeout) {
        int offset = 0;
        // The first chunk is min(LBCount, MAX_SECTORS_COUNT).
        int sectorsCount = LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT;
        int sectorsRead = 0;
        long totalTime = 0;
        while (sectorsRead < LBCount) {
            // Checked before each chunk; clearing the flag before returning keeps the abort from
            // reaching the next operation.
            if (__Channel.IsAborted()) {
                __Channel.CancelAbortCurrentOperation();
                return new Result(DiskResult.Aborted);
            }
            long curLba = LBA + sectorsRead;
            long curLogicalLba = ToLogicalLBA(curLba);
            int logicalSectorsCount = ToLogicalSectorsCount(sectorsCount);
            // SCSI READ(10)
            byte[] cdb = CreateScsi10CommandBlock(SCSICommands.READ_10, curLogicalLba, logicalSectorsCount);
            int transferSize = logicalSectorsCount * __LogicalSectorSize;
            // Each command gets only what is left of the overall budget: with timeout 20000 ms and
            // 15 s already spent, it gets 5000 ms.
            int timeoutForCommand = timeout - (int) TimeUnit.NANOSECONDS.toMillis(totalTime);
            
            // Check the emulator for a simulated read failure
            Result result = DarthVader.GetDestructionStatus(Channel(), curLba, sectorsCount, true);
            // The emulator check runs before the budget check, so a simulated failure is returned
            // even when no time is left.
            if (!result.OK())
                return result;
            
            if (timeoutForCommand <= 0) {
                return new Result(DiskResult.Timeout);
            }
            result = ExecuteCommand(cdb, DataDirection.ddIn, buffer, transferSize, offset, timeoutForCommand);
            if (!result.OK()) {
                OnFailedCommand(result);
                return result;
            }
            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);
            // Counts the 512-byte sectors between the logical block start and the requested LBA:
            // for LBA 13 and logical LBA 1, 13 - 1 * 4096 / 512 = 5, so 2560 bytes are dropped.
            // With 512-byte blocks this is always 0.
            long startLbaOffset = curLba - curLogicalLba * __LogicalSectorSize / 512L;
            int startByteOffset = (int) startLbaOffset * 512;
            // Drop the leading bytes when the read started before the requested LBA
            if (startLbaOffset > 0) {
                byte[] bytes = new byte[transferSize - startByteOffset];
                buffer.position(startByteOffset);
                buffer.get(bytes);
                buffer.position(0);
                buffer.put(bytes);
            }
            // Can overshoot LBCount: reading 10 sectors from LBA 13 transfers 8192 bytes, adding
            // 16 - 5 = 11, which ends the loop.
            sectorsRead += transferSize / 512 - startLbaOffset;
            offset += transferSize - startByteOffset;
            // Update sector count in accordance with sectorRead counter
            int sectorsLeft = LBCount - sectorsRead;
            // Chunks stay at MAX_SECTORS_COUNT until fewer remain; then the final chunk shrinks to
            // the remainder.
            if (sectorsLeft < MAX_SECTORS_COUNT)
                sectorsCount = sectorsLeft;
        }
        Result res = new Result(DiskResult.Ok);
        // Only command execution time is totalled; the checks between commands are not counted.
        res.SetElapsedTimeInNs(totalTime);
        return res;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout) {
        // LBA28 and LBA48 verification take the same path; the 28/48 distinction does not matter
        // over SCSI.
        return ReadVerifyInternal(lba, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout) {
        return ReadVerifyInternal(lba, sectorCount, timeout);
    }

    // Checks the emulator first, then reads the range and maps the result to an ATA status.
    private ATAResultWithData ReadVerifyInternal(long LBA, short sectorCount, int timeout) {
        // The emulator is checked once for the whole range before any read is issued.
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, LBA, sectorCount, true);
        if (!badEmulatorResult.IsOK())
            return badEmulatorResult;
        // The data lands in the channel's copy buffer; only the status and elapsed time are
        // returned.
        Result res = DoReadWithResult(SCSIChannel().CopyBuffer().Buffer(), LBA, sectorCount, timeout);
        ATAResult ataRes = ATAResult.ataOk;
        // Checked in order: abort, then timeout, then error; any other result maps to ataOk.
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
        boolean res = true;
        // Power is taken to be on whenever the channel sees the device ready, using a zero-timeout
        // ready wait.
        if (!Channel().IsDeviceAttached())
            res = false;
        return res;
    }

    public void UpdateDeviceInformation(SCSIDeviceInfo deviceInfo) {
        // A null argument throws NullPointerException; the inquiry data is replaced too, so later
        // INQUIRY parsing agrees with this information.
        __DeviceInformation = Preconditions.checkNotNull(deviceInfo);
        SetInquiryData(deviceInfo.InquiryData());
    }

    @Override
    public void CloseDevice() {
        super.CloseDevice();
    }

    @Override
    public long SectorCount() {
        // Before identification the capacity is re-read from sysfs on every call.
        if (__DeviceInformation == null)
            return GetSectorCountFromSysFs();
        return __DeviceInformation.SectorsCount();
    }
}
