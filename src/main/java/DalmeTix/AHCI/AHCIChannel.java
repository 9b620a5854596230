/*
 * Drives one SATA port of an AHCI controller through the Native class. Each ATA command becomes a
 * 20-byte Register Host-to-Device FIS built by CreateFis, and Execute sends it while holding the
 * channel's command lock. Execute picks how data moves: a buffer that is one of this port's DMA
 * buffers goes to the native side directly; otherwise written data is appended after the FIS, and
 * read data is copied back with ReceivedData. After each command the port state is read again, and
 * the Device-to-Host FIS is kept in __ReceivedFis, which ReadB, ReadW and the returned shadow
 * registers use.
 */
package DalmeTix.AHCI;

import DalmeTix.ATACommands;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;

import com.google.common.base.Function;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Порт SATA встроенного контроллера AHCI: команды идут регистровыми FIS (Host to Device) через libAHCI.
 * Данные команды передаются прямо в буфер порта (AHCIController.NativeBuffers(), ReceiveFisWithData) или через
 * собственную область библиотеки (ReceiveFis): записываемые - вслед за FIS в ExecuteFis, принятые - ReceivedData.
 */
public class AHCIChannel extends HDDChannel
{
    /**
     * Size of the FIS handed to ExecuteFis. In the copying write path, data starts at this offset
     * in the command array.
     */
    private static final int FIS_LENGTH = 20;
    private static final byte FIS_TYPE_REGISTER_H2D = 0x27;
    private static final byte FIS_COMMAND_BIT = (byte) 0x80;
    /**
     * Bit 6 of the device register, which selects LBA addressing.
     */
    private static final byte LBA_MODE = 0x40;
    /**
     * Flags value passed to ExecuteFis for writes; reads pass 0.
     */
    private static final byte FLAG_WRITE = 0x40;
    private static final int DEFAULT_TIMEOUT = 20000;

    // ExecuteFis
    private static final int EXECUTED = 0;
    /**
     * ExecuteFis code that Execute maps to ataDRQTimeout. Any code other than EXECUTED, TIMEOUT
     * and ABORTED becomes ataERR.
     */
    private static final int TIMEOUT = 1;
    private static final int ABORTED = 3;

    // Состояние порта (UpdatePortState): регистры порта, за ними принятые FIS
    private static final int PxTFD = 0x20;
    /**
     * Offset of PxSSTS in the port state. Its low four bits are the detection field, and 3 means a
     * device is present with communication established.
     */
    private static final int PxSSTS = 0x28;
    /**
     * Offset of PxCI. It is nonzero while any command slot is still issued.
     */
    private static final int PxCI = 0x38;
    private static final int SSTS_DEVICE_PRESENT = 3;
    /**
     * In __PortState the port registers come first and the received FIS area starts here. With
     * 0x100 bytes for that area, the whole buffer is 0x180 bytes.
     */
    private static final int RECEIVED_FIS = 0x80;
    private static final int PORT_STATE_SIZE = RECEIVED_FIS + 0x100;
    // Регистровый FIS (Device to Host) среди принятых
    private static final int D2H = 0x40;
    private static final int D2H_SIZE = 20;

