package DalmeTix.System;

import DalmeTix.ATAController;

/**
 * Распознаватель контроллеров.
 */
public interface IRecognizer {

    /**
     * @return Найденные контроллеры или null, если их нет.
     */
    ATAController[] FindDrives();
}
