/*
 * Models one ATA channel with a master and a slave device. It builds shared behavior on abstract
 * register access and command execution, which subclasses provide. SpinDown, TurnOnIRQ, WaitRDY
 * and WaitDeviceAttached act through ReadStatusImmediate, WriteB, ProcessATACommand and
 * IsDeviceAttached. The device array always uses index 0 for the master and 1 for the slave. A
 * volatile abort flag, set from outside, is polled by the waiting loops. Channel mode, last image
 * file and extents form shared state that switching back to Device mode clears.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ImageFile.Extent;
import DalmeTix.ImageFile.ExtentList;
import DalmeTix.ImageFile.LastImageFile;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class ATAChannel {

    /**
     * Written to register ir6 by SelectMaster, SelectSlave and SpinDown to pick the device;
     * GetLocationBySelectionCode maps a register value back to a location.
     */
    public static final byte MASTER_SELECTION_CODE = (byte) 0xA0;
    public static final byte SLAVE_SELECTION_CODE = (byte) 0xB0;
    /**
     * Multiplied by 10 to form the pause passed to Helper.ThreadSleep between status polls in
     * WaitRDY and WaitDeviceAttached.
     */
    protected static final int WAIT_READY_COUNTER_INTERVAL = 1;
    public static final int STATUS_MONITOR_REREAD_INTERVAL = 50;
    private LastImageFile __LastImageFile;
    private ExtentList __Extents;
    /**
     * Index 0 is the master and index 1 the slave; the constructor fills both with unknown-device
     * placeholders, and ReinitializeDevices relies on that layout.
     */
    protected ATADevice[] __Devices;
    protected ATAController __Controller;
    protected byte __Index;
    /**
     * Volatile so a flag set by AbortCurrentOperation on one thread is seen by a polling loop
     * running on another.
     */
    protected volatile boolean __IsAborted = false;
    /**
     * Таймер отвечающий за паузы Ждет Готовность
     */
    protected final Timer __Timer = new Timer(true);
    /**
     * Связанный порт
     */
    protected PortCommutation __Port;
    protected ChannelMode __ChannelMode;
    /**
     * Incremented by the timer thread while WaitRDY runs and read by the waiting thread, hence
     * volatile.
     */
    protected volatile int __Counter;
    protected byte __StatusEmulationMask;
    protected byte __ErrorEmulationMask;
    /**
     * Handed out by CommandLock for callers to synchronize on; no method in this class locks it
     * itself.
     */
    private final Object __CommandLock = new Object();

    /**
     * Every public construction chains here, so each channel starts in Device mode.
     */
    private ATAChannel() {
        __ChannelMode = ChannelMode.Device;
    }

    public ATAChannel(ATAController controller, byte channelIndex) {
        this();
        __Controller = controller;
        __Index = channelIndex;
        __Devices = new ATADevice[]{
                new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0),
                new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0),
        };
    }

    //region Determine Command Function
    private boolean IsReadCommand(byte command, int... commandValues) {
        // Each value is narrowed to byte before comparing because opcodes above 0x7F are negative
        // as bytes: 0xFE as an int is 254 but the byte command holds -2, so without the cast it
        // would never match.
        for (int commandValue : commandValues) {
            if (command == (byte) commandValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only when the opcode equals commandValue and feature equals one of featureValues.
     * Feature is compared as an int without narrowing, so it must arrive as 0..255 (0xD5 as 213,
     * not -43). An empty featureValues list gives false.
     */
    private boolean IsReadFeatureCommand(byte command, int commandValue, int feature, int... featureValues) {
        for (int featureValue : featureValues) {
            if (command == (byte) commandValue &&
                    feature == featureValue) {
                return true;
            }
        }
        return false;
    }

    protected boolean IsReadSectorsCommand(byte command) {
        return command == ATACommands.READ_SECTORS ||
                command == ATACommands.READ_SECTORS_EXT ||
                command == ATACommands.READ_DMA ||
                command == ATACommands.READ_DMA_EXT;
    }

    /**
     * Отличая команда считывания в том времени что вызывает обращение к носителю информации
     *
     * @return Истина если команда считывает данные, иначе ложь.
     */
    protected boolean IsAnyReadCommand(byte command, int feature, DataDirection direction, long lba, int sectorCount) {
        // Branches are tried in order and the first match decides; the READ_COMMANDS table is
        // consulted only when none of the opcode and feature rules hit.
        if (command == ATACommands.NOP) {
            return true;
        } else if (IsReadCommand(command, 0xFE)) {
            return true;
        } else if (IsReadCommand(command, ATACommands.READ_SECTORS, 0x91) ||
                IsReadFeatureCommand(command, 0x80, feature, 0x44, 0x45) ||
                IsReadFeatureCommand(command, 0x8A, feature, 0x57) ||
                IsReadFeatureCommand(command, ATACommands.SMART_COMMAND, feature, ATACommands.FEATURE_SMART_WRITE_LOG, ATACommands.FEATURE_SMART_READ_LOG) ||
                IsReadCommand(command, 0x10, 0x80, 0x9A) ||
                IsReadFeatureCommand(command, 0xC0, feature, 0x22, 1, 2, 3) ||
                IsReadCommand(command, 0x64, 0xFC, 0xC2, 0xC1) ||
                IsReadFeatureCommand(command, 0xF0, feature, 1) ||
                IsReadCommand(command, 0x8E) ||
                IsReadCommand(command, 0xF7, ATACommands.DOWNLOAD_MICROCODE, 0x1F)) {
            return true;
        } else if (command == ATACommands.DEVICE_CONFIGURATION_IDENTIFY && (feature == ATACommands.FEATURE_DCO_IDENTIFY || feature == ATACommands.FEATURE_DCO_IDENTIFY_DMA)) {
            return true;
        } else if (command == ATACommands.SET_FEATURES && (feature == ATACommands.FEATURE_DISABLE_READ_LOOKAHEAD || feature == ATACommands.FEATURE_ENABLE_READ_LOOKAHEAD || feature == ATACommands.FEATURE_SET_MAX_TRANSFER_MODE || feature == ATACommands.FEATURE_SPIN_UP)) {
            return true;
        } else if (command == ATACommands.SET_MAX_ADDRESS || command == ATACommands.SET_MAX_ADDRESS_EXT) {
            // SET MAX counts as a read only when the low byte of sectorCount is zero: 0x100 gives
            // true, 0x01 gives false.
            return (sectorCount & 0xFF) == 0; //SET MAX
        } else if (command == ATACommands.WRITE_LOG_EXT) {
            // WRITE LOG EXT counts only when the low byte of lba is 0xBE, so lba 0x1BE matches but
            // 0xBF does not.
            return (lba & 0xFF) == 0xBE; //WRITE LOG EXT
        }

        // Fallback lookup in the shared table; direction does not change the outcome, since both
        // remaining paths return false.
        for (byte readCommand : ATACommands.READ_COMMANDS) {
            if (readCommand == command) {
                return true;
            }
        }
        if (direction == DataDirection.ddOut) {
            return false;
        }
        return false;
    }
    //endregion

    public final Object CommandLock() {
        return __CommandLock;
    }

    public final ChannelMode GetChannelMode() {
        return __ChannelMode;
    }

    /**
     * Switching to Device drops the image file and extents and strips every IComplexDisk wrapper
     * from the master slot, so later calls reach the underlying device. Other modes only record
     * the mode, and the slave slot is never unwrapped.
     */
    public final void SetChannelMode(ChannelMode mode) {
        __ChannelMode = mode;
        if (mode == ChannelMode.Device) {
            __LastImageFile = null;
            __Extents = null;
            ATADevice currDevice = __Devices[0];
            // Снимаем все обёртки составного диска до исходного устройства
            while (currDevice instanceof IComplexDisk) {
                currDevice = ((IComplexDisk) currDevice).GetUnderlyingDisk();
            }
            __Devices[0] = currDevice;
        }
    }

    /**
     * Unlike SetChannelMode(Device), this leaves the master device as it is, wrappers included.
     */
    public final void SetDefaultChannelMode() {
        __ChannelMode = ChannelMode.Device;
        __LastImageFile = null;
        __Extents = null;
    }

    /**
     * The hardware-facing operations below are left to subclasses; the concrete methods of this
     * class reach the device through them.
     */
    public abstract ATAStatus GetStatusForMonitor(ATADeviceLocation targetDevice);
    public abstract ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation device, int timeout);
    public abstract byte ReadB(IDERegister register);
    public abstract void WriteB(IDERegister tfr, byte bt);
    public abstract ATAResultWithData ProcessATACommand48(ATARegisters regs, ATARegisters ext, byte[] data, DataDirection dir, int timeout, int defaultReadBufferSize);
    /**
     * Выполняет посылку команды к IDE драйверу.
     *
     * @param regs         ATA register values to use for the command.
     * @param data         Data to be written.
     * @param dir          Data direction
     * @param timeout      Command timeout.
     * @param defaultReadBufferSize
     * @return Результат выполнения команды.
     */
    public abstract ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection dir, int timeout, int defaultReadBufferSize);
    public abstract boolean IsDeviceAttached();
    public abstract void Reset(ATADeviceLocation device);

    /**
     * Прочитать состояние устройства
     */
    public abstract ATAStatus ReadStatusImmediate(ATADeviceLocation device);
    public abstract ATAStatus ReadStatus(ATADeviceLocation device);
    public abstract short ReadW(IDERegister reg, ATADeviceLocation device);
    public abstract void WriteW(IDERegister tfr, short data);
    public abstract void InitChannel(ATADeviceLocation device);//Инициализация интерфейса канала для правильного функционирования
    public abstract boolean IsCommandRunning();

    /**
     * Посылает устройству команду остановки шпинделя.
     */
    public ATAResult SpinDown(ATADeviceLocation device, int timeout) {
        // A null location is rejected before any register is built; the command then goes out as a
        // non-data command with sector count 0, an empty buffer and a read buffer size of 0.
        if (device == null) {
            throw new IllegalArgumentException("location");
        }
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir2, 0);
        regs.Set(IDERegister.ir6, GetDeviceSelectionCode(device));
        regs.Set(IDERegister.ir7, ATACommands.SPIN_DOWN);
        ATAResultWithData result = ProcessATACommand(regs, new byte[0], DataDirection.ddNone, timeout, 0);
        return result.Result();
    }

    /**
     * Прочитать данные сектора в режиме прямого доступа
     */
    public abstract ATAResultWithData ReadSectorDirect();

    public abstract int WriteSectorDirect(byte[] buffer);

    public static byte GetDeviceSelectionCode(ATADeviceLocation loc) {
        // Any location other than dlMaster yields the slave code; loc must not be null since
        // equals is called on it.
        if (loc.equals(ATADeviceLocation.dlMaster))
            return MASTER_SELECTION_CODE;
        else return SLAVE_SELECTION_CODE;
    }

    /**
     * Разрешает генерацию прерываний
     */
    public void TurnOnIRQ() {
        WriteB(IDERegister.irAlt, (byte) 0x0);
    }

    public ATAResult WaitRDY(ATADeviceLocation target, int timeout) {
        // Synchronizing on the shared timer lets only one wait run per channel at a time, since
        // all of them share __Counter.
        synchronized (__Timer) {
            ATAStatus status = ReadStatusImmediate(target);
            __Counter = 0;
            // Счётчик прошедших миллисекунд
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    ++__Counter;
                }
            };
            // java.util.Timer takes the period in milliseconds, so __Counter approximates elapsed
            // milliseconds and timeout is read in milliseconds.
            __Timer.schedule(timerTask, 0, 1);
            try {
                // Ждём, пока устройство не станет готовым или не истечёт время
                while ((status.Busy || !status.Ready || !status.Drsc || !status.IsValid())) {
                    status = ReadStatusImmediate(target);
                    // The fresh status is read before the timeout check, so the test after the
                    // loop sees the latest value.
                    if (__Counter > timeout)
                        break;
                    Helper.ThreadSleep(WAIT_READY_COUNTER_INTERVAL * 10);
                    if (IsAborted()) {
                        // An abort clears the flag and the counter and returns ataUserAborted; the
                        // finally block still cancels the tick task.
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                }
                // A timeout is reported only if the last status is still not ready; a device that
                // became ready on the final read yields ataOk even past the deadline.
                if ((__Counter > timeout) && (status.Busy || !status.Ready || !status.Drsc || !status.IsValid())) {
                    return ATAResult.ataRDYTimeout;
                }
            } finally {
                // Cancelling and purging keeps the daemon timer from piling up dead tasks across
                // calls.
                timerTask.cancel();
                __Timer.purge();
            }
        }
        return ATAResult.ataOk;
    }

    public ATAController Controller() {
        return this.__Controller;
    }

    public ATADevice[] Devices() {
        return this.__Devices;
    }

    public ATADevice MasterDevice() {
        return this.__Devices[0];
    }

    public ATADevice SlaveDevice() {
        return this.__Devices[1];
    }

    public void SetMasterDevice(ATADevice master) {
        if (master == null)
            throw new IllegalArgumentException("device");
        this.__Devices[0] = master;
    }

    public void SetSlaveDevice(ATADevice slave) {
        if (slave == null)
            throw new IllegalArgumentException("device");
        this.__Devices[1] = slave;
    }

    public void AbortCurrentOperation() {
        this.__IsAborted = true;
    }

    public void CancelAbortCurrentOperation() {
        this.__IsAborted = false;
    }

    public ATADeviceLocation GetLocationBySelectionCode(byte regValue6) {
        // Bits 0-3 and 6 are masked off before comparing, so 0xB0, 0xB5 and 0xF0 map to slave
        // while 0xA0 and 0xE0 map to master. Any value with bit 7 or bit 5 clear also falls to
        // master.
        if ((regValue6 & ~0x4F) == SLAVE_SELECTION_CODE) return ATADeviceLocation.dlSlave;
        else return ATADeviceLocation.dlMaster;
    }

    public void SelectSlave() {
        WriteB(IDERegister.ir6, SLAVE_SELECTION_CODE);
    }

    public void SelectMaster() {
        WriteB(IDERegister.ir6, MASTER_SELECTION_CODE);
    }

    public boolean IsAborted() {
        return __IsAborted;
    }

    public PortCommutation Port() {
        return this.__Port;
    }

    public String getHashCode() {
        return __Devices[0].getHashCode() + " " + __Devices[1].getHashCode();
    }

    /**
     * Истина, если порт не IDE и индекс канала больше нуля.
     */
    public boolean IsTarget() {
        if (__Port == PortCommutation.IDE)
            return false;
        return __Index > 0;
    }

    public void EmulateError(byte errorMask) {
        __ErrorEmulationMask = errorMask;
    }

    public void EmulateStatus(byte statusMask) {
        __StatusEmulationMask = statusMask;
    }

    public void EmulateBusy() {
        // 0x80 is the BSY bit of the ATA status register.
        __StatusEmulationMask = (byte) 0x80;
    }

    public byte Index() {
        return __Index;
    }

    public byte GetDeviceIndex(ATADevice device) {
        // Devices are matched by identity, not equals; -1 means the device is in neither slot.
        if (device == null)
            throw new IllegalArgumentException("device");
        for (byte i = 0; i < __Devices.length; ++i)
            if (device == __Devices[i])
                return i;
        return -1;
    }

    public byte GetMappedIndex() {
        // The position of this channel in the controller's list is also found by identity, with -1
        // if the channel is absent.
        ArrayList<ATAChannel> channels = __Controller.Channels();
        for (byte i = 0; i < channels.size(); ++i) {
            if (this == channels.get(i))
                return i;
        }
        return -1;
    }

    public void UpdateDeviceInformation(ATADeviceLocation location, ATAIdentifyStatusWithData identifyDataResult) {
        ATADevice device = location.equals(ATADeviceLocation.dlMaster) ? MasterDevice() : SlaveDevice();
        // Identify data is merged only when model, serial and firmware match the stored device, so
        // data from a different drive does not overwrite it.
        if (identifyDataResult.ModelSerialFirmwareEquals(device)) {
            device.UpdateIdentifyData(identifyDataResult.DeviceInfo());
        }
    }

    public boolean WaitDeviceAttached() {
        final int TIMEOUT = 3000;

        // Polls for up to 3000 ms by Stopwatch, reading master status before each attachment
        // check. An abort ends the wait with false and, unlike WaitRDY, leaves the abort flag set.
        final Stopwatch watch = Stopwatch.createStarted();
        while(watch.elapsed(TimeUnit.MILLISECONDS) < TIMEOUT && !__IsAborted) {
            ReadStatusImmediate(ATADeviceLocation.dlMaster);
            if(IsDeviceAttached()) return true;
            Helper.ThreadSleep(WAIT_READY_COUNTER_INTERVAL * 10);
        }
        return false;
    }

    public final int UniqueIndex() {
        // Controllers get disjoint ranges: with UniqueIndexBase 2 and channel index 1 the result
        // is 2 × MAX_CHANNEL_COUNT_PER_CONTROLLER + 1, which stays unique while the index is below
        // that maximum.
        return __Controller.UniqueIndexBase() * ATAController.MAX_CHANNEL_COUNT_PER_CONTROLLER + __Index;
    }

    /**
     * Gets the GPIOIndex
     *
     * @return The GPIOIndex
     */
    public int GPIOIndex() {
        return __Index;
    }

    public void SetLastImageFile(LastImageFile lastImageFile) {
        __LastImageFile = lastImageFile;
    }

    public LastImageFile GetLastImageFile() {
        return __LastImageFile;
    }

    public void SetExtents(Object[] extents) {
        ArrayList<Extent> extentList = new ArrayList<>();
        // The first two elements are skipped. Each remaining one must be a long[] of at least
        // three values, passed in order to Extent. A 4-element input yields two extents, and fewer
        // than three elements yields an empty list.
        for (int i = 2; i < extents.length; i++) {
            long[] extent = (long[]) extents[i];
            extentList.add(new Extent(extent[0], extent[1], extent[2]));
        }
        __Extents = new ExtentList(extentList.toArray(new Extent[0]));
    }

    public ExtentList GetExtents() {
        return __Extents;
    }

    public final void ReinitializeDevices() {
        int devicesLength = __Devices.length;

        // Only the master and slave slots are reset: a one-slot array resets the master, a
        // two-slot array resets both, and any other length throws.
        if (devicesLength == 1 || devicesLength == 2)
            __Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0);
        if (devicesLength == 2)
            __Devices[1] = new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0);
        if (devicesLength > 2 || devicesLength < 1)
            throw new IllegalStateException("__Devices length == " + devicesLength);
    }
}
