/*
 * Handles a USB drive that answers plain SCSI commands. ScsiInquiry runs the base INQUIRY and
 * serial-number requests, then READ CAPACITY, and caches the results in a SCSIDeviceInfo.
 * UpdateDeviceInformation sets that cache from outside and also replaces the INQUIRY data. While
 * the cache is set, it answers model, serial, firmware, sector count and the LBA48 flag; until
 * then, each getter falls back to the base class. The LBA48 flag picks 16-byte or 10-byte CDBs for
 * reads and writes.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;

import Common.Result;

import com.google.common.base.Preconditions;

/**
 * USB mass storage device answering plain SCSI commands (flash drive): INQUIRY, READ CAPACITY, READ/WRITE(10/16)
 */
public class USBFlash extends USBDevice {
    /**
     * This is the largest LBA that fits the 4-byte LBA field of a 10-byte CDB.
     */
    private static final long MAX_LBA_10 = 0xFFFFFFFFL;

    /**
     * This stays null until ScsiInquiry fully succeeds or UpdateDeviceInformation is called.
     */
    private SCSIDeviceInfo __DeviceInformation;

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType) {
        super(channel, deviceLetters, linuxDeviceId, bridgeType);
    }

    public SCSIDeviceInfo DeviceInformation() {
        return __DeviceInformation;
    }

    public void UpdateDeviceInformation(SCSIDeviceInfo deviceInfo) {
        // A null argument throws NullPointerException before any state changes.
        __DeviceInformation = Preconditions.checkNotNull(deviceInfo);
        SetInquiryData(deviceInfo.InquiryData());
    }

    /**
     * INQUIRY and READ CAPACITY: model, serial, revision and size of the drive
     */
    @Override
    public Result ScsiInquiry() {
        Result result = super.ScsiInquiry();

        if (!result.OK())
            return result;

        Result capacity = ReadCapacity();

        // The failing capacity result is returned instead of the inquiry result, so the caller
        // sees which step failed; the cache keeps its previous value.
        if (!capacity.OK())
            return capacity;

        // The super getters read the fresh INQUIRY data; this class's overrides would return the
        // old cache. The READ CAPACITY sector size is passed twice. The LBA48 flag is set for more
        // than 2^32 sectors: 4294967296 sectors ends at LBA 0xFFFFFFFF and stays false, while
        // 4294967297 gives true.
        __DeviceInformation = new SCSIDeviceInfo(super.Model(), super.SerialNumber(), super.FirmwareRevision(),
                capacity.Number(), capacity.IntegerSubresult(), capacity.IntegerSubresult(), __InquiryData,
                capacity.Number() > MAX_LBA_10 + 1, Channel().IsNvmeAdapter(), false);
        // On full success the INQUIRY result is returned, not the capacity result.
        return result;
    }

    @Override
    public String Model() {
        return __DeviceInformation == null ? super.Model() : __DeviceInformation.Model();
    }

    @Override
    public String SerialNumber() {
        return __DeviceInformation == null ? super.SerialNumber() : __DeviceInformation.Serial();
    }

    @Override
    public String FirmwareRevision() {
        return __DeviceInformation == null ? super.FirmwareRevision() : __DeviceInformation.FirmwareRevision();
    }

    @Override
    public long SectorCount() {
        return __DeviceInformation == null ? super.SectorCount() : __DeviceInformation.SectorsCount();
    }

    @Override
    public boolean LBA48Supported() {
        return __DeviceInformation == null ? super.LBA48Supported() : __DeviceInformation.IsLba48Supported();
    }

    @Override
    protected byte[] CreateCommandBlockForReading(long lba, int sectorsCount) {
        // When LBA48 is supported, the 16-byte CDB with an 8-byte LBA is used; otherwise the
        // 10-byte CDB with a 4-byte LBA.
        return LBA48Supported()
                ? SCSIDisk.CreateScsi16CommandBlock(SCSICommands.READ_16, lba, sectorsCount)
                : SCSIDisk.CreateScsi10CommandBlock(SCSICommands.READ_10, lba, sectorsCount);
    }

    @Override
    protected byte[] CreateCommandBlockForWriting(long lba, int sectorsCount) {
        // Writes follow the same rule as reads, so both address the same range.
        return LBA48Supported()
                ? SCSIDisk.CreateScsi16CommandBlock(SCSICommands.WRITE_16, lba, sectorsCount)
                : SCSIDisk.CreateScsi10CommandBlock(SCSICommands.WRITE_10, lba, sectorsCount);
    }
}
