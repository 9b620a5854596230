package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;

/**
 * ATA диск за мостом SAT: команды ATA в ATA PASS-THROUGH (16)
 */
public class ATAPassThroughDisk extends SCSIDisk
{
	/** Размер данных IDENTIFY и DCO */
	private static final int SECTOR_SIZE = 512;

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
	public ATAPassThroughDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
	{
		super(channel, deviceLetters, linuxDeviceId);
	}

	/**
	 * IDENTIFY DEVICE через ATA PASS-THROUGH (16)
	 * 
	 * @return успех - данные IDENTIFY в IdentifyData()
	 */
	public Result Identify()
	{
		byte[] cdb = SCSIChannel.Create28BitCommand(ATACommands.IDENTIFY_DEVICE, DataDirection.ddIn, false, 0, 1);

		Result result = ExecuteCommand(cdb, DataDirection.ddIn, SECTOR_SIZE);
		if (result.OK())
		{
			__IdentifyData = new byte[SECTOR_SIZE];
			Helper.GetBytesFromByteBuffer(result.DataBuffer(), __IdentifyData);
		}

		return result;
	}

	/**
	 * READ NATIVE MAX ADDRESS (EXT), затем SET MAX ADDRESS (EXT)
	 */
	@Override
	public ATAResultWithData SetMaxAddress(long lba)
	{
		boolean lba48 = LBA48Supported();

		//*** SET MAX должна идти сразу за READ NATIVE MAX
		ExecuteCommand(lba48 ? SCSIChannel.Create48BitCommand(ATACommands.READ_NATIVE_MAX_ADDRESS_EXT)
				: SCSIChannel.Create28BitCommand(ATACommands.READ_NATIVE_MAX_ADDRESS));

		byte[] cdb = SCSIChannel.CreateATACommandBlock(lba48 ? ATACommands.SET_MAX_ADDRESS_EXT : ATACommands.SET_MAX_ADDRESS, 0,
				DataDirection.ddNone, lba, 1, lba48, false);

		return Helper.ConvertToATAResultWithNanotime(ExecuteCommand(cdb));
	}

	/**
	 * DCO IDENTIFY
	 * 
	 * @return сектор DCO в Bytes()
	 */
	@Override
	public Result ReadDeviceConfigurationOverlay()
	{
		byte[] cdb = SCSIChannel.CreateATACommandBlock(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, ATACommands.FEATURE_DCO_IDENTIFY,
				DataDirection.ddIn, 0L, 1, false, false);

		return ExecuteCommand(cdb, DataDirection.ddIn, SECTOR_SIZE);
	}

	/**
	 * DCO SET: подпись и контрольная сумма в байтах 510-511
	 */
	@Override
	public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
	{
		dco.Data()[510] = (byte) 0xA5;
		byte checksum = 0;

		for (int i = 0; i < 511; i++)
			checksum += dco.Data()[i];

		dco.Data()[511] = (byte) -checksum;

		ByteBuffer buffer = ByteBuffer.allocateDirect(SECTOR_SIZE);
		buffer.put(dco.Data(), 0, SECTOR_SIZE).clear();

		byte[] cdb = SCSIChannel.CreateATACommandBlock(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, ATACommands.FEATURE_DCO_SET,
				DataDirection.ddOut, 0L, 1, false, false);

		return ExecuteCommand(cdb, DataDirection.ddOut, buffer, SECTOR_SIZE, DEFAULT_TIMEOUT);
	}

	/**
	 * DCO RESTORE
	 */
	@Override
	public Result RestoreDeviceConfigurationOverlay()
	{
		return ExecuteCommand(SCSIChannel.CreateATACommandBlock(ATACommands.DEVICE_CONFIGURATION_IDENTIFY,
				ATACommands.FEATURE_DCO_RESTORE, DataDirection.ddNone, 0L, 0, false, false));
	}
}
