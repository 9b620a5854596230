/*
 * A callback that is told of power changes on a channel and asked whether a channel is busy.
 */
package DalmeTix.GPIO;

public interface GPIOEventHandler
{
    void OnPowerChange(int channelIndex, boolean isOn);
    boolean IsChannelBusy(int channelIndex);
}
