/*
 * Drives a disk behind a USB-to-ATA bridge by sending SCSI CDBs through a native call. It turns
 * ATA-style requests such as identify, SMART, read-verify and sector reads and writes into SCSI
 * commands or bridge-wrapped ATA commands. Identify picks a bridge protocol from the channel's USB
 * vendor and product IDs and stores it, and the SMART methods reuse that stored type, so they rely
 * on Identify having succeeded first. Reads, and writes when the logical sector exceeds 512 bytes,
 * go through a LogicalSectorsConverter that is given this device as its
 * ILogicalSectorsSupportedDevice. The six-argument ExecuteCommand override keeps the channel's
 * busy and error flags in step with the last command, and DarthVader checks can fail a transfer
 * before any command is sent.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATARegisters;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;
import DalmeTix.ILogicalSectorsSupportedDevice;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.LogicalSectorsConverter;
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

public abstract class USBDevice extends ATAPassThroughDisk implements ISmartSupportedDevice, ILogicalSectorsSupportedDevice<ByteBuffer, Result> {
    public static final int MAX_SECTORS_COUNT = 256;
    /**
     * 256 sectors of 512 bytes gives 131072 bytes per chunk.
     */
    public static final int MAX_TRANSFER_SIZE = MAX_SECTORS_COUNT * 512;
    /**
     * Filled with the SCSI device path and the drive letters, for example
     * "<path>/block/sdb/queue/hw_sector_size" for letters "b".
     */
    private static final String PATH_TO_LOGICAL_SECTOR_SIZE = "%s/block/sd%s/queue/hw_sector_size";

    /**
     * Read once from sysfs in the constructor and fixed afterwards; SectorSize reports it and the
     * logical-sector transfers multiply by it.
     */
    protected final int __LogicalSectorSize;
    private long __LastOperationTime = 0;
    private boolean __SkipNextAutoReset;
    private BridgeType __BridgeType = BridgeType.Unknown;
    private boolean __HasSat16Support = false;

    public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        this(channel, deviceLetters, linuxDeviceId, BridgeType.Unknown);
    }

    public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType) {
        super(channel, deviceLetters, linuxDeviceId);
        // Runs before the bridge type and converter are set, so it must not depend on either of
        // them.
        __LogicalSectorSize = GetSectorSizeFromSysFs();
        this.__BridgeType = bridgeType;
        this.__LogicalSectorsConverter = new LogicalSectorsConverter<>(this);
    }

    /**
     * Falls back to 512 when the sysfs file is missing or blank, and also when anything throws,
     * for example a non-numeric value that makes Integer.valueOf fail.
     */
    private int GetSectorSizeFromSysFs() {
        int result;

        try {
            String scsiDevPath = DQ77KBRecognizer.ScsiUSBDevicePath(Channel());
            File fileWithSectorSize = new File(String.format(PATH_TO_LOGICAL_SECTOR_SIZE, scsiDevPath, __DeviceLetters));

            if (!fileWithSectorSize.exists())
                return 512;

            String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();

            if (sectorSizeAsString.isEmpty())
                return 512;

            result = Integer.valueOf(sectorSizeAsString);
        } catch (Throwable ex) {
            AtolaLogger.WriteError(ex);
            result = 512;
        }

        return result;
    }

    /**
     * Requests only the 8-byte READ CAPACITY(10) parameter data and returns the big-endian 32-bit
     * value in bytes 0 to 3 as the number result. For example, bytes 00 00 10 00 give 4096.
     */
    private ATAResultWithData ScsiReadCapasity10() {
        int allocationLength = 8;
        byte cdb[] = new byte[10];
        cdb[0] = SCSICommands.READ_CAPACITY_10; // READ CAPACITY(10)
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);

        if (result.OK()) {
            byte buffer[] = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), buffer);
            // Masking each byte with 0xFF before the shift stops sign extension, so a byte of 0x80
            // contributes 128 rather than a negative value.
            long LBA = ((long) (buffer[0] & 0x000000FF) << 24) |
                    ((long) (buffer[1] & 0x000000FF) << 16) |
                    ((long) (buffer[2] & 0x000000FF) << 8) |
                    ((long) (buffer[3] & 0x000000FF) << 0);
            result.SetNumberResult(LBA);
        }
        return Helper.ConvertToATAResultWithMillitime(result);
    }

    /**
     * In the 16-byte CDB, byte 1 holds service action 16 and byte 13 holds the low byte of the
     * allocation length. Only the first 8 bytes of the reply, the 64-bit big-endian LBA, are
     * requested and decoded.
     */
    private ATAResultWithData ScsiReadCapasity16() {
        int allocationLength = 8;
        byte cdb[] = new byte[16];
        cdb[0] = SCSICommands.READ_CAPACITY_16; // SERVICE ACTION IN(16)
        cdb[1] = 16;
        cdb[13] = (byte) allocationLength;
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);

        if (result.OK()) {
            byte buffer[] = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), buffer);
            long LBA = ((long) (buffer[0] & 0x000000FF) << 56) |
                    ((long) (buffer[1] & 0x000000FF) << 48) |
                    ((long) (buffer[2] & 0x000000FF) << 40) |
                    ((long) (buffer[3] & 0x000000FF) << 32) |
                    ((long) (buffer[4] & 0x000000FF) << 24) |
                    ((long) (buffer[5] & 0x000000FF) << 16) |
                    ((long) (buffer[6] & 0x000000FF) << 8) |
                    ((long) (buffer[7] & 0x000000FF) << 0);
            result.SetNumberResult(LBA);
        }
        return Helper.ConvertToATAResultWithMillitime(result);
    }

    /**
     * Hook called after a failed write or logical-sector transfer; it does nothing here, so
     * subclasses can react to the failing Result.
     */
    public void OnFailedCommand(Result result) {
    }

    /**
     * A sector count already known from SectorCount() is returned at once. Only when that count is
     * zero or negative is the drive asked, with the 16-byte form for LBA48 and the 10-byte form
     * otherwise.
     */
    private ATAResultWithData ReadNativeMaxAddress(boolean isLBA48) {
        Result res = new Result(true);
        long sectorCount = SectorCount();

        if (sectorCount > 0) {
            return Helper.ConvertToATAResultWithMillitime(res.SetNumberResult(sectorCount));
        }
        return isLBA48 ? ScsiReadCapasity16() : ScsiReadCapasity10();
    }

    /**
     * Verifies by reading into the SCSI channel's copy buffer and throwing the data away. An abort
     * is checked before a timeout, and a timeout before a generic error, so a result flagged both
     * aborted and timed out maps to ataUserAborted.
     */
    private ATAResultWithData ReadVerifyInternal(long LBA, short sectorCount,
                                                 int timeout) {
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, LBA, sectorCount, true);

        if (!badEmulatorResult.IsOK())
            return badEmulatorResult;

        Result res = DoReadWithResult(SCSIChannel().CopyBuffer().Buffer(), LBA, sectorCount, timeout);
        ATAResult ataRes = ATAResult.ataOk;

        if (res.Aborted())
            ataRes = ATAResult.ataUserAborted;
        else if (res.Timeout())
            ataRes = ATAResult.ataRDYTimeout;
        else if (res.Error())
            ataRes = ATAResult.ataERR;

        return new ATAResultWithData(ataRes, res.ElapsedTime(TimeUnit.NANOSECONDS));
    }

    private long ToLogicalLBA(long lba) {
        return (lba * 512) / __LogicalSectorSize;
    }

    private int ToLogicalSectorsCount(int sectorsCount) {
        return (int) Math.ceil((sectorsCount * 512.0) / __LogicalSectorSize);
    }

    @Override
    protected SCSIResultBase CreateNativeBufferErrorResult(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout) {
        return SCSIResultNativelyAnalyzed.OpenDeviceError(this, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

    /**
     * When the DarthVader check fails, no command is issued, so the channel's error flag is set
     * here by hand. That lets DoReadSectors report a status byte with the error bit set.
     */
    protected Result DoReadWithResult(ByteBuffer buffer, long LBA, int LBCount,
                                      int timeout) {
        Result darthVaderResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, true);

        if (!darthVaderResult.OK()) {
            Channel().CurrentATAStatus().SetError(true);
            return darthVaderResult;
        }

        return __LogicalSectorsConverter.Read(buffer, LBA, LBCount, timeout);
    }

    protected abstract byte[] CreateCommandBlockForReading(long lba, int sectorsCount);

    protected abstract byte[] CreateCommandBlockForWriting(long lba, int sectorsCount);

    /**
     * Splits the range into VERIFY commands of at most 256 sectors. For 600 sectors the chunks are
     * 256, 256 and 88, after which 0 sectors are left and the loop ends. On failure it returns
     * ataERR with the time of the chunks that had already succeeded.
     */
    protected ATAResultWithData ScsiVerify(long LBA, short sectorCount, boolean useScsi16Command, int timeout) {
        int LBCount = sectorCount < MAX_SECTORS_COUNT ? sectorCount : MAX_SECTORS_COUNT;
        int sectorsRead = 0;
        long totalTime = 0;

        while (sectorsRead < sectorCount) {
            byte[] cdb;

            if (useScsi16Command) {
                // VERIFY(16)
                cdb = SCSIDisk.CreateScsi16CommandBlock(SCSICommands.VERIFY_16, LBA + sectorsRead, LBCount);
            } else {
                // VERIFY(10)
                cdb = SCSIDisk.CreateScsi10CommandBlock(SCSICommands.VERIFY_10, LBA + sectorsRead, LBCount);
            }

            Result result = ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);

            if (!result.OK())
                return new ATAResultWithData(ATAResult.ataERR, totalTime);

            sectorsRead += LBCount;
            int sectorsLeft = (sectorCount - sectorsRead);

            // Shrinks only the last chunk; the earlier ones stay at MAX_SECTORS_COUNT.
            if (sectorsLeft < MAX_SECTORS_COUNT)
                LBCount = sectorsLeft;

            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);
        }
        return new ATAResultWithData(ATAResult.ataOk, totalTime);
    }

    @Override
    public int SectorSize() {
        return __LogicalSectorSize;
    }

    /**
     * Returns 65536 for a timeout, the channel's current status byte for any other failure, and 80
     * on success.
     */
    @Override
    public int DoReadSectors(
            ByteBuffer buffer,
            int deviceId,
            boolean LBA48Supported,
            boolean useDMA,
            long LBA,
            int LBCount,
            int timeout) {
        Result result = DoReadWithResult(buffer, LBA, LBCount, timeout);

        if (!result.OK())
            return
                    result.DiskResult() == DiskResult.Timeout ?
                            65536 :
                            (int) Channel().CurrentATAStatus().StatusByte();
        return 80;
    }

    /**
     * With 512-byte logical sectors, it writes chunks of up to 256 sectors and moves the buffer
     * offset by 512 bytes per sector. For 300 sectors it writes 256 from offset 0, then 44 from
     * offset 131072. It returns 0 on success and 1 on failure, storing the summed operation time
     * in either case. A count of 0 sends nothing and returns 0.
     */
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        // Larger logical sectors cannot be addressed in 512-byte units, so the converter does the
        // whole transfer instead.
        if (__LogicalSectorSize > 512)
            return DoWriteSectorConsideringLogicalSectorSize(buffer, LBA, LBCount);

        byte cdb[];
        int offset = 0;
        int sectorsCount = LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT;
        int sectorsWritten = 0;
        long lastOperationTime = 0;

        while (sectorsWritten < LBCount) {
            cdb = CreateCommandBlockForWriting(LBA + sectorsWritten, sectorsCount);

            int transferSize = sectorsCount * 512;
            Result result;
            Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, false);

            if (badEmulatorResult.OK())
                result = ExecuteCommand(cdb, DataDirection.ddOut, buffer, transferSize, offset, 20000);
            else
                result = badEmulatorResult;
            lastOperationTime += result.OperationTime();

            if (!result.OK()) {
                __LastOperationTime = lastOperationTime;
                OnFailedCommand(result);
                return 1;
            }

            sectorsWritten += sectorsCount;
            offset += transferSize;
            int sectorsLeft = (LBCount - sectorsWritten);

            if (sectorsLeft < MAX_SECTORS_COUNT)
                sectorsCount = sectorsLeft;
        }

        __LastOperationTime = lastOperationTime;
        return 0;
    }

    /**
     * Returns 1 without writing when the DarthVader check fails; otherwise it maps the converter's
     * Result to 0 or 1.
     */
    private int DoWriteSectorConsideringLogicalSectorSize(ByteBuffer buffer, long LBA, int LBCount) {
        Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, false);

        if (!badEmulatorResult.OK())
            return 1;

        Result result = __LogicalSectorsConverter.Write(buffer, LBA, LBCount);

        return result.OK() ? 0 : 1;
    }

    /**
     * Runs INQUIRY only when no inquiry data is cached and throws if that fails. The answer is bit
     * 7 of byte 1, the RMB bit of standard INQUIRY data.
     */
    public boolean IsRemovableDrive() throws SCSIDeviceException {
        if ((__InquiryData == null || __InquiryData.length == 0) && !ScsiInquiry().OK())
            throw new SCSIDeviceException("Initialization error: ScsiInquiry");

        return ((__InquiryData[1] >> 7) & 1) == 1;
    }

    @Override
    public USBChannel Channel() {
        return (USBChannel) super.Channel();
    }

    /**
     * Sets busy before the command and clears it afterwards, then sets the error flag from the
     * outcome. The status byte read later therefore reflects the most recent command.
     */
    @Override
    public Result ExecuteCommand(
            byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize,
            int offset, int timeout) {
        Channel().CurrentATAStatus().SetBusy(true);

        Result res = super.ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, offset, timeout);

        Channel().CurrentATAStatus().SetBusy(false);
        Channel().CurrentATAStatus().SetError(!res.OK());
        return res;
    }

    @Override
    public void Uninstall() {
        Stop();
        super.Uninstall();
    }

    /**
     * Passes the direction as a native flag and wraps the native integer result, along with the
     * request details, for analysis.
     */
    @Override
    protected SCSIResultBase RunNativeExecuteCmd(int deviceId, byte[] cdb, DataDirection dataDirection,
                                                 ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout) {
        int dataTransferFlag = DataDirectionToFlag(dataDirection);
        int result = DalmeTix.SCSI.Native.ExecuteCommand(deviceId, cdb, cdb.length, dataTransferFlag,
                dataBuffer, dataBufferSize, offset, timeout);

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
        boolean res = true;

        if (!Channel().DeviceConnected())
            res = false;

        return res;
    }

    /**
     * Stores the requested LBA and sector count in the result's shadow registers after the base
     * class's verify.
     */
    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount,
                                        int timeout) {
        ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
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
     * Chooses how to send IDENTIFY from the USB vendor and product IDs. Some IDs fail at once with
     * no command sent, and some try one bridge type and then fall back to SAT. Unlisted IDs go
     * straight to the superclass Identify. Order matters: vendor 0x04BB with product 0x122 is
     * caught by the earlier branch before the general 0x04BB one.
     */
    @Override
    public Result Identify() {
        Result res;
        long idVendor = Channel().GetIdVendor();
        long idProduct = Channel().GetIdProduct();

        if (idVendor == 0x0951) {
            return Result.Error;
        } else if (idVendor == 0x0789 && idProduct == 0x00D9) {
            return Result.Error;
        } else if (idVendor == 0x152D || (idVendor == 0x04BB && idProduct == 0x122) ||
                (idVendor == 0x04E8 && idProduct == 0x1F08) || (idVendor == 0x04E8 && idProduct == 0x6032)) {
            res = IdentifyInternal(BridgeType.Jmicron);

            if (res.OK())
                return res;

            return IdentifySat();
        } else if (idVendor == 0x1058 || idVendor == 0x174C) {
            return IdentifySat();
        } else if (idVendor == 0x0BC2) {
            // For example, product 0x5021 gives 0x5021 & 0x5000 = 0x5000 and goes straight to SAT,
            // while 0x2120 gives 0 and uses the SAT16-then-SAT fallback.
            if ((idProduct & 0x5000) == 0x5000)
                return IdentifyInternal(BridgeType.Sat);

            return IdentifySat();
        } else if (idVendor == 0x0D49) {
            return IdentifyInternal(BridgeType.Sat);
        } else if (idVendor == 0x04BB) {
            return IdentifyInternal(BridgeType.IoData);
        } else if (idVendor == 0x04FC || idVendor == 0x0930 || (idVendor == 0x03F0 && idProduct == 0x0070)) {
            return IdentifyInternal(BridgeType.Sunplus);
        } else if (idVendor == 0x04B4 || idVendor == 0x125F) {
            return IdentifyInternal(BridgeType.Cypress);
        } else {
            return IdentifySat16();
        }
    }

    /**
     * On success this is the only path that sets HasSat16Support.
     */
    private Result IdentifySat16() {
        Result res = super.Identify();

        if (res.OK()) {
            __BridgeType = BridgeType.Sat;
            __HasSat16Support = true;
        }

        return res;
    }

    /**
     * Falls back to a bridge-built SAT command, which records Sat as the bridge type but leaves
     * HasSat16Support false.
     */
    private Result IdentifySat() {
        Result res = IdentifySat16();

        if (res.OK())
            return res;

        return IdentifyInternal(BridgeType.Sat);
    }

    /**
     * A null CDB means the helper could not build IDENTIFY for this bridge. A failed attempt is
     * retried once after 200 ms. Only on success are the 512 identify bytes copied and the bridge
     * type recorded for the SMART methods.
     */
    private Result IdentifyInternal(BridgeType bridge) {
        byte[] cdb = USBBridgeHelper.CreateCommand(bridge, ATACommands.IdentifyDeviceCommand(), DataDirection.ddIn);

        if (cdb == null)
            return Result.Error;

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, 512);

        if (!result.OK()) {
            Helper.ThreadSleep(200);
            result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
        }

        if (result.OK()) {
            __IdentifyData = new byte[512];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), __IdentifyData);
            __BridgeType = bridge;
        }

        return result;
    }

    public long LastOpeationTime() {
        return __LastOperationTime;
    }

    /**
     * Acts only while a command is in progress: it sets __SkipNextAutoReset and then resets the
     * channel at this device's location.
     */
    public void HardAbortOperation() {
        if (IsBusy()) {
            __SkipNextAutoReset = true;
            Channel().Reset(__Location);
        }
    }

    public BridgeType BridgeType() {
        return __BridgeType;
    }

    public boolean HasSat16Support() {
        return __HasSat16Support;
    }

    /**
     * Uses the bridge type recorded by Identify. If that type cannot wrap the command, the helper
     * returns null and this method returns Error without sending anything.
     */
    @Override
    public Result ReadSmartFeatureReadData() {
        ATARegisters regs = ATACommands.SmartReadDataCommand();
        byte[] cdb = USBBridgeHelper.CreateCommand(__BridgeType, regs, DataDirection.ddIn);

        if (cdb == null)
            return Result.Error;

        return ExecuteCommand(cdb, DataDirection.ddIn, 512);
    }

    @Override
    public Result ReadSmartFeatureThreshold() {
        ATARegisters regs = ATACommands.SmartThresholdCommand();
        byte[] cdb = USBBridgeHelper.CreateCommand(__BridgeType, regs, DataDirection.ddIn);

        if (cdb == null)
            return Result.Error;

        return ExecuteCommand(cdb, DataDirection.ddIn, 512);
    }

    @Override
    public Result SwitchSmart(boolean switchSmart) {
        ATARegisters regs = ATACommands.SwitchSmartCommand(switchSmart);
        byte[] cdb = USBBridgeHelper.CreateCommand(__BridgeType, regs, DataDirection.ddNone);

        if (cdb == null)
            return Result.Error;

        return ExecuteCommand(cdb);
    }

    /**
     * Takes two steps: a SMART write that carries the SCT temperature command in a 512-byte block,
     * then a log read whose Result is returned. The read is skipped if the write fails.
     */
    @Override
    public Result ReadSmartTemperatureHistory() {
        if (!SCTDataTableSupported())
            return Result.Error;

        ATARegisters issueRegisters = ATACommands.SmartIssueCommand(__Location);
        byte[] commandSct = ATACommands.SCTTemperatureReadCommand();

        byte[] cdb = USBBridgeHelper.CreateCommand(
                __BridgeType, issueRegisters, DataDirection.ddOut);

        if (cdb == null)
            return Result.Error;

        ByteBuffer buffer = ByteBuffer.allocateDirect(512);
        buffer.put(commandSct);
        // Resets the position to 0 after put, so the whole 512-byte block, starting with the SCT
        // command, is sent.
        buffer.clear();
        Result res = ExecuteCommand(cdb, DataDirection.ddOut, buffer, 512, 20000);

        if (!res.OK())
            return res;

        ByteBuffer resBuffer = ByteBuffer.allocateDirect(512);

        ATARegisters readRegisters = ATACommands.SmartReadLogCommand();
        byte[] cdbREAD = USBBridgeHelper.CreateCommand(__BridgeType, readRegisters, DataDirection.ddIn);
        return ExecuteCommand(cdbREAD, DataDirection.ddIn, resBuffer, 512, 20000);
    }

    @Override
    public int MaxStandardSectorsPerTransfer() {
        return MAX_SECTORS_COUNT;
    }

    /**
     * A pending abort is cleared and reported as Aborted, and a timeout of zero or less returns
     * Timeout, with no command sent in either case. Counts here are logical sectors, so 8 sectors
     * of 4096 bytes transfer 32768 bytes.
     */
    @Override
    public Result ReadLogicalSectors(long logicalStartSector, int logicalSectorCount, ByteBuffer buffer, int bufferOffset, int timeout) {
        if (IsAborted()) {
            CancelAbortCurrentOperation();
            return new Result(DiskResult.Aborted);
        }

        if (timeout <= 0)
            return new Result(DiskResult.Timeout);

        byte[] cdb = CreateCommandBlockForReading(logicalStartSector, logicalSectorCount);
        int transferSize = logicalSectorCount * __LogicalSectorSize;
        Result result = ExecuteCommand(
                cdb, DataDirection.ddIn, buffer, transferSize, bufferOffset, timeout);

        if (!result.OK())
            OnFailedCommand(result);
        return result;
    }

    /**
     * Handles aborts the same way as ReadLogicalSectors, but has no timeout check and sends with a
     * fixed 20000 timeout.
     */
    @Override
    public Result WriteLogicalSectors(long logicalStartSector, int logicalSectorCount, ByteBuffer buffer, int bufferOffset, int timeout) {
        if (IsAborted()) {
            CancelAbortCurrentOperation();
            return new Result(DiskResult.Aborted);
        }

        byte[] cdb = CreateCommandBlockForWriting(logicalStartSector, logicalSectorCount);
        int transferSize = logicalSectorCount * __LogicalSectorSize;
        Result result = ExecuteCommand(
                cdb, DataDirection.ddOut, buffer, transferSize, bufferOffset, 20000);

        if (!result.OK())
            OnFailedCommand(result);
        return result;
    }

    @Override
    public ByteBuffer CreateTempBuffer() {
        // 2097152 bytes is 2 MiB, room for 512 sectors of 4096 bytes.
        return ByteBuffer.allocateDirect(2097152);
    }

    /**
     * Built in the constructor with this device and shared by the read path and the large-sector
     * write path.
     */
    private final LogicalSectorsConverter<ByteBuffer, Result> __LogicalSectorsConverter;
}
