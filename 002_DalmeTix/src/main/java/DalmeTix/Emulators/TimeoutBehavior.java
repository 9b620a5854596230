/*
 * Sets the minimum timeout below which reads and writes report Timeout.
 */
package DalmeTix.Emulators;

public final class TimeoutBehavior extends BehaviorBase
{
	public TimeoutBehavior(int timeoutInMsec)
	{
		__Timeout = timeoutInMsec;
	}
}
