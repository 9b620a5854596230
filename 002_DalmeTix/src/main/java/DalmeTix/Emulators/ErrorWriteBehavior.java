/*
 * Fails any write whose sector range covers a listed LBA. Reads keep the base timeout check.
 */
package DalmeTix.Emulators;

import Common.Enums.DiskResult;

public class ErrorWriteBehavior extends BehaviorBase
{
	protected final long[] __ErrorLbas;

	public ErrorWriteBehavior(long... errorLbas)
	{
		__ErrorLbas = errorLbas;
	}

	@Override
	public DiskResult GetWriteResult (long lba, int sectorCount, int timeout)
	{
		// The range is lba to lba + sectorCount - 1, so lba 100 with 8 sectors hits LBA 105. A
		// zero sector count matches nothing.
		for (int i = 0; i < __ErrorLbas.length; i++)
			if (lba <= __ErrorLbas[i] && __ErrorLbas[i] <= lba + sectorCount - 1)
				return DiskResult.Error;
		return DiskResult.Ok;
	}
}
