/*
 * Runs block I/O and verification on a native SAS disk through SCSI commands, and adapts callers
 * that count in 512-byte sectors to disks whose logical block is larger. The logical block size is
 * read once from sysfs at construction. When it exceeds 512, reads and writes go through a
 * LogicalSectorsConverter built over this disk, whose ReadLogicalSectors and WriteLogicalSectors
 * issue 16-byte commands in logical blocks; verifies go through a chunked loop here. Disks with
 * 512-byte blocks use the SCSIDisk paths unchanged. A SCSI INQUIRY combined with sysfs capacity
 * and sector size yields a SCSIDeviceInfo, which then overrides the inherited model, serial,
 * firmware and sector-count getters.
 */
package DalmeTix.Sas;

import DalmeTix.ATAChannel;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;
import DalmeTix.ILogicalSectorsSupportedDevice;
import DalmeTix.LogicalSectorsConverter;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.ScsiCommandSize;
import DalmeTix.System.ExtensionRecognizer;
import DalmeTix.System.SasDeviceRecognizer;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;

import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class SasDisk extends SCSIDisk implements ILogicalSectorsSupportedDevice<ByteBuffer, Result>
{
    /**
     * Null until ScsiInquiry succeeds or UpdateDeviceInfo is called; while it is null, the
     * identity getters fall back to the base class and sysfs.
     */
    private SCSIDeviceInfo __DeviceInformation = null;
    /**
     * Boxed so that null means the sg_opcodes probe in LBA48Supported has not run yet.
     */
    private Boolean __16ByteCdbSupported = null;
    /// <summary>
    /// In bytes
    /// </summary>
    protected final int __LogicalSectorSize;
    /**
     * Created as the last constructor step, after __LogicalSectorSize is set.
     */
    private final LogicalSectorsConverter<ByteBuffer, Result> __LogicalSectorsConverter;

    public SasDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
    {
        super(channel, deviceLetters, linuxDeviceId);
        __InquiryData = new byte[0];
        // Must be assigned before GetLogicalSectorSize runs, because that method builds its sysfs
        // path from these letters.
        __DeviceLetters = deviceLetters;
        __OpenDeviceID = -1;
        __LogicalSectorSize = GetLogicalSectorSize();
        __LogicalSectorsConverter = new LogicalSectorsConverter<>(this);
    }

    /**
     * Returns the logical_block_size from sysfs, e.g. 4096. It uses 512 when the file is missing
     * or empty, or when any error occurs (including a non-numeric value), and that error is
     * logged.
     */
    private int GetLogicalSectorSize()
    {
        try
        {
            String path = String.format("%s/device/block/sd%s/queue/logical_block_size", GetDevicePathInSysFs(), __DeviceLetters);
            File fileWithSectorSize = new File(path);
            if (!fileWithSectorSize.exists())
            {
                return 512;
            }
            String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();
            if (sectorSizeAsString.isEmpty())
            {
                return 512;
            }
            return Integer.valueOf(sectorSizeAsString);
        }
        catch (Throwable ex)
        {
            AtolaLogger.WriteError(ex);
            return 512;
        }
    }

    /**
     * Builds the scsi_device sysfs directory as host:0:target:0, e.g. SystemId 2 and __OSDeviceId
     * 5 give the prefix followed by 2:0:5:0.
     */
    private String GetDevicePathInSysFs()
    {
        SasController controller = ((SasController) __Channel.Controller());
        return String.format("%s%d:0:%d:0",
                ExtensionRecognizer.SysFsPath("/sys/class/scsi_device/"),
                controller.SystemId(),
                __OSDeviceId);
    }

    /**
     * Six-byte CDB: only 21 bits of LBA fit, so higher bits are dropped, and the length keeps only
     * its low 8 bits, e.g. 256 becomes 0.
     */
    private byte[] CreateCommand6(byte command, long lba, int dataLength)
    {
        byte[] cdb = new byte[6];
        cdb[0] = command;
        cdb[1] = (byte)((lba >> 16) & 0x1F);
        cdb[2] = (byte)((lba >> 8) & 0xFF);
        cdb[3] = (byte)((lba) & 0xFF);
        cdb[4] = (byte)((dataLength) & 0xFF);
        return cdb;
    }

    /**
     * Ten-byte CDB with a 32-bit big-endian LBA in bytes 2..5 and a 16-bit length in bytes 7..8.
     * For LBA 0x12345678, bytes 2..5 are 12 34 56 78; bytes 1, 6 and 9 stay zero.
     */
    private byte[] CreateCommand10(byte command, long lba, int dataLength)
    {
        byte[] cdb = new byte[10];
        cdb[0] = command;
        cdb[2] = (byte)((lba >> 24) & 0xFF);
        cdb[3] = (byte)((lba >> 16) & 0xFF);
        cdb[4] = (byte)((lba >> 8) & 0xFF);
        cdb[5] = (byte)((lba) & 0xFF);
        cdb[7] = (byte)((dataLength >> 8) & 0xFF);
        cdb[8] = (byte)((dataLength) & 0xFF);
        return cdb;
    }

    /**
     * Twelve-byte CDB with a 32-bit LBA in bytes 2..5 and a 32-bit length in bytes 6..9, both
     * big-endian.
     */
    private byte[] CreateCommand12(byte command, long lba, int dataLength)
    {
        byte[] cdb = new byte[12];
        cdb[0] = command;
        cdb[2] = (byte)((lba >> 24) & 0xFF);
        cdb[3] = (byte)((lba >> 16) & 0xFF);
        cdb[4] = (byte)((lba >> 8) & 0xFF);
        cdb[5] = (byte)((lba) & 0xFF);
        cdb[6] = (byte)((dataLength >> 24) & 0xFF);
        cdb[7] = (byte)((dataLength >> 16) & 0xFF);
        cdb[8] = (byte)((dataLength >> 8) & 0xFF);
        cdb[9] = (byte)((dataLength) & 0xFF);
        return cdb;
    }

    /**
     * Sixteen-byte CDB with the full 64-bit LBA in bytes 2..9 and a 32-bit length in bytes 10..13,
     * big-endian; bytes 1, 14 and 15 stay zero.
     */
    private byte[] CreateCommand16(byte command, long lba, int dataLength)
    {
        byte[] cdb = new byte[16];
        cdb[0] = command;
        cdb[2] = (byte)((lba >> 56) & 0xFF);
        cdb[3] = (byte)((lba >> 48) & 0xFF);
        cdb[4] = (byte)((lba >> 40) & 0xFF);
        cdb[5] = (byte)((lba >> 32) & 0xFF);
        cdb[6] = (byte)((lba >> 24) & 0xFF);
        cdb[7] = (byte)((lba >> 16) & 0xFF);
        cdb[8] = (byte)((lba >> 8) & 0xFF);
        cdb[9] = (byte)((lba) & 0xFF);
        cdb[10] = (byte)((dataLength >> 24) & 0xFF);
        cdb[11] = (byte)((dataLength >> 16) & 0xFF);
        cdb[12] = (byte)((dataLength >> 8) & 0xFF);
        cdb[13] = (byte)((dataLength) & 0xFF);
        return cdb;
    }

    /**
     * Picks the CDB builder by size; any other ScsiCommandSize value throws
     * UnsupportedOperationException.
     */
    private byte[] CreateCommand(ScsiCommandSize commandSize, byte command, long lba, int dataLength)
    {
        byte[] cdb;
        if (commandSize == ScsiCommandSize.B6)
        {
            cdb = CreateCommand6(command, lba, dataLength);
        }
        else if (commandSize == ScsiCommandSize.B10)
        {
            cdb = CreateCommand10(command, lba, dataLength);
        }
        else if (commandSize == ScsiCommandSize.B12)
        {
            cdb = CreateCommand12(command, lba, dataLength);
        }
        else if (commandSize == ScsiCommandSize.B16)
        {
            cdb = CreateCommand16(command, lba, dataLength);
        }
        else
        {
            throw new UnsupportedOperationException("commandSize: " + commandSize);
        }
        return cdb;
    }

    /// <summary>
    /// Read disk capacity from OS
    /// </summary>
    private long GetSectorCount()
    {
        return SasDeviceRecognizer.SectorCount512FromSysFs(this);
    }

    /// <summary>
    /// Converts sector LBA to LBA of logical sector
    /// </summary>
    /// <param name="lba">
    /// Sector LBA
    /// </param>
    private long ToLogicalLBA(long lba)
    {
        // Integer division rounds down to the logical block that holds the 512-byte sector: with
        // 4096-byte blocks, sector 9 gives 9*512/4096 = 1.
        return (lba * 512L) / __LogicalSectorSize;
    }

    /// <summary>
    /// Converts sectors count to logical sectors count
    /// </summary>
    /// <param name="sectorsCount">
    /// Sectors count
    /// </param>
    private int ToLogicalSectorsCount(int sectorsCount)
    {
        // Rounds up so that a partly covered logical block still counts: 9 sectors with 4096-byte
        // blocks give ceil(4608/4096) = 2.
        return (int)Math.ceil((sectorsCount * 512.0) / __LogicalSectorSize);
    }

    private byte[] CreateCommandBlockForReading(long LBA, int sectorsCount)
    {
        // Always builds a 16-byte READ, whatever LBA48Supported reports.
        return SCSIDisk.CreateScsi16CommandBlock(SCSICommands.READ_16, LBA, sectorsCount);
    }

    private byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount)
    {
        return SCSIDisk.CreateScsi16CommandBlock(SCSICommands.WRITE_16, LBA, sectorsCount);
    }

    /// <remarks>
    /// For SCSI devices we don't need anything on error
    /// </remarks>
    public void OnFailedCommand(Result result)
    {
    }

    @Override
    public ATAResultWithData SetMaxAddress(long lba)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result ReadDeviceConfigurationOverlay()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /// <summary>
    /// Sends a SCSI command to read sectors considering logical sector size
    /// </summary>
    /// <param name="buffer">
    /// In/out. A buffer to read the data
    /// </param>
    /// <param name="LBA">
    /// A first sector LBA
    /// </param>
    /// <param name="LBCount">
    /// A total sectors count
    /// </param>
    /// <param name="timeout">
    /// In milliseconds
    /// </param>
    private Result DoReadConsideringLogicalSectorSize(ByteBuffer buffer, long LBA, int LBCount, int timeout)
    {
        // A non-OK result from DarthVader.GetDestructionStatus is returned as it is, and nothing
        // is read.
        Result darthVaderResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, true);
        if (!darthVaderResult.OK())
        {
            return darthVaderResult;
        }

        return __LogicalSectorsConverter.Read(buffer, LBA, LBCount, timeout);
    }

    /// <summary>
    /// Sends a SCSI command to write sectors considering logical sector size
    /// </summary>
    /// <param name="buffer">
    /// An input buffer with the data
    /// </param>
    /// <param name="LBA">
    /// A first sector LBA to write the data
    /// </param>
    /// <param name="LBCount">
    /// A total sectors count
    /// </param>
    private int DoWriteSectorsConsideringLogicalSectorSize(ByteBuffer buffer, long LBA, int LBCount)
    {
        Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, false);
        if (!badEmulatorResult.OK())
        {
            // Uses the same codes as the write result below: 0 for success, 1 for timeout, 2 for
            // any other failure.
            return badEmulatorResult.Timeout() ? 1 : 2;
        }
        Result result = __LogicalSectorsConverter.Write(buffer, LBA, LBCount);
        return result.OK() ? 0 : result.Timeout() ? 1 : 2;
    }

    /**
     * Verifies in chunks of at most 256 512-byte sectors, turning each chunk into one READ VERIFY
     * over the logical blocks it touches. With 4096-byte blocks, LBA 0 and 600 sectors, chunks of
     * 256, 256 and 88 map to logical blocks 0..31, 32..63 and 64..74 (counts 32, 32 and 11). When
     * LBCount is zero the loop is skipped and Result.Error is returned.
     */
    private Result DoVerifySectorsConsideringLogicalSectorSize(long LBA, int LBCount, boolean isLBA48, int timeout)
    {
        Result result = Result.Error;
        int sectorsCount = LBCount < 256 ? LBCount : 256;
        int sectorsVerified = 0;
        long totalTime = 0;
        while (sectorsVerified < LBCount)
        {
            long curLBA = LBA + sectorsVerified;
            long curLogicalLBA = ToLogicalLBA(curLBA);
            long lastLogicalLBA = ToLogicalLBA(curLBA + sectorsCount - 1);
            // Counted from both ends because an unaligned chunk can straddle one extra logical
            // block.
            short logicalSectorsCount = (short)(lastLogicalLBA - curLogicalLBA + 1);
            // Each command gets what remains of the caller's timeout after the milliseconds
            // already spent.
            final int timeoutForCommand = timeout - (int)TimeUnit.NANOSECONDS.toMillis(totalTime);
            Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, false);
            if (badEmulatorResult.OK())
            {
                ATAResultWithData ataRes = ScsiReadVerify(curLogicalLBA, logicalSectorsCount, isLBA48, timeoutForCommand);
                result = new Result(Helper.ConvertToDiskResultWithData(ataRes));
                result.SetElapsedTime(ataRes.Time(), TimeUnit.NANOSECONDS);
            }
            else
            {
                result = badEmulatorResult;
            }

            // The first failing chunk ends the loop and its result is returned, so later sectors
            // are not verified.
            if (!result.OK())
            {
                OnFailedCommand(result);
                return result;
            }

            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);

            sectorsVerified += sectorsCount;

            int sectorsLeft = LBCount - sectorsVerified;
            // Only the final chunk shrinks; all earlier chunks keep 256 sectors.
            if (sectorsLeft < 256)
            {
                sectorsCount = sectorsLeft;
            }
        }
        // Reports the summed command time of all chunks instead of the last chunk's time.
        result.SetElapsedTimeInNs(totalTime);
        return result;
    }

    /// <summary>
    /// Does block verification. Call of this method doesn't lead to transferring of actual data from the device
    /// </summary>
    /// <param name="LBA">
    /// A sector LBA that starts "block"
    /// </param>
    /// <param name="sectorCount">
    /// A number of sectors to verify
    /// </param>
    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout)
    {
        // Takes the 48-bit path only when the drive lists both 16-byte read and write opcodes.
        if (LBA48Supported())
        {
            return ReadVerifyLBA48(LBA, sectorCount, timeout);
        }
        return ReadVerifyLBA28(LBA, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout)
    {
        // Only disks with logical blocks above 512 bytes need translation; otherwise the LBA and
        // count go straight to ScsiReadVerify.
        if (__LogicalSectorSize > 512)
        {
            Result res = DoVerifySectorsConsideringLogicalSectorSize(lba, sectorCount, false, timeout);
            return Helper.ConvertToATAResultWithNanotime(res);
        }
        return ScsiReadVerify(lba, sectorCount, false, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout)
    {
        if (__LogicalSectorSize > 512)
        {
            Result res = DoVerifySectorsConsideringLogicalSectorSize(lba, sectorCount, true, timeout);
            return Helper.ConvertToATAResultWithNanotime(res);
        }
        return ScsiReadVerify(lba, sectorCount, true, timeout);
    }

    @Override
    public boolean LBA48Supported()
    {
        // Runs sg_opcodes once per disk object and caches the answer, so later calls reuse it
        // without probing again.
        if (__16ByteCdbSupported == null)
        {
            String opcodes = ShellHelper.RunShellCommandStdOut("sg_opcodes /dev/sd" + __DeviceLetters);
            __16ByteCdbSupported = opcodes.contains("Read(16)") && opcodes.contains("Write(16)");
        }
        return __16ByteCdbSupported;
    }

    public SasChannel SasChannel()
    {
        return (SasChannel)__Channel;
    }

    @Override
    public Result ScsiInquiry()
    {
        Result result = super.ScsiInquiry();
        if (result.OK())
        {
            // Only a successful inquiry rebuilds the cached info, taking capacity and physical
            // sector size from sysfs and the LBA48 flag from the opcode probe; the last argument
            // is fixed at false.
            String blockDevicePath = GetDevicePathInSysFs() + "/device/block/sd" + __DeviceLetters;
            __DeviceInformation = new SCSIDeviceInfo(
                    super.Model(),
                    super.SerialNumber(),
                    super.FirmwareRevision(),
                    GetSectorCount(),
                    GetPhysicalSectorSize(blockDevicePath),
                    __InquiryData,
                    LBA48Supported(),
                    false);
        }
        return result;
    }

    @Override
    public String Model()
    {
        if (__DeviceInformation == null)
        {
            return super.Model();
        }
        return __DeviceInformation.Model();
    }

    @Override
    public String SerialNumber()
    {
        if (__DeviceInformation == null)
        {
            return super.SerialNumber();
        }
        return __DeviceInformation.Serial();
    }

    @Override
    public String FirmwareRevision()
    {
        if (__DeviceInformation == null)
        {
            return super.FirmwareRevision();
        }
        return __DeviceInformation.FirmwareRevision();
    }

    @Override
    public long SectorCount()
    {
        // Until info is cached, capacity is read from sysfs on every call.
        if (__DeviceInformation == null)
        {
            return GetSectorCount();
        }
        return __DeviceInformation.SectorsCount();
    }

    public void UpdateDeviceInfo(SCSIDeviceInfo info)
    {
        // Rejects null with NullPointerException before any state changes, then passes the inquiry
        // bytes to the base class.
        __DeviceInformation = Preconditions.checkNotNull(info);
        SetInquiryData(info.InquiryData());
    }

    public SCSIDeviceInfo DeviceInformation()
    {
        return __DeviceInformation;
    }
    
    /**
     * Removes the device from the OS by writing 1 to its sysfs delete file, then sleeps 3 seconds
     * so the removal can take effect.
     */
    public void UnregisterInOs()
    {
        String devicePath = GetDevicePathInSysFs();
        String command = String.format("echo 1 > %s/device/delete", devicePath);
        ShellHelper.RunShellCommandStdOut(command);
        final int DEREGISTRATION_DELAY = 3000; //ms
        Helper.ThreadSleep(DEREGISTRATION_DELAY);
    }

    @Override
    public Result StartStopUnit(boolean startDevice, boolean unregisterDevice)
    {
        // Only a stop that also unregisters removes the device from the OS, and it does so before
        // the base stop command is sent.
        if (!startDevice && unregisterDevice)
        {
            UnregisterInOs();
        }
        return super.StartStopUnit(startDevice, unregisterDevice);
    }

    /**
     * Counts the device as registered while its scsi_device sysfs directory still exists.
     */
    public boolean IsRegisteredInOs()
    {
        String devicePath = GetDevicePathInSysFs();
        File classFile = new File(devicePath);
        return classFile.exists();
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        // A translated read reports its outcome as a SCSI command code converted from the
        // DiskResult.
        if (__LogicalSectorSize > 512)
        {
            Result res = DoReadConsideringLogicalSectorSize(buffer, LBA, LBCount, timeout);
            return Helper.ConvertResultToScsiCommandCode(res.DiskResult());
        }
        return super.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
    }

    @Override
    public int SectorSize()
    {
        // Reports the logical block size (e.g. 4096, not 512), while the LBAs passed to the
        // translated read, write and verify paths are in 512-byte units.
        return __LogicalSectorSize;
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        if (__LogicalSectorSize > 512)
        {
            return DoWriteSectorsConsideringLogicalSectorSize(buffer, LBA, LBCount);
        }
        return super.DoWriteSectors(buffer, deviceId, LBA48Supported, LBA, LBCount);
    }
 
    @Override
    public int MaxStandardSectorsPerTransfer()
    {
        // Caps standard transfers at 256 sectors, the same size as the verify chunks.
        return 256;
    }

    // ILogicalSectorsSupportedDevice<ByteBuffer, Result>
    @Override
    public Result ReadLogicalSectors(long logicalStartSector, int logicalSectorCount, ByteBuffer buffer, int bufferOffset, int timeout)
    {
        // A pending abort is consumed here: the flag is cleared and the request returns Aborted
        // without sending a command.
        if (IsAborted())
        {
            CancelAbortCurrentOperation();
            return new Result(DiskResult.Aborted);
        }
        // An exhausted time budget returns Timeout without touching the device.
        if (timeout <= 0)
        {
            return new Result(DiskResult.Timeout);
        }
        byte[] cdb = CreateCommandBlockForReading(logicalStartSector, logicalSectorCount);
        // Transfer size is in bytes, e.g. 8 logical blocks of 4096 give 32768.
        int transferSize = logicalSectorCount * __LogicalSectorSize;
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, buffer, transferSize, bufferOffset, timeout);
        if (!result.OK())
        {
            OnFailedCommand(result);
        }
        return result;
    }

    @Override
    public Result WriteLogicalSectors(long logicalStartSector, int logicalSectorCount, ByteBuffer buffer, int bufferOffset, int timeout)
    {
        if (IsAborted())
        {
            CancelAbortCurrentOperation();
            return new Result(DiskResult.Aborted);
        }
        byte[] cdb = CreateCommandBlockForWriting(logicalStartSector, logicalSectorCount);
        int transferSize = logicalSectorCount * __LogicalSectorSize;
        // Writes use a fixed 20000 ms timeout instead of the timeout argument, and unlike reads
        // they have no zero-timeout check.
        Result result = ExecuteCommand(cdb, DataDirection.ddOut, buffer, transferSize, bufferOffset, 20000);
        if (!result.OK())
        {
            OnFailedCommand(result);
        }
        return result;
    }

    @Override
    public ByteBuffer CreateTempBuffer()
    {
        // Allocates a 2 MiB (2097152-byte) direct buffer outside the Java heap.
        return ByteBuffer.allocateDirect(2097152);
    }
}
