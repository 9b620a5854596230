package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Диск, доступный как SCSI диск Linux (/dev/sdX, SG_IO)
 */
public abstract class SCSIDisk extends ATADisk
{
	/** Направления передачи SG_IO (scsi/sg.h) */
	private static final int SG_DXFER_NONE = -1;

	private static final int SG_DXFER_TO_DEV = -2;

	private static final int SG_DXFER_FROM_DEV = -3;

	/** Размер стандартного ответа INQUIRY */
	private static final int INQUIRY_LENGTH = 36;

	/** VPD страница Unit Serial Number */
	private static final byte VPD_UNIT_SERIAL_NUMBER = (byte) 0x80;

	/** Размер ответа READ CAPACITY(16) */
	private static final int READ_CAPACITY_16_LENGTH = 32;

	/** Код DoReadSectors при ошибке: DRDY | DSC | ERR */
	private static final int READ_ERROR_STATUS = 0x51;

	/** Буквы диска (/dev/sd*) */
	protected String __DeviceLetters;

	/** Данные INQUIRY */
	protected byte[] __InquiryData = new byte[0];

	/** Дескриптор открытого устройства, -1 - не открыто */
	protected int __OpenDeviceID = -1;

	/** Выполняется команда */
	protected volatile boolean __IsBusy;

	/** Время команды */
	protected final Stopwatch __StopWatch = Stopwatch.createUnstarted();

	/** Только чтение (диск-источник) */
	protected boolean __IsReadOnly;

	/** Серийный номер из VPD 0x80 */
	private String __UnitSerialNumber = "";

	/**
	 * Конструктор
	 * 
	 * @param channel
	 *            канал
	 * @param deviceLetters
	 *            буквы диска
	 * @param linuxDeviceId
	 *            номер устройства в Linux
	 */
	public SCSIDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
	{
		super(channel, ATADeviceLocation.dlMaster, linuxDeviceId, new byte[0]);

		__DeviceLetters = deviceLetters;
	}

	// ************************** CDB *****************************************
	/**
	 * CDB из 16 байт: LBA в байтах 2-9, количество в байтах 10-13
	 */
	public static byte[] CreateScsi16CommandBlock(byte opcode, long lba, int count)
	{
		byte[] cdb = new byte[16];
		cdb[0] = opcode;

		for (int i = 0; i < 8; i++)
			cdb[2 + i] = (byte) (lba >> (56 - 8 * i));

		for (int i = 0; i < 4; i++)
			cdb[10 + i] = (byte) (count >> (24 - 8 * i));

		return cdb;
	}

	/**
	 * CDB из 10 байт: LBA в байтах 2-5, количество в байтах 7-8
	 */
	public static byte[] CreateScsi10CommandBlock(byte opcode, long lba, int count)
	{
		byte[] cdb = new byte[10];
		cdb[0] = opcode;

		for (int i = 0; i < 4; i++)
			cdb[2 + i] = (byte) (lba >> (24 - 8 * i));

		cdb[7] = (byte) (count >> 8);
		cdb[8] = (byte) count;

		return cdb;
	}

	/**
	 * Направление передачи в флаг SG_IO
	 */
	public static int DataDirectionToFlag(DataDirection direction)
	{
		switch (direction)
		{
			case ddIn:
				return SG_DXFER_FROM_DEV;
			case ddOut:
				return SG_DXFER_TO_DEV;
			default:
				return SG_DXFER_NONE;
		}
	}

