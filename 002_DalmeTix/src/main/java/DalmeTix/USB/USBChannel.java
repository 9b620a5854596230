/*
 * Drives a USB-bridged disk on Linux as a SCSI channel, emulating the ATA status in an
 * ATAStatusEmulation instead of reading hardware registers. WaitRDY must succeed first: it waits
 * on the parent class, retries once after a SCSI host rescan, and stores the Linux device id that
 * InitializeDisk and CreateDisk check. IdentifyDevice then probes with a throwaway USBDisk, falls
 * back to a USBFlash on failure, and records readiness in the emulated status. CreateDisk turns
 * that identify result into the lasting device object. Raw register-level ATA commands and direct
 * sector access throw.
 */
package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Result;
import Common.ShellHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

/**
 * ATA channel for USB controller
 */
public class USBChannel extends SCSIChannel {

    public static final int VENDOR_JMICRON = 0x152D;
    public static final int JMICRON_NVME_ADAPTER1_PRODUCT_ID = 0x0583;
    public static final int JMICRON_NVME_ADAPTER2_PRODUCT_ID = 0x0562;

    /**
     * Size of the direct sense buffer, which the constructor allocates once per channel and
     * subclasses reach through BufferForSenseData.
     */
    protected static final byte USB_SENSE_BUFFER_LENGTH = 18;

    private boolean __IsUSBHub = false;
    private byte __Lun = 0;
    /**
     * Starts at -1 until SetBus is called.
     */
    private byte __Bus = -1;
    private final byte __OSChannelId;
    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();

    /**
     * WaitRDY sets this from DQ77KBRecognizer, and -1 means the lookup failed. Before the first
     * WaitRDY it holds 0, so the -1 checks in InitializeDisk and CreateDisk only reflect a lookup
     * that has already run.
     */
    private int __LinuxDeviceId;
    /**
     * Holds attachment as last seen by WaitRDY or IsDeviceAttached; SetDeviceConnected can also
     * set it directly.
     */
    private boolean __DeviceConnected = false;
    private long __IdProduct = 0;
    private long __IdVendor = 0;

    protected ATAStatusEmulation CurrentATAStatus() {
        return __CurrentATAStatus;
    }

    protected ByteBuffer BufferForSenseData() {
        return __BufferForSenseData;
    }

    protected final ByteBuffer __BufferForSenseData;

    public USBChannel(ATAController controller, byte osChannelId, byte channelIndex) {
        super(controller, channelIndex, PortCommutation.USB);
        this.__OSChannelId = osChannelId;
        __BufferForSenseData = ByteBuffer.allocateDirect(USB_SENSE_BUFFER_LENGTH);
    }

    public void SetIsUSBHub(boolean value) {
        this.__IsUSBHub = value;
    }

    public void SetBus(byte value) {
        this.__Bus = value;
    }

    public void SetLun(byte value) {
        this.__Lun = value;
    }

    public void SetIdProduct(long idProduct) {
        __IdProduct = idProduct;
    }

    public void SetIdVendor(long idVendor) {
        __IdVendor = idVendor;
    }

    public long GetIdProduct() {
        return this.__IdProduct;
    }

    public long GetIdVendor() {
        return this.__IdVendor;
    }

    /**
     * True only when the JMicron vendor id is paired with one of the two listed product ids. Both
     * ids start at 0, so they must be set first through SetIdVendor and SetIdProduct.
     */
    public boolean IsNvmeAdapter() {
        return __IdVendor == VENDOR_JMICRON
                && (__IdProduct == JMICRON_NVME_ADAPTER1_PRODUCT_ID || __IdProduct == JMICRON_NVME_ADAPTER2_PRODUCT_ID);
    }

    public byte GetBus() {
        return this.__Bus;
    }

    public byte GetLun() {
        return this.__Lun;
    }

    public byte OSChannelId() {
        return this.__OSChannelId;
    }

    @Override
    public USBController Controller() {
        return (USBController) __Controller;
    }

    /**
     * Returns null when no device is set or the device is not a USBDevice, which is why WaitRDY
     * checks before use.
     */
    public USBDevice USBDevice() {
        ATADevice device = Device();
        if (device instanceof USBDevice) {
            return (USBDevice) device;
        }
        return null;
    }

