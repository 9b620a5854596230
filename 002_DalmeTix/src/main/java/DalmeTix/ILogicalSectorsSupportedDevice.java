package DalmeTix;

/**
 * Интерфейс для дисков с поддержкой логических секторов.
 */
public interface ILogicalSectorsSupportedDevice<TBuffer, TResult> {
    /**
     * Получает размер логического сектора, определённый устройством.
     * @return Размер логического сектора.
     */
    int SectorSize();

    /**
     * Получает количество секторов, понятное обычным протоколам, которое может быть считано / записано за 
     * одно обращение к диску.
     */
    int MaxStandardSectorsPerTransfer();

    /**
     * Читает логические секторы.
     * @param lba Начальный адрес логического блока.
     * @param lbCount Количество логических секторов для прочтения.
     * @param conventionalSectorCount Максимальное количество секторов, понятное стандартным протоколам,
     * которое диск может считать за одно обращение.
     * @param timeout Таймаут выполнения операции.
     * @return Результат выполнения команды.
     */
    TResult ReadLogicalSectors(long lba, int lbCount, TBuffer buffer, int conventionalSectorCount, int timeout);

    /**
     * Записывает логические секторы.
     * @param lba Начальный адрес логического блока.
     * @param logicalRatio В сколько раз размер логического блока больше физического.
     * @param sectorCount Количество логических секторов для Записи.
     * @param timeout Таймаут выполнения операции.
     * @return Результат выполнения команды.
     */
    TResult WriteLogicalSectors(long lba, int logicalRatio, TBuffer buffer, int sectorCount, int timeout);

    /**
     * Создаёт временный буфер для ЧТЕНИЯ / Записи.
     * @return Временный буфер для ЧТЕНИЯ / Записи.
     */
    TBuffer CreateTempBuffer();
}
