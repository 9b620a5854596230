package DalmeTix.Thunderbolt;

import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.ThunderboltRecognizer;

import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Result;
import Common.ShellHelper;

/**
 * Thunderbolt channel
 */
public class ThunderboltChannel extends SCSIChannel {

    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();

    /**
     * Constructor
     *
     * @param controller controller that owns this channel
     */
    public ThunderboltChannel(ATAController controller) {
        super(controller, (byte) 0, PortCommutation.Thunderbolt);
    }

    protected ATAStatusEmulation CurrentATAStatus() {
        return __CurrentATAStatus;
    }

    /**
     * Rescan host for thunderbolt
     * @param diskLetters list of disk letters to work with for this channel
     */
    private boolean TryRescanHost(String diskLetters) {
        try {
            int host = ThunderboltRecognizer.GetHost(diskLetters);
            if (host == -1)
                return false;
            String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            ShellHelper.RunShellCommandStdOut(rescan);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Check to see if a device is attached and if not rescan host and check again.
     *
     * @param deviceLetters list of disk letters
     * @return {@code true} if device is attached or was attached.
     */
    public boolean DeviceAttachedWithHostRescan(String deviceLetters) {
        if (!IsDeviceAttached() && (!TryRescanHost(deviceLetters) || !IsDeviceAttached()))
            return false;
        return true;
    }
    @Override
    protected String GetDiskLetters() {
        String letters = ThunderboltRecognizer.GetDiskLetters();
        return letters == null ? "" : letters;
    }

    /**
     * Initialize disk
     *
     * @return Object that contains information about disk
     */
    public SCSIIdentifyStatusWithData InitializeDisk() throws SCSIDeviceException {
        if (__DiskLetters == null || __DiskLetters.isEmpty()) {
            throw new SCSIDeviceException("Initialization error: Device letter is empty");
        }
        ThunderboltDevice device = new ThunderboltDevice(this, __DiskLetters);
        try {
            // Make identification of the disk
            //
            Result identifyResult = device.ScsiInquiry();
            if (!identifyResult.OK()) {
                throw new SCSIDeviceException("Initialization error: Identification error");
            }
            return new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, device.DeviceInformation());
        } finally {
            device.Stop();
        }
    }

    /**
     * Identify disk
     *
     * @param location slave or master
     * @param timeout  operation timeout
     * @return identification information about device
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (location == null)
            throw new IllegalArgumentException("location");

        if (timeout <= 0)
            timeout = 20000;

        ATAResult waitRes = WaitRDY(location, timeout);
        ATAIdentifyStatusWithData result;
        if (waitRes == ATAResult.ataOk) {
            try {
                result = InitializeDisk();
            } catch (SCSIDeviceException ex) {
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        } else {
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        }
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);
        return result;
    }

    /**
     * Create disk object using identification information from InitializeDisk() method
     *
     * @param status identification information from InitializeDisk() method
     * @return device information about disk
     */
    public ThunderboltDevice CreateDisk(ATAIdentifyStatusWithData status) {
        if (status instanceof SCSIIdentifyStatusWithData) {
            SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
            ThunderboltDevice device = new ThunderboltDevice(this, __DiskLetters);
            device.UpdateDeviceInformation(deviceInfo);
            return device;
        }
        return null;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();

        __LastStatus = statusByte;
        __LastError |= errorByte;
        __LastRealError = errorByte;

        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public boolean IsDeviceAttached() {
        return super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }
}
