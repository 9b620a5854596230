/*
 * Adds a timeout to read errors: listed sectors still give Error first. Otherwise a caller timeout
 * below the configured threshold, such as 300 against 500 ms, gives Timeout.
 */
package DalmeTix.Emulators;

import Common.Enums.DiskResult;

public class ErrorWithTimeoutBehavior extends ErrorReadBehavior
{
	public ErrorWithTimeoutBehavior(int timeoutInMsec, long... errorLbas)
	{
		super(errorLbas);
		__Timeout = timeoutInMsec;
	}

	@Override
	public DiskResult GetReadResult (long lba, int sectorCount, int timeout)
	{
		DiskResult result = super.GetReadResult(lba, sectorCount, timeout);
		if (result != DiskResult.Ok)
			return result;
		if (timeout < __Timeout)
			return DiskResult.Timeout;
		return DiskResult.Ok;
	}
}
