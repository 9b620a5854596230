/*
 * Drives a disk behind a USB-to-ATA bridge through SCSI pass-through, splitting reads, writes and
 * verifies into chunks that each stay within 131072 bytes, and wrapping ATA IDENTIFY and SMART
 * commands in bridge-specific CDBs. The constructor reads the logical sector size from sysfs and
 * derives the per-command sector limit from it. Identify picks a bridge type from the channel's
 * USB vendor and product ids and stores it only when a command succeeds. The SMART methods then
 * build their CDBs from that stored bridge type. Every device command passes through the
 * ExecuteCommand override, which keeps the channel's busy and error flags in step with each
 * result.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATARegisters;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.SCSIResultBase;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public abstract class USBDevice extends ATAPassThroughDisk implements ISmartSupportedDevice {

    /**
     * Sector budget per command, counted in 512-byte units; with the product below it fixes the
     * byte ceiling of a single transfer.
     */
    public static final int MAX_512_SECTORS_PER_IO = 256;
    /**
     * 512 * 256 = 131072 bytes, the largest data phase any one read or write CDB built here
     * carries.
     */
    public static final int MAX_TRANSFER_SIZE_PER_IO = 512 * MAX_512_SECTORS_PER_IO;

    /**
     * Format for the sysfs file: the first %s is the SCSI device path, the second the device
     * letters, e.g. ".../block/sdb/queue/logical_block_size".
     */
    private static final String PATH_TO_LOGICAL_SECTOR_SIZE = "%s/block/sd%s/queue/logical_block_size";

    protected final int __LogicalSectorSize;
    /**
     * 131072 divided by the logical sector size: 256 for 512-byte sectors, 32 for 4096-byte
     * sectors.
     */
    protected final int __MaxSectorCountPerIO;
    /**
     * Sum of per-chunk operation times of the most recent DoReadWithResult or DoWriteSectors,
     * stored on failure as well as on success.
     */
    private long __LastOperationTime = 0L;


    public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        this(channel, deviceLetters, linuxDeviceId, BridgeType.Unknown);
    }
    public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType) {
        super(channel, deviceLetters, linuxDeviceId);
        __LogicalSectorSize = GetSectorSizeFromSysFs();
        // The sector size must be read first because the chunk limit is derived from it.
        __MaxSectorCountPerIO = MAX_TRANSFER_SIZE_PER_IO / __LogicalSectorSize;
        __BridgeType = bridgeType;
    }


    /**
     * Set by the constructor and overwritten by Identify once a bridge answers; the SMART methods
     * build their CDBs for whatever value is held here.
     */
    private BridgeType __BridgeType;
    public BridgeType BridgeType() {
        return __BridgeType;
    }


    /**
     * Becomes true only when the inherited Identify succeeds inside IdentifySat16.
     */
    private boolean __HasSat16Support = false;
    public boolean HasSat16Support() {
        return __HasSat16Support;
    }



    /**
     * Falls back to 512 when the sysfs file is absent, empty or unreadable, or holds text that is
     * not an integer, since any exception is logged and swallowed.
     */
    private int GetSectorSizeFromSysFs() {
        try {
            // Channel() is already usable here because the super constructor has run.
            String scsiDevPath = DQ77KBRecognizer.ScsiUSBDevicePath(Channel());
            File fileWithSectorSize = new File(String.format(PATH_TO_LOGICAL_SECTOR_SIZE, scsiDevPath, __DeviceLetters));
            if (!fileWithSectorSize.exists())
                return 512;

            String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();

            if (sectorSizeAsString.isEmpty())
                return 512;

            return Integer.valueOf(sectorSizeAsString);

        } catch (Throwable ex) {
            AtolaLogger.WriteError(ex);
            return 512;
        }

    }

    /**
     * Reads a device size on USB drive
     * Max supported capacity is 2199023255552 bytes (2 TeraBytes))
     * @return number of sectors on device
     */
    private ATAResultWithData ScsiReadCapasity10() {
        // Only the first four response bytes are decoded below; the CDB keeps zeros in every byte
        // but the opcode.
        int allocationLength = 8;
        //25 - Read capacity 10 command, 37 - decimal
        byte[] cdb = new byte[10];
        cdb[0] = SCSICommands.READ_CAPACITY_10;

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);

        if (result.OK()) {
            byte[] lbaBytes = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);

            // readcapacity(10) gets 4 bytes long lba. 4 * 8 = 32
            long LBA = ((long) (lbaBytes[ 0 ] & 0xff) << 24) |
                       ((long) (lbaBytes[ 1 ] & 0xff) << 16) |
                       ((long) (lbaBytes[ 2 ] & 0xff) << 8) |
                       ((long) lbaBytes[ 3 ] & 0xff);
            // The decoded value travels as the number result of the converted ATA result.
            result.SetNumberResult(LBA);
        }
        return Helper.ConvertToATAResultWithMillitime(result);
    }

    /**
     * Reads a device size on USB drive
     * Max supported capasity is 9444732965739290427392 = 9 Billion TeraBytes
     * @return number of sectors on device
     */
    private ATAResultWithData ScsiReadCapasity16() {
        int allocationLength = 8;
        //9E - Read capacity 16 command
        byte[] cdb = new byte[16];
        cdb[0] = SCSICommands.READ_CAPACITY_16;
        // READ CAPACITY(16) is a service-action command in SCSI; byte 1 holds the service action
        // 0x10, and byte 13 the low byte of the allocation length.
        cdb[1] = 0x10;
        cdb[13] = (byte) allocationLength;

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);

        if (result.OK()) {
            byte[] lbaBytes = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);

            // readcapacity(16) gets 8 bytes long lba. 8 * 8 = 64
            long LBA = ((long) (lbaBytes[ 0 ] & 0xff) << 56) |
                       ((long) (lbaBytes[ 1 ] & 0xff) << 48) |
                       ((long) (lbaBytes[ 2 ] & 0xff) << 40) |
                       ((long) (lbaBytes[ 3 ] & 0xff) << 32) |
                       ((long) (lbaBytes[ 4 ] & 0xff) << 24) |
                       ((long) (lbaBytes[ 5 ] & 0xff) << 16) |
                       ((long) (lbaBytes[ 6 ] & 0xff) << 8) |
                       ((long) lbaBytes[ 7 ] & 0xff);
            result.SetNumberResult(LBA);
        }
        return Helper.ConvertToATAResultWithMillitime(result);
    }

    /**
     * Empty hook that runs after a read or write chunk fails, just before the failing result is
     * returned; subclasses may override it.
     */
    public void OnFailedCommand(Result result) {

    }

    /**
     * Returns the known sector count, or reads the capacity from the device when it is not known.
     */
    private ATAResultWithData ReadNativeMaxAddress(boolean isLBA48) {
        Result res = new Result(true);

        // A known positive count is returned directly with no device I/O; only zero or less
        // triggers a capacity query.
        long sectorCount = SectorCount();

        if (sectorCount > 0) {
            return Helper.ConvertToATAResultWithMillitime(res.SetNumberResult(sectorCount));
        } else {
            // LBA48 callers get the 16-byte capacity command, the others the 10-byte one.
            return isLBA48 ? ScsiReadCapasity16() : ScsiReadCapasity10();
        }
    }

    private ATAResultWithData ReadVerifyInternal(long LBA, short sectorCount, int timeout) {

        // The DarthVader check runs before any I/O and its non-OK result is returned unchanged.
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, LBA, sectorCount, true);
        if (!badEmulatorResult.IsOK())
            return badEmulatorResult;

        // Reads into the channel's copy buffer; the data is discarded and only the outcome
        // matters.
        Result res = DoReadWithResult(SCSIChannel().CopyBuffer().Buffer(), LBA, sectorCount, timeout);

        ATAResult ataRes = ATAResult.ataOk;
        // Abort is tested before timeout and error, so an aborted read maps to ataUserAborted even
        // if it also failed.
        if (res.Aborted()) {
            ataRes = ATAResult.ataUserAborted;
        } else if (res.Timeout()) {
            ataRes = ATAResult.ataRDYTimeout;
        } else if (res.Error()) {
            ataRes = ATAResult.ataERR;
        }
        return new ATAResultWithData(ataRes, res.ElapsedTime(TimeUnit.NANOSECONDS));
    }

    @Override
    protected SCSIResultBase CreateNativeBufferErrorResult(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout) {
        // Builds the error result for a failure to open the device, delegating to
        // SCSIResultNativelyAnalyzed.
        return SCSIResultNativelyAnalyzed.OpenDeviceError(this, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

    protected Result DoReadWithResult(ByteBuffer buffer, long LBA, int LBCount, int timeout) {

        // Whole-request DarthVader check; a non-OK result also raises the channel's error flag
        // before returning.
        Result darthVaderResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, true);
        if (!darthVaderResult.OK()) {
            Channel().CurrentATAStatus().SetError(true);
            return darthVaderResult;
        }
        Result result = new Result(DiskResult.Error);

        // The request is split into chunks of at most __MaxSectorCountPerIO sectors.
        int offset = 0;
        // Example with a 256-sector limit and LBCount 600: chunks of 256, 256 and 88 sectors, with
        // the buffer offset advancing by each chunk's byte size.
        int sectorsCount = (LBCount < __MaxSectorCountPerIO) ? LBCount : __MaxSectorCountPerIO;
        int sectorsRead = 0;
        long lastOperationTime = 0;

        while (sectorsRead < LBCount) {
            byte[] cdb = CreateCommandBlockForReading(LBA + sectorsRead, sectorsCount);
            int transferSize = sectorsCount * SectorSize();

            // Per-chunk DarthVader check, made with the whole request's LBA and count; a non-OK
            // result stands in for the command's result.
            Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, false);
            result = (badEmulatorResult.OK()) ? ExecuteCommand(cdb, DataDirection.ddIn, buffer, transferSize, offset, timeout) : badEmulatorResult;
            lastOperationTime += result.OperationTime();

            // Checked after every chunk; the pending abort is cleared before returning Aborted,
            // and the chunk's own result is dropped.
            if (IsAborted()) {
                CancelAbortCurrentOperation();
                return new Result(DiskResult.Aborted);
            }
            if (!result.OK()) {
                // The partial time is kept so LastOpeationTime reports time spent up to the
                // failure.
                __LastOperationTime = lastOperationTime;
                OnFailedCommand(result);
                return result;
            }

            sectorsRead += sectorsCount;
            offset += transferSize;

            int sectorsLeft = LBCount - sectorsRead;
            // Only the final, shorter chunk changes the size; full chunks keep the limit.
            if (sectorsLeft < __MaxSectorCountPerIO) {
                sectorsCount = sectorsLeft;
            }
        }

        __LastOperationTime = lastOperationTime;
        result.SetElapsedTime(lastOperationTime, TimeUnit.MICROSECONDS);
        return result;
    }

    protected abstract byte[] CreateCommandBlockForReading(long lba, int count);

    protected abstract byte[] CreateCommandBlockForWriting(long lba, int count);

    /**
     * Verifies in chunks like the read path but moves no data. On failure it returns ataERR with
     * the time of the completed chunks only, because the failing chunk's time is never added.
     */
    protected ATAResultWithData ScsiVerify(long LBA, short sectorCount, boolean useScsi16Command, int timeout) {

        int LBCount = (sectorCount < __MaxSectorCountPerIO) ? (int) sectorCount : __MaxSectorCountPerIO;
        int sectorsRead = 0;
        long totalTime = 0L;

        while (sectorsRead < sectorCount) {
            byte[] cdb;
            // 0x8F - Verify 16 command, 0x2F - Verify 10 command
            if (useScsi16Command) {
                // The caller's flag chooses between the 16-byte and 10-byte VERIFY CDB; both take
                // the chunk's start LBA and length.
                cdb = SCSIDisk.CreateScsi16CommandBlock(SCSICommands.VERIFY_16, LBA + sectorsRead, LBCount);
            } else {
                cdb = SCSIDisk.CreateScsi10CommandBlock(SCSICommands.VERIFY_10, LBA + sectorsRead, LBCount);
            }
            Result result = ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);
            if (!result.OK())
                return new ATAResultWithData(ATAResult.ataERR, totalTime);

            sectorsRead += LBCount;
            int sectorsLeft = sectorCount - sectorsRead;
            if (sectorsLeft < __MaxSectorCountPerIO) {
                LBCount = sectorsLeft;
            }
            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);
        }

        return new ATAResultWithData(ATAResult.ataOk, totalTime);
    }

    @Override
    public int SectorSize() {
        return __LogicalSectorSize;
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {

        Result result = DoReadWithResult(buffer, LBA, LBCount, timeout);

        if (!result.OK()) {
            // Returns 65536 for a timeout, the channel's status byte for any other failure, and 80
            // on success.
            return (result.DiskResult() == DiskResult.Timeout)
                    ? 65536 :
                    (int) Channel().CurrentATAStatus().StatusByte();
        }
        return 80;
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        int offset = 0;
        // Same chunking as DoReadWithResult, but with a fixed 20000 timeout and no abort check
        // between chunks.
        int sectorsCount = (LBCount < __MaxSectorCountPerIO) ? LBCount : __MaxSectorCountPerIO;
        int sectorsWritten = 0;
        long lastOperationTime = 0;


        while (sectorsWritten < LBCount) {
            byte[] cdb = CreateCommandBlockForWriting(LBA + sectorsWritten, sectorsCount);
            int transferSize = sectorsCount * SectorSize();

            Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, false);
            Result result = (badEmulatorResult.OK()) ? ExecuteCommand(cdb, DataDirection.ddOut, buffer, transferSize, offset, 20000) : badEmulatorResult;
            lastOperationTime += result.OperationTime();

            if (!result.OK()) {
                __LastOperationTime = lastOperationTime;
                OnFailedCommand(result);
                // Returns 1 on the first failed chunk and 0 after all chunks succeed.
                return 1;
            }

            sectorsWritten += sectorsCount;
            offset += transferSize;

            int sectorsLeft = LBCount - sectorsWritten;
            if (sectorsLeft < __MaxSectorCountPerIO) {
                sectorsCount = sectorsLeft;
            }
        }

        __LastOperationTime = lastOperationTime;
        return 0;

    }

    public boolean IsRemovableDrive() throws SCSIDeviceException {
        // Uses cached inquiry data when present and otherwise issues an inquiry. Bit 7 of inquiry
        // byte 1 is the removable-medium bit in SCSI; if no data can be obtained, it throws.
        if (((__InquiryData != null) && (__InquiryData.length != 0)) || ScsiInquiry().OK()) {
            return ((__InquiryData[ 1 ] >> 7) & 1) == 1;
        } else {
            throw new SCSIDeviceException("Initialization error: ScsiInquiry");
        }
    }

    @Override
    public USBChannel Channel() {
        return (USBChannel) super.Channel();
    }


    @Override
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int offset, int timeout) {

        // Busy spans exactly the pass-through call; afterwards the error flag mirrors this
        // command's result, so each command overwrites the previous one's error state.
        Channel().CurrentATAStatus().SetBusy(true);
        Result res = super.ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, offset, timeout);
        Channel().CurrentATAStatus().SetBusy(false);
        Channel().CurrentATAStatus().SetError(!res.OK());
        return res;
    }

    @Override
    public void Uninstall() {
        // The device is stopped before the base class uninstalls it.
        Stop();
        super.Uninstall();
    }

    @Override
    protected SCSIResultBase RunNativeExecuteCmd(int deviceId, byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout) {
        // Translates the direction to the native flag, runs the command through the native layer,
        // and wraps the raw int result so it can be analysed.
        int dataTransferFlag = DataDirectionToFlag(dataDirection);

        int result = DalmeTix.SCSI.Native.ExecuteCommand(deviceId, cdb, cdb.length, dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout);

        return new SCSIResultNativelyAnalyzed(result, this, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);

    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        return ReadNativeMaxAddress(false);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        return ReadNativeMaxAddress(true);
    }

    @Override
    public boolean GetPowerOnChannel() {
        // Power is reported on exactly when the channel reports a connected device.
        boolean res = true;
        if (!Channel().DeviceConnected()) {
            res = false;
        }
    return res;
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
        // Records the requested LBA and count in the result's shadow registers, with zeros in the
        // other two arguments.
        res.SetShadowRegisters(0, LBA, sectorCount, (byte) 0);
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



    /**
     * Ids checked first, 0x951 and 0x789:0xD9, are refused without sending any command. The checks
     * below run in sequence, so a later match overwrites an earlier result. A SAT attempt follows
     * if nothing has succeeded. Even a successful identify is reported as Error when SectorCount()
     * is not positive.
     */
    @Override
    public Result Identify() {

        long idVendor = Channel().GetIdVendor();
        long idProduct = Channel().GetIdProduct();

        if (idVendor == 0x951L) {
            return Result.Error;
        }

        if ((idVendor == 0x789L) && (idProduct == 0xD9L)) {
            return Result.Error;
        }

        // Pick the communication type by the vendor and product ids.
        Result res = Result.Error;


        // JMicron
        if (idVendor == 0x152DL ||
                (idVendor == 0x4BBL && idProduct == 0x122L) ||
                (idVendor == 0x4E8L && idProduct == 0x1F08L) ||
                (idVendor == 0x4E8L && idProduct == 0x6032L)
                )
            res = IdentifyInternal(BridgeType.Jmicron);


        // 1. SAT16
        if (idVendor == 0x1058L ||
                idVendor == 0x174CL) {
            //We have to check whether SAT16 is also supported by this device
            res = IdentifySat();
        }

        if (idVendor == 0xBC2L) {
            // Both bits of 0x5000 must be set: product 0x5071 takes the direct Sat path, while
            // 0x1000 goes through IdentifySat.
            if ((idProduct & 0x5000L) == 0x5000L) {
                res = IdentifyInternal(BridgeType.Sat);
            } else
                res = IdentifySat();
        }

        if (idVendor == 0xD49L) {
            res = IdentifyInternal(BridgeType.Sat);
        }


        // The product test keeps 0x4BB:0x122 from being re-identified here, which would overwrite
        // the result chosen above.
        if (idVendor == 0x4BBL && idProduct != 0x122L) { // 0x4BB:0x122 is a JMicron bridge
            res = IdentifyInternal(BridgeType.IoData);
        }


        // Sunplus
        if (idVendor == 0x4FCL ||
                idVendor == 0x930L ||
                (idVendor == 0x3F0L && idProduct == 0x70L)) {
            res = IdentifyInternal(BridgeType.Sunplus);
        }



        // Cypress
        if (idVendor == 0x4B4L ||
                idVendor == 0x125FL) {
            res = IdentifyInternal(BridgeType.Cypress);
        }


        // Fall back to SAT when nothing else worked.
        if (res.IsNotOK()) {
            // Also reached for ids matched by none of the checks above, where res is still Error.
            res = IdentifySat();
        }

        if (SectorCount() > 0) {
            return res;
        } else {
            return Result.Error;
        }

    }

    private Result IdentifySat16() {

        // Uses the inherited pass-through Identify; only a success sets the bridge type to Sat and
        // turns on the SAT16 flag.
        Result res = super.Identify();
        if (res.OK()) {
            __BridgeType = BridgeType.Sat;
            __HasSat16Support = true;
        }
        return res;
    }

    private Result IdentifySat() {
        Result res = IdentifySat16();
        if (res.OK()) {
            return res;
        }

        // If the inherited Identify fails, it tries the Sat bridge with a CDB built by
        // USBBridgeHelper.
        return IdentifyInternal(BridgeType.Sat);
    }

    private Result IdentifyInternal(BridgeType bridge) {

        // When the helper yields no CDB for this bridge, Error is returned without touching the
        // device.
        byte[] cdb = USBBridgeHelper.CreateCommand(bridge, ATACommands.IdentifyDeviceCommand(), DataDirection.ddIn);
        if (cdb == null) {
            return Result.Error;
        }
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, 512);

        // A single retry after 200 ms; a second failure is returned as is.
        if (!result.OK()) {
            // Retry once after a short pause
            Helper.ThreadSleep(200);
            result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
        }

        if (result.OK()) {
            __IdentifyData = new byte[512];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), __IdentifyData);
            // The bridge type is stored only on success, so a failed probe leaves the previous
            // type for later SMART commands.
            __BridgeType = bridge;
        }

        return result;
    }

    public long LastOpeationTime() {
        return __LastOperationTime;
    }

    /**
     * Aborts current USB operation by resetting the channel
     */
    public void HardAbortOperation() {
        // The reset runs only while a command is in flight; an idle device is left alone.
        if (IsBusy()) {
            Channel().Reset(__Location);
        }
    }

    @Override
    public Result ReadSmartFeatureReadData() {
        ATARegisters regs = ATACommands.SmartReadDataCommand();
        // Each SMART method wraps its ATA registers for the current bridge type and returns Error
        // without sending anything when no CDB can be built.
        byte[] cdb = USBBridgeHelper.CreateCommand(__BridgeType, regs, DataDirection.ddIn);
        if (cdb == null) {
            return Result.Error;
        }
        return ExecuteCommand(cdb, DataDirection.ddIn, 512);
    }

    @Override
    public Result ReadSmartFeatureThreshold() {
        ATARegisters regs = ATACommands.SmartThresholdCommand();
        byte[] cdb = USBBridgeHelper.CreateCommand(__BridgeType, regs, DataDirection.ddIn);
        if (cdb == null) {
            return Result.Error;
        }
        return ExecuteCommand(cdb, DataDirection.ddIn, 512);
    }

    @Override
    public Result SwitchSmart(boolean switchSmart) {
        ATARegisters regs = ATACommands.SwitchSmartCommand(switchSmart);
        byte[] cdb = USBBridgeHelper.CreateCommand(__BridgeType, regs, DataDirection.ddNone);
        if (cdb == null) {
            return Result.Error;
        }
        return ExecuteCommand(cdb);
    }

    @Override
    public Result ReadSmartTemperatureHistory() {
        // The temperature history is read in two steps: a SMART write delivers a 512-byte sector
        // holding the SCT command, then a SMART log read returns the data.
        if (!SCTDataTableSupported()) {
            return Result.Error;
        }
        // 1) SMART ISSUE COMMAND
        ATARegisters issueRegisters = ATACommands.SmartIssueCommand(__Location);
        byte[] commandSct = ATACommands.SCTTemperatureReadCommand();
        byte[] cdb = USBBridgeHelper.CreateCommand(__BridgeType, issueRegisters, DataDirection.ddOut);
        if (cdb == null) {
            return Result.Error;
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(512);
        buffer.put(commandSct);
        // clear() sets the position back to zero, leaving the contents intact, so the buffer is
        // passed from its start with the SCT command at the front and zeros after it.
        buffer.clear();
        Result res = ExecuteCommand(cdb, DataDirection.ddOut, buffer, 512, 20000);
        // If the SCT command fails to go out, the log is not read.
        if (!res.OK()) {
            return res;
        }

        // 2) SMART READ LOG
        ByteBuffer resBuffer = ByteBuffer.allocateDirect(512);
        ATARegisters readRegisters = ATACommands.SmartReadLogCommand();
        byte[] cdbREAD = USBBridgeHelper.CreateCommand(__BridgeType, readRegisters, DataDirection.ddIn);

        return ExecuteCommand(cdbREAD, DataDirection.ddIn, resBuffer, 512, 20000);
    }

}