    private final byte __PortIndex;
    /**
     * This port's DMA buffers, taken from the controller. A data ByteBuffer counts as direct only
     * if it is the same object as one of these.
     */
    private final CopyBuffer[] __PortBuffers;
    /**
     * A direct little-endian buffer that the native side fills in place, so getInt reads the port
     * registers in their byte order.
     */
    private final ByteBuffer __PortState = ByteBuffer.allocateDirect(PORT_STATE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Регистровый FIS (Device to Host), которым завершилась последняя команда.
     */
    private final ByteBuffer __ReceivedFis = ByteBuffer.allocate(D2H_SIZE);
    /**
     * Fallback buffer for RunWithNativeBuffer when no port buffer is free. Its size matches
     * ATADevice.MAX_TRANSFER_SIZE, and its data goes through the library's own area.
     */
    private final CopyBuffer __NonNativeBuffer = new CopyBuffer(2097152);

    /**
     * @param channelIndex Номер канала (GPIO, UniqueIndex).
     * @param portIndex Номер физического порта контроллера.
     */
    public AHCIChannel(AHCIController controller, byte channelIndex, byte portIndex)
    {
        super(controller, PortCommutation.SATA, channelIndex);
        __PortIndex = portIndex;

        // The port index selects this port's buffer pair from the list, so the controller must
        // have created buffers for that port.
        __PortBuffers = controller.NativeBuffers().get(portIndex);
        // The buffers are registered under this channel's UniqueIndex, which is the key
        // RunWithNativeBuffer later uses to allocate them.
        CopyBufferManager.Instance().RegisterNativeBuffers(UniqueIndex(), __PortBuffers);

        // Started in the constructor so the port can take commands before the first Execute.
        Native.StartCommandEngine(__PortIndex);
    }

    //region -- FIS --

    private byte[] CreateFis(byte command, int feature, long lba, int count, byte device)
    {
        // Byte layout: 0 is the type, 1 is the C bit marking a command, 2 is the command, 3 and 11
        // are the feature low and high bytes, 4-6 and 8-10 are LBA bytes 0-5, 7 is the device, and
        // 12-13 are the count; bytes 14-19 stay zero. For example, lba 0x123456789A gives bytes
        // 4..6 = 9A 78 56 and bytes 8..10 = 34 12 00.
        byte[] fis = new byte[FIS_LENGTH];
        fis[0] = FIS_TYPE_REGISTER_H2D;
        fis[1] = FIS_COMMAND_BIT;
        fis[2] = command;
        fis[3] = (byte) feature;
        fis[4] = (byte) lba;
        fis[5] = (byte) (lba >> 8);
        fis[6] = (byte) (lba >> 16);
        fis[7] = device;
        fis[8] = (byte) (lba >> 24);
        fis[9] = (byte) (lba >> 32);
        fis[10] = (byte) (lba >> 40);
        fis[11] = (byte) (feature >> 8);
        fis[12] = (byte) count;
        fis[13] = (byte) (count >> 8);
        return fis;
    }

    private byte[] CreateFis(byte command, int feature, long lba, int count)
    {
        // У 28-битных команд старшие 4 бита адреса в регистре устройства
        byte device = ATACommands.IsLba28(command) ? (byte) (LBA_MODE | ((lba >> 24) & 0x0F)) : LBA_MODE;
        // Example: a 28-bit command with lba 0x0ABCDEF0 gets device 0x4A (0x40 | 0x0A). A 48-bit
        // command always gets 0x40, and its high address bytes go in bytes 8-10.
        return CreateFis(command, feature, lba, count, device);
    }

    /**
     * Compares by object identity, not content. A duplicate or slice of a port buffer is not
     * recognized and takes the copying path.
     */
    private boolean IsPortBuffer(ByteBuffer data)
    {
        for (CopyBuffer buffer : __PortBuffers)
        {
            if (buffer.Buffer() == data)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Выполняет FIS. Данные: data[dataOffset, dataOffset + dataLength) - записываются (write) или принимаются.
     */
    private ATAResultWithData Execute(byte[] fis, boolean write, ByteBuffer data, long dataOffset, int dataLength, int timeout)
    {
        // The clock starts before the lock is taken, so the reported time includes any wait for
        // another command on this channel.
        long start = System.nanoTime();
        synchronized (CommandLock())
        {
            // A null buffer or zero length means no data phase, and ExecuteFis then gets 0 as the
            // data length.
            boolean hasData = data != null && dataLength > 0;
            boolean direct = hasData && IsPortBuffer(data);
            byte[] command = fis;
            if (direct)
            {
                // Working on a duplicate leaves the caller's position and limit untouched. clear,
                // position and slice give the native side a view that starts at dataOffset; the
                // length goes to ExecuteFis separately.
                ByteBuffer target = data.duplicate();
                target.clear();
                target.position((int) dataOffset);
                Native.ReceiveFisWithData(__PortIndex, target.slice());
            }
            else
            {
                // Without a port buffer, the library receives into its own area.
                Native.ReceiveFis(__PortIndex);
                if (write && hasData)
                {
                    // Example: writing 512 bytes builds a 532-byte command array, with the FIS in
                    // bytes 0-19 and the data in bytes 20-531. The original fis array is not
                    // changed.
                    command = Arrays.copyOf(fis, FIS_LENGTH + dataLength);
                    ByteBuffer source = data.duplicate();
                    source.clear();
                    source.position((int) dataOffset);
                    source.get(command, FIS_LENGTH, dataLength);
                }
            }

            int code = Native.ExecuteFis(__PortIndex, FIS_LENGTH, command, write ? FLAG_WRITE : 0, timeout, hasData ? dataLength : 0);
            // Read straight after ExecuteFis, before the port state is updated.
            int transferred = Native.LastTransferredByteCount(__PortIndex);
            // Data is copied back only for successful reads that went through the library's area.
            // Direct reads have already landed in the caller's buffer.
            if (!write && hasData && !direct && code == EXECUTED)
            {
                Native.ReceivedData(__PortIndex, data, dataOffset, dataLength);
            }
            // The 20 FIS bytes stay in __ReceivedFis until the next command, and ReadB, ReadW and
            // ReceivedLBA read them from there.
            ByteBuffer state = UpdatePortState();
            for (int i = 0; i < D2H_SIZE; i++)
            {
                __ReceivedFis.put(i, state.get(RECEIVED_FIS + D2H + i));
            }

            ATAResult result;
            if (code == EXECUTED)
            {
                result = ATAResult.ataOk;
            }
            else if (code == TIMEOUT)
            {
                result = ATAResult.ataDRQTimeout;
            }
            else if (code == ABORTED)
            {
                result = ATAResult.ataUserAborted;
            }
            else
            {
                result = ATAResult.ataERR;
            }

            ATAResultWithData resultWithData = new ATAResultWithData(result, System.nanoTime() - start, transferred);
            // Count as returned by the device, from bytes 12-13. For example, 0x10 and 0x00 give
            // 16.
            short receivedCount = (short) ((__ReceivedFis.get(12) & 0xFF) | (__ReceivedFis.get(13) & 0xFF) << 8);
            // The feature and command come from the FIS that was sent; the LBA comes from the
            // received one.
            resultWithData.SetShadowRegisters((fis[3] & 0xFF) | (fis[11] & 0xFF) << 8, ReceivedLBA(fis[2]), receivedCount, fis[2]);
            return resultWithData;
        }
    }

    /**
     * Bytes 4-6 form LBA bits 0-23. For 28-bit commands, the low nibble of the device byte adds
     * bits 24-27; otherwise bytes 8-10 add bits 24-47. Example: bytes 4..7 = F0 DE BC 4A with a
     * 28-bit command give 0x0ABCDEF0.
     */
    private long ReceivedLBA(byte command)
    {
        long lba = 0;
        for (int i = 0; i < 3; i++)
        {
            lba |= (long) (__ReceivedFis.get(4 + i) & 0xFF) << (8 * i);
        }
        if (ATACommands.IsLba28(command))
        {
            return lba | (long) (__ReceivedFis.get(7) & 0x0F) << 24;
        }
        for (int i = 0; i < 3; i++)
        {
            lba |= (long) (__ReceivedFis.get(8 + i) & 0xFF) << (8 * (i + 3));
        }
        return lba;
    }

    /**
     * Команда без данных.
     */
    public ATAResultWithData RunFis(byte command)
    {
        // Zero feature, LBA and count, with the default timeout and no data phase.
        return RunFis(command, 0, 0L, 0, DEFAULT_TIMEOUT);
    }

    public ATAResultWithData RunFis(byte command, long lba, int count, int timeout)
    {
        return RunFis(command, 0, lba, count, timeout);
    }

    public ATAResultWithData RunFis(byte command, int feature, long lba, int count, int timeout)
    {
        return Execute(CreateFis(command, feature, lba, count), false, null, 0L, 0, timeout);
    }

    /**
     * Команда с приёмом size байт в buffer со смещения bufferOffset.
     */
    public ATAResultWithData RunFisRead(byte command, CopyBuffer buffer, long lba, int count, long bufferOffset, int size, int timeout)
    {
        // The sector count in the FIS and the byte size are set separately, so the caller must
        // keep them consistent.
        return Execute(CreateFis(command, 0, lba, count), false, buffer.Buffer(), bufferOffset, size, timeout);
    }

    public ATAResultWithData RunFisRead(byte command, CopyBuffer buffer, int feature, long lba, int count, int timeout)
    {
        // The size is derived as count * 512 from offset 0. For example, count 8 transfers 4096
        // bytes, and count 0 has no data phase.
        return Execute(CreateFis(command, feature, lba, count), false, buffer.Buffer(), 0L, count * 512, timeout);
    }

    /**
     * Команда с передачей size байт из buffer со смещения bufferOffset.
     */
    public ATAResultWithData RunFisWrite(byte command, CopyBuffer buffer, long lba, int count, long bufferOffset, int size, int timeout)
    {
        return Execute(CreateFis(command, 0, lba, count), true, buffer.Buffer(), bufferOffset, size, timeout);
    }

    public ATAResultWithData RunFisWrite(byte command, byte[] data, int feature, int timeout)
    {
        // The count is data.length / 512, so 1024 bytes give count 2. The wrapped array is never a
        // port buffer, so the data is copied after the FIS.
        return Execute(CreateFis(command, feature, 0L, data.length / 512), true, ByteBuffer.wrap(data), 0L, data.length, timeout);
    }

    /**
     * Отдаёт функции свободный буфер DMA порта; если все заняты - буфер канала, данные которого идут через libAHCI.
     */
    public ATAResultWithData RunWithNativeBuffer(Function<CopyBuffer, ATAResultWithData> function)
    {
        // The lock is held for the whole function, so allocation, the command and the release do
        // not interleave with other commands on this channel. Execute takes the same lock again,
        // and Java monitors allow this.
        synchronized (CommandLock())
        {
            CopyBuffer buffer;
            try
            {
                buffer = CopyBufferManager.Instance().AllocateNativeBuffer(1, this, UniqueIndex());
            }
            catch (CopyBufferAllocationException ex)
            {
                // When every port buffer is taken, the single channel buffer is used. The lock
                // ensures only one caller holds it at a time.
                buffer = __NonNativeBuffer;
                buffer.EnsurePositionLimit();
            }
            try
            {
                return function.apply(buffer);
            }
            finally
            {
                // In a finally block, so the buffer is released even when the function throws.
                CopyBufferManager.Instance().Free(buffer);
            }
        }
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection dir, int timeout, int defaultReadBufferSize)
    {
        // An empty ATARegisters supplies the high bytes, so every HOB value of a 28-bit command is
        // zero.
        return ProcessATACommand48(regs, new ATARegisters(), data, dir, timeout, defaultReadBufferSize);
    }

    @Override
    public ATAResultWithData ProcessATACommand48(ATARegisters regs, ATARegisters ext, byte[] data, DataDirection dir, int timeout, int defaultReadBufferSize)
    {
        int feature = (regs.Get(IDERegister.ir1) & 0xFF) | (ext.Get(IDERegister.ir1) & 0xFF) << 8;
        int count = (regs.Get(IDERegister.ir2) & 0xFF) | (ext.Get(IDERegister.ir2) & 0xFF) << 8;
        // Example: ir3..ir5 = 0x30, 0x20, 0x10 with ext ir3 = 0x04 give lba 0x04102030.
        long lba = (regs.Get(IDERegister.ir3) & 0xFFL) | (regs.Get(IDERegister.ir4) & 0xFFL) << 8 | (regs.Get(IDERegister.ir5) & 0xFFL) << 16
                | (ext.Get(IDERegister.ir3) & 0xFFL) << 24 | (ext.Get(IDERegister.ir4) & 0xFFL) << 32 | (ext.Get(IDERegister.ir5) & 0xFFL) << 40;
        // The device byte is taken from ir6 as given and is not derived from LBA_MODE here.
        byte[] fis = CreateFis(regs.Get(IDERegister.ir7), feature, lba, count, regs.Get(IDERegister.ir6));

        if (dir == DataDirection.ddOut)
        {
            // For ddOut, data must not be null, because its length is read.
            return Execute(fis, true, ByteBuffer.wrap(data), 0L, data.length, timeout);
        }
        if (dir == DataDirection.ddIn)
        {
            // defaultReadBufferSize bytes are always requested. data then receives as many of them
            // as fit, whichever of the two lengths is smaller.
            byte[] received = new byte[defaultReadBufferSize];
            ATAResultWithData result = Execute(fis, false, ByteBuffer.wrap(received), 0L, defaultReadBufferSize, timeout);
            if (data != null)
            {
                System.arraycopy(received, 0, data, 0, Math.min(data.length, received.length));
            }
            // The result is wrapped again with the received array. Its shadow registers use the
            // requested feature, count and command, with the LBA reported by the device.
            ATAResultWithData resultWithData = new ATAResultWithData(result.Result(), result.Time(), result.SectorInfo(), received);
            resultWithData.SetShadowRegisters(feature, result.LBA(), (short) count, regs.Get(IDERegister.ir7));
            return resultWithData;
        }
        // Any other direction runs without a data phase.
        return Execute(fis, false, null, 0L, 0, timeout);
    }

    //endregion

    //region -- Port state --

    private ByteBuffer UpdatePortState()
    {
        // The native side overwrites the same buffer on every call, so earlier readings are lost.
        Native.UpdatePortState(__PortIndex, __PortState);
        return __PortState;
    }

    /**
     * Регистры состояния и ошибок устройства (PxTFD).
     */
    public ATAStatus State()
    {
        ByteBuffer state = UpdatePortState();
        // Byte 0 of PxTFD holds the status and byte 1 holds the error.
        return ATAStatus.Create(state.get(PxTFD), state.get(PxTFD + 1));
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation device)
    {
        ATAStatus status = State();
        __LastStatus = status.StatusByte();
        __LastRealError = status.ErrorByte();
        // __LastError ORs errors together across reads, while __LastRealError keeps only the
        // latest one. The timestamp lets GetStatusForMonitor serve cached values until the
        // interval passes.
        __LastError |= status.ErrorByte();
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return status;
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // Only the detection nibble is checked; any value other than 3 counts as no device.
        return (UpdatePortState().getInt(PxSSTS) & 0x0F) == SSTS_DEVICE_PRESENT;
    }

    @Override
    public boolean IsCommandRunning()
    {
        return UpdatePortState().getInt(PxCI) != 0;
    }

    /**
     * Регистры последнего принятого FIS (Device to Host).
     */
    @Override
    public byte ReadB(IDERegister register)
    {
        // Maps registers onto the last Device-to-Host FIS: ir1 is the error byte (3), ir2 the
        // count (12), ir3-ir5 the LBA (4-6), ir6 the device (7), and ir7 or irAlt the status (2).
        // Other registers read as 0.
        switch (register)
        {
            case ir1:
                return __ReceivedFis.get(3);
            case ir2:
                return __ReceivedFis.get(12);
            case ir3:
                return __ReceivedFis.get(4);
            case ir4:
                return __ReceivedFis.get(5);
            case ir5:
                return __ReceivedFis.get(6);
            case ir6:
                return __ReceivedFis.get(7);
            case ir7:
            case irAlt:
                return __ReceivedFis.get(2);
            default:
                return 0;
        }
    }

    /**
     * Младший байт - регистр, старший - его предыдущее значение (HOB) из принятого FIS.
     */
    @Override
    public short ReadW(IDERegister register, ATADeviceLocation device)
    {
        // The high byte comes from FIS bytes 13, 8, 9 or 10. Example: ir3 with byte 4 = 0x9A and
        // byte 8 = 0x34 gives 0x349A. Other registers get a zero high byte.
        int hob;
        switch (register)
        {
            case ir2:
                hob = __ReceivedFis.get(13);
                break;
            case ir3:
                hob = __ReceivedFis.get(8);
                break;
            case ir4:
                hob = __ReceivedFis.get(9);
                break;
            case ir5:
                hob = __ReceivedFis.get(10);
                break;
            default:
                hob = 0;
        }
        return (short) ((ReadB(register) & 0xFF) | (hob & 0xFF) << 8);
    }

    /**
     * Регистров задач у AHCI нет (их несёт FIS); в регистре управления учитывается только nIEN.
     */
    @Override
    public void WriteB(IDERegister register, byte value)
    {
        if (register == IDERegister.irAlt)
        {
            // Bit 1 of the control byte is nIEN, so a cleared bit turns the port's interrupts on.
            // Writes to any other register are ignored.
            Native.SwitchPortInterrupts(__PortIndex, (value & 0x02) == 0);
        }
    }

    @Override
    public void WriteW(IDERegister register, short value)
    {
        // Only the low byte of the word is used.
        WriteB(register, (byte) value);
    }

    @Override
    public void TurnOnIRQ()
    {
        Native.SwitchPortInterrupts(__PortIndex, true);
    }

    //endregion

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation device, int timeout)
    {
        // When PxSSTS shows no device, no command is sent.
        if (!IsDeviceAttached())
        {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected);
        }

        byte[] identifyData = new byte[512];
        // IDENTIFY with count 1 into a 512-byte wrapped array, so the data comes through the
        // library's area.
        ATAResultWithData result = Execute(CreateFis(ATACommands.IDENTIFY_DEVICE, 0, 0L, 1), false, ByteBuffer.wrap(identifyData), 0L, 512, timeout);
        // A timeout is checked first, then a user abort. Any other failure is reported as no
        // device found.
        if (result.IsTimeout())
        {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeout);
        }
        if (result.Result() == ATAResult.ataUserAborted)
        {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsAborted);
        }
        if (!result.IsOK())
        {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected);
        }
        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, identifyData);
    }

    /**
     * COMRESET порта.
     */
    @Override
    public void Reset(ATADeviceLocation device)
    {
        Native.HardReset(__PortIndex);
    }

    @Override
    public void AbortCurrentOperation()
    {
        // Base state is updated before the native abort request.
        super.AbortCurrentOperation();
        Native.AbortCurrentOperation(__PortIndex);
    }

    @Override
    public void CancelAbortCurrentOperation()
    {
        super.CancelAbortCurrentOperation();
        Native.CancelAbortCurrentOperation(__PortIndex);
    }
}
