/*
 * Drives one SAS port channel. It probes the attached device and uses the sysfs vendor string to
 * decide whether the device is an ATA pass-through disk or a native SAS disk, then builds the
 * matching disk object. IdentifyDevice waits for readiness through WaitRDY and then calls
 * InitializeDisk, which opens a short-lived disk, identifies it and stops it again. CreateDisk
 * later rebuilds a long-lived disk from that saved identify result. An emulated ATA status object
 * is shared: WaitRDY flips its busy and ready flags, and ReadStatusImmediate reports them as ATA
 * status and error bytes.
 */
package DalmeTix.Sas;

import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.ExtensionRecognizer;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;

import java.io.File;
import java.io.IOException;

public class SasChannel extends SCSIChannel
{

    private static final String ATA_VENDOR_ID = "ATA";
    private static final String SAS_PORT = "/sys/class/sas_port/port-%d:%d";
    private static final String SAS_DEVICE_SUBFOLDER = "/device/end_device-%d:%d/";
    private static final String SAS_DETECT_DEVICE_SUBFOLDER = "/device/port/";
    private static final String SAS_DEVICE_PATTERN = "end_device-%d:";
    private static final String SG_PATH = "/dev/sg%s";
    /// Emulated ATA status of the device, updated while waiting for the device to become ready
    private final ATAStatusEmulation __CurrentATAStatus;

    public SasChannel(SasController controller, byte index)
    {
        super(controller, index, PortCommutation.SAS);
        __CurrentATAStatus = new ATAStatusEmulation();
    }

    /**
     * Returns true when the sysfs vendor file for host SystemId and target osDeviceId contains
     * "ATA" anywhere in its text, e.g. host 2 and device 5 read the vendor file under 2:0:5:0. A
     * missing file gives false, and so does an unreadable one, whose read error is logged as a
     * warning.
     */
    private boolean IsAtaPassThroughDisk(int osDeviceId)
    {
        SasController controller = (SasController) __Controller;
        String vendorFilePath = String.format(ExtensionRecognizer.SysFsPath("/sys/class/scsi_device/%d:0:%d:0/device/vendor"), controller.SystemId(), osDeviceId);
        File file = new File(vendorFilePath);
        if (!file.exists())
            return false;

        String text = "";
        try
        {
            text = Helper.ReadTextFile(file);
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteWarning(ex);
            return false;
        }

        return text.contains(ATA_VENDOR_ID);
    }

    /**
     * Builds a temporary disk for __Index, identifies it and returns either the ATA identify bytes
     * (pass-through case) or the SasDisk's SCSIDeviceInfo. Any identify failure becomes a
     * SCSIDeviceException. The disk letters must already be set.
     */
    public Object InitializeDisk() throws SCSIDeviceException
    {
        if (__DiskLetters == null || __DiskLetters.isEmpty())
        {
            throw new SCSIDeviceException("Initialization error: Disk letter is empty");
        }
        SCSIDisk disk = null;
        try
        {
            if (IsAtaPassThroughDisk(__Index))
            {
                ATAPassThroughDisk atpDisk = new ATAPassThroughDisk(this, __DiskLetters, __Index);
                disk = atpDisk;
                Result identifyResult = atpDisk.Identify();
                if (!identifyResult.OK())
                {
                    throw new SCSIDeviceException("Initialization error: Identification error");
                }
                return atpDisk.IdentifyData();
            }

            disk = new SasDisk(this, __DiskLetters, __Index);
            Result result = disk.ScsiInquiry();
            if (!result.OK())
            {
                throw new SCSIDeviceException("Initialization error: ScsiInquiry error");
            }
            return ((SasDisk)disk).DeviceInformation();
        }
        finally
        {
            // Runs on every path, including the throwing ones, so that only the returned data
            // outlives this call and the temporary disk is stopped.
            if (disk != null)
            {
                disk.Stop();
            }
        }
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }

        // A non-positive timeout falls back to 20000 ms.
        if (timeout <= 0)
        {
            timeout = 20000;
        }

        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;
        ATAResult waitRes = WaitRDY(location, timeout);
        // A failed wait marks the device not detected, but identification is still attempted
        // below, and its data is returned with the not-detected status.
        if (waitRes != ATAResult.ataOk)
        {
            status = ATAIdentifyStatus.idsNotDetected;
        }
        // If InitializeDisk throws, this empty array stays and is returned as ATA identify data.
        Object identifyData = new byte[0];
        try
        {
            identifyData = InitializeDisk();
        }
        catch (SCSIDeviceException ex)
        {
            status = ATAIdentifyStatus.idsNotDetected;
        }
        // The result type follows the data: a SCSIDeviceInfo gives a SCSI status object, which
        // CreateDisk needs for native SAS disks; anything else is cast to byte[].
        return identifyData instanceof SCSIDeviceInfo
                ? new SCSIIdentifyStatusWithData(status, (SCSIDeviceInfo) identifyData) :
                new ATAIdentifyStatusWithData(status, (byte[])identifyData);
    }

    /**
     * Expects the status produced by IdentifyDevice on this channel. For a native SAS disk it must
     * be a SCSIIdentifyStatusWithData, or the cast throws ClassCastException.
     */
    public ATADisk CreateDisk(ATAIdentifyStatusWithData status)
    {
        if (IsAtaPassThroughDisk(__Index))
        {
            ATAPassThroughDisk device = new ATAPassThroughDisk(this, __DiskLetters, __Index);
            device.UpdateIdentifyData(status.DeviceInfo());
            return device;
        }

        SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
        SasDisk disk = new SasDisk(this, __DiskLetters, __Index);
        disk.UpdateDeviceInfo(deviceInfo);
        return disk;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // Reads the emulated status maintained by WaitRDY instead of querying the hardware.
        final byte statusByte = __CurrentATAStatus.StatusByte();
        final byte errorByte = __CurrentATAStatus.ErrorByte();

        __LastStatus = statusByte;
        // Errors accumulate by OR in __LastError, while __LastRealError holds only the latest
        // error byte.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // Calls the base WaitRDY with zero wait directly, so this probe leaves the emulated status
        // and the cached SCSI data untouched.
        return super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        // Reports busy and not ready for the whole wait; if the wait fails, the flags stay that
        // way.
        __CurrentATAStatus.SetBusy(true);
        __CurrentATAStatus.SetReady(false);

        ATAResult res = super.WaitRDY(location, millis);
        // Refreshes the SCSI data of an existing SasDisk once the device is ready again.
        if (res == ATAResult.ataOk && Device() instanceof SasDisk)
        {
            Disk().UpdateScsiData(__Index, __DiskLetters);
        }

        if (res == ATAResult.ataOk)
        {
            __CurrentATAStatus.SetReady(true);
            __CurrentATAStatus.SetBusy(false);
        }
        return res;
    }

    @Override
    public void Reset()
    {
        // Issues a device reset through sg_reset on /dev/sd plus the disk letters, e.g. /dev/sdb
        // for letters "b".
        String command = "sg_reset -d /dev/sd" + __DiskLetters;
        ShellHelper.RunShellCommandFull(command);
    }
    
    @Override
    public boolean IsCommandRunning()
    {
        // Only a SCSIDisk can report busy; any other device, or none at all, counts as idle.
        if (!(Device() instanceof SCSIDisk))
        {
            return false;
        }
        return ((SCSIDisk)Device()).IsBusy();
    }
}
