package DalmeTix.SCSI;

import DalmeTix.Enums.DataDirection;

import Common.Result;

import java.nio.ByteBuffer;

/**
 * Класс, содержащий в себе последовательность байтов с ответом контроллера после
 * выполнения команды + дополнительные расширения свойства
 */
public abstract class SCSIResultBase
{
	/** НА, что дернули */
	protected final byte[] __CDB;

	/** В каком направлении шел обмен с диском */
	protected final DataDirection __DataDirection;

	/** Буфер данных */
	protected final ByteBuffer __DataBuffer;

	/** Размер буфера */
	protected final int __DataBufferSize;

	/** Таймаут */
	protected final int __Timeout;

	/**
	 * Конструктор
	 * 
	 * @param cdb
	 *            НА, что дернули
	 * @param dataDirection
	 *            В каком направлении шел обмен с диском
	 * @param dataBuffer
	 *            Буфер данных
	 * @param dataBufferSize
	 *            Размер массива данных
	 * @param timeoutInMs
	 *            Таймаут
	 */
	protected SCSIResultBase(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeoutInMs)
	{
		//*** НА, что дернули
		__CDB = cdb;

		//*** В каком направлении шел обмен с диском
		__DataDirection = dataDirection;

		//*** Буфер данных
		__DataBuffer = dataBuffer;

		//*** Размер буфера
		__DataBufferSize = dataBufferSize;

		//*** Таймаут
		__Timeout = timeoutInMs;
	}

	/**
	 * Проанализировать результат
	 * 
	 * @param elapsedNanosTime
	 *            время выполнения команды в наносекундах
	 * @return a {@link Result}
	 */
	public abstract Result Analyze(long elapsedNanosTime);
}
