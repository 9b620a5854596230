/*
 * Presents a channel with no hardware behind it, whose single master slot holds an emulated disk.
 * Register reads return zero, register writes and ATA commands do nothing and report success, and
 * every status query answers ready, so callers written for real channels run unchanged.
 * IdentifyDevice guarantees a disk: if the slot does not hold an EmulatedDiskBase, it builds a
 * default good disk, stores it there and returns that disk's SCSI device info. CreateDisk builds a
 * disk through EmulatedDisk's factory and attaches SCSI device info derived from the emulated
 * type, sector count and model.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.EmulatedType;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Enums.FillType;

import java.util.UUID;

public class EmulatedChannel extends ATAChannel
{

    /**
     * Sector count of the default disk built on first identify, passed both to its EmulatedInfo
     * and as the disk's size.
     */
    private final long DEFAULT_SECTORS_COUNT = 500000000;

    public EmulatedChannel(ATAController controller, byte channelIndex)
    {
        super(controller, channelIndex);
        __Port = PortCommutation.Emulated;
        // Starts with a placeholder at the master location; IdentifyDevice and GetEmulatedInfo
        // test whether this slot has since been replaced by an EmulatedDiskBase.
        __Devices = new ATADevice[]
        {
            new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0)
        };
    }

    public EmulatedDiskBase CreateDisk(SCSIIdentifyStatusWithData result, EmulatedInfo emulatedInfo)
    {
        SCSIDeviceInfo info = result.SCSIDeviceInformation();
        // The firmware revision string must be exactly an EmulatedType constant name, otherwise
        // valueOf throws IllegalArgumentException; the type is written into emulatedInfo first
        // because EmulatedDisk.CreateDisk switches on it.
        emulatedInfo.SetEmulatedType(EmulatedType.valueOf(info.FirmwareRevision()));
        return CreateDisk(info.SectorsCount(), emulatedInfo, result.SCSIDeviceInformation().Model());
    }

    public EmulatedDiskBase CreateDisk(long sectorCount, EmulatedInfo emulatedInfo, final String model)
    {
        EmulatedDiskBase disk = EmulatedDisk.CreateDisk(this, emulatedInfo, sectorCount);
        // Device info uses the same type and sector count the disk was created with, then is
        // attached to that disk.
        SCSIDeviceInfo info = GetEmulatedSCSIDeviceInfo(emulatedInfo.GetEmulatedtype(), sectorCount, model);
        disk.SetSCSIDeviceInfo(info);
        return disk;
    }

    private EmulatedDiskBase CreateDefaultGoodDisk()
    {
        EmulatedInfo info = new EmulatedInfo(EmulatedType.GoodDisk, 1, new long[]
        {

        }, FillType.Pattern, EmulatedDiskBase.ZERO_PATTERN, "", 1, DEFAULT_SECTORS_COUNT);
        // A null model makes GetEmulatedSCSIDeviceInfo generate a random UUID string as the model.
        return CreateDisk(DEFAULT_SECTORS_COUNT, info, null);
    }

    private SCSIDeviceInfo GetEmulatedSCSIDeviceInfo(EmulatedType type, long sectorsCount, String model)
    {
        if (model == null)
        {
            // A random UUID gives each disk created without a model a distinct model string.
            model = UUID.randomUUID().toString();
        }
        return new SCSIDeviceInfo(model,
                "Channel " + __Index,
                type.toString(),
                sectorsCount,
                512,
                512, new byte[0], false, false, false);
    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation deviceLocation)
    {
        return ATAStatus.ReadyStatus();
    }

    @Override
    public void WriteB(IDERegister register, byte value)
    {
        ;
    }

    @Override
    public byte ReadB(IDERegister register)
    {
        return 0;
    }

    @Override
    public void WriteW(IDERegister register, short value)
    {
        ;
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation deviceLocation, int timeout)
    {
        // Creates the default disk lazily on the first identify; a disk set earlier is kept and
        // reported as is.
        if (!(__Devices[0] instanceof EmulatedDiskBase))
        {
            __Devices[0] = CreateDefaultGoodDisk();
        }
        return new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsEmulated, ((EmulatedDiskBase)__Devices[0]).GetSCSIDeviceInfo());
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize)
    {
        // No command is executed; every ATA command reports ataOk with a zero value.
        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    @Override
    public boolean IsDeviceAttached()
    {
        return true;
    }

    @Override
    public boolean IsCommandRunning()
    {
        return false;
    }

    @Override
    public void InitChannel(ATADeviceLocation deviceLocation)
    {
    }

    @Override
    public void Reset(ATADeviceLocation deviceLocation)
    {
    }

    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    @Override
    public int WriteSectorDirect(byte[] byteData)
    {
        return 0;
    }

    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation deviceLocation)
    {
        return 0;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation deviceLocation)
    {
        return ATAStatus.ReadyStatus();
    }

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation deviceLocation)
    {
        return ATAStatus.ReadyStatus();
    }

    @Override
    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] byteData, DataDirection direction, int timeout, int transferSize)
    {
        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    public int GetEmulatedHead(long lba)
    {
        // Casts without checking, so this throws ClassCastException while the slot still holds the
        // placeholder; GetEmulatedInfo below returns null in that case instead.
        return ((EmulatedDiskBase) __Devices[0]).GetEmulatedInfo().GetHead(lba);
    }

    public EmulatedInfo GetEmulatedInfo()
    {
        if (__Devices[0] instanceof EmulatedDiskBase)
        {
            return ((EmulatedDiskBase) __Devices[0]).GetEmulatedInfo();
        }
        else
        {
            return null;
        }
    }
}
