package DalmeTix.SCSI;

import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * Структура для информации идентификации SCSI устройства
 * 
 *         Массив байт ATA IDENTIFY не хранится; сведения об устройстве лежат в SCSIDeviceInfo
 */
public class SCSIIdentifyStatusWithData extends ATAIdentifyStatusWithData
{
	/** Сведения об устройстве */
	private final SCSIDeviceInfo __SCSIDeviceInfo;

	/**
	 * Конструктор
	 * 
	 * @param status
	 *            Статус
	 * 
	 * @param scsiDeviceInfo
	 *            SCSI info
	 */
	public SCSIIdentifyStatusWithData(ATAIdentifyStatus status, SCSIDeviceInfo scsiDeviceInfo)
	{
		// *** Сначала воспользуемся конструктором базового класса, но без массива байт
		super(status, new byte[]{});

		__SCSIDeviceInfo = scsiDeviceInfo;
	}

	// ********************************************* **********************************************
	/**
	 * Сравнить данные, полученные с устройства, которое хотят подключить, со старыми данными по
	 * Model(), Serial(), FirmwareRevision()
	 * 
	 * @param oldDevice
	 *            старое устройство
	 * 
	 * @return true, если все значения совпадают
	 */
	@Override
	public boolean ModelSerialFirmwareEquals(ATADevice oldDevice)
	{
		// *** Если старое устройство не ATADisk
		if (oldDevice instanceof ATADisk == false)
			return false;

		// *** Привода к типу ATADisk
		ATADisk oldDisk = (ATADisk)oldDevice;

		// *** Если со всеми значениями Model, Serial и FirmwareRevision полный порядок,
		// то возвращаем true, иначе - false
		return ((__SCSIDeviceInfo.Model().equals(oldDisk.Model()) && 
				__SCSIDeviceInfo.Serial().equals(oldDisk.SerialNumber()) && 
				__SCSIDeviceInfo.FirmwareRevision().equals(oldDisk.FirmwareRevision())));
	}

	// ********************************************* **********************************************
	/**
	 * Считать сведения об устройстве
	 * 
	 * @return the {@link SCSIDeviceInfo}
	 */
	public SCSIDeviceInfo SCSIDeviceInformation()
	{
		return __SCSIDeviceInfo;
	}

	// *********************************************************************************************
}
