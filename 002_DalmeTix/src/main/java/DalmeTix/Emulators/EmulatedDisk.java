package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import com.google.common.base.Preconditions;

/**
 * Эмулированный ATA-диск.
 * Имплементировано выполнение посекторных команд чтения, записи, доступ к данным диска.
 */
public class EmulatedDisk extends EmulatedDiskBase
{
	private final BehaviorBase __Behavior;
	private final boolean __FillBufferInReadSectors;

	public EmulatedDisk(BehaviorBase behavior, ATAChannel channel, long sectorsCount, int operationTime, boolean fillBufferInReadSectors)
	{
		super(channel, operationTime, sectorsCount);
		Preconditions.checkNotNull(behavior);
		__Behavior = behavior;
		__FillBufferInReadSectors = fillBufferInReadSectors;
	}
	// ************************************************
	/**
	 * Заполняет буфер нулями
	 * @param block Чтение производилось в блоках этого размера
	 * @param result The result
	 */
	private void FillBufferWithZeroes(Block block, CopyBuffer result)
	{
		int length = block.CountAsInt() * 512;
		result.Buffer().limit(length);
		result.Buffer().rewind();
		// Заполняем 64-битными целыми
		for (int i = 0; i < length; i += Long.BYTES)
			result.Buffer().putLong(i, 0);
	}

	// ***********************************************************
	@Override
	public int SectorSize() { return 512; }

	// *******************************************************
	public static final EmulatedDisk Create(BehaviorBase behavior, ATAChannel channel, long sectorCount, int operationTime)
	{ return Create(behavior, channel, sectorCount, operationTime, true); }
	public static final EmulatedDisk Create
									(
										BehaviorBase behavior,
										ATAChannel channel,
										long sectorCount,
										int operationTime,
										boolean fillBufferInReadSectors
									)
	{
		EmulatedDisk result = new EmulatedDisk(behavior, channel, sectorCount, operationTime, fillBufferInReadSectors);
		channel.SetMasterDevice(result);
		return result;
	}

	public static EmulatedDisk CreateDiskForBenchmark(ATAChannel channel, long sectorCount,  int operationTime)
	{ return Create(new GoodDiskBehavior(), channel, sectorCount, operationTime, false); }

	/**
	 * Без ошибок, без таймаута
	 * @param channel Канал
	 * @param sectorCount Размер
	 * @param operationTime Время операции
	 * @return Диск
	 */
	public static EmulatedDisk CreateGoodDisk(ATAChannel channel, long sectorCount, int operationTime)
	{ return Create(new GoodDiskBehavior(), channel, sectorCount, operationTime); }
	
	/**
	 * За ошибки считаются только ошибки чтения в секторе с указанным номером
	 * @param channel Канал
	 * @param sectorCount Размер
	 * @param operationTime Время операции
	 * @param errorLbas Номера секторов для ошибок на чтение
	 * @return Диск
	 */
	public static EmulatedDisk CreateWithReadErrors (ATAChannel channel, long sectorCount,
													  int operationTime, long... errorLbas)
	{ return Create(new ErrorReadBehavior(errorLbas), channel, sectorCount, operationTime); }

	/**
	 * С ошибками на запись в указанных секторах
	 * @param channel Канал
	 * @param sectorCount Размер
	 * @param operationTime Время операции
	 * @param errorLbas При записи в такие секторы будет порождаться ошибка записи
	 * @return Диск
	 */
	public static EmulatedDisk CreateWithWriteErrors (ATAChannel channel, long sectorCount, int operationTime,
															long... errorLbas)
	{ return Create(new ErrorWriteBehavior(errorLbas), channel, sectorCount, operationTime); }

	/**
	 * С таймаутами
	 * @param channel Канал
	 * @param sectorCount Размер
	 * @param operationTime Время операции и порог таймаута
	 * @return Диск
	 */
	public static EmulatedDisk CreateWithTimeouts (ATAChannel channel, long sectorCount, int operationTime)
	{ return Create(new TimeoutBehavior(operationTime), channel, sectorCount, operationTime); }

	/**
	 * С ошибками чтения и таймаутом
	 * @param channel Канал
	 * @param sectorCount Размер
	 * @param operationTime Время операции и порог таймаута
	 * @param errorLbas при чтении таких секторов возникает ошибка чтения
	 * @return Диск
	 */
	public static EmulatedDisk CreateCustom (ATAChannel channel, long sectorCount, int operationTime,
											   long... errorLbas)
	{ return Create(new ErrorWithTimeoutBehavior(operationTime, errorLbas), channel, sectorCount, operationTime); }

	//*****************************************************************************
    @Override
	DiskResultWithData WriteInternal(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException
	{
		DiskResult scsiResult = __Behavior.GetWriteResult(lba, sectorCount, timeout);
		return DiskResultWithData.Create(scsiResult, sectorCount * 512, lba, sectorCount);
	}
	
	@Override
	CopyBuffer ReadInternal(Block block, int timeOut, boolean useReadLong, boolean useTwoAllocationCount)
																						throws ATADeviceException
	{
		try
		{
			// Выделяем [возможно, больший] буфер
			CopyBuffer result = CopyBufferManager.Instance()
												.AllocateCommonBuffer(useTwoAllocationCount ? 2 : 1,
																	Thread.currentThread());
            
			if (__FillBufferInReadSectors)
				FillBufferWithZeroes(block, result);
			DiskResult scsiResult = useReadLong?
									DiskResult.Ok :
									__Behavior.GetReadResult(block.LBA(), block.CountAsInt(), timeOut);
			DiskResultWithData diskResult =
							DiskResultWithData.Create(scsiResult, (int)block.Count() * 512,
												block.LBA(), block.CountAsInt()); // В байтах
			result.Setup(diskResult, (int)block.Count() * 512);
            
			result.Buffer().rewind();
			result.Buffer().limit(block.CountAsInt() * 512); // В байтах
			return result;
		}
		catch (CopyBufferAllocationException e)
		{
			AtolaLogger.Write(e);
			return null;
		}
	}
}
