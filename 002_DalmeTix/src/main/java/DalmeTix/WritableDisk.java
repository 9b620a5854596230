/*
 * Wraps a disk that must be an ATADisk or an EmulatedDiskBase, passing writes and channel lookups
 * straight through to it. ATA-only calls are forwarded only when the wrapped disk is an ATADisk;
 * otherwise they return a fixed default or do nothing.
 */
package DalmeTix;

import DalmeTix.Emulators.EmulatedDiskBase;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.DiskResultWithData;

import com.google.common.base.Preconditions;

import java.io.IOException;

public class WritableDisk implements CopyBufferAllocatable 
{
	private final ReadWritable __Disk;
	
	public WritableDisk(ReadWritable disk)
	{
		Preconditions.checkNotNull(disk);
		// Any other ReadWritable type makes Guava throw IllegalArgumentException.
		Preconditions.checkArgument(disk instanceof ATADisk || disk instanceof EmulatedDiskBase);
		__Disk = disk;
	}
	
	public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout)
			throws ATADeviceException, IOException 
	{
		return __Disk.Write(copyBuffer, lba, sectorCount, timeout);
	}
	
	public int NativePortNumber()
	{
		// A disk that is not an ATADisk, such as an emulated one, reports -1 as its port.
		if (!IsAtaDisk())
			return -1;
		
		return AtaDisk().NativePortNumber();
	}

	public ATAChannel Channel() 
	{
		return __Disk.Channel();
	}

	public ReadWritable GetReadWritable() 
	{
		return __Disk;
	}

	public int SectorSize()
	{
		return ((ATADevice) __Disk).SectorSize();
	}

	public void SetWritingMode(boolean value) 
	{
		if (!IsAtaDisk())
			return;
		
		AtaDisk().SetWritingMode(value);
	}

	private ATADisk AtaDisk() 
	{
		return (ATADisk) __Disk;
	}

	public boolean GetPowerOnChannel()
	{
		// A disk that is not an ATADisk is always treated as powered.
		if (!IsAtaDisk())
			return true;
		
		return AtaDisk().GetPowerOnChannel();
	}

	
	private boolean IsAtaDisk()
	{
		return __Disk instanceof ATADisk;
	}
}
