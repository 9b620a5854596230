/*
 * Finds the source disk on a Thunderbolt controller: the first channel identifies its master
 * device with a 20000 timeout. On detection, a disk built from that result becomes the channel's
 * master and is returned; otherwise the result is null.
 */
package DalmeTix.Thunderbolt;

import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

public class ThunderboltController extends HDDController
{
    public ThunderboltController()
    {
        super(1, "Thunderbolt Controller", DeviceRecognizer.AddUnitTypeToName("Thunderbolt Controller"), true);
    }

    public ThunderboltChannel Channel(int index)
    {
        // Throws ClassCastException if the channel at that index is not a ThunderboltChannel.
        return (ThunderboltChannel) Channels().get(index);
    }

    @Override
    public ATADisk FindSourceDisk()
    {
        final ThunderboltChannel channel = Channel(0);
        final ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        if (status.Status() != ATAIdentifyStatus.idsDiskDetected) {return null;}
        channel.SetMasterDevice(channel.CreateDisk(status));

        return (status.Status() == ATAIdentifyStatus.idsDiskDetected) ? channel.Disk() : null;
    }
}
