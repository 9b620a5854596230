package DalmeTix.SCSI;

/**
 * Сектор DEVICE CONFIGURATION IDENTIFY (DCO, 512 байт)
 */
public class DeviceConfigurationIdentifySector
{
	/** Данные сектора */
	private final byte[] __Data;

	/**
	 * Конструктор
	 * 
	 * @param data
	 *            512 байт DCO IDENTIFY
	 */
	public DeviceConfigurationIdentifySector(byte[] data)
	{
		__Data = data;
	}

	/**
	 * Данные сектора (сам массив: его меняют перед DCO SET)
	 * 
	 * @return 512 байт
	 */
	public byte[] Data()
	{
		return __Data;
	}
}
