/*
 * Decides what an emulated disk reports for a read or write. A request whose timeout is below
 * __Timeout gets Timeout. Any other request gets Result(), which subclasses may override.
 */
package DalmeTix.Emulators;

import Common.Enums.DiskResult;

public abstract class BehaviorBase
{
	private final DiskResult __Ok				= DiskResult.Ok;
	private final DiskResult __Error			= DiskResult.Error;
	protected int __Timeout						= 0;

	protected BehaviorBase() { }

	protected DiskResult Ok() { return __Ok; }
	protected DiskResult Error() { return __Error; }
	protected DiskResult Result() { return Ok(); }

	public int Timeout() { return __Timeout; }

	public DiskResult GetReadResult(long lba, int sectorCount, int timeout)
	{
		// With the default __Timeout of 0, only a negative timeout fails here. With __Timeout 500,
		// a timeout of 200 returns Timeout.
		if (timeout < __Timeout)
			return DiskResult.Timeout;
		return Result();
	}
	public DiskResult GetWriteResult(long lba, int sectorCount, int timeout)
	{
		if (timeout < __Timeout)
			return DiskResult.Timeout;
		return Result();
	}
}
