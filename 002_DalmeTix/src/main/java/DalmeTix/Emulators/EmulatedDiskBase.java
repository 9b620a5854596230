package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Helper;

/**
 * Определяет основные части эмулированного диска
 */
public abstract class EmulatedDiskBase extends ATADevice implements ReadWritable
{
	private final int __OperationTime;
	final long __SectorsCount;

	public EmulatedDiskBase(ATAChannel channel, int operationTime, long sectorsCount)
	{
		super(channel, ATADeviceLocation.dlMaster, 0, CreateIdentifyData(sectorsCount));
		__OperationTime = operationTime;
		__SectorsCount = sectorsCount;
	}
	@Override
	public void Uninstall() { }

	@Override
	public void Stop() { }
	/**
	 * Записывает сброс устройства в журнал
	 */
	@Override
	public void Reset() { AtolaLogger.Write("Resetting device " + toString()); }

	private static final byte[] CreateIdentifyData(long sectorCount)
	{
		byte[] identifyData = new byte[512];
		// Признак 48-bit LBA
		int lba48Byte = 167;
		identifyData[lba48Byte] |= 4;
		// Число секторов
		int shift = 0;
		for (int i = 200; i <= 207; i++)
		{
			identifyData[i] = (byte)((sectorCount >> shift) & 0xFF);
			shift += 8;
		}
		return identifyData;
	}

	/**
	 * Пишет информацию в изображение диска
	 * @param copyBuffer Данные
	 * @param LBA Блок
	 * @param count Количество секторов
	 * @param timeout Время выполнения операции
	 * @return Результат записи
	 * @throws ATADeviceException исключение
	 */
	abstract DiskResultWithData WriteInternal(CopyBuffer copyBuffer, long LBA, int count, int timeout) throws ATADeviceException;

	/**
	 * Читает информацию из объекта эмулированного диска
	 * @param block Блок
	 * @param timeOut Тайм-аут операции
	 * @param useReadLong Признак того, что необходимо использовать READ LONG
	 * @param useTwoAllocationCount Следует ли выделить два куска буфера вместо одного
	 * @return Содержимое блока [возможно, в двух кусках]
	 * @throws ATADeviceException исключение
	 */
	abstract CopyBuffer ReadInternal(Block block, int timeOut, boolean useReadLong, boolean useTwoAllocationCount)
							throws ATADeviceException;

	//***************************************************************************
	@Override
	public DiskResultWithData Write(CopyBuffer copyBuffer, long LBA, int count, int timeout) throws ATADeviceException
	{
		Helper.ThreadSleep(__OperationTime);
		return WriteInternal(copyBuffer, LBA, count, timeout);
	}

	@Override
	public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount)
													throws ATADeviceException
	{
		Helper.ThreadSleep(__OperationTime);
		return ReadInternal(block, timeOut, useReadLong, useTwoAllocationCount);
	}
	
	@Override
	public void SetPower(boolean value) { }
	
	@Override
	public ATAResult WaitRDY(int timeout) { return ATAResult.ataOk; }

	@Override
	public void FreeAllCopyBuffers() { }
}
