/*
 * Common base for emulated disks. It gives the base disk a synthetic 512-byte identify block that
 * carries only an LBA48 flag and the sector count. Read and Write first sleep for the EmulatedInfo
 * operation time, then delegate to the subclass's ReadInternal or WriteInternal. Power, ready,
 * stop and uninstall calls get fixed answers or do nothing, so no hardware is touched.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.EmulatedType;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;
import DalmeTix.SCSI.SCSIDeviceInfo;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.FillType;
import Common.Helper;

public abstract class EmulatedDiskBase extends ATADisk implements ReadWritable {

    private SCSIDeviceInfo __DeviceInfo;
    
    private EmulatedInfo __EmulatedInfo;
    
    /**
     * Default fill pattern used by the first constructor.
     */
    public static final String ZERO_PATTERN = "00";

    public EmulatedDiskBase(ATAChannel channel, int operationTime, long sectorsCount) {
        // The identify data is built by a static method because it must be passed to the super
        // constructor before any field exists; every emulated disk sits at the master location.
        super(channel, ATADeviceLocation.dlMaster, 0, CreateIdentifyData(sectorsCount));
        
        // Default info is a custom type filled with the zero pattern, using the given operation
        // time and sector count.
        this.__EmulatedInfo = new EmulatedInfo(EmulatedType.Custom,
                operationTime,
                new long[0],
                FillType.Pattern,
                ZERO_PATTERN,
                "",
                1,
                sectorsCount);
    }

    public EmulatedDiskBase(ATAChannel channel, long sectorsCount, EmulatedInfo info) {
        super(channel, ATADeviceLocation.dlMaster, 0, CreateIdentifyData(sectorsCount));
        // Stored as given; Read, Write and GetOperationTime dereference it, so it must be non-null
        // by the first I/O.
        this.__EmulatedInfo = info;
    }

    @Override
    public void Uninstall() {
    }

    @Override
    public void Stop() {
    }

    @Override
    public void Reset() {
        // Only logs; no emulated state is cleared.
        AtolaLogger.Write("Resetting device " + this.toString());
    }

    // Sets the 48-bit addressing flag and stores the sector count in bytes 200-207
    private static final byte[] CreateIdentifyData(long sectorCount) {
        // All bytes other than the ones set below stay zero, so the block reports no other
        // capabilities.
        byte[] identifyData = new byte[512];

        final int lba48Byte = 167;
        // Byte 167 is the high byte of word 83, so bit 2 here is word 83 bit 10, the ATA flag for
        // 48-bit address support.
        identifyData[lba48Byte] |= 4;

        int shift = 0;
        // Bytes 200-207 (words 100-103) take the count little-endian; for 0x100000000 sectors,
        // byte 204 becomes 1 and the rest become 0.
        for (int i = 200; i <= 207; i++) {
            identifyData[i] = (byte) (sectorCount >> shift & 0xFF);
            shift += 8;
        }

        return identifyData;
    }

    abstract DiskResultWithData WriteInternal(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException;

    abstract CopyBuffer ReadInternal(Block block, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException;

    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException {
        // The delay comes before the write, so each call takes at least the operation time even if
        // WriteInternal fails.
        Helper.ThreadSleep(this.__EmulatedInfo.GetOperationTime());
        return WriteInternal(copyBuffer, lba, sectorCount, timeout);
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException {
        // The IO mode is not passed on; subclasses see only the block, timeout and flags.
        Helper.ThreadSleep(this.__EmulatedInfo.GetOperationTime());
        return ReadInternal(block, timeOut, useReadLong, useTwoAllocationCount);
    }

    @Override
    public void SetPower(boolean value) {
    }

    @Override
    public boolean GetPowerOnChannel() {
        // Power is always reported on, whatever SetPower was given.
        return true;
    }

    @Override
    public ATAResult WaitRDY(int millis) {
        // Ready immediately; the wait time is ignored.
        return ATAResult.ataOk;
    }

    @Override
    public void FreeAllCopyBuffers() {
    }

    public void SetSCSIDeviceInfo(SCSIDeviceInfo info)
    {
        // Only stored and returned here; this class does not read it itself.
        this.__DeviceInfo = info;
    }

    public SCSIDeviceInfo GetSCSIDeviceInfo()
    {
        return this.__DeviceInfo;
    }
    
    public int GetOperationTime()
    {
        return this.__EmulatedInfo.GetOperationTime();
    }
    
    public void SetEmulatedInfo(EmulatedInfo info)
    {
        // Replacing the info changes the delay of later Read and Write calls.
        this.__EmulatedInfo = info;
    }
    
    public EmulatedInfo GetEmulatedInfo()
    {
        return this.__EmulatedInfo;
    }
}
