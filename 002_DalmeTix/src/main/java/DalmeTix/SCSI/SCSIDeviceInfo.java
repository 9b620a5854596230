package DalmeTix.SCSI;

import com.google.common.base.Preconditions;

/**
 * Структура информации SCSI устройства
 */
public class SCSIDeviceInfo
{
	private final String __Model; // "модель" устройства

	private final String __Serial; // серийный номер устройства

	private final String __FirmwareRevision; // версия прошивки

	private final long __SectorsCount; // общее количество секторов устройства

	private final int __SectorSize; // размер логического сектора устройства

	private final int __PhysicalSectorSize; // размер физического сектора устройства

	/** Данные INQUIRY */
	private final byte[] __InquiryData;

	private final boolean __IsLba48Supported; // поддержка 48-bit LBA

	private final boolean __IsNvmeToUsbAdapter; // является ли устройство NVMe-диском, подключенным через адаптер

	private final boolean __IsSSD; // твердотельный накопитель

	// *********************************************************************************************************************************************************
	/**
	 * Конструктор
	 * 
	 * @param model
	 *            Модель устройства
	 * 
	 * @param serial
	 *            Серийный номер устройства
	 * 
	 * @param firmwareRevision
	 *            Версия прошивки
	 * 
	 * @param sectorsCount
	 *            Количество секторов на устройстве
	 * 
	 * @param sectorSize
	 *            Размер логического сектора
	 * 
	 * @param physicalSectorSize
	 *            Размер физического сектора
	 * 
	 * @param inquiryData
	 *            Данные, полученные в результате парсинга команды INQUIRY
	 * 
	 * @param isLba48Supported
	 *            Поддерживает ли устройство адресацию 48-bit LBA
	 * 
	 * @param isNvmeToUsbAdapter
	 *            NVMe-device к USB-адаптеру
	 * 
	 * @param isSSD
	 *            Твердотельный накопитель
	 * 
	 */
	public SCSIDeviceInfo(String model, String serial, String firmwareRevision, long sectorsCount, int sectorSize, int physicalSectorSize, byte[] inquiryData, boolean isLba48Supported, boolean isNvmeToUsbAdapter, boolean isSSD)
	{
		// *** Определяем модель устройства
		__Model = Preconditions.<String>checkNotNull(model);

		// *** Определяем серийный номер устройства
		__Serial = Preconditions.<String>checkNotNull(serial);

		// *** Определяем версию прошивки устройства
		__FirmwareRevision = Preconditions.<String>checkNotNull(firmwareRevision);

		// *** Определяем количество секторов на устройстве
		__SectorsCount = sectorsCount;

		// *** Определяем размер логического сектора
		__SectorSize = sectorSize;

		// *** Определяем размер физического сектора
		__PhysicalSectorSize = physicalSectorSize;

		// *** Сохраняем данные, полученные в результате парсинга команды INQUIRY
		__InquiryData = Preconditions.<byte[]>checkNotNull(inquiryData);

		// *** Сохраняем признак поддержки адресации 48-bit LBA
		__IsLba48Supported = isLba48Supported;

		// *** NVMe-device к USB-адаптеру
		__IsNvmeToUsbAdapter = isNvmeToUsbAdapter;

		// *** Твердотельный накопитель
		__IsSSD = isSSD;
	}

	/**
	 * Конструктор для логического сектора 512 байт
	 */
	public SCSIDeviceInfo(String model, String serial, String firmwareRevision, long sectorsCount, int physicalSectorSize, byte[] inquiryData, boolean isLba48Supported, boolean isNvmeToUsbAdapter)
	{
		this(model, serial, firmwareRevision, sectorsCount, 512, physicalSectorSize, inquiryData, isLba48Supported, isNvmeToUsbAdapter, false);
	}

	// *********************************************************************************************************************************************************
	/**
	 * Считать модель устройства
	 * 
	 * @return the {@link String}
	 */
	public String Model()
	{
		return __Model;
	}

	/**
	 * Считать серийный номер устройства
	 * 
	 * @return the {@link String}
	 */
	public String Serial()
	{
		return __Serial;
	}

	/**
	 * Считать версии прошивки устройства
	 * 
	 * @return the {@link String}
	 */
	public String FirmwareRevision()
	{
		return __FirmwareRevision;
	}

	/**
	 * Считать количество секторов на устройстве
	 * 
	 * @return количество секторов
	 */
	public long SectorsCount()
	{
		return __SectorsCount;
	}

	/**
	 * Считать размер логического сектора
	 * 
	 * @return размер логического сектора
	 */
	public int SectorSize()
	{
		return __SectorSize;
	}

	/**
	 * Считать размер физического сектора
	 * 
	 * @return размер физического сектора
	 */
	public int PhysicalSectorSize()
	{
		return __PhysicalSectorSize;
	}

	/**
	 * @return the __InquiryData
	 */
	public byte[] InquiryData()
	{
		return __InquiryData;
	}

	public boolean IsLba48Supported()
	{
		return __IsLba48Supported;
	}

	public boolean IsNvmeToUsbAdapter()
	{
		return __IsNvmeToUsbAdapter;
	}

	public boolean IsSSD()
	{
		return __IsSSD;
	}

	// *********************************************************************************************************************************************************
}
