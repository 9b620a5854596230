package DalmeTix.System;

import DalmeTix.ATAController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Распознаватель оборудования расширения: SAS HBA и Thunderbolt.
 */
public class ExtensionRecognizer implements IRecognizer
{
    /**
     * Настройка: корень sysfs, по умолчанию /sys; от него читаются пути sysfs дисков SAS, Thunderbolt и iSCSI.
     */
    public static final String SYSFS_ROOT_SETTING = "DalmeTix.SysFsRoot";

    private final IRecognizer[] __Recognizers = { new SasDeviceRecognizer(), new ThunderboltRecognizer() };

    /**
     * @param path Путь в sysfs, например /sys/class/scsi_device
     * @return Тот же путь от корня sysfs из настройки
     */
    public static String SysFsPath(String path)
    {
        return System.getProperty(SYSFS_ROOT_SETTING, "/sys") + path.substring("/sys".length());
    }

    /**
     * @return Контроллеры SAS и Thunderbolt или null, если их нет.
     */
    @Override
    public ATAController[] FindDrives()
    {
        ArrayList<ATAController> list = new ArrayList<ATAController>();
        for (IRecognizer recognizer : __Recognizers)
        {
            final ATAController[] controllers = recognizer.FindDrives();
            if (controllers != null) list.addAll(Arrays.asList(controllers));
        }

        if (list.isEmpty())
            return null;

        return list.toArray(new ATAController[list.size()]);
    }
}
