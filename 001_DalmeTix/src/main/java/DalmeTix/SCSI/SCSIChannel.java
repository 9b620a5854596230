/*
 * Drives a disk reached through a Linux /dev/sd node instead of ATA registers: the static builders
 * pack ATA commands into 16-byte ATA PASS-THROUGH CDBs, register writes do nothing and register
 * reads throw. WaitRDY polls for the disk letters until they appear, an abort is requested or the
 * timeout passes, and caches them in __DiskLetters, which Reset and DiskLetters then use. Spin
 * control goes through the disk's StartStopUnit. The channel holds one device slot, a 512-byte
 * direct sector buffer and a 1 MiB copy buffer.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;

import java.nio.ByteBuffer;
import java.util.TimerTask;

public abstract class SCSIChannel extends HDDChannel {
    /**
     * Byte offsets inside the 16-byte CDB. Each 16-bit field puts its high byte first, and the LBA
     * bytes interleave so that the pairs 7/8, 9/10 and 11/12 each hold a high-order byte followed
     * by a low-order one.
     */
    protected static final int FEATURES_HIGH_CDB_INDEX = 3;
    protected static final int FEATURES_LOW_CDB_INDEX = 4;
    protected static final int SECTOR_COUNT_HIGH_CDB_INDEX = 5;
    protected static final int SECTOR_COUNT_LOW_CDB_INDEX = 6;
    protected static final int ATA_LBA_31_24_CDB_INDEX = 7;
    protected static final int ATA_LBA_7_0_CDB_INDEX = 8;
    protected static final int ATA_LBA_39_32_CDB_INDEX = 9;
    protected static final int ATA_LBA_15_8_CDB_INDEX = 10;
    protected static final int ATA_LBA_47_40_CDB_INDEX = 11;
    protected static final int ATA_LBA_23_16_CDB_INDEX = 12;
    protected static final int DEVICE_CDB_INDEX = 13;
    protected static final int COMMAND_CDB_INDEX = 14;

    /**
     * Formatted with a SCSI host number; writing three numbers to the sysfs scan file asks the
     * kernel to rescan channel 0, target 0, LUN 0 on that host.
     */
    protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected static final String BASH_COMMAND = "/bin/bash";
    protected static final String BASH_COMMAND_OPTION = "-c";

    /**
     * Suffix after /dev/sd for this disk, refreshed by WaitRDY and read by Reset and DiskLetters;
     * null or empty means no node has been found yet.
     */
    protected String __DiskLetters;

    final protected ByteBuffer __SectorBuffer;
    final protected CopyBuffer __Buffer;

    public SCSIChannel(ATAController controller, byte index, PortCommutation commutation) {
        super(controller, commutation, index);

        __SectorBuffer = ByteBuffer.allocateDirect(512);
        // 2048 sectors of 512 bytes, i.e. 1,048,576 bytes.
        __Buffer = new CopyBuffer(2048 * 512);
        // One device slot at index 0, which Device and Disk read; it starts as an unknown device
        // at the master location.
        __Devices = new ATADevice[] {
                new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0) };
    }

    @SuppressWarnings("unused")
    public void RegisterInLinux() {
    }

    protected String GetDiskLetters() {
        return DQ77KBRecognizer.GetDiskLetters(this, false);
    }

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int msTimeout) {
        // Fast path: if the letters are already visible, return at once without starting the
        // timer.
        __DiskLetters = GetDiskLetters();
        if (__DiskLetters != null && !__DiskLetters.isEmpty()) {
            return ATAResult.ataOk;
        }

        // A zero timeout allows only the single check above, so its failure ends the wait.
        if (msTimeout == 0)
            return ATAResult.ataRDYTimeout;

        // Holding the __Timer lock keeps two waits from resetting and sharing __Counter at the
        // same time.
        synchronized (__Timer) {
            __Counter = 0;

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    ++__Counter;
                }
            };

            // Ticks every millisecond, so __Counter approximates elapsed milliseconds; with
            // msTimeout 1000 the loop below polls about 20 times at 50 ms each.
            __Timer.schedule(timerTask, 0, 1);

            __DiskLetters = GetDiskLetters();
            try {
                // wait for the disk letters to appear, with timeout
                while ((__DiskLetters == null || __DiskLetters.isEmpty()) && __Counter <= msTimeout) {
                    // The abort request is consumed here so the next operation does not see it,
                    // and the counter is cleared before returning.
                    if (IsAborted()) {
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                    Helper.ThreadSleep(50L);
                    __DiskLetters = GetDiskLetters();
                }

                // Timeout is reported only while the letters are still missing; letters found on
                // the last poll after the deadline still count as success.
                if (__Counter > msTimeout && (__DiskLetters == null || __DiskLetters.isEmpty())) {
                    return ATAResult.ataRDYTimeout;
                }
            } finally {
                // Runs on every exit, including the abort and timeout returns, so no ticking task
                // stays on the timer; purge removes the cancelled task from the timer queue.
                timerTask.cancel();
                __Timer.purge();
            }
        }

        return ATAResult.ataOk;
    }

    public ATADevice Device() {
        return __Devices[0];
    }

    /**
     * Casts the single device slot; if that slot does not hold an SCSIDisk, the cast throws
     * ClassCastException.
     */
    public SCSIDisk Disk() {
        return (SCSIDisk) Device();
    }

    public static byte[] Create28BitCommand(byte command, DataDirection dataDirection,
                                              boolean dmaCommand, long sectorNumber, int sectorsCount) {
        return CreateATACommandBlock(command, 0, dataDirection, sectorNumber, sectorsCount, false, dmaCommand);
    }

    /**
     * Boxed overload with zero features and LBA and no DMA; a null sectorCount throws
     * NullPointerException when CreateATACommandBlock unboxes it.
     */
    public static byte[] Create28BitCommand(Byte command, DataDirection dataDirection,
                                             Integer sectorCount) {
        return CreateATACommandBlock(command, 0, dataDirection, (long) 0, sectorCount, false, false);
    }

    public static byte[] Create28BitCommand(byte command) {
        return Create28BitCommand(command, DataDirection.ddNone, 0);
    }

    public static byte[] Create48BitCommand(byte command) {
        return Create48BitCommand(command, DataDirection.ddNone, 0);
    }

    public static byte[] Create48BitCommand(byte command, DataDirection dataDirection,
                                              boolean dmaCommand, long sectorNumber, int sectorsCount) {
        return CreateATACommandBlock(command, 0, dataDirection, sectorNumber, sectorsCount, true, dmaCommand);
    }

    public static byte[] Create48BitCommand(Byte command, Integer features,
                                             DataDirection dataDirection, Integer sectorCount) {
        return CreateATACommandBlock(command, features, dataDirection, (long) 0, sectorCount, true, false);
    }

    public static byte[] Create48BitCommand(Byte command, DataDirection dataDirection,
                                             Integer sectorCount) {
        return CreateATACommandBlock(command, 0, dataDirection, (long) 0, sectorCount, true, false);
    }

    /**
     * Fills all 16 bytes: the header comes from CreateATACommandHeader, features and sector count
     * are masked to 16 bits (65536 sectors encodes as 0), and the LBA is split into six bytes.
     * Example, LBA 0x123456789A: byte 8 = 0x9A, 10 = 0x78, 12 = 0x56, 7 = 0x34, 9 = 0x12, 11 =
     * 0x00.
     */
    public static byte[] CreateATACommandBlock(Byte command, Integer features, DataDirection dataDirection,
                                                           Long startLBA, Integer sectorsCount, boolean use48BitLBA, boolean useDMA) {
        byte[] result = CreateATACommandHeader(dataDirection, use48BitLBA, useDMA);
        result[FEATURES_HIGH_CDB_INDEX] = (byte) ((features >> 8) & 0xFF);
        result[FEATURES_LOW_CDB_INDEX] = (byte) (features & 0xFF);
        result[SECTOR_COUNT_HIGH_CDB_INDEX] = (byte) ((sectorsCount >> 8) & 0xFF);
        result[SECTOR_COUNT_LOW_CDB_INDEX] = (byte) (sectorsCount & 0xFF);
        result[ATA_LBA_31_24_CDB_INDEX] = (byte) ((startLBA >> 24) & 0xFF);
        result[ATA_LBA_7_0_CDB_INDEX] = (byte) (startLBA & 0xFF);
        result[ATA_LBA_39_32_CDB_INDEX] = (byte) ((startLBA >> 32) & 0xFF);
        result[ATA_LBA_15_8_CDB_INDEX] = (byte) ((startLBA >> 8) & 0xFF);
        result[ATA_LBA_47_40_CDB_INDEX] = (byte) ((startLBA >> 40) & 0xFF);
        result[ATA_LBA_23_16_CDB_INDEX] = (byte) ((startLBA >> 16) & 0xFF);
        // 0xE0 sets the LBA-mode bit together with the two obsolete bits that ATA keeps set.
        result[DEVICE_CDB_INDEX] = (byte) (0xE0);
        // In 28-bit mode, LBA bits 27:24 go into the low nibble of the device byte, so LBA
        // 0x5ABCDEF gives 0xE5; byte 7 still receives 0x05 as well.
        if (!use48BitLBA) {
            result[DEVICE_CDB_INDEX] |= (startLBA >> 24) & 0x0F;
        }
        result[COMMAND_CDB_INDEX] = command;

        return result;

    }

    /**
     * Copies a register pair directly: prevAtaRegs supplies the high-order byte of each 16-bit
     * field and ataRegs the low-order byte, while the device and command bytes come only from
     * ataRegs. The header is always marked extended.
     */
    public static byte[] CreateATACommand48Block(ATARegisters ataRegs, ATARegisters prevAtaRegs,
                                                           DataDirection dataDirection, boolean dmaCommand) {
        byte[] result = CreateATACommandHeader(dataDirection, true, dmaCommand);

        result[FEATURES_HIGH_CDB_INDEX] = prevAtaRegs.Get(IDERegister.ir1);
        result[FEATURES_LOW_CDB_INDEX] = ataRegs.Get(IDERegister.ir1);
        result[SECTOR_COUNT_HIGH_CDB_INDEX] = prevAtaRegs.Get(IDERegister.ir2);
        result[SECTOR_COUNT_LOW_CDB_INDEX] = ataRegs.Get(IDERegister.ir2);
        result[ATA_LBA_31_24_CDB_INDEX] = prevAtaRegs.Get(IDERegister.ir3);
        result[ATA_LBA_7_0_CDB_INDEX] = ataRegs.Get(IDERegister.ir3);
        result[ATA_LBA_39_32_CDB_INDEX] = prevAtaRegs.Get(IDERegister.ir4);
        result[ATA_LBA_15_8_CDB_INDEX] = ataRegs.Get(IDERegister.ir4);
        result[ATA_LBA_47_40_CDB_INDEX] = prevAtaRegs.Get(IDERegister.ir5);
        result[ATA_LBA_23_16_CDB_INDEX] = ataRegs.Get(IDERegister.ir5);
        result[DEVICE_CDB_INDEX] = ataRegs.Get(IDERegister.ir6);
        result[COMMAND_CDB_INDEX] = ataRegs.Get(IDERegister.ir7);

        return result;
    }

    public static byte[] CreateATACommandBlock(Byte command, Integer features,
                                                           DataDirection dataDirection, Long startLbaValue, Integer sectorCountValue, boolean use48BitLBA,
                                                           byte deviceValue) {
        // Builds a non-DMA block, then overwrites the computed device byte (0xE0 plus any 28-bit
        // LBA nibble) with the caller's value.
        byte[] result = CreateATACommandBlock(command, features, dataDirection, startLbaValue, sectorCountValue, use48BitLBA, false);
        result[DEVICE_CDB_INDEX] = deviceValue;
        return result;
    }

    /**
     * Fills only bytes 0 to 2 and leaves the rest zero for the callers. Example, ddIn, PIO,
     * extend: byte 1 = (4<<1)|1 = 0x09, byte 2 = 0x20|0x08|0x04|0x02 = 0x2E.
     */
    public static byte[] CreateATACommandHeader(DataDirection dataDirection, boolean extend, boolean dma)
            throws UnsupportedOperationException {
        int protocolValue, ckCond, tDir, byteBlock, tLength;
        if (dataDirection == DataDirection.ddIn) {
            // SAT protocol numbers: 4 and 5 are PIO data-in and data-out, 10 and 11 are UDMA
            // data-in and data-out, and 3 is non-data.
            protocolValue = dma ? 10 : 4;
            // T_DIR 1 means data flows from the device; BYTE_BLOCK 1 with T_LENGTH 2 takes the
            // transfer length, in blocks, from the sector count field.
            tDir = 1;
            byteBlock = 1;
            tLength = 2;
        } else if (dataDirection == DataDirection.ddOut) {
            protocolValue = dma ? 11 : 5;
            tDir = 0;
            byteBlock = 1;
            tLength = 2;
        } else if (dataDirection == DataDirection.ddNone) {
            protocolValue = 3;
            tDir = byteBlock = tLength = 0;
        } else {
            throw new UnsupportedOperationException("CreateATACommandBlock: value of dataDirection");
        }

        // CK_COND is set on every command, so the device returns its ATA registers in the sense
        // data that SCSIResultSenseBuffer parses.
        ckCond = 1;
        int extendValue = extend ? 1 : 0;

        byte[] result = new byte[16];

        //header
        result[0] = SCSICommands.SAT_ATA_PASSTHROUGH_16; // ATA_PASS_THROUGH

        // byte 01
        result[1] = (byte) ((protocolValue << 1) | extendValue);

        // byte 02
        result[2] = (byte) ((ckCond << 5) | (tDir << 3) | (byteBlock << 2) | tLength);

        return result;
    }

    public CopyBuffer CopyBuffer() {
        return __Buffer;
    }

    @SuppressWarnings("unused")
    public void NativeTestUnitReady(String deviceLetters) {
        if (deviceLetters == null || deviceLetters.isEmpty())
            return;

        // Serialises this native TEST UNIT READY with any other code that holds CommandLock.
        synchronized (CommandLock()) {
            Native.TestUnitReady("/dev/sd" + deviceLetters);
        }
    }

    @Override
    public boolean IsCommandRunning() {
		// Only an ATADisk can report busy; any other device in the slot counts as idle.
		if(!(Device() instanceof ATADisk))
			return false;

        return ((ATADisk)Device()).IsBusy();
    }

    /**
     * This channel sends commands as CDBs, not through a register file, so register writes are
     * ignored here and the register reads below throw.
     */
    @Override
    public void WriteB(IDERegister register, byte value) {
    }

    @Override
    public void WriteW(IDERegister register, short value) {
    }

    @Override
    public byte ReadB(IDERegister register) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short ReadW(IDERegister register, ATADeviceLocation deviceLocation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void Reset() {
        // Runs the sg_reset device reset on the node cached by WaitRDY, then sleeps 500 ms to give
        // the device time after the reset.
        String command = "sg_reset -d /dev/sd" + __DiskLetters;

        ShellHelper.RunShellCommandStdOut(command);

        Helper.ThreadSleep(500L);
    }

    public String DiskLetters() {
        return __DiskLetters;
    }

@Override
public ATAResult SpinDown(ATADeviceLocation device, int timeout) {
    // StartStopUnit is called with false as its first argument, as opposed to true in SpinUp, and
    // its Result is converted to an ATAResult.
    Result result = Disk().StartStopUnit(false, false);
    return Helper.ConvertToATAResultWithMillitime(result).Result();
}

@Override
public void SpinUp(ATADeviceLocation device) {
    // The outcome of the start request is not passed back to the caller.
    Disk().StartStopUnit(true, false);
}

}
