/*
 * Injects simulated faults into disk I/O for individual channels. Activate first registers an
 * emulator for a channel under its port. Destroy then loads LBA ranges, each with its own delay,
 * write flag and timeout flag, and Restore empties them again. Each query finds the first range
 * that the request hits, sleeps for that range's delay, and reports OK, error or timeout in one of
 * three result forms. Every emulator reads and replaces its arrays under one shared monitor.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DarthVader
{
	/**
	 * These are parallel tables. Entry i of __Ranges holds the inclusive start and end sectors of
	 * a range. Entry i of the three arrays below holds that range's delay in ms, whether writes
	 * fail too, and whether the failure is a timeout rather than an error.
	 */
	private long[][] __Ranges = new long[0][2];
	private long[] __Timeouts = new long[0];
	private boolean[] __WriteErrorModifiers = new boolean[0];
	private boolean[] __TimeoutModifiers = new boolean[0];
	private static final Object __RangesMonitor = new Object();

	private static final Map<PortCommutation, Map<ATAChannel, DarthVader>> __BadEmulators;

	/**
	 * Pre-creates an empty channel map for every port value, so a lookup finds a map for any port
	 * the enum defines.
	 */
	static
	{
		Map<PortCommutation, Map<ATAChannel, DarthVader>> badEmulators = new HashMap<>();
		for (PortCommutation portType : PortCommutation.values())
			badEmulators.put(portType, new HashMap<ATAChannel, DarthVader>());
		__BadEmulators = badEmulators;
	}

	// ********************************************************************
	private static Result GetDestructionStatus(DarthVader badEmulator, long lba, int count, boolean isReading)
	{
		Result result = badEmulator.IsDestroyed(lba, count, isReading);
		Long timeout = result.ElapsedTimeInMs();
		try
		{
			// Sleeps for the range's delay so the caller sees a slow failing command. On interrupt
			// the flag is set again so outer code can still see it.
			if (timeout > 0)
				Thread.sleep(timeout);
		}
		catch (InterruptedException ex)
		{
			Logger.getLogger(DarthVader.class.getName()).log(Level.SEVERE, null, ex);
			Thread.currentThread().interrupt();
		}
		return result;
	}
	private static DarthVader GetCurrent(ATAChannel channel)
	{
		if (channel == null)
			return null;
		PortCommutation port;
		port = channel.Port();
		if (__BadEmulators.containsKey(port))
		{
			Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(port);
			if (emulators.containsKey(channel))
				return emulators.get(channel);
		}
		return null;
	}
	private Result IsDestroyed(long LBA, int count, boolean isReading)
	{
		synchronized (__RangesMonitor)
		{
			for (int i = 0; i < __Ranges.length; i++)
			{
				// Reads are checked against every range, writes only against ranges flagged for
				// write errors. The first range that matches decides the result.
				if (isReading || __WriteErrorModifiers[i])
					if (CheckRanges(i, LBA, count))
						return new Result
							(
								!__TimeoutModifiers[i] ? DiskResult.Error : DiskResult.Timeout
							).SetElapsedTime(__Timeouts[i], TimeUnit.MILLISECONDS);
			}
		}
		return Result.OK;
	}
	/**
	 * Example with range 10..20: a request at LBA 5 for 10 sectors covers 5..14 and matches by the
	 * third test, since 10 < 15 and 20 >= 15. A request at LBA 15 matches by the first test.
	 */
	private boolean CheckRanges(int i, long LBA, int count)
	{
		// Существует 3 неравенства - два пересекаются и одно "охватывает"
		return
			(__Ranges[i][0] <= LBA && __Ranges[i][1] >= LBA) ||
			(__Ranges[i][0] >= LBA && __Ranges[i][1] < LBA + count) ||
			(__Ranges[i][0] < LBA + count && __Ranges[i][1] >= LBA + count);
	}

	// ********************************************************************
	public static boolean GetStatus(ATAChannel channel)
	{
		return GetCurrent(channel) != null;
	}
	/**
	 * Does nothing unless Activate was called for the channel. The range count comes from
	 * startSectors, so every other array must be at least that long or IsDestroyed indexes past
	 * its end. The flag and delay arrays are kept by reference.
	 */
	public static void Destroy(ATAChannel channel,
						long[] startSectors, long[] endSectors,
						boolean[] writeErrorModifiers,
						long[] timeouts,
						boolean[] timeoutModifiers)
	{
		if (channel == null || startSectors == null || endSectors == null ||
			writeErrorModifiers == null || timeouts == null || timeoutModifiers == null)
			return;

		DarthVader badEmulator = GetCurrent(channel);
		if (badEmulator == null)
			return;
		synchronized (__RangesMonitor)
		{
			long[][] ranges = new long[startSectors.length][2];
			for (int i = 0; i < startSectors.length; i++)
			{
				ranges[i][0] = startSectors[i];
				ranges[i][1] = endSectors[i];
			}
			badEmulator.__Ranges = ranges;
			badEmulator.__WriteErrorModifiers = writeErrorModifiers;
			badEmulator.__Timeouts = timeouts;
			badEmulator.__TimeoutModifiers = timeoutModifiers;
		}
	}
	/**
	 * Clears every range but leaves the emulator registered, so GetStatus stays true and later
	 * queries return OK.
	 */
	public static void Restore(ATAChannel channel)
	{
		DarthVader badEmulator = GetCurrent(channel);
		if (badEmulator == null)
			return;
		synchronized (__RangesMonitor)
		{
			badEmulator.__Ranges = new long[0][2];
			badEmulator.__WriteErrorModifiers = new boolean[0];
			badEmulator.__TimeoutModifiers = new boolean[0];
			badEmulator.__Timeouts = new long[0];
		}
	}
	/**
	 * Returns 0 for success or when no emulator exists, 1 for timeout, and -1 for any other
	 * failure.
	 */
	public static int GetDestructionJNIStatus(ATAChannel channel, long LBA, int count, boolean isReading)
	{
		DarthVader badEmulator = GetCurrent(channel);
		if (badEmulator == null)
			return 0;
		Result result = GetDestructionStatus(badEmulator, LBA, count, isReading);
		if (result.OK())
			return 0;
		if (result.Timeout())
			return 1;
		return -1;
	}
	public static ATAResultWithData GetDestructionATAStatus(ATAChannel channel, long LBA, int count, boolean isReading)
	{
		DarthVader badEmulator = GetCurrent(channel);
		if (badEmulator == null)
			return ATAResultWithData.EmptyOkResult();
		Result result = GetDestructionStatus(badEmulator, LBA, count, isReading);
		if (result.OK())
			return ATAResultWithData.EmptyOkResult();
		// A timeout reports the range's delay in nanoseconds; other failures report ataERR with
		// zero time.
		if (result.Timeout())
			return new ATAResultWithData(ATAResult.ataDRQTimeout, result.ElapsedTime(TimeUnit.NANOSECONDS));
		return new ATAResultWithData(ATAResult.ataERR, 0L);
	}
	public static Result GetDestructionStatus(ATAChannel channel, long LBA, int count, boolean isReading)
	{
		DarthVader badEmulator = GetCurrent(channel);
		if (badEmulator == null)
			return Result.OK;
		return GetDestructionStatus(badEmulator, LBA, count, isReading);
	}
	public static void Activate(ATAChannel channel)
	{
		if (channel == null)
			return;

		PortCommutation port;
		port = channel.Port();
		if (!__BadEmulators.containsKey(port))
			__BadEmulators.put(port, new HashMap<ATAChannel, DarthVader>());
		Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(port);
		if (!emulators.containsKey(channel))
			emulators.put(channel, new DarthVader());
	}
	/**
	 * After removal, every query for the channel returns OK without delay.
	 */
	public static void Deactivate(ATAChannel channel)
	{
		if (channel == null)
			return;
		PortCommutation port;
		port = channel.Port();
		if (__BadEmulators.containsKey(port))
		{
			Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(port);
			if (emulators.containsKey(channel))
				emulators.remove(channel);
		}
	}
}