    /**
     * Preconditions are checked in this order: disk letters present, a detected Linux device id,
     * and not a hub. Each failure throws SCSIDeviceException. The device built here is only a
     * probe and is stopped in the finally block however the method exits.
     */
    public ATAIdentifyStatusWithData InitializeDisk() throws SCSIDeviceException {
        if (__DiskLetters == null || __DiskLetters.isEmpty()) {
            throw new SCSIDeviceException("Initialization error: Device letter is empty");
        }
        if (__LinuxDeviceId == -1) {
            throw new SCSIDeviceException("Initialization error: device is not detected");
        }
        if (__IsUSBHub) {
            throw new SCSIDeviceException("Initialization error: device is USB hub");
        }
        USBDevice device = new USBDisk(this, __DiskLetters, __LinuxDeviceId);
        try {
            // A failed ATA identify leads to a second attempt as a flash device: the USBDisk is
            // stopped first, then a USBFlash is probed with a SCSI inquiry.
            Result identifyResult = device.Identify();
            if (!identifyResult.OK()) {
                device.Stop();
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
                identifyResult = device.ScsiInquiry();
            }

            if (!identifyResult.OK()) {
                throw new SCSIDeviceException("Initialization error: Identification error");
            }

            ATAIdentifyStatusWithData result;
            if (device instanceof USBFlash) {
                result = new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, ((USBFlash) device).DeviceInformation());
            } else {
                // A bridged disk is still flagged to become a flash drive if it reports itself
                // removable or lacks SAT-16 support; CreateDisk reads this flag.
                boolean createFlashDrive = device.IsRemovableDrive() || !device.HasSat16Support();
                result = new USBATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, device.IdentifyData(), createFlashDrive, device.BridgeType());
            }
            return result;
        } finally {
            device.Stop();
        }
    }

    /**
     * SCSI results always become a USBFlash holding the inquiry data. ATA results become a
     * USBFlash or a USBDisk according to the stored flag and keep the bridge type. Returns null
     * when the device id is -1 or the status is of neither subtype.
     */
    public USBDevice CreateDisk(ATAIdentifyStatusWithData status) {
        if (__LinuxDeviceId == -1) {
            return null;
        }

        if (status instanceof SCSIIdentifyStatusWithData) {
            SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
            USBFlash flash = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
            flash.UpdateDeviceInformation(deviceInfo);
            return flash;
        }
        if (status instanceof USBATAIdentifyStatusWithData) {
            USBATAIdentifyStatusWithData usbStatus = (USBATAIdentifyStatusWithData) status;
            USBDevice device;
            if (usbStatus.CreateUSBFlashDrive()) {
                //we can't determine USB flash drive on "Identify", so we check it by simple "ScsiInquiry()" which must supports
                //all USB flash drives
                 device = new USBFlash(this, __DiskLetters, __LinuxDeviceId, usbStatus.BridgeType());
                device.ScsiInquiry();
            } else {
                device = new USBDisk(this, __DiskLetters, __LinuxDeviceId, usbStatus.BridgeType());
            }
            // Both branches copy the identify data, so a flash device built from an ATA result
            // still carries it.
            device.UpdateIdentifyData(status.DeviceInfo());
            return device;
        }
        return null;
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (location == null) {
            throw new IllegalArgumentException("location");
        }
        if (timeout <= 0) {
            timeout = 20000;
        }

        ATAIdentifyStatusWithData result;
        ATAResult waitRes = WaitRDY(location, timeout);
        if (waitRes == ATAResult.ataOk) {
            try {
                result = InitializeDisk();
            } catch (SCSIDeviceException ex) {
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        } else {
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        }
        // Keeps the emulated status in step; ReadStatusImmediate later reports it without touching
        // the device.
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);
        return result;
    }

    /**
     * Writes the limit through a shell echo into the max_sectors file under the device's SCSI
     * sysfs path; the shell output is discarded.
     */
    private void PatchMaxSectors(int maxSectors) {
        String devicePath = DQ77KBRecognizer.ScsiUSBDevicePath(this);
        ShellHelper.RunShellCommandStdOut(String.format("echo %d > %s", maxSectors, devicePath + "/max_sectors"));
    }

    /**
     * Returns true when the scan request was written, not when a device appeared. A missing host
     * (-1) or any exception gives false. Writing 0 0 0 to the scan file asks Linux to scan channel
     * 0, target 0, LUN 0 on that host.
     */
    private boolean TryRescanHost() {
        try {
            int host = DQ77KBRecognizer.GetUsbDeviceHost(this);
            if (host == -1) {
                return false;
            }

            String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            ShellHelper.RunShellCommandStdOut(rescan);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        // __LastError accumulates by OR across calls while __LastRealError holds only the latest
        // error byte, so a past error bit stays in the returned status until __LastError is
        // cleared elsewhere.
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();
        __LastStatus = statusByte;
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        ATAResult res = super.WaitRDY(location, millis);
        if (res != ATAResult.ataOk && TryRescanHost()) {
            res = super.WaitRDY(location, millis);
        }

        USBDevice device = USBDevice();
        if (res == ATAResult.ataOk) {
            __LinuxDeviceId = DQ77KBRecognizer.GetUsbDeviceId(this);
            if (__LinuxDeviceId != -1) {
                //Set max_sectors of the USB device to 256
                PatchMaxSectors(256);

                __DeviceConnected = true;
                if (device != null) {
                    device.UpdateScsiData(__LinuxDeviceId, __DiskLetters);
                }
                return res;
            }
        }

        __DeviceConnected = false;
        if (device != null) {
            device.CloseDevice();
        }
        return ATAResult.ataRDYTimeout;
    }

    /**
     * Rescans only when the first check fails, and checks again only if the rescan request was
     * written.
     */
    public boolean DeviceAttachedWithHostRescan() {
        if (IsDeviceAttached())
            return true;

        return TryRescanHost() && IsDeviceAttached();
    }

    @Override
    public boolean IsDeviceAttached() {
        // A zero timeout makes this a single poll. It calls the parent's WaitRDY directly, so no
        // rescan, device id lookup or device close happens here.
        boolean result = super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
        if (__DeviceConnected != result) {
            __DeviceConnected = result;
        }
        return result;
    }

    /**
     * Checks if a device is attached to the channel
     *
     * @param doLightCheck If true, the presence of disk letters is checked,
     *                     else IsDeviceAttached() is used
     * @return true if a device is attached to the channel
     */
    public boolean IsDeviceAttached(boolean doLightCheck) {
        if (doLightCheck) {
            // The light check only asks whether any disk letter is currently found and leaves the
            // connection flag unchanged.
            return !DQ77KBRecognizer.GetDiskLetters(this, doLightCheck).isEmpty();
        }
        return IsDeviceAttached();
    }

    public boolean DeviceConnected() {
        return __DeviceConnected;
    }

    public void SetDeviceConnected(boolean value) {
        __DeviceConnected = value;
    }

    @Override
    public void Reset() {
        // Resets the whole USB device. The path is empty when the uevent file can't be read or has
        // no DEVICE line.
        Native.UsbReset(GetUsbPathForReset());
    }

    /**
     * Keeps the first uevent line starting with DEVICE and takes everything from its first "usb"
     * onward. For example, DEVICE=/proc/bus/usb/001/004 yields /dev/bus/usb/001/004. Read errors
     * are logged and produce an empty string.
     */
    private String GetUsbPathForReset() {
        String result = "";
        String usbPathFile = DQ77KBRecognizer.GetUsbDevicePath(this) + "/" + "uevent";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(usbPathFile)))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("DEVICE")) {
                    result = "/dev/bus/" + line.substring(line.indexOf("usb"));
                    break;
                }
            }
        } catch (IOException ex) {
            AtolaLogger.Write(ex);
        }
        return result;
    }

    @Override
    public void Reset(ATADeviceLocation location) {
        // The location is ignored; every location resets the same USB device.
        Reset();
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction,
                                               int rdyTimeout, int transferSize) {
        // This raw ATA entry point, and each of the direct-sector ones below, throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data,
                                                                      DataDirection direction, int rdyTimeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int WriteSectorDirect(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ReadSectorDirect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void RegisterInLinux() {
        // Puts __LinuxDeviceId into the scsi_host number slot, so the call depends on WaitRDY
        // having set that field.
        String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", __LinuxDeviceId);
        ShellHelper.RunShellCommandStdOut(rescan);
    }
}
