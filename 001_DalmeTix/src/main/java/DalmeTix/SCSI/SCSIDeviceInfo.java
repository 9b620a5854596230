/*
 * Holds a storage device's identity and geometry in final fields: the model, serial and firmware
 * strings, the sector count, the logical and physical sector sizes, the raw inquiry bytes, and
 * flags for LBA48 support, an NVMe-to-USB adapter and solid-state media. The constructor checks
 * its reference arguments and stores every value, and each getter returns its field unchanged.
 */
package DalmeTix.SCSI;

import com.google.common.base.Preconditions;

public class SCSIDeviceInfo {
    final private long __SectorsCount;
    final private int __SectorSize;
    final private int __PhysicalSectorSize;
    final private byte[] __InquiryData;
    final private boolean __IsLba48Supported;
    final private boolean __IsNvmeToUsbAdapter;
    final private boolean __IsSSD;
    final private String __Model;
    final private String __Serial;
    final private String __FirmwareRevision;

    /**
     * A null model, serial, firmwareRevision or inquiryData throws NullPointerException, and the
     * numeric counts and sizes are kept without any range check.
     */
    public SCSIDeviceInfo(String model, String serial, String firmwareRevision, long availableSectorsCount,
                          int sectorSize, int physicalSectorSize, byte[] inquiryData, boolean isLba48Supported,
                          boolean isNvmeToUsbAdapter, boolean isSSD) {
        __Model = Preconditions.checkNotNull(model);
        __Serial = Preconditions.checkNotNull(serial);
        __FirmwareRevision = Preconditions.checkNotNull(firmwareRevision);
        __SectorsCount = availableSectorsCount;
        __SectorSize = sectorSize;
        __PhysicalSectorSize = physicalSectorSize;
        __InquiryData = Preconditions.checkNotNull(inquiryData);
        __IsLba48Supported = isLba48Supported;
        __IsNvmeToUsbAdapter = isNvmeToUsbAdapter;
        __IsSSD = isSSD;
    }

    public String Model() {
        return __Model;
    }

    public String Serial() {
        return __Serial;
    }

    public String FirmwareRevision() {
        return __FirmwareRevision;
    }

    public long SectorsCount() {
        return __SectorsCount;
    }

    public int SectorSize() {
        return __SectorSize;
    }

    public int PhysicalSectorSize() {
        return __PhysicalSectorSize;
    }

    /**
     * Returns the same array the constructor was given, so any writes to it are visible to every
     * later caller.
     */
    public byte[] InquiryData() {
        return __InquiryData;
    }

    public boolean IsLba48Supported() {
        return __IsLba48Supported;
    }

    public boolean IsNvmeToUsbAdapter() {
        return __IsNvmeToUsbAdapter;
    }

    public boolean IsSSD() {
        return __IsSSD;
    }
}
