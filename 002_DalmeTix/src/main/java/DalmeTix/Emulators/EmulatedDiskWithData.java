/*
 * Emulates a disk whose sectors live in a caller-supplied ByteBuffer, stored as consecutive
 * 512-byte sectors. Create sizes the disk from the buffer capacity, dropping any partial last
 * sector, and installs it as the channel's master device. Writes and reads check the sector range,
 * then narrow the backing buffer to that window with clear, position and limit, and copy bytes in
 * or out.
 */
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

import java.nio.ByteBuffer;

/**
 * Эмулированный ATA-диск - работа с ByteBuffer
 */
public class EmulatedDiskWithData extends EmulatedDiskBase
{
	private final ByteBuffer __Data;

	public EmulatedDiskWithData(ATAChannel channel, ByteBuffer data, int operationTime, long sectorsCount)
	{
		super(channel, operationTime, sectorsCount);
		__Data = data;
	}
	
	public static EmulatedDiskWithData Create(ATAChannel channel, int operationTime, ByteBuffer data)
	{
		EmulatedDiskWithData disk =
						new EmulatedDiskWithData(channel, data, operationTime, data.capacity() / 512); // Только 512-байтные сектора
		channel.SetMasterDevice(disk);
		return disk;
	}
	
	// ************************************************
	@Override
	DiskResultWithData WriteInternal(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout)
																						throws ATADeviceException
	{
		if (lba < 0 || lba + sectorCount > __SectorsCount)
			return DiskResultWithData.Create(DiskResult.Error, 0);

		// clear resets position and limit first, so the window can be set from any earlier state.
		// For example, lba 2 with 3 sectors gives position 1024 and limit 2560.
		__Data.clear();
		__Data.position((int)lba * 512).limit(__Data.position() + sectorCount * 512);
		copyBuffer.Buffer().position(0).limit(sectorCount * 512);
		__Data.put(copyBuffer.Buffer());
		return DiskResultWithData.Create(DiskResult.Ok, 0);
	}

	@Override
	CopyBuffer ReadInternal(Block block, int timeOut, boolean useReadLong, boolean useTwoAllocationCount)
																								 throws ATADeviceException
	{
		// An out-of-range read returns an error buffer without allocating.
		if (block.LBA() < 0 || block.LBA() + block.Count() > __SectorsCount)
			return new CopyBuffer(DiskResult.Error);

		try
		{
			CopyBuffer result = CopyBufferManager.Instance()
												.AllocateCommonBuffer(useTwoAllocationCount ? 2 : 1,
																	Thread.currentThread());
			__Data.clear();
			result.Buffer().clear();
			result.Buffer().position(0).limit(block.CountAsInt() * 512);
			__Data.position((int)(block.LBA() * 512L)).limit(__Data.position() + block.CountAsInt() * 512);
			result.Setup(DiskResultWithData.Create(DiskResult.Ok, (int)block.Count() * 512),
													(int)block.Count() * 512);
			result.Buffer().put(__Data);
			// Leaves the returned buffer at position zero with its limit at full capacity.
			result.Buffer().clear();
			return result;
		}
		catch (CopyBufferAllocationException ex)
		{
			AtolaLogger.Write(ex);
			return null;
		}
	}
}
