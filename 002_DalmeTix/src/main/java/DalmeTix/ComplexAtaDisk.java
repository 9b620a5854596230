/*
 * Wraps another ATA disk and forwards nearly all state queries, device control and raw sector I/O
 * to it. The four sector read and write entry points call the underlying disk's own
 * ReadSectors/WriteSectors. During each call this wrapper is installed as that disk's read/write
 * command factory, and the previous factory is restored afterwards. Those swaps are serialized by
 * a lock private to this wrapper instance. Identity values such as channel, location, OS device id
 * and identify data are read live from the underlying disk rather than from what the superclass
 * received at construction.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Базовый класс для дисков, которые сами не осуществляют дисковые операции, а просто оборачивают другой диск.
 * Здесь описан базовый класс для всех дисков, которые не используют интерфейс IO доступа к диску напрямую.
 */
public abstract class ComplexAtaDisk extends ATADisk implements IComplexDisk {

    /**
     * Базовый диск для операций ввода / вывода.
     */
    protected final ATADisk __UnderlyingDisk;
    /**
     * Блокировка на время подмены фабрики команд базового диска.
     */
    private final Object __CommandFactoryChangeLock = new Object();

    /**
     * Seeds the superclass with the underlying disk's channel, location, OS device id and identify
     * data, read once here. The getters below are overridden to re-read the underlying disk, so
     * later changes there are what callers see. underlyingDisk must be non-null, because its
     * methods are called before the field is assigned.
     */
    public ComplexAtaDisk(ATADisk underlyingDisk) throws ATADeviceException, IOException {
        super(underlyingDisk.Channel(), underlyingDisk.Location(), underlyingDisk.OSDeviceId(),
            underlyingDisk.IdentifyData(), false);
        __UnderlyingDisk = underlyingDisk;
    }

