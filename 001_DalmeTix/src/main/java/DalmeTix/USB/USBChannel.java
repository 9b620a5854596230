/*
 * Drives a USB-attached storage device on Linux through the SCSI channel base, while keeping an
 * emulated ATA status for callers that expect ATA semantics. WaitRDY is the gate for the other
 * steps. It waits via the base class and retries once after a SCSI host rescan. It then resolves
 * the Linux device id, caps the kernel's max_sectors at 256 and records the connected state.
 * InitializeDisk and IdentifyDevice depend on that id. They probe the device as an ATA-capable
 * USBDisk first and fall back to a SCSI USBFlash. CreateDisk later rebuilds the matching device
 * object from the stored identify result. Raw ATA register commands and direct sector I/O are not
 * supported on this channel and throw.
 */
package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.ShellHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public class USBChannel extends SCSIChannel {

    /**
     * Vendor and product ids checked by IsNvmeAdapter. Both must match: the vendor is 0x152D, and
     * the product is either of the two listed ids.
     */
    public static final int VENDOR_JMICRON = 0x152D;
    public static final int JMICRON_NVME_ADAPTER1_PRODUCT_ID = 0x0583;
    public static final int JMICRON_NVME_ADAPTER2_PRODUCT_ID = 0x0562;

    protected static final byte USB_SENSE_BUFFER_LENGTH = 18;

    /**
     * Identity and connection state set from outside through the setters, or updated by WaitRDY
     * and IsDeviceAttached.
     */
    private boolean __IsUSBHub = false;
    private byte __Lun = 0;

    //
    // For USB, we're using bus + ID.
    //
    private byte __Bus = -1;
    private final byte __OSChannelId;

    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();
    /**
     * Set by WaitRDY from the recognizer, which yields -1 when no device is found. The int default
     * is 0 until WaitRDY runs.
     */
    private int __LinuxDeviceId;
    private boolean __DeviceConnected = false;
    private long __IdProduct = 0;
    private long __IdVendor = 0;

    /**
     * Direct buffer sized to USB_SENSE_BUFFER_LENGTH (18 bytes), allocated once per channel and
     * reused for sense data.
     */
    protected final ByteBuffer __BufferForSenseData;

    public USBChannel(ATAController controller, byte osChannelId, byte channelIndex) {
        super(controller, channelIndex, PortCommutation.USB);
        __OSChannelId = osChannelId;
        __BufferForSenseData = ByteBuffer.allocateDirect(USB_SENSE_BUFFER_LENGTH);
    }

    protected ATAStatusEmulation CurrentATAStatus() {
        return __CurrentATAStatus;
    }

    protected ByteBuffer BufferForSenseData() {
        return __BufferForSenseData;
    }

    public void SetIsUSBHub(boolean value) {
        __IsUSBHub = value;
    }

    public void SetBus(byte value) {
        __Bus = value;
    }

    public void SetLun(byte value) {
        __Lun = value;
    }

    public void SetIdProduct(long idProduct) {
        __IdProduct = idProduct;
    }

    public void SetIdVendor(long idVendor) {
        __IdVendor = idVendor;
    }

    public long GetIdProduct() {
        return __IdProduct;
    }

    public long GetIdVendor() {
        return __IdVendor;
    }

    public boolean IsNvmeAdapter() {
        return __IdVendor == VENDOR_JMICRON && (__IdProduct == JMICRON_NVME_ADAPTER1_PRODUCT_ID || __IdProduct == JMICRON_NVME_ADAPTER2_PRODUCT_ID);
    }

    public byte GetBus() {
        return __Bus;
    }

    public byte GetLun() {
        return __Lun;
    }

    public byte OSChannelId() {
        return __OSChannelId;
    }

    @Override
    public USBController Controller() {
        return (USBController) __Controller;
    }

    /**
     * Returns null when no device is attached or the attached device is not a USBDevice.
     */
    public USBDevice USBDevice() {

        var device = Device();
        return device instanceof USBDevice ? (USBDevice) device : null;
    }

    /**
     * Channel initialization (identification) for USB in Linux.
     */
    public ATAIdentifyStatusWithData InitializeDisk() throws SCSIDeviceException {
        // Requires disk letters and a resolved Linux id; otherwise it throws before any probing.
        // An ATA identify is tried first. If it fails, that device is stopped and a SCSI INQUIRY
        // through USBFlash is tried. The probed device is always stopped in the finally block, so
        // this method only identifies and keeps no open device.
        ATAIdentifyStatusWithData result;

        if (__DiskLetters == null || __DiskLetters.isEmpty()) {
            throw new SCSIDeviceException("Initialization error: Device letter is empty");
        }

        if (__LinuxDeviceId == -1) {
            throw new SCSIDeviceException("Initialization error: device is not detected");
        }

        var device = (USBDevice) new USBDisk(this, __DiskLetters, __LinuxDeviceId);
        try {
            var identifyResult = device.Identify();
            if (!identifyResult.OK()) {
                device.Stop();
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
                identifyResult = device.ScsiInquiry();
            }

            if (!identifyResult.OK()) {
                throw new SCSIDeviceException("Initialization error: Identification error");
            }

            if (device instanceof USBFlash) {
                result = new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, ((USBFlash) device).DeviceInformation());
            } else {
                // A drive that reports itself as removable, or that lacks SAT-16 support, is
                // marked to be recreated later as a flash device even though the ATA identify
                // succeeded.
                var createFlashDrive = device.IsRemovableDrive() || !device.HasSat16Support();
                result = new USBATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, device.IdentifyData(), createFlashDrive, device.BridgeType());
            }
        } finally {
            device.Stop();
        }

        return result;
    }

    /**
     * Rebuilds the device object from an earlier identify result. A SCSI result yields a USBFlash
     * with the saved device information. An ATA result yields a flash or disk object according to
     * its flag, with the bridge type applied. Any other status type, or an unresolved id, returns
     * null.
     */
    public USBDevice CreateDisk(ATAIdentifyStatusWithData status) {

        if (__LinuxDeviceId == -1) {
            return null;
        }

        USBDevice device;
        if (status instanceof SCSIIdentifyStatusWithData) {
            var deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
            device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
            ((USBFlash) device).UpdateDeviceInformation(deviceInfo);
        } else if (status instanceof USBATAIdentifyStatusWithData) {
            var usbStatus = (USBATAIdentifyStatusWithData) status;
            if (usbStatus.CreateUSBFlashDrive()) {
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId, usbStatus.BridgeType());
                // The flash variant runs an INQUIRY before the identify data is attached, while a
                // USBDisk only receives the stored identify data.
                device.ScsiInquiry();
            } else {
                device = new USBDisk(this, __DiskLetters, __LinuxDeviceId, usbStatus.BridgeType());
            }
            device.UpdateIdentifyData(status.DeviceInfo());
        } else {
            return null;
        }
        return device;
    }

    /**
     * Channel reconnection for USB.
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (location == null) {
            throw new IllegalArgumentException("location");
        }

        // A zero or negative timeout becomes 20000 ms.
        if (timeout <= 0) {
            timeout = 20000;
        }

        ATAIdentifyStatusWithData result;
        var waitRes = WaitRDY(location, timeout);
        if (waitRes == ATAResult.ataOk) {
            try {
                result = InitializeDisk();
            } catch (SCSIDeviceException ex) {
                // Any initialization failure becomes a not-detected result with empty data instead
                // of an exception.
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        } else {
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        }

        // The emulated ready bit follows detection, so a later ReadStatusImmediate reports ready
        // only after a successful identify.
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);
        return result;
    }

    private void PatchMaxSectors(int maxSectors) {

        // Writes the limit into the device's sysfs max_sectors attribute through a shell echo.
        var devicePath = DQ77KBRecognizer.ScsiUSBDevicePath(this);
        String maxSectorsPath = devicePath + "/max_sectors";
        var shellCmd = String.format("echo %d > %s", maxSectors, maxSectorsPath);
        ShellHelper.RunShellCommandStdOut(shellCmd);
    }

    /**
     * Returns false if the host number cannot be found or if any exception occurs. Otherwise it
     * writes "0 0 0" to that host's scan file, which asks the kernel to rescan all channels,
     * targets and LUNs.
     */
    private boolean TryRescanHost() {

        try {
            var host = DQ77KBRecognizer.GetUsbDeviceHost(this);
            if (host == -1) {
                return false;
            }

            var rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            ShellHelper.RunShellCommandStdOut(rescan);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {

        // Status comes from the emulation, not from the device. Errors OR into __LastError while
        // __LastRealError keeps only the latest: errors 0x04 then 0x10 leave __LastError at 0x14
        // and __LastRealError at 0x10.
        final byte statusByte = __CurrentATAStatus.StatusByte();
        final byte errorByte = __CurrentATAStatus.ErrorByte();

        __LastStatus = statusByte;
        __LastError |= errorByte;  //  accumulation of all errors
        __LastRealError = errorByte; // actual last error
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {

        // A failed wait triggers one host rescan and one more full wait, so the worst case is
        // about twice millis plus the rescan time.
        var res = super.WaitRDY(location, millis);

        if (res != ATAResult.ataOk) {
            if (TryRescanHost()) {
                res = super.WaitRDY(location, millis);
            }
        }

        var device = USBDevice();
        if (res == ATAResult.ataOk) {

            // A ready device whose Linux id cannot be resolved still counts as a failure, and
            // ataRDYTimeout is returned.
            __LinuxDeviceId = DQ77KBRecognizer.GetUsbDeviceId(this);
            if (__LinuxDeviceId != -1) {
                // Caps kernel transfers at 256 sectors per request and refreshes the existing
                // device object with the new id and letters.
                PatchMaxSectors(256);
                __DeviceConnected = true;

                if (device != null) {
                    device.UpdateScsiData(__LinuxDeviceId, __DiskLetters);
                }

                return res;
            }
        }

        // Every failure path returns ataRDYTimeout, whatever result the base wait gave, and closes
        // any existing device.
        __DeviceConnected = false;
        if (device != null) {
            device.CloseDevice();
        }
        return ATAResult.ataRDYTimeout;
    }

    /**
     * Tries at most one host rescan between two attachment checks.
     */
    public boolean DeviceAttachedWithHostRescan() {

        if (!IsDeviceAttached()) {
            if (!TryRescanHost()) {
                return false;
            }

            if (!IsDeviceAttached()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean IsDeviceAttached() {

        // Calls the base WaitRDY with a zero timeout. This skips the rescan, Linux id lookup and
        // max_sectors steps of the override and only refreshes the connected flag.
        boolean result = super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;

        if (__DeviceConnected != result) {
            __DeviceConnected = result;
        }

        return result;
    }

    /**
     * The light check only asks the recognizer for disk letters, and any non-empty result counts
     * as attached.
     */
    public boolean IsDeviceAttached(boolean doLightCheck) {
        if (doLightCheck) {
            var diskLetters = DQ77KBRecognizer.GetDiskLetters(this, doLightCheck);
            return !diskLetters.isEmpty();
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

        // Resets the USB device node resolved from sysfs. If resolution fails, the path passed is
        // an empty string.
        Native.UsbReset(GetUsbPathForReset());
    }

    /**
     * Reads the device's uevent file and uses the first line beginning with DEVICE. Returns an
     * empty string if no such line exists or the file cannot be read; the IOException is logged,
     * not rethrown.
     */
    private String GetUsbPathForReset() {

        String result = "";

        String usbPathFile = DQ77KBRecognizer.GetUsbDevicePath(this) + "/uevent";

        try {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(usbPathFile)))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("DEVICE")) {
                        // DEVICE=/dev/bus/usb/001/001
                        // ->
                        // /dev/bus/usb/001/001
                        result = "/dev/bus/" + line.substring(line.indexOf("usb"));
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            AtolaLogger.Write(ex);
        }

        return result;
    }

    @Override
    public void Reset(ATADeviceLocation location) {
        // The location is ignored, and the whole USB device is reset.
        Reset();
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout) {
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
        // Asks the kernel to scan the SCSI host numbered by the stored Linux device id, using the
        // same scan write as TryRescanHost.
        String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", __LinuxDeviceId);
        ShellHelper.RunShellCommandStdOut(rescan);
    }
}
