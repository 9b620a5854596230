package DalmeTix.SCSI;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Библиотека SCSI: команды SG_IO к /dev/sdX
 */
public class Native
{
	static
	{
		Helper.LoadNativeLibrary("SCSI");
	}

	/**
	 * Открыть устройство
	 * 
	 * @return дескриптор устройства, -1 при ошибке
	 */
	static native int OpenDevice(String devicePath, boolean readOnly);

	static native void CloseDevice(int deviceId);

	/**
	 * Выполнить команду; dataTransferFlag - SG_DXFER_NONE (-1), SG_DXFER_TO_DEV (-2), SG_DXFER_FROM_DEV (-3)
	 * 
	 * @return код, разобранный в ОС: 0 - OK, -1 - ошибка ioctl, 1 - таймаут, 2 - прервана, 3 - не готово,
	 *         4 - неверная команда, 5 - неверный запрос, 6 - ошибка носителя/аппаратуры, 7 - unit attention,
	 *         8 - прочие
	 */
	public static native int ExecuteCommand(int deviceId, byte[] cdb, int cdbLength, int dataTransferFlag, ByteBuffer dataBuffer,
			int dataBufferSize, int offset, int timeout);

	/**
	 * Выполнить команду
	 * 
	 * @return 33 байта: байт 0, бит 0 - ошибка; байты 1..32 - данные sense
	 */
	static native byte[] ExecuteCommandWithSense(int deviceId, byte[] cdb, int cdbLength, int dataTransferFlag,
			ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout);

	/**
	 * TEST UNIT READY (разбудить устройство)
	 * 
	 * @return код, как у ExecuteCommand
	 */
	static native int TestUnitReady(String devicePath);
}