    @Override
    public ATADisk GetUnderlyingDisk() {
        return __UnderlyingDisk;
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
    public ATAResultWithData ReadNativeMaxAddressExt() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResult MakeBadSCT(long lba, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadLong(long lba, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount)
        throws ATADeviceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void SetPower(boolean value) {
        __UnderlyingDisk.SetPower(value);
    }

    /**
     * The base versions pass every argument straight to the underlying disk. They are not final,
     * so a subclass may override them to change how raw transfers are done while this wrapper is
     * the active command factory.
     */
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceHandle, boolean lba48Supported, long lba, int lbCount) {
        return __UnderlyingDisk.DoWriteSectors(buffer, deviceHandle, lba48Supported, lba, lbCount);
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceHandle, boolean lba48Supported, boolean useDMA, long lba,
        int blocksCount, int timeout) {
        return __UnderlyingDisk.DoReadSectors(buffer, deviceHandle, lba48Supported, useDMA, lba, blocksCount, timeout);
    }

    @Override
    public CopyBuffer ReadSectors(int allocationCount, long lba, int lbCount, IOMode mode, int timeout,
        boolean useReadLong) throws ATADeviceException {
        // Holding the lock across save, swap, call and restore stops two threads using this
        // wrapper from interleaving. Otherwise thread A could save the original factory and
        // install this wrapper, then thread B would save "this" as the previous factory. A would
        // restore the original, and B would then put this wrapper back for good.
        synchronized (__CommandFactoryChangeLock) {
            // Saved so the underlying disk gets back whatever factory it had before, not a fixed
            // default.
            IReadWriteCommandFactory factory = __UnderlyingDisk.GetCommandFactory();
            try {
                // Makes this wrapper the underlying disk's command factory only for the duration
                // of the delegated call.
                __UnderlyingDisk.SetCommandFactory(this);

                return __UnderlyingDisk.ReadSectors(allocationCount, lba, lbCount, mode, timeout, useReadLong);
            } finally {
                // Runs on normal return and on ATADeviceException or any runtime exception, so the
                // underlying disk is not left bound to this wrapper after the call.
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public CopyBuffer ReadSectors(long lba, int lbCount, IOMode mode, int timeout) throws ATADeviceException {
        // Same save, swap and restore sequence as the overload above, for the variant without an
        // allocation count or read-long flag.
        synchronized (__CommandFactoryChangeLock) {
            IReadWriteCommandFactory factory = __UnderlyingDisk.GetCommandFactory();
            try {
                __UnderlyingDisk.SetCommandFactory(this);

                return __UnderlyingDisk.ReadSectors(lba, lbCount, mode, timeout);
            } finally {
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }
    }

    @Override
    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long lba, int lbCount, int timeout)
        throws ATADeviceException {
        // Writes use the identical sequence under the same lock as reads, so a read and a write
        // issued through this wrapper never overlap their factory swaps.
        synchronized (__CommandFactoryChangeLock) {
            IReadWriteCommandFactory factory = __UnderlyingDisk.GetCommandFactory();
            try {
                __UnderlyingDisk.SetCommandFactory(this);

                return __UnderlyingDisk.WriteSectors(copyBuffer, lba, lbCount, timeout);
            } finally {
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }
    }

    @Override
    public DiskResultWithData WriteSectors(byte[] byteData, long lba, int lbCount) throws ATADeviceException {
        // Byte-array variant; the caller's array reference is passed straight to the underlying
        // disk's WriteSectors.
        synchronized (__CommandFactoryChangeLock) {
            IReadWriteCommandFactory factory = __UnderlyingDisk.GetCommandFactory();
            try {
                __UnderlyingDisk.SetCommandFactory(this);

                return __UnderlyingDisk.WriteSectors(byteData, lba, lbCount);
            } finally {
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }
    }

    /**
     * Opening, closing, uninstalling, stopping and abort handling all act on the underlying disk,
     * so state changed through this wrapper is the same state the underlying disk reports when
     * used directly.
     */
    @Override
    public int OpenDevice(boolean allowRead, boolean allowWrite) {
        return __UnderlyingDisk.OpenDevice(allowRead, allowWrite);
    }

    @Override
    public void Close(int handle) {
        __UnderlyingDisk.Close(handle);
    }

    @Override
    public void Uninstall() {
        __UnderlyingDisk.Uninstall();
    }

    @Override
    public void AbortCurrentOperation() {
        __UnderlyingDisk.AbortCurrentOperation();
    }

    @Override
    public void FreeAllCopyBuffers() {
        __UnderlyingDisk.FreeAllCopyBuffers();
    }

    /**
     * Last read/write results are kept only on the underlying disk, so a result set through this
     * wrapper replaces the one the underlying disk returns, and the reverse.
     */
    @Override
    public DiskResultWithData LastWriteResult() {
        return __UnderlyingDisk.LastWriteResult();
    }

    @Override
    public DiskResultWithData LastReadResult() {
        return __UnderlyingDisk.LastReadResult();
    }

    @Override
    public void SetLastWriteResult(DiskResult value) {
        __UnderlyingDisk.SetLastWriteResult(value);
    }

    @Override
    public void SetLastReadResult(DiskResult value) {
        __UnderlyingDisk.SetLastReadResult(value);
    }
    
    /**
     * The unreadable-sector pattern and the decision whether such sectors get written are both
     * held by the underlying disk.
     */
    @Override
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
        __UnderlyingDisk.ChangeDiskToDiskCopyUnreadablePattern(pattern);
    }

    @Override
    public boolean MustUnreadableSectorsBeWritten() {
        return __UnderlyingDisk.MustUnreadableSectorsBeWritten();
    }

    /**
     * Model, firmware, serial and the geometry and feature values that follow are all answered by
     * the underlying disk; this wrapper keeps no copies of its own.
     */
    @Override
    public String ToModelString() {
        return __UnderlyingDisk.ToModelString();
    }

    @Override
    public String FirmwareRevision() {
        return __UnderlyingDisk.FirmwareRevision();
    }

    @Override
    public String Model() {
        return __UnderlyingDisk.Model();
    }

    @Override
    public String SerialNumber() {
        return __UnderlyingDisk.SerialNumber();
    }

    @Override
    public boolean GetPowerOnChannel() {
        return __UnderlyingDisk.GetPowerOnChannel();
    }

    @Override
    public void Stop() {
        __UnderlyingDisk.Stop();
    }

    @Override
    public void SetWritingMode(boolean mode) {
        __UnderlyingDisk.SetWritingMode(mode);
    }

    @Override
    public int DeviceHandle() {
        return __UnderlyingDisk.DeviceHandle();
    }

    @Override
    public boolean IsLocked() {
        return __UnderlyingDisk.IsLocked();
    }

    /**
     * Returns the underlying disk's lock object instead of one of its own, so the wrapper and the
     * underlying disk hand out one shared command lock.
     */
    @Override
    public Object ChannelCommandLock() {
        return __UnderlyingDisk.ChannelCommandLock();
    }

    @Override
    public short CommandSet83() {
        return __UnderlyingDisk.CommandSet83();
    }

    @Override
    public short UltraDMA() {
        return __UnderlyingDisk.UltraDMA();
    }

    @Override
    public short SectorsPerTrackCount() {
        return __UnderlyingDisk.SectorsPerTrackCount();
    }

    @Override
    public short HeadCount() {
        return __UnderlyingDisk.HeadCount();
    }

    @Override
    public short CylinderCount() {
        return __UnderlyingDisk.CylinderCount();
    }

    @Override
    public boolean SCTSupported() {
        return __UnderlyingDisk.SCTSupported();
    }

    @Override
    public boolean LBA48Supported() {
        return __UnderlyingDisk.LBA48Supported();
    }

    @Override
    public void CancelAbortCurrentOperation() {
        __UnderlyingDisk.CancelAbortCurrentOperation();
    }

    @Override
    public boolean IsAborted() {
        return __UnderlyingDisk.IsAborted();
    }

    @Override
    public ATAResult WaitRDY(int timeout) {
        return __UnderlyingDisk.WaitRDY(timeout);
    }

    @Override
    public ATAStatus ReadStatus() {
        return __UnderlyingDisk.ReadStatus();
    }

    @Override
    public ATAStatus ReadStatusImmediate() {
        return __UnderlyingDisk.ReadStatusImmediate();
    }

    /**
     * This getter and the three after it read from the underlying disk instead of returning what
     * the superclass kept from construction.
     */
    @Override
    public int OSDeviceId()  {
        return __UnderlyingDisk.OSDeviceId();
    }

    @Override
    public byte[] IdentifyData() {
        return __UnderlyingDisk.IdentifyData();
    }

    @Override
    public ATAChannel Channel() {
        return __UnderlyingDisk.Channel();
    }

    @Override
    public ATADeviceLocation Location() {
        return __UnderlyingDisk.Location();
    }

    @Override
    public boolean IsTarget() {
        return __UnderlyingDisk.IsTarget();
    }

    /**
     * Forwarded rather than stored locally, and IdentifyData above reads from the same disk, so
     * the new data is visible through both the wrapper and the underlying disk.
     */
    @Override
    public void UpdateIdentifyData(byte[] identifyData) {
        __UnderlyingDisk.UpdateIdentifyData(identifyData);
    }

    @Override
    public boolean IsBusy() {
        return __UnderlyingDisk.IsBusy();
    }
}
