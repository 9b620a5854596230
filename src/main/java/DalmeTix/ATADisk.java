/*
 * Base class for an ATA disk that reads IDENTIFY words and strings, sends raw ATA commands through
 * the channel's task-file registers, and reads or writes sectors through command objects from a
 * replaceable command factory. Sector reads and writes build a command from the factory and then
 * either run it on the caller's thread or hand it to one shared daemon thread and wait for it.
 * While a command runs, a volatile busy flag is set, so other threads can poll the disk state.
 * Subclasses supply the device primitives: opening and closing the device, raw sector transfer,
 * SET MAX ADDRESS and DCO.
 */
package DalmeTix;

import DalmeTix.Commands.ATADiskCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Диск: данные IDENTIFY, чтение и запись секторов через команды, которые создаёт текущая фабрика команд.
 */
public abstract class ATADisk extends ATADevice implements IReadWriteCommandFactory, ReadWritable, CopyBufferAllocatable {

    public static final int DEFAULT_TIMEOUT = 20000;
    private static final byte WRITE_LONG = 0x32;

    /**
     * Поток, команды в котором используют общие буферы (ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS).
     */
    private static final ExecutorService __CommonBuffersThread = Executors.newSingleThreadExecutor(runnable -> {
        // The executor is static, so this single thread is shared by every disk, and commands sent
        // to it run one at a time; the daemon flag keeps it from holding the JVM open at exit.
        Thread thread = new Thread(runnable, ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * By default the disk is its own factory, so the Create methods below build commands bound to
     * this disk; SetCommandFactory can substitute another factory for all later reads and writes.
     */
    private IReadWriteCommandFactory __CommandFactory = this;
    private DiskResultWithData __LastReadResult = DiskResultWithData.CreateEmpty();
    private DiskResultWithData __LastWriteResult = DiskResultWithData.CreateEmpty();
    private String __UnreadablePattern;
    private volatile boolean __IsReading;
    private volatile boolean __IsWriting;
    private boolean __WritingMode;
    /**
     * Stays -1 until a subclass stores a real handle; -1 is also the OpenDevice failure value.
     */
    protected int __DeviceHandle = -1;

    public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData) {
        super(channel, location, osDeviceId, identifyData);
    }

    /**
     * @param initialize Ложь для дисков-обёрток, которые не обращаются к устройству сами.
     */
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData, boolean initialize) {
        this(channel, location, osDeviceId, identifyData);
    }

    //region -- Device primitives --

    public abstract ATAResultWithData SetMaxAddress(long lba);

    public abstract Result ReadDeviceConfigurationOverlay();

    public abstract Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco);

    public abstract Result RestoreDeviceConfigurationOverlay();

    /**
     * @return Дескриптор устройства, -1 при ошибке.
     */
    public abstract int OpenDevice(boolean readMode, boolean writeMode);

    public abstract void Close(int deviceId);

    /**
     * @return Код: младший байт - состояние, следующий - ошибка; 0x10000 - таймаут; меньше 0 - ошибка.
     */
    public abstract int DoReadSectors(ByteBuffer buffer, int deviceId, boolean lba48Supported, boolean useDMA, long lba, int lbCount, int timeout);

