/*
 * Finds a SAS controller by looking in sysfs scsi_device for an entry ending in :0:127:0, takes
 * its host number as the controller id and gives it one channel. The static helpers map a channel
 * to host:0:index:0 under scsi_device to read the sd letters and sector count of the attached
 * disk. All sysfs paths go through ExtensionRecognizer.SysFsPath.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.Sas.SasChannel;
import DalmeTix.Sas.SasController;
import DalmeTix.Sas.SasDisk;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;

public class SasDeviceRecognizer implements IRecognizer
{
	public static final String PHY_PATH = "/sys/class/sas_phy";
	public static final String PHY_PATTERN = "phy-%d:";

	public static final String END_DEVICE_PATH = "/sys/class/sas_device/end_device-%d:%d/device";
	public static final String END_DEVICE_TARGET = "target%d:0:";

    private static final String SCSI_HOST_PATH = "/sys/class/scsi_host";
    private static final String SAS_HOST_PATH = "/sys/class/sas_host";
    private static final String SCSI_DEVICE_FOLDER = "/sys/class/scsi_device";
    private static final String SCSI_DEVICE_PATH = SCSI_DEVICE_FOLDER + "/%d:0:%d:0"; // host:0:port:0
    private static final String MV94_CONTROLLER_DEVICE_FILTER = ":0:127:0";
    
    /**
     * Each call appends a new channel to the controller's list.
     */
    private void CreateSasChannel(SasController controller, byte portNumber)
    {
        SasChannel channel = new SasChannel(controller, portNumber);
        controller.Channels().add(channel);
    }

    /**
     * Logs the reason and returns null when the folder is missing, is not a directory, or has no
     * matching entry; only the first matching entry is used.
     */
    private SasController CreateMv94SasController()
    {
        //Example: /sys/class/scsi_device/4:0:127:0
        String errMessage = null;
        SasController result = null;

        File deviceDir = new File(ExtensionRecognizer.SysFsPath(SCSI_DEVICE_FOLDER));

        if(!deviceDir.exists())
            errMessage = "Path doesn't exist: " + SCSI_DEVICE_FOLDER;
        else if(!deviceDir.isDirectory())
            errMessage = "Path is not a directory: " + SCSI_DEVICE_FOLDER;

        else
        {
            String[] hostFiles = Helper.GetFiles(deviceDir, MV94_CONTROLLER_DEVICE_FILTER);

            if(hostFiles != null && hostFiles.length != 0)
            {
                String controllerFile = hostFiles[0];
                // The filter holds no regex metacharacters, so replaceAll removes it literally:
                // 4:0:127:0 becomes 4, the host id.
                int hostId = new Integer(controllerFile.replaceAll(MV94_CONTROLLER_DEVICE_FILTER, ""));
                result = new SasController(hostId);
                CreateSasChannel(result, (byte)0);
            }
            else
                errMessage = "Controller device file is not found at: " + SCSI_DEVICE_FOLDER;
        }

        if(errMessage != null)
        {
            AtolaLogger.Write(errMessage);
            return null;
        }

        return result;
    }

	@Override
    public ATAController[] FindDrives()
    {
        // Returns null rather than an empty array when no controller is found, so callers must
        // check for null.
        final SasController controller = CreateMv94SasController();
        if(controller == null)
            return null;

        return new ATAController[] { controller };
	}

    public static File GetScsiBlockDeviceFolder(SasChannel channel)
    {
        SasController controller = (SasController) channel.Controller();

        // With controller id 4 and channel index 0 this is .../scsi_device/4:0:0:0; null is
        // returned if that folder or its device/block subfolder is missing.
        final String devicePath = String.format(ExtensionRecognizer.SysFsPath(SCSI_DEVICE_PATH), controller.SystemId(), channel.Index());
        File deviceFolder = new File(devicePath);

        if(!deviceFolder.exists())
            return null;

        File result = new File(deviceFolder.getAbsolutePath() + "/device/block");
        if(!result.exists())
            return null;

        return result;
    }

    public static String GetDiskLetters(SasChannel channel)
    {
        File diskFolder = GetScsiBlockDeviceFolder(channel);
        if(diskFolder == null)
            return "";

        // For an entry "sdc" this returns "c", and an empty string when the folder, the entry or
        // the sd prefix is missing.
        final String sdName = Helper.GetFirstFile(diskFolder, "sd");
        if (sdName == null || !sdName.startsWith("sd"))
            return "";

        return sdName.substring(2);
    }
	
    /**
     * Reads block/sd<letters>/size, which sysfs reports in 512-byte sectors. A missing folder or
     * file gives -1; an IOException is logged as a warning and a bad number as an error, and both
     * return -1.
     */
    public static long SectorCount512FromSysFs(SasDisk disk)
    {
        File deviceFolder = GetScsiBlockDeviceFolder(disk.SasChannel());
        if(deviceFolder != null)
        {
            File sizeFile = new File(String.format("%s/sd%s/size", deviceFolder.getAbsoluteFile(), disk.DeviceLetters()));
            if(sizeFile.exists())
            {
                try
                {
                    final String text = Helper.ReadTextFile(sizeFile).trim();
                    return Long.valueOf(text);
                }
                catch (IOException ex)
                {
                    AtolaLogger.WriteWarning(ex);
                    return -1;
                }
                catch(NumberFormatException t)
                {
                    AtolaLogger.WriteError(t);
                    return -1;
                }
            }
        }

        return -1;
    }
}
