package DalmeTix.SCSI;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;

import java.nio.ByteBuffer;
import java.util.TimerTask;

/**
 * SCSI интерфейс ATA устройств
 * 
 *         Базовый класс для систем, в которых ATA устройства подключаются к SCSI
 *         каналу (SAT, нулевой индекс устройства в канале)
 *
 */
public abstract class SCSIChannel extends HDDChannel
{
	/**
	 * Буффер для хранения одного сектора
	 */
	protected final ByteBuffer __SectorBuffer = ByteBuffer.allocateDirect(512);

	/** Индекс регистра FeaturesHigh в SCSI CDB */
	protected final static int FEATURES_HIGH_CDB_INDEX = 3;

	/** Индекс регистра FeaturesLow в SCSI CDB */
	protected final static int FEATURES_LOW_CDB_INDEX = 4;

	/** Индекс регистра CountHigh в SCSI CDB */
	protected final static int SECTOR_COUNT_HIGH_CDB_INDEX = 5;

	/** Индекс регистра CountLow в SCSI CDB */
	protected final static int SECTOR_COUNT_LOW_CDB_INDEX = 6;

	/** Индекс регистра LbaHigh в SCSI CDB 1 */
	protected final static int ATA_LBA_31_24_CDB_INDEX = 7;

	/** Индекс регистра LbaLow в SCSI CDB 1 */
	protected final static int ATA_LBA_7_0_CDB_INDEX = 8;

	/** Индекс регистра LbaHigh в SCSI CDB 2 */
	protected final static int ATA_LBA_39_32_CDB_INDEX = 9;

	/** Индекс регистра LbaLow в SCSI CDB 2 */
	protected final static int ATA_LBA_15_8_CDB_INDEX = 10;

	/** Индекс регистра LbaHigh в SCSI CDB 3 */
	protected final static int ATA_LBA_47_40_CDB_INDEX = 11;

	/** Индекс регистра LbaLow в SCSI CDB 3 */
	protected final static int ATA_LBA_23_16_CDB_INDEX = 12;

	/** Индекс регистра Device в SCSI CDB */
	protected final static int DEVICE_CDB_INDEX = 13;

	/** Индекс регистра Command в SCSI CDB */
	protected final static int COMMAND_CDB_INDEX = 14;

	/** Шаблон команды пересканирования SCSI хоста */
	protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";

	/** Оболочка для запуска команд */
	protected static final String BASH_COMMAND = "/bin/bash";

	/** Опция оболочки для выполнения строки команды */
	protected static final String BASH_COMMAND_OPTION = "-c";