    /**
     * @return 0 - успешно, 1 - таймаут, иначе ошибка.
     */
    public abstract int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean lba48Supported, long lba, int lbCount);

    //endregion

    //region -- Command factory --

    public IReadWriteCommandFactory GetCommandFactory() {
        return __CommandFactory;
    }

    public void SetCommandFactory(IReadWriteCommandFactory factory) {
        __CommandFactory = factory;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] data, long lba, int lbCount, int timeout) {
        return new WriteSectorsCommand(this, data, lba, lbCount, timeout);
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer data, long lba, int lbCount, int timeout) {
        return new WriteSectorsCommand(this, data, lba, lbCount, timeout);
    }

    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long lba, int lbCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        ReadSectorsCommand command = new ReadSectorsCommand(this);
        command.Set(lba, lbCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    /**
     * On the common thread, the caller blocks in get() until the command finishes. An interrupt,
     * or an exception thrown inside the command, becomes an ATADeviceException carrying the
     * original exception's text.
     */
    private void RunCommand(Runnable command, boolean useCommonThread) throws ATADeviceException {
        if (!useCommonThread) {
            command.run();
            return;
        }
        try {
            __CommonBuffersThread.submit(command).get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new ATADeviceException(ex.toString());
        }
    }

    //endregion

    //region -- Read / write --

    public CopyBuffer ReadSectors(long lba, int lbCount, IOMode mode, int timeout) throws ATADeviceException {
        // Convenience overload with one allocation, no READ LONG and the caller's thread.
        return ReadSectors(1, lba, lbCount, mode, timeout);
    }

    public CopyBuffer ReadSectors(int allocationCount, long lba, int lbCount, IOMode mode, int timeout) throws ATADeviceException {
        return ReadSectors(allocationCount, lba, lbCount, mode, timeout, false);
    }

    public CopyBuffer ReadSectors(int allocationCount, long lba, int lbCount, IOMode mode, int timeout, boolean useReadLong) throws ATADeviceException {
        return ReadSectors(allocationCount, lba, lbCount, mode, timeout, useReadLong, false);
    }

    public CopyBuffer ReadSectors(int allocationCount, long lba, int lbCount, IOMode mode, int timeout, boolean useReadLong, boolean useCommonThread) throws ATADeviceException {
        ReadSectorsCommand command = __CommandFactory.CreateReadSectorsCommand(lba, lbCount, mode, timeout, useReadLong, allocationCount);
        // The flag is cleared in finally, so IsDiskReading and IsBusy drop back even when
        // RunCommand throws.
        __IsReading = true;
        try {
            RunCommand(command, useCommonThread);
        } finally {
            __IsReading = false;
        }
        // The result is read only after the command has finished on whichever thread ran it.
        return command.Result();
    }

    public DiskResultWithData WriteSectors(byte[] data, long lba, int lbCount) throws ATADeviceException {
        // Uses DEFAULT_TIMEOUT and the caller's thread.
        return RunWriteCommand(__CommandFactory.CreateWriteSectorsCommand(data, lba, lbCount, DEFAULT_TIMEOUT), false);
    }

    public DiskResultWithData WriteSectors(CopyBuffer data, long lba, int lbCount, int timeout) throws ATADeviceException {
        return WriteSectors(data, lba, lbCount, timeout, false);
    }

    public DiskResultWithData WriteSectors(CopyBuffer data, long lba, int lbCount, int timeout, boolean useCommonThread) throws ATADeviceException {
        return RunWriteCommand(__CommandFactory.CreateWriteSectorsCommand(data, lba, lbCount, timeout), useCommonThread);
    }

    private DiskResultWithData RunWriteCommand(WriteSectorsCommand command, boolean useCommonThread) throws ATADeviceException {
        __IsWriting = true;
        try {
            RunCommand(command, useCommonThread);
        } finally {
            __IsWriting = false;
        }
        DiskResultWithData result = command.Result();
        // Only the write path records its result here; LastReadResult changes only through
        // SetLastReadResult.
        __LastWriteResult = result;
        return result;
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException {
        // Maps the flag to an allocation count of 2 or 1 and passes the block's start LBA and
        // count unchanged.
        return ReadSectors(useTwoAllocationCount ? 2 : 1, block.LBA(), block.CountAsInt(), mode, timeout, useReadLong);
    }

    @Override
    public DiskResultWithData Write(CopyBuffer data, long lba, int lbCount, int timeout) throws ATADeviceException {
        return WriteSectors(data, lba, lbCount, timeout);
    }

    public DiskResultWithData LastReadResult() {
        return __LastReadResult;
    }

    public DiskResultWithData LastWriteResult() {
        return __LastWriteResult;
    }

    public void SetLastReadResult(DiskResult result) {
        // The stored result carries 0 as its second value.
        __LastReadResult = DiskResultWithData.Create(result, 0);
    }

    public void SetLastWriteResult(DiskResult result) {
        __LastWriteResult = DiskResultWithData.Create(result, 0);
    }

    /**
     * Шаблон, который пишется вместо нечитаемых секторов при копировании диска на диск.
     */
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
        __UnreadablePattern = pattern;
    }

    public boolean MustUnreadableSectorsBeWritten() {
        // Writing is enabled only for a non-null, non-empty pattern.
        return __UnreadablePattern != null && !__UnreadablePattern.isEmpty();
    }

    public boolean IsDiskReading() {
        return __IsReading;
    }

    public boolean IsDiskWriting() {
        return __IsWriting;
    }

    public boolean IsBusy() {
        // Both flags are volatile, so a polling thread sees a transfer start or end without extra
        // locking.
        return __IsReading || __IsWriting;
    }

    //endregion

    //region -- ATA commands --

    private ATAResultWithData RunATACommand(int command, int features, long lba, int count, byte[] data, DataDirection direction, int timeout) {
        // 28-битные команды (READ LONG, WRITE LONG, READ VERIFY SECTORS, READ NATIVE MAX ADDRESS) берут биты LBA 24-27
        // из регистра устройства, и на 48-битном диске тоже
        boolean lba48 = LBA48Supported() && (command == ATACommands.READ_VERIFY_SECTORS_EXT
                || command == ATACommands.READ_NATIVE_MAX_ADDRESS_EXT);
        // Register layout: ir1 features, ir2 count, ir3 to ir5 LBA bits 0 to 23, ir6 device
        // select, ir7 command. For example, LBA 0x0ABCDEF1 gives ir3=0xF1, ir4=0xDE and ir5=0xBC.
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, features);
        regs.Set(IDERegister.ir2, count);
        regs.Set(IDERegister.ir3, (int) lba);
        regs.Set(IDERegister.ir4, (int) (lba >> 8));
        regs.Set(IDERegister.ir5, (int) (lba >> 16));
        // Sets 0x40 (LBA mode) on the selection code. On the 28-bit path, the low nibble carries
        // LBA bits 24 to 27, so 0x0ABCDEF1 puts 0xA here. On the 48-bit path, those bits go to the
        // ext registers instead.
        regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location) | 0x40 | (lba48 ? 0 : (int) (lba >> 24) & 0x0F));
        regs.Set(IDERegister.ir7, command);
        // Only inbound transfers reserve a buffer, one 512-byte block per counted sector with at
        // least one block. A count of 0 still gives 512 bytes, and READ LONG's count of 1 gives
        // 512.
        int dataSize = direction == DataDirection.ddIn ? Math.max(count, 1) * 512 : 0;
        if (!lba48) {
            return Channel().ProcessATACommand(regs, data, direction, timeout, dataSize);
        }
        // The second register set holds the high bytes: count bits 8 to 15 and LBA bits 24 to 47.
        // For LBA 0x0000123456789ABC this gives 0x56, 0x34 and 0x12.
        ATARegisters ext = new ATARegisters();
        ext.Set(IDERegister.ir2, count >> 8);
        ext.Set(IDERegister.ir3, (int) (lba >> 24));
        ext.Set(IDERegister.ir4, (int) (lba >> 32));
        ext.Set(IDERegister.ir5, (int) (lba >> 40));
        return Channel().ProcessATACommand48(regs, ext, data, direction, timeout, dataSize);
    }

    public ATAResultWithData ReadVerify(long lba, short count, int timeout) {
        // The EXT variant is chosen only when IDENTIFY word 83 reports 48-bit addressing.
        return LBA48Supported() ? ReadVerifyLBA48(lba, count, timeout) : ReadVerifyLBA28(lba, count, timeout);
    }

    public ATAResultWithData ReadVerifyLBA28(long lba, short count, int timeout) {
        // READ_VERIFY_SECTORS is not in the 48-bit list in RunATACommand, so it always goes out as
        // a 28-bit command with no data phase.
        return RunATACommand(ATACommands.READ_VERIFY_SECTORS, 0, lba, count, new byte[0], DataDirection.ddNone, timeout);
    }

    public ATAResultWithData ReadVerifyLBA48(long lba, short count, int timeout) {
        return RunATACommand(ATACommands.READ_VERIFY_SECTORS_EXT, 0, lba, count, new byte[0], DataDirection.ddNone, timeout);
    }

    public ATAResultWithData VerifySectors(ATADeviceLocation location, long lba, short count) throws ATADeviceException {
        // Uses the disk's own location and DEFAULT_TIMEOUT, and picks 28 or 48 bit through
        // ReadVerify.
        return ReadVerify(lba, count, DEFAULT_TIMEOUT);
    }

    /**
     * READ LONG: данные сектора с ECC.
     */
    public ATAResultWithData ReadLong(long lba, int timeout) {
        // One sector inbound, so RunATACommand reserves 512 bytes, always on the 28-bit path.
        return RunATACommand(ATACommands.READ_LONG, 0, lba, 1, new byte[0], DataDirection.ddIn, timeout);
    }

    /**
     * Делает сектор нечитаемым: WRITE LONG с данными сектора, прочитанными READ LONG, без пересчёта ECC.
     */
    public ATAResult MakeBadSCT(long lba, int timeout) {
        ATAResultWithData readLong = ReadLong(lba, timeout);
        if (!readLong.IsOK()) {
            // If READ LONG fails, its ATA result is returned and nothing is written.
            return readLong.Result();
        }
        // Cloning leaves the array held by readLong unchanged. Inverting byte 0 makes the data
        // disagree with the ECC that WRITE LONG writes back as read.
        byte[] data = readLong.Data().clone();
        data[0] ^= (byte) 0xFF;
        // WRITE_LONG is not in the 48-bit list, so the same 28-bit addressing is used as for READ
        // LONG.
        return RunATACommand(WRITE_LONG, 0, lba, 1, data, DataDirection.ddOut, timeout).Result();
    }

    public ATAResultWithData ReadNativeMaxAddress() {
        // Sent with LBA 0 and count 0, with no data phase; the result carries the device's answer.
        return RunATACommand(ATACommands.READ_NATIVE_MAX_ADDRESS, 0, 0, 0, new byte[0], DataDirection.ddNone, DEFAULT_TIMEOUT);
    }

    public ATAResultWithData ReadNativeMaxAddressExt() {
        return RunATACommand(ATACommands.READ_NATIVE_MAX_ADDRESS_EXT, 0, 0, 0, new byte[0], DataDirection.ddNone, DEFAULT_TIMEOUT);
    }

    public ATAResultWithData SCTIssueCommand_SMART(byte[] command, int timeout) {
        // The SMART issue-command registers come from ATACommands for this location; the caller's
        // bytes are sent outbound with a data size of 0.
        return Channel().ProcessATACommand(ATACommands.SmartIssueCommand(__Location), command, DataDirection.ddOut, timeout, 0);
    }

    public ATAResultWithData SCTReadData_SMART(byte sectorCount, int timeout) {
        ATARegisters regs = ATACommands.SmartReadLogCommand();
        regs.Set(IDERegister.ir2, sectorCount);
        regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location));
        // Masking the count treats the byte as unsigned, so (byte) 0x80 means 128 sectors, which
        // is 65536 bytes, and not a negative size.
        return Channel().ProcessATACommand(regs, new byte[0], DataDirection.ddIn, timeout, (sectorCount & 0xFF) * 512);
    }

    //endregion

    //region -- IDENTIFY data --

    protected int GetWord(int index) {
        // A missing or short IDENTIFY block reads as 0 for every word, so each flag derived from
        // it comes out false and each count comes out 0.
        if (__IdentifyData == null || __IdentifyData.length < 2 * index + 2) {
            return 0;
        }
        // Words are little-endian: word 83 is built from byte 166 as the low byte and byte 167 as
        // the high byte.
        return (__IdentifyData[2 * index] & 0xFF) | (__IdentifyData[2 * index + 1] & 0xFF) << 8;
    }

    /**
     * Строка IDENTIFY из слов first..last: байты в словах переставлены.
     */
    static String IdentifyString(byte[] identifyData, int first, int last) {
        // Returns an empty string, not a partial one, when the data does not reach word last.
        if (identifyData == null || identifyData.length < 2 * last + 2) {
            return "";
        }
        byte[] text = new byte[2 * (last - first + 1)];
        for (int i = 0; i < text.length; i += 2) {
            // Each word keeps its first character in the high byte; this swap reads the IDENTIFY
            // bytes 'D','W' as "WD".
            text[i] = identifyData[2 * first + i + 1];
            text[i + 1] = identifyData[2 * first + i];
        }
        // NUL padding is turned into spaces so that trim removes it along with the space padding.
        return new String(text, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
    }

    public String Model() {
        // Words 27 to 46 hold 40 characters; the serial number (words 10 to 19) holds 20, and the
        // firmware revision (words 23 to 26) holds 8.
        return IdentifyString(__IdentifyData, 27, 46);
    }

    public String SerialNumber() {
        return IdentifyString(__IdentifyData, 10, 19);
    }

    public String FirmwareRevision() {
        return IdentifyString(__IdentifyData, 23, 26);
    }

    public String ToModelString() {
        return Model() + " " + SerialNumber();
    }

    @Override
    public String getHashCode() {
        // The three strings are joined with no separator.
        return Model() + SerialNumber() + FirmwareRevision();
    }

    public String GetInformationId() {
        return Model();
    }

    public boolean LBA48Supported() {
        // Bit 10 (0x0400) of command set word 83.
        return (GetWord(83) & 0x0400) != 0;
    }

    public long SectorCount() {
        return SectorCountInternal();
    }

    /**
     * Число секторов по 512 байт (слова IDENTIFY считают логические сектора).
     */
    protected long SectorCountInternal() {
        long logicalSectors;
        if (LBA48Supported()) {
            // Each word is cast to long before shifting; an int shifted by 32 or 48 would wrap and
            // corrupt the high part. Words are 0 to 65535, so OR-ing them cannot carry between
            // fields.
            logicalSectors = (long) GetWord(100) | (long) GetWord(101) << 16 | (long) GetWord(102) << 32 | (long) GetWord(103) << 48;
        } else {
            logicalSectors = (long) GetWord(60) | (long) GetWord(61) << 16;
        }
        // Integer division: a 4096-byte SectorSize gives a factor of 8, so 1000 logical sectors
        // become 8000, and 512 gives a factor of 1.
        return logicalSectors * (SectorSize() / 512);
    }

    public short CommandSet83() {
        return (short) GetWord(83);
    }

    public short UltraDMA() {
        return (short) GetWord(88);
    }

    public short SectorsPerTrackCount() {
        return (short) GetWord(6);
    }

    public short HeadCount() {
        return (short) GetWord(3);
    }

    public short CylinderCount() {
        return (short) GetWord(1);
    }

    public boolean IsSSD() {
        // A value of exactly 1 in word 217 marks non-rotating media.
        return GetWord(217) == 1;
    }

    /**
     * SMART включён (слово 85, бит 0): иначе SmartProccesor включает его на время чтения.
     */
    public boolean SmartSupported() {
        return (GetWord(85) & 0x0001) != 0;
    }

    public boolean SCTSupported() {
        return (GetWord(206) & 0x0001) != 0;
    }

    public boolean SCTDataTableSupported() {
        // Bit 5 (0x0020) of word 206; SCTSupported tests bit 0 of the same word.
        return (GetWord(206) & 0x0020) != 0;
    }

    public boolean IsLocked() {
        // Bit 2 (0x0004) of security word 128.
        return (GetWord(128) & 0x0004) != 0;
    }

    /**
     * Семейство накопителя по модели.
     */
    public DriveFamily Family() {
        // Uppercasing makes every prefix match case-insensitive. The SSD table is tried first, in
        // order, and the first matching prefix wins.
        String model = Model().toUpperCase();
        if (IsSSD()) {
            String[][] ssdVendors = {{"SAMSUNG", "SsdSamsung"}, {"KINGSTON", "SsdKingston"}, {"SANDISK", "SsdSandisk"},
                    {"INTEL", "SsdIntel"}, {"CRUCIAL", "SsdCrucial"}, {"CT", "SsdCrucial"}, {"TS", "SsdTranscend"},
                    {"APACER", "SsdApacer"}, {"SPCC", "SsdSiliconPower"}, {"WDC", "SsdWd"}, {"INTENSO", "SsdIntenso"},
                    {"HP", "SsdHP"}, {"TOSHIBA", "SsdToshiba"}, {"MUSHKIN", "SsdMushkin"}};
            for (String[] vendor : ssdVendors) {
                if (model.startsWith(vendor[0])) {
                    return DriveFamily.valueOf(vendor[1]);
                }
            }
            // An SSD whose model matches no vendor prefix is Unknown; it is not checked against
            // the hard-disk prefixes.
            return DriveFamily.Unknown;
        }
        // The order of the hard-disk prefixes matters: "ST3" is tested before "ST", so "ST3000DM"
        // maps to SeagateSt3 and "ST2000DM" to SeagatePost2010.
        if (model.startsWith("WDC")) {
            return DriveFamily.Wdm;
        } else if (model.startsWith("ST3")) {
            return DriveFamily.SeagateSt3;
        } else if (model.startsWith("ST")) {
            return DriveFamily.SeagatePost2010;
        } else if (model.startsWith("TOSHIBA")) {
            return DriveFamily.Toshiba;
        } else if (model.startsWith("HITACHI") || model.startsWith("HGST")) {
            return DriveFamily.Hitachi;
        } else if (model.startsWith("MAXTOR")) {
            return DriveFamily.Maxtor;
        }
        return DriveFamily.Unknown;
    }

    //endregion

    //region -- Channel, power, state --

    public boolean IsTarget() {
        return Channel().IsTarget();
    }

    public Object ChannelCommandLock() {
        // Returns the channel's lock object, so callers that synchronize on it exclude each other
        // on that channel.
        return Channel().CommandLock();
    }

    public boolean IsAborted() {
        return Channel().IsAborted();
    }

    public int DeviceHandle() {
        return __DeviceHandle;
    }

    public int NativePortNumber() {
        return -1;
    }

    @Override
    public ATAResult WaitRDY(int timeout) {
        return Channel().WaitRDY(Location(), timeout);
    }

    public ATAStatus ReadStatus() {
        return Channel().ReadStatus(Location());
    }

    @Override
    public void Reset() {
        Channel().Reset(Location());
    }

    @Override
    public void SetPower(boolean value) {
        // Power is switched through the GPIO line that belongs to this disk's channel;
        // GetPowerOnChannel reads the same line back.
        GPIOMediator.Instance().SetPower(Channel().GPIOIndex(), value);
    }

    public boolean GetPowerOnChannel() {
        return GPIOMediator.Instance().DevicePower(Channel().GPIOIndex());
    }

    public void SetWritingMode(boolean mode) {
        __WritingMode = mode;
    }

    @Override
    public void FreeAllCopyBuffers() {
        // Releases the copy buffers that CopyBufferManager holds for this disk as owner.
        CopyBufferManager.Instance().FreeAll(this);
    }

    //endregion
}
