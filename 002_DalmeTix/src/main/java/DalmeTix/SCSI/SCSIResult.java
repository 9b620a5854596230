package DalmeTix.SCSI;

import DalmeTix.Enums.DataDirection;

import Common.ATAStatusReturnDescriptor;
import Common.Enums.DiskResult;
import Common.Result;

import java.nio.ByteBuffer;

/**
 * Класс, содержащий в себе последовательность байтов с ответом контроллера после
 * выполнения команды + дополнительные расширения свойства + свойство метод Analyze
 *
 */
public class SCSIResult extends SCSIResultBase
{
	/** Ответ */
	private final byte[] __CommandResult;

	/**
	 * Конструктор
	 * 
	 * @param commandResult
	 *            Результат
	 * @param cdb
	 *            НА, что дернули
	 * @param direction
	 *            В каком направлении шел обмен с диском
	 * @param dataBuffer
	 *            Буфер данных
	 * @param bufferSize
	 *            Размер массива данных
	 * @param timeoutInMs
	 *            Таймаут
	 */
	public SCSIResult(byte[] commandResult, byte[] cdb, DataDirection direction, ByteBuffer dataBuffer, int bufferSize, int timeoutInMs)
	{
		// commandResult must hold at least 33 bytes: byte 0 is the status and bytes 1-32 are the
		// sense data that Analyze copies out.
		super(cdb, direction, dataBuffer, bufferSize, timeoutInMs);

		//*** Сохраняем
		__CommandResult = commandResult;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Result Analyze(long elapsedTime)
	{
		//*** нет ничего
		if (__CommandResult == null)
			throw new IllegalArgumentException("scsiCommandResult");

		//*** Разберем результат SCSI запроса
		byte[] senseBuffer = new byte[32];

		//*** Скопируем его
		System.arraycopy(__CommandResult, 1, senseBuffer, 0, 32);

		//*** Время команды in ms
		long timeMillisec = elapsedTime / 1000000L;

		// ****** разбор

		DiskResult result;

		//*** Это пассторо? Код ошибки 0xFF - устройство не открылось, разбирать нечего
		if (__CommandResult[0] != (byte)0xFF && (__CDB[0] == SCSICommands.SAT_ATA_PASSTHROUGH_16 || __CDB[0] == SCSICommands.SAT_ATA_PASSTHROUGH_12))
		{
			//*** Анализ ошибки
			ATAStatusReturnDescriptor statusDesc = new ATAStatusReturnDescriptor(senseBuffer);

			//*** Все нормально?
			if (statusDesc.Status().Error)
			{
				//*** Аборт?
				if (statusDesc.Status().Erabrt)
				{
					// An ERR status with ABRT set counts as Timeout only when the elapsed time
					// exceeded __Timeout. For example, 2,500,000,000 ns is 2500 ms, which is more
					// than 2000 ms.
					result = (timeMillisec > __Timeout) ? DiskResult.Timeout : DiskResult.Aborted;
				}
				else
				{
					result = DiskResult.Error;
				}
			}
			else
			{
				result = DiskResult.Ok; // иной вариант - ошибки нет
			}
		}
		else
		{
			// *** если ошибки нет - об этом в 0 байт сказано
			if ((__CommandResult[0] & 1) == 0)
			{
				// Bit 0 of byte 0 is the error flag. An open failure (0xFF) has that bit set, so
				// it lands in the else branch as Error or Timeout.
				result = DiskResult.Ok;
			}
			else
			{
				// *** иначе - таймаут, если время команды превысило таймаут, или ошибка
				result = (timeMillisec > __Timeout) ? DiskResult.Timeout : DiskResult.Error;
			}
		}

		Result analyzedResult = new Result(result, senseBuffer, __DataBuffer, __DataBufferSize);

		//*** Запомним, сколько длилось
		analyzedResult.SetElapsedTimeInNs(elapsedTime);

		//*** При чтении переносим данные
		if (__DataDirection == DataDirection.ddIn)
		{
			// Data is moved into the result only for reads.
			analyzedResult.SetBytesResult();
		}

		return analyzedResult;
	}

	/**
	 * Результат для случая ошибки открытия устройства
	 * 
	 * @param cdb
	 *            НА, что дернули
	 * @param dataDirection
	 *            В каком направлении шел обмен с диском
	 * @param dataBuffer
	 *            Буфер данных
	 * @param bufferSize
	 *            Размер массива данных
	 * @param timeoutInMs
	 *            Таймаут
	 */
	public static SCSIResult OpenDeviceError(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer,
			int bufferSize, int timeoutInMs)
	{
		//*** Нечего
		byte[] commandResult = new byte[33];

		// *** Код ошибки
		commandResult[0] = (byte)0xFF;

		// Byte 0 = 0xFF marks an open failure, and the sense bytes stay zero.
		return new SCSIResult(commandResult, cdb, dataDirection, dataBuffer, bufferSize, timeoutInMs);
	}
}
