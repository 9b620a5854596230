package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;

/**
 * Интерфейс фабрики команд чтения / записи на ATA устройство.
 */
public interface IReadWriteCommandFactory {
    /**
     * Создаёт команду ЗАПИСИ секторов, где записываемые в буфер записи данные являются данными,
     * указываемыми в byteSource.
     * @param byteSource Массив байт, из которого последовательно передаются данные,
     * записываемые в блоки.
     * @param lba Начальный адрес блока данных.
     * @param lbCount Количество блоков для записи.
     * @return Созданную ещё неинициализированную команду ЗАПИСИ секторов.
     */
    WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteSource, long lba, int lbCount, int timeout);

    /**
     * Создаёт команду ЗАПИСИ секторов, где записываемые в буфер записи данные являются данными,
     * указываемыми в byteSource.
     * @param byteSource Буфер, из которого последовательно передаются данные,
     * записываемые в блоки.
     * @param lba Начальный адрес блока данных.
     * @param lbCount Количество блоков для записи.
     * @return Созданную ещё неинициализированную команду ЗАПИСИ секторов.
     */
    WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer byteSource, long lba, int lbCount, int timeout);

    /**
     * Создаёт команду ЗАПИСИ секторов, где записываемые в буфер записи данные являются данными,
     * указываемыми в byteSource.
     * @param byteSource Буфер, из которого последовательно передаются данные,
     * записываемые в блоки.
     * @param lba Начальный адрес блока данных.
     * @param lbCount Количество блоков для записи.
     * @return Созданную ещё неинициализированную команду ЗАПИСИ секторов.
     */
    WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteSource, long lba, int lbCount, int timeout);

    /**
     * Создаёт команду ЧТЕНИЯ секторов со следующими параметрами.
     * @param lba Начальный адрес блока данных.
     * @param lbCount Количество блоков для чтения.
     * @param mode Режим ввода / вывода.
     * @return Созданную ещё неинициализированную команду ЧТЕНИЯ секторов.
     */
    ReadSectorsCommand CreateReadSectorsCommand(long lba, int lbCount, IOMode mode, int timeout,
        boolean useReadLong, int allocationCount);
}