	/**
	 * Конструктор
	 * 
	 * @param ataController
	 *            родитель
	 * @param index
	 *            индекс канала
	 * @param portCommutation
	 *            коммутация порта
	 */
	public SCSIChannel(ATAController ataController, byte index, PortCommutation portCommutation)
	{
		//*** Мать
		super(ataController, portCommutation, index);

		//*** Создаем массив устройств
		__Devices = new ATADevice[1];

		//*** Делаем SCSI устройство
		__Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0);
	}

	/**
	 * Для переопределения
	 */
	public void RegisterInLinux()
	{
	};

	/** Буквы диска (/dev/sd*) */
	protected String __DiskLetters;

	/**
	 * Metod'ы для WaitRDY( определяется адрес устройства)
	 */
	protected String GetDiskLetters()
	{
		// A null or empty result means no /dev/sd device is matched yet; WaitRDY treats both as
		// not ready.
		return DQ77KBRecognizer.GetDiskLetters(this, false);
	}

	/** Буфер копирования */
	protected final CopyBuffer __Buffer = new CopyBuffer(2 * 1024 * 1024);

	/**
	 * Ready means GetDiskLetters() returned a non-empty string, and that value is kept in
	 * __DiskLetters for Reset and DiskLetters(). The timer task adds about one to __Counter per
	 * millisecond, so wait is roughly in milliseconds. The disk is polled every 50 ms, and wait ==
	 * 0 answers at once without polling. Locking on __Timer stops two waiters from resetting each
	 * other's __Counter.
	 */
	@Override
	public ATAResult WaitRDY(ATADeviceLocation deviceLocation, int wait)
	{
		//*** получаем букву устройства
		__DiskLetters = GetDiskLetters();

		//*** Если уже готов
		if (__DiskLetters != null && !__DiskLetters.isEmpty())
			return ATAResult.ataOk;

		// *** Если люди просили уже сразу выйти
		if (wait == 0)
			return ATAResult.ataRDYTimeout;

		//*** Группе синхронизации
		synchronized (__Timer)
		{
			//*** Счетчик в 0
			__Counter = 0;

			//*** Таймер
			TimerTask task = new TimerTask()
			{
				// This runs on the __Timer thread, so __Counter is written there and read by the
				// waiting thread.
				@Override
				public void run()
				{
					__Counter++;
				}
			};

			//*** Стартанем таймер
			__Timer.schedule(task, 0, 1);

			//*** Получим диск
			__DiskLetters = GetDiskLetters();

			// *** Попытки
			try
			{
				//*** Пока не выйдет
				while ((__DiskLetters == null || __DiskLetters.isEmpty()) && (__Counter <= wait))
				{
					//*** прерывали команду?
					if (this.IsAborted())
					{
						// The abort flag is cleared so the next operation does not see it too. The
						// return below still runs the finally block, which cancels the tick task.
						CancelAbortCurrentOperation();

						//*** сброс счетчика
						__Counter = 0;

						return ATAResult.ataUserAborted;
					}

					//*** Чуток подождем
					Helper.ThreadSleep(50);

					//*** Получим диск
					__DiskLetters = GetDiskLetters();
				}

				//*** Не вышли ли мы по таймауту?
				if ((__Counter > wait) && (__DiskLetters == null || __DiskLetters.isEmpty()))
					return ATAResult.ataRDYTimeout;
			}
			//*** Финал
			finally
			{
				//*** таймер - в отставку
				task.cancel();

				//*** Чистить
				__Timer.purge();
			}

			// This is also reached when the letters appeared on the very last poll after the
			// counter passed wait; the check above returns a timeout only if no letters were
			// found.
			return ATAResult.ataOk;
		}
	}

	/**
	 * Устройство 
	 * 
	 * @return Устройство
	 */
	public ATADevice Device()
	{
		// The channel always holds exactly one device, in slot 0; both the constructor and
		// ClearDisk fill only that slot.
		return __Devices[0];
	}
	
	/**
	 * Диск 
	 * 
	 * @return диск
	 */
	
	public SCSIDisk Disk()
	{
		// The cast throws ClassCastException when slot 0 holds anything other than a SCSIDisk.
		return (SCSIDisk)Device();
	}

	/**
	 * Очистить диск
	 */
	public void ClearDisk()
	{
		// The slot is replaced rather than nulled, so Device() never returns null. The placeholder
		// gets index -1, not the constructor's 0.
		__Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, -1);
	}

	// ************************** SAT
	// *****************************************************
	/**
	 * Формирование структуры ATA команды (28bit LBA)
	 * 
	 * @param command
	 *            Код команды
	 * @param direction
	 *            Направление передачи данных
	 * @param protocolDMA
	 *            Признак DMA протокола
	 * @param address
	 *            Адрес на диске
	 * @param sectorCount
	 *            Количество секторов
	 * @return CDB команды ATA PASS-THROUGH (16)
	 */
	public static byte[] Create28BitCommand(byte command, DataDirection direction, boolean protocolDMA, long address,
			int sectorCount)
	{
		//*** Конечно вызываем его
		return CreateATACommandBlock(Byte.valueOf(command), Integer.valueOf(0), direction, Long.valueOf(address),
				Integer.valueOf(sectorCount), false, protocolDMA);
	}

	/**
	 * Формирование структуры ATA команды(28bit LBA) без DMA, с нулевыми Features и адресом
	 * 
	 * @param command
	 *            Код команды
	 * @param direction
	 *            Направление передачи данных
	 * @param sectorCount
	 *            Количество секторов
	 * @return CDB команды ATA PASS-THROUGH (16)
	 */
	public static byte[] Create28BitCommand(Byte command, DataDirection direction, Integer sectorCount)
	{
		//*** Конечно вызываем
		return CreateATACommandBlock(command, Integer.valueOf(0), direction, Long.valueOf(0), sectorCount, false,
				false);
	}

	/**
	 * Формирование структуры ATA команды(28bit LBA) без передачи данных и без дополнительных
	 * параметров
	 * 
	 * @param command
	 *            Код команды
	 * @return CDB команды ATA PASS-THROUGH (16)
	 */
	public static byte[] Create28BitCommand(byte command)
	{
		//*** Конечно вызываем
		return Create28BitCommand(Byte.valueOf(command), DataDirection.ddNone, Integer.valueOf(0));
	}

	/**
	 * Формирование структуры ATA команды (48bit LBA) без передачи данных и без дополнительных
	 * параметров
	 * 
	 * @param command
	 *            код команды
	 * @return CDB команды ATA PASS-THROUGH (16)
	 */
	public static byte[] Create48BitCommand(byte command)
	{
		//*** Конечно вызываем
		return Create48BitCommand(Byte.valueOf(command), DataDirection.ddNone, Integer.valueOf(0));
	}

	/**
	 * Формирование структуры ATA команды (48bit LBA)
	 * 
	 * @param command
	 *            Код команды
	 * @param direction
	 *            Направление передачи данных
	 * @param protocolUDMA
	 *            Признак UDMA протокола
	 * @param address
	 *            Адрес на диске
	 * @param sectorCount
	 *            Количество секторов
	 * @return CDB команды ATA PASS-THROUGH (16)
	 */
	public static byte[] Create48BitCommand(byte command, DataDirection direction, boolean protocolUDMA,
			long address, int sectorCount)
	{
		//*** Конечно вызываем 
		return CreateATACommandBlock(Byte.valueOf(command), Integer.valueOf(0), direction, Long.valueOf(address),
				Integer.valueOf(sectorCount), true, protocolUDMA);
	}

	/**
	 * Формирование структуры ATA команды(48bit LBA). Без всех прочих наворотов:
	 * 
	 * @param command
	 *            Код команды
	 * @param features
	 *            Фичи
	 * @param direction
	 *            Направление передачи данных
	 * @param sectorCount
	 *            Количество секторов
	 * @return CDB команды ATA PASS-THROUGH (16)
	 */
	public static byte[] Create48BitCommand(Byte command, Integer features, DataDirection direction,
			Integer sectorCount)
	{
		//*** Конечно вызываем
		return CreateATACommandBlock(command, features, direction, Long.valueOf(0), sectorCount, true, false);
	}

	/**
	 * Формирование структуры ATA команды(48bit LBA). Без всех прочих наворотов
	 * 
	 * @param command
	 *            Код команды
	 * @param direction
	 *            Направление передачи данных
	 * @param sectorCount
	 *            Количество секторов
	 * @return CDB команды ATA PASS-THROUGH (16)
	 */
	public static byte[] Create48BitCommand(Byte command, DataDirection direction, Integer sectorCount)
	{
		//*** Конечно вызываем
		return CreateATACommandBlock(command, Integer.valueOf(0), direction, Long.valueOf(0), sectorCount, true, false);
	}

	/**
	 * Формирование структуры ATA команды.
	 * 
	 * @param command
	 *            Код команды
	 * @param features
	 *            Фичи доклада
	 * @param direction
	 *            Направление передачи данных
	 * @param address
	 *            Адрес начального сектора
	 * @param sectorCount
	 *            Количество секторов
	 * @param isLba48
	 *            48 бит LBA
	 * @param isUDMA
	 *            Признак UDMA протокола
	 * @return CDB команды ATA PASS-THROUGH (16)
	 */
	public static byte[] CreateATACommandBlock(Byte command, Integer features, DataDirection direction, Long address,
			Integer sectorCount, boolean isLba48, boolean isUDMA)
	{
		//*** Сформируем заголовок
		byte[] buffer = CreateATACommandHeader(direction, isLba48, isUDMA);

		//*** FeatureMSB = CDB3
		buffer[FEATURES_HIGH_CDB_INDEX] = (byte) ((features >> 8) & 0xFF);

		//*** FeatureLSB = CDB4
		buffer[FEATURES_LOW_CDB_INDEX] = (byte) (features & 0xFF);

		//*** SectorCountMSB = CDB5
		buffer[SECTOR_COUNT_HIGH_CDB_INDEX] = (byte) ((sectorCount >> 8) & 0xFF);

		//*** SectorCountLSB = CDB6
		buffer[SECTOR_COUNT_LOW_CDB_INDEX] = (byte) (sectorCount & 0xFF);

		//*** SectorNumberMSB = CDB7
		buffer[ATA_LBA_31_24_CDB_INDEX] = (byte) ((address >> 24) & 0xFF);
		//*** SectorNumberLSB1 = CDB8
		buffer[ATA_LBA_7_0_CDB_INDEX] = (byte) (address & 0xFF);
		
		//*** CylinderLowMSB = CDB9
		buffer[ATA_LBA_39_32_CDB_INDEX] = (byte) ((address >> 32) & 0xFF);
		//*** CylinderLowLSB = CDB10
		buffer[ATA_LBA_15_8_CDB_INDEX] = (byte) ((address >> 8) & 0xFF);
		
		//*** CylinderHighMSB = CDB11
		buffer[ATA_LBA_47_40_CDB_INDEX] = (byte) ((address >> 40) & 0xFF);
		//*** CylinderHighLSB = CDB12
		buffer[ATA_LBA_23_16_CDB_INDEX] = (byte) ((address >> 16) & 0xFF);
		//*** DeviceHead = CDB13
		//*** 0xE0 - 1110 0000b
		buffer[DEVICE_CDB_INDEX] = (byte) 0xE0;

		//***Для 28ми бит LBA кладем биты 27-24 адреса в Device
		if (!isLba48)
			buffer[DEVICE_CDB_INDEX] |= (byte) ((address >> 24) & 0xF);
 
		//*** Command = CDB14
		buffer[COMMAND_CDB_INDEX] = command;

		//*** Offer
		return buffer;
	}
	
	/**
	 * Формирование структуры ATA команды(48bit LBA) из наборов регистров
	 * 
	 * @param regsLo
	 *            - Младшая часть
	 * @param regsHi
	 *            - Старщая часть
	 * @param direction
	 *            - Направление передачи данных
	 * @param isUDMA
	 *            -  Признак UDMA протокола
	 * 
	 */
	public static byte[] CreateATACommand48Block(ATARegisters regsLo, ATARegisters regsHi, DataDirection direction,
			boolean isUDMA)
	{
		//*** Сформируем заголовок
		byte[] buffer =CreateATACommandHeader(direction, true, isUDMA);
				
		//*** FeatureMSB = CDB3
		buffer[FEATURES_HIGH_CDB_INDEX] = (byte) (regsHi.Get(IDERegister.ir1) & 0xFF);
		
		//*** FeatureLSB = CDB4
		buffer[FEATURES_LOW_CDB_INDEX] = (byte) (regsLo.Get(IDERegister.ir1) & 0xFF);
	
		//*** SectorCountMSB = CDB5
		buffer[SECTOR_COUNT_HIGH_CDB_INDEX] = (byte) (regsHi.Get(IDERegister.ir2) & 0xFF);
		//*** SectorCountLSB = CDB6
		buffer[SECTOR_COUNT_LOW_CDB_INDEX] = (byte) (regsLo.Get(IDERegister.ir2) & 0xFF);	

		//*** SectorNumberMSB = CDB7
		buffer[ATA_LBA_31_24_CDB_INDEX] = (byte) (regsHi.Get(IDERegister.ir3) & 0xFF);
		//*** SectorNumberLSB1 = CDB8
		buffer[ATA_LBA_7_0_CDB_INDEX] = (byte) (regsLo.Get(IDERegister.ir3) & 0xFF);
		
		//*** CylinderLowMSB = CDB9
		buffer[ATA_LBA_39_32_CDB_INDEX] = (byte) (regsHi.Get(IDERegister.ir4) & 0xFF);
		//*** CylinderLowLSB = CDB10
		buffer[ATA_LBA_15_8_CDB_INDEX] =(byte) (regsLo.Get(IDERegister.ir4) & 0xFF);
		
		//*** CylinderHighMSB = CDB11
		buffer[ATA_LBA_47_40_CDB_INDEX] = (byte) (regsHi.Get(IDERegister.ir5) & 0xFF);
		//*** CylinderHighLSB = CDB12
		buffer[ATA_LBA_23_16_CDB_INDEX] = (byte) (regsLo.Get(IDERegister.ir5) & 0xFF);
		//*** DeviceHead = CDB13
		buffer[DEVICE_CDB_INDEX] = regsLo.Get(IDERegister.ir6); 
	    //*** Command = CDB14
		buffer[COMMAND_CDB_INDEX] = regsLo.Get(IDERegister.ir7);
		
		//*** Offer
		return buffer;
	}

	/**
	 * Формирование структуры ATA команды без DMA с заданным значением регистра Device
	 */
	public static byte[] CreateATACommandBlock(Byte command,
			Integer features, DataDirection direction, Long address, Integer sectorCount, boolean isLba48, byte register6)
	{
		//*** Конечно вызываем
		byte[] buffer = CreateATACommandBlock(command, features, direction, address, sectorCount, isLba48, false);
		
		//** для девайс
		buffer[DEVICE_CDB_INDEX] = register6; 
		
		// register6 replaces the whole Device byte, including the LBA bits 27-24 that a 28-bit
		// block puts there. For example, address 0x0ABCDEF0 would give 0xE0|0xA = 0xEA, so the
		// caller must supply those bits itself. DMA is always off on this path.
		return buffer;
	}
	
	/**
	 * Формирование структуры SAT ATA PASS THROUGH (16 Byte) header.
	 * 
	 * @param direction
	 *            направление передачи    
	 * @param isLba48
	 *            48 бит LBA
	 * @param isUDMA
	 *            Признак UDMA протокола
	 *            
	 * @return CDB команды ATA PASS-THROUGH (16) с заполненным заголовком
	 */
	public static byte[] CreateATACommandHeader(DataDirection direction, boolean isLba48, boolean isUDMA)
			throws UnsupportedOperationException
	{
		//*** Поля заголовка
		int protocol, CkCond, TDir, ByteBlock, Tlength;

		// Data-in uses protocol 10 (UDMA) or 4 (PIO) with TDir 1. ByteBlock 1 with Tlength 2 means
		// the transfer length is the sector count field, counted in blocks.
		if (direction == DataDirection.ddIn)
		{
			//*** PIO или UDMA In
			protocol = isUDMA ? 10 : 4;
			//*** 0 Write
		    //*** 1 Read
			TDir = 1;
			//*** 1 Транспорт байт
			ByteBlock = 1;
			//*** 2 Count или Number Of...
			Tlength = 2;
		} 
		else
		{
			// Data-out uses protocol 11 (UDMA) or 5 (PIO) with TDir 0; the length is again counted
			// from the sector count field.
			if (direction == DataDirection.ddOut)
			{
				//*** PIO или UDMA Out
				protocol = isUDMA ? 11 : 5;
				//*** 0 Write
			    //*** 1 Read
				TDir = 0;
				//*** 1 Транспорт байт
				ByteBlock = 1;
				//*** 2 Count или Number Of...
				Tlength = 2;
			}
			else
			{
				// Any direction other than ddIn, ddOut or ddNone throws, and every
				// CreateATACommand* builder passes that exception on. Non-data uses protocol 3
				// with all length fields zero.
				if (direction != DataDirection.ddNone)
					throw new UnsupportedOperationException("CreateATACommandBlock: value of dataDirection");
				
				//*** Non-data
				protocol = 3;
				//*** 0
				ByteBlock = 0;
				//*** 0 Write
				TDir = 0;
				//*** 0
				Tlength = 0;
			}
		}
		
		//*** Есть условие или нет?
		CkCond = 1;
		
		//*** Тип LBA
		int Extend = isLba48 ? 1 : 0;
		
		//*** Создадим буффут
		byte[] buffer = new byte[16];

		//*** Код операции ATA PASS-THROUGH (16)
		buffer[0] = SCSICommands.SAT_ATA_PASSTHROUGH_16;
		
		//*** Байт протокола (2-го байта) | байт опции Extend
		buffer[1] = (byte) (protocol << 1| Extend);
		
		//*** условие
		buffer[2] = (byte) (CkCond << 5 | TDir << 3 | ByteBlock << 2 | Tlength);
	
		// Only bytes 0-2 are set here; the callers fill the register bytes 3-14, and byte 15 stays
		// zero. CkCond is always 1, so the device is asked to return its ATA registers in the
		// sense data, which SCSIResult.Analyze reads as a status return descriptor. For a 48-bit
		// PIO read, byte 1 = 4<<1|1 = 0x09 and byte 2 = 1<<5|1<<3|1<<2|2 = 0x2E. For a 28-bit
		// non-data command, byte 1 = 0x06 and byte 2 = 0x20.
		return buffer;
	}

	/**
	 * Буфер копирования канала
	 * 
	 * @return a {@link CopyBuffer}
	 */
	public CopyBuffer CopyBuffer()
	{
		// Every call returns the same 2 MiB buffer owned by this channel.
		return __Buffer;
	}
	// ************************************************************************************

	/**
	 * Послать команду TestUnitReady
	 * 
	 * @param dev
	 *            буквы диска, устройство /dev/sd*
	 */
	public void NativeTestUnitReady(String dev)
	{
		//*** нет адреса 
		if (dev == null || dev.isEmpty())
			return;

		//*** Закрытый объект
		synchronized (CommandLock())
		{
			//*** Ну, погнали
			Native.TestUnitReady("/dev/sd" + dev);
		}
	}

	// ******************************************************************
	/**
	 * Потоконезависимо получить результат - информация о процессе выполнении (если была выполнена
	 * команда)
	 * 
	 * @return a boolean
	 */
	@Override
	public boolean IsCommandRunning()
	{
		//*** Если не диск
		if (Device() instanceof ATADisk == false)
			return false;

		// Only an ATADisk can report busy; any other device in slot 0 counts as idle.
		return ((ATADisk)Device()).IsBusy();
	}

	// *********************************************************************
	@Override
	public void WriteB(IDERegister register, byte value)
	{
	}

	/**
	 * Register writes are dropped without notice on this channel, while ReadB and ReadW throw.
	 */
	@Override
	public void WriteW(IDERegister register, short value)
	{
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public byte ReadB(IDERegister register)
	{
		// This always throws; a single register cannot be read on this channel.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public short ReadW(IDERegister register, ATADeviceLocation deviceLocation)
	{
		throw new UnsupportedOperationException();
	}

	// *****************************************************************************************************
	/**
	 * Сделать reset диска
	 */
	@Override
	public void Reset()
	{
		//*** Команда на сброс
		String command = "sg_reset" + " -d " + "/dev/sd" + __DiskLetters;

		//*** Отстреляем
		ShellHelper.RunShellCommandStdOut(command);

		//*** Подождать, когда сброс выполнится
		Helper.ThreadSleep(500);
	}

	/**
	 * Буквы диска в пз
	 * 
	 * @return a {@link String}
	 */
	public String DiskLetters()
	{
		// This is the value left by the last WaitRDY: null before the first call, and null or
		// empty if no disk was found.
		return __DiskLetters;
	}

	/**
	 * deviceLocation and timeout are not used; the single device on the channel is stopped.
	 */
	@Override
	public ATAResult SpinDown(ATADeviceLocation deviceLocation, int timeout)
	{
		//*** Начали
		Result result = Disk().StartStopUnit(false, false);

		//*** Код результата 
		return Helper.ConvertToATAResultWithMillitime(result).Result();
	}

	@Override
	public void SpinUp(ATADeviceLocation deviceLocation)
	{
		// The result of the start is discarded, so a failed spin-up is not reported.
		Disk().StartStopUnit(true, false);
	}
}
