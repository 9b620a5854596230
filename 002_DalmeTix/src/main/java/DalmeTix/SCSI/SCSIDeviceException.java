package DalmeTix.SCSI;

/**
 * класс для SCSI Device Exception
 *
 */
public class SCSIDeviceException extends Exception
{
	/**
	 * Конструктор
	 * 
	 * @param message Сообщение для исключения
	 */
	public SCSIDeviceException(String message)
	{
		super(message);
	}
}
