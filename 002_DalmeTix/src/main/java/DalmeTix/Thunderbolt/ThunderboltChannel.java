/*
 * Drives one Thunderbolt-attached disk as a SCSI channel whose ATA status is emulated rather than
 * read from hardware. IdentifyDevice first waits for readiness. It then has InitializeDisk run a
 * SCSI inquiry on a short-lived device built from the channel's disk letters, and stores the
 * outcome in the emulated status. CreateDisk turns a successful result into a lasting device, and
 * ReadStatusImmediate reports the emulated bytes. When no device is seen,
 * DeviceAttachedWithHostRescan can ask the kernel to rescan the host behind the letters and check
 * again.
 */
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

public class ThunderboltChannel extends SCSIChannel
{
    /**
     * Shared state: IdentifyDevice sets its ready flag, and ReadStatusImmediate reads its status
     * and error bytes.
     */
    private final ATAStatusEmulation __CurrentATAStatus;

    public ThunderboltChannel(ATAController controller)
    {
        super(controller, (byte) 0, PortCommutation.Thunderbolt);
        __CurrentATAStatus = new ATAStatusEmulation();
    }

    protected ATAStatusEmulation CurrentATAStatus()
    {
        return __CurrentATAStatus;
    }

    /**
     * Writes "0 0 0" to the sysfs scan file of the host found for the letters. It returns false if
     * no host is found (-1) or anything throws, and true once the command has run, whatever it
     * printed.
     */
    private boolean TryRescanHost(String diskLetters)
    {
        try
        {
            final int host = ThunderboltRecognizer.GetHost(diskLetters);
            if (host == -1) { return false;}

            final String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            ShellHelper.RunShellCommandStdOut(rescan);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    public boolean DeviceAttachedWithHostRescan(String deviceLetters)
    {
        // Rescans only when the first check fails, then checks once more.
        if (IsDeviceAttached() || (TryRescanHost(deviceLetters) && IsDeviceAttached())) {return true;}
        return false;
    }

    @Override
    protected String GetDiskLetters()
    {
        final String letters = ThunderboltRecognizer.GetDiskLetters();
        // A null from the recognizer becomes an empty string and skips the test-unit-ready call.
        if (letters == null) {return "";}

        NativeTestUnitReady(letters);
        return letters;
    }

    public SCSIIdentifyStatusWithData InitializeDisk() throws SCSIDeviceException
    {
        // Requires the inherited disk letters to be set and non-empty.
        if (__DiskLetters == null || __DiskLetters.isEmpty())
        {
            throw new SCSIDeviceException("Initialization error: Device letter is empty");
        }

        ThunderboltDevice device = new ThunderboltDevice(this, __DiskLetters);
        try
        {
            final Result identifyResult = device.ScsiInquiry();
            if (!identifyResult.OK())
            {
                throw new SCSIDeviceException("Initialization error: Identification error");
            }
            return new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, device.DeviceInformation());
        }
        finally
        {
            // The probe device is stopped on success and failure alike. CreateDisk later builds a
            // fresh device from the returned information.
            device.Stop();
        }
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null) {throw new IllegalArgumentException("location");}
        // A zero or negative timeout falls back to 20000.
        if (timeout <= 0) { timeout = 20000;}

        final ATAResult waitRes = WaitRDY(location, timeout);

        ATAIdentifyStatusWithData result;
        if (waitRes == ATAResult.ataOk)
            try
            {
                result = InitializeDisk();
            }
            catch (SCSIDeviceException ex)
            {
                // A failed inquiry and a failed wait both give a plain status with empty data, for
                // which CreateDisk returns null.
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        else
        {
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        }

        // Later ReadStatusImmediate calls report ready only if this identification detected the
        // disk.
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);
        return result;
    }

    public ThunderboltDevice CreateDisk(ATAIdentifyStatusWithData status)
    {
        // Only the SCSI subtype, which InitializeDisk returns on success, carries device
        // information. Any other status gives null.
        if (status instanceof SCSIIdentifyStatusWithData)
        {
            final SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
            ThunderboltDevice device = new ThunderboltDevice(this, __DiskLetters);
            device.UpdateDeviceInformation(deviceInfo);
            device.SetReadingType();
            return device;
        }
        return null;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        final byte statusByte = __CurrentATAStatus.StatusByte();
        final byte errorByte = __CurrentATAStatus.ErrorByte();
        __LastStatus = statusByte;
        // Errors accumulate by OR, while __LastRealError keeps only the latest. Starting from 0,
        // error bytes 0x04 then 0x10 leave __LastError at 0x14 and __LastRealError at 0x10.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // Checks master readiness through the base WaitRDY with a zero timeout.
        return super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }
}