	// ************************** Выполнение команд ***************************
	public Result ExecuteCommand(byte[] cdb)
	{
		return ExecuteCommand(cdb, DataDirection.ddNone, 0);
	}

	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, int allocationLength)
	{
		return ExecuteCommand(cdb, dataDirection, allocationLength, DEFAULT_TIMEOUT);
	}

	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, int allocationLength, int timeout)
	{
		return ExecuteCommand(cdb, dataDirection, ByteBuffer.allocateDirect(allocationLength), allocationLength, timeout);
	}

	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout)
	{
		return ExecuteCommand(cdb, dataDirection, dataBuffer, dataBufferSize, 0, timeout);
	}

	/**
	 * Выполнить SCSI команду
	 * 
	 * @param offset
	 *            смещение данных в буфере
	 * @return разобранный результат
	 */
	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int offset,
			int timeout)
	{
		//*** Устройство
		int deviceId = OpenDevice(true, !__IsReadOnly);
		if (deviceId < 0)
			return CreateNativeBufferErrorResult(cdb, dataDirection, dataBuffer, dataBufferSize, timeout).Analyze(0);

		SCSIResultBase result;
		__IsBusy = true;
		__StopWatch.reset().start();
		try
		{
			result = RunNativeExecuteCmd(deviceId, cdb, dataDirection, dataBuffer, dataBufferSize, offset, timeout);
		}
		finally
		{
			__StopWatch.stop();
			__IsBusy = false;
		}

		return result.Analyze(__StopWatch.elapsed(TimeUnit.NANOSECONDS));
	}

	/**
	 * Вызов библиотеки: результат с данными sense
	 */
	protected SCSIResultBase RunNativeExecuteCmd(int deviceId, byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer,
			int dataBufferSize, int offset, int timeout)
	{
		byte[] commandResult = Native.ExecuteCommandWithSense(deviceId, cdb, cdb.length, DataDirectionToFlag(dataDirection),
				dataBuffer, dataBufferSize, offset, timeout);

		return new SCSIResult(commandResult, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
	}

	/**
	 * Результат, если устройство не открылось
	 */
	protected SCSIResultBase CreateNativeBufferErrorResult(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer,
			int dataBufferSize, int timeout)
	{
		return SCSIResult.OpenDeviceError(cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
	}

	// ************************** Устройство **********************************
	@Override
	public int OpenDevice(boolean readMode, boolean writeMode)
	{
		//*** Уже открыто
		if (__OpenDeviceID < 0)
			__OpenDeviceID = Native.OpenDevice("/dev/sd" + __DeviceLetters, __IsReadOnly);

		__DeviceHandle = __OpenDeviceID;
		return __OpenDeviceID;
	}

	/**
	 * Дескриптор остаётся открытым до CloseDevice()
	 */
	@Override
	public void Close(int deviceId)
	{
	}

	/**
	 * Закрыть устройство
	 */
	public void CloseDevice()
	{
		CloseHandle();
	}

	private void CloseHandle()
	{
		if (__OpenDeviceID >= 0)
			Native.CloseDevice(__OpenDeviceID);

		__OpenDeviceID = -1;
		__DeviceHandle = -1;
	}

	/**
	 * Новые номер и буквы диска после пересканирования
	 */
	public void UpdateScsiData(int linuxDeviceId, String deviceLetters)
	{
		//*** Другое устройство - старый дескриптор не годится
		if (linuxDeviceId != __OSDeviceId || !deviceLetters.equals(__DeviceLetters))
			CloseHandle();

		__OSDeviceId = linuxDeviceId;
		__DeviceLetters = deviceLetters;
	}

	public String DeviceLetters()
	{
		return __DeviceLetters;
	}

	public SCSIChannel SCSIChannel()
	{
		return (SCSIChannel) __Channel;
	}

	@Override
	public boolean IsBusy()
	{
		return __IsBusy;
	}

	/**
	 * Освободить дескриптор (устройство откроется снова при следующей команде)
	 */
	@Override
	public void Stop()
	{
		CloseHandle();
	}

	public ATAIdentifyStatusWithData IdStatus()
	{
		return new ATAIdentifyStatusWithData(WaitRDY(0) == ATAResult.ataOk ? ATAIdentifyStatus.idsDiskDetected
				: ATAIdentifyStatus.idsNotDetected, __IdentifyData);
	}

	// ************************** Чтение / запись *****************************
	/**
	 * READ(16) или READ(10)
	 * 
	 * @return 0 - успешно, 0x10000 - таймаут, иначе состояние с ERR
	 */
	@Override
	public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean lba48Supported, boolean useDMA, long lba, int lbCount,
			int timeout)
	{
		byte[] cdb = lba48Supported ? CreateScsi16CommandBlock(SCSICommands.READ_16, lba, lbCount)
				: CreateScsi10CommandBlock(SCSICommands.READ_10, lba, lbCount);

		Result result = ExecuteCommand(cdb, DataDirection.ddIn, buffer, lbCount * SectorSize(), timeout);

		if (result.OK())
			return 0;

		return result.DiskResult() == DiskResult.Timeout ? 0x10000 : READ_ERROR_STATUS;
	}

	/**
	 * WRITE(16) или WRITE(10)
	 * 
	 * @return 0 - успешно, 1 - таймаут, 2 - ошибка
	 */
	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean lba48Supported, long lba, int lbCount)
	{
		byte[] cdb = lba48Supported ? CreateScsi16CommandBlock(SCSICommands.WRITE_16, lba, lbCount)
				: CreateScsi10CommandBlock(SCSICommands.WRITE_10, lba, lbCount);

		Result result = ExecuteCommand(cdb, DataDirection.ddOut, buffer, lbCount * SectorSize(), DEFAULT_TIMEOUT);

		if (result.OK())
			return 0;

		return result.DiskResult() == DiskResult.Timeout ? 1 : 2;
	}

	/**
	 * VERIFY(16) или VERIFY(10): проверка без передачи данных
	 */
	public ATAResultWithData ScsiReadVerify(long lba, short count, boolean use16, int timeout)
	{
		byte[] cdb = use16 ? CreateScsi16CommandBlock(SCSICommands.VERIFY_16, lba, count & 0xFFFF)
				: CreateScsi10CommandBlock(SCSICommands.VERIFY_10, lba, count & 0xFFFF);

		return Helper.ConvertToATAResultWithNanotime(ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout));
	}

	@Override
	public ATAResultWithData ReadVerifyLBA28(long lba, short count, int timeout)
	{
		return ScsiReadVerify(lba, count, false, timeout);
	}

	@Override
	public ATAResultWithData ReadVerifyLBA48(long lba, short count, int timeout)
	{
		return ScsiReadVerify(lba, count, true, timeout);
	}

	// ************************** Сведения об устройстве **********************
	/**
	 * INQUIRY и серийный номер (VPD 0x80)
	 */
	public Result ScsiInquiry()
	{
		byte[] cdb = new byte[6];
		cdb[0] = SCSICommands.INQUIRY;
		cdb[4] = INQUIRY_LENGTH;

		Result result = ExecuteCommand(cdb, DataDirection.ddIn, INQUIRY_LENGTH);
		if (!result.OK())
			return result;

		byte[] inquiryData = new byte[INQUIRY_LENGTH];
		Helper.GetBytesFromByteBuffer(result.DataBuffer(), inquiryData);
		SetInquiryData(inquiryData);

		//*** Серийный номер: страницы может не быть
		cdb[1] = 1;
		cdb[2] = VPD_UNIT_SERIAL_NUMBER;
		cdb[4] = (byte) 0xFF;

		Result serial = ExecuteCommand(cdb, DataDirection.ddIn, 0xFF);
		__UnitSerialNumber = "";
		if (serial.OK())
		{
			byte[] page = new byte[0xFF];
			Helper.GetBytesFromByteBuffer(serial.DataBuffer(), page);
			__UnitSerialNumber = new String(page, 4, Math.min(page[3] & 0xFF, 0xFF - 4), StandardCharsets.US_ASCII).trim();
		}

		return result;
	}

	public void SetInquiryData(byte[] inquiryData)
	{
		__InquiryData = inquiryData;
	}

	/**
	 * Строка ASCII из ответа INQUIRY
	 */
	private String InquiryString(int from, int to)
	{
		if (__InquiryData == null || __InquiryData.length < to)
			return "";

		return new String(__InquiryData, from, to - from, StandardCharsets.US_ASCII).trim();
	}

	/**
	 * Есть ли данные ATA IDENTIFY (ATA диск за мостом)
	 */
	private boolean HasIdentifyData()
	{
		return __IdentifyData != null && __IdentifyData.length >= 512;
	}

	@Override
	public String Model()
	{
		if (HasIdentifyData())
			return super.Model();

		return (InquiryString(8, 16) + " " + InquiryString(16, 32)).trim();
	}

	@Override
	public String SerialNumber()
	{
		return HasIdentifyData() ? super.SerialNumber() : __UnitSerialNumber;
	}

	@Override
	public String FirmwareRevision()
	{
		return HasIdentifyData() ? super.FirmwareRevision() : InquiryString(32, 36);
	}

	/**
	 * READ CAPACITY(16), при неудаче READ CAPACITY(10)
	 * 
	 * @return Number() - количество секторов, IntegerSubresult() - размер сектора
	 */
	public Result ReadCapacity()
	{
		byte[] cdb = new byte[16];
		cdb[0] = SCSICommands.READ_CAPACITY_16;
		cdb[1] = 0x10; // SERVICE ACTION: READ CAPACITY(16)
		cdb[13] = READ_CAPACITY_16_LENGTH;

		Result result = ExecuteCommand(cdb, DataDirection.ddIn, READ_CAPACITY_16_LENGTH);
		if (result.OK())
			return result.SetNumberResult(result.DataBuffer().getLong(0) + 1).SetIntegerSubresult(result.DataBuffer().getInt(8));

		cdb = new byte[10];
		cdb[0] = SCSICommands.READ_CAPACITY_10;

		result = ExecuteCommand(cdb, DataDirection.ddIn, 8);
		if (result.OK())
			result.SetNumberResult((result.DataBuffer().getInt(0) & 0xFFFFFFFFL) + 1).SetIntegerSubresult(result.DataBuffer().getInt(4));

		return result;
	}

	/**
	 * START STOP UNIT
	 * 
	 * @param startDevice
	 *            раскрутить (иначе остановить)
	 * @param unregisterDevice
	 *            для наследников: убрать устройство из ОС
	 */
	public Result StartStopUnit(boolean startDevice, boolean unregisterDevice)
	{
		byte[] cdb = new byte[6];
		cdb[0] = SCSICommands.START_STOP_UNIT;
		cdb[4] = (byte) (startDevice ? 1 : 0);

		return ExecuteCommand(cdb);
	}

	/**
	 * Размер физического сектора из sysfs
	 * 
	 * @param blockDevicePath
	 *            каталог блочного устройства в sysfs
	 */
	public int GetPhysicalSectorSize(String blockDevicePath)
	{
		String text = Helper.ReadTextFile(blockDevicePath + "/queue/physical_block_size");

		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NullPointerException | NumberFormatException ex)
		{
			return 512;
		}
	}
}
