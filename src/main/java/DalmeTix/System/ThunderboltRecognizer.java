package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.Thunderbolt.ThunderboltChannel;
import DalmeTix.Thunderbolt.ThunderboltController;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Распознаватель контроллера Thunderbolt и диска, подключенного через него (по sysfs).
 */
public class ThunderboltRecognizer implements IRecognizer
{
    /** Домены шины Thunderbolt: domainN, родитель каждого - NHI контроллера */
    private static final String THUNDERBOLT_DEVICES_PATH = "/sys/bus/thunderbolt/devices";
    private static final String DOMAIN_FILTER = "domain";
    private static final String BLOCK_PATH = "/sys/block/sd";
    private static final String DISK_PREFIX = "sd";
    private static final String HOST_PATTERN = "host\\d+";

    private static String CanonicalPath(File file)
    {
        if (!file.exists())
            return null;
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteWarning(ex);
            return null;
        }
    }

    /**
     * Деревья PCI контроллеров Thunderbolt. NHI контроллера стоит за одним нижним портом его верхнего моста,
     * устройства Thunderbolt (и их диски) - за другими, поэтому дерево - каталог верхнего моста (дед NHI).
     */
    private static ArrayList<String> ThunderboltPciTrees()
    {
        final ArrayList<String> result = new ArrayList<String>();
        final File devicesDir = new File(ExtensionRecognizer.SysFsPath(THUNDERBOLT_DEVICES_PATH));
        final String[] domains = Helper.GetFiles(devicesDir, DOMAIN_FILTER);
        if (domains == null)
            return result;

        for (String domain : domains)
        {
            final String domainPath = CanonicalPath(new File(devicesDir, domain));
            if (domainPath == null)
                continue;
            final File upstreamPort = new File(domainPath).getParentFile().getParentFile().getParentFile();
            if (upstreamPort != null)
                result.add(upstreamPort.getPath() + "/");
        }
        return result;
    }

    /**
     * @return Буквы диска (sdX без "sd"), подключенного через Thunderbolt, или null, если его нет.
     */
    public static String GetDiskLetters()
    {
        final ArrayList<String> trees = ThunderboltPciTrees();
        if (trees.isEmpty())
            return null;

        final File blockDir = new File(ExtensionRecognizer.SysFsPath("/sys/block"));
        final String[] disks = Helper.GetFiles(blockDir, DISK_PREFIX);
        if (disks == null)
            return null;

        for (String disk : disks)
        {
            if (!disk.startsWith(DISK_PREFIX))
                continue;
            final String diskPath = CanonicalPath(new File(blockDir, disk));
            if (diskPath == null)
                continue;
            for (String tree : trees)
                if (diskPath.startsWith(tree))
                    return disk.substring(DISK_PREFIX.length());
        }
        return null;
    }

    /**
     * @return Номер SCSI хоста диска (N из hostN) или -1.
     */
    public static int GetHost(String diskLetters)
    {
        final String diskPath = CanonicalPath(new File(ExtensionRecognizer.SysFsPath(BLOCK_PATH + diskLetters)));
        if (diskPath == null)
            return -1;

        for (String part : diskPath.split("/"))
            if (part.matches(HOST_PATTERN))
                return Integer.parseInt(part.substring("host".length()));
        return -1;
    }

    /**
     * @return Каталог блочного устройства в sysfs (с size и queue/) или null, если его нет.
     */
    public static String GetDevicePath(String diskLetters)
    {
        final File device = new File(ExtensionRecognizer.SysFsPath(BLOCK_PATH + diskLetters));
        return device.exists() ? device.getPath() : null;
    }

    /**
     * @return Контроллер Thunderbolt с его каналом или null, если контроллера нет.
     */
    @Override
    public ATAController[] FindDrives()
    {
        if (ThunderboltPciTrees().isEmpty())
            return null;

        final ThunderboltController controller = new ThunderboltController();
        controller.Channels().add(new ThunderboltChannel(controller));
        return new ATAController[] { controller };
    }
}
