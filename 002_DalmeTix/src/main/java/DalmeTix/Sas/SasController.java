/*
 * Models a SAS controller as an HDDController whose channels are cast to SasChannel, with a fixed
 * system id and a settable name. Finding the source disk probes only the master position of
 * channel 0 and, on detection, installs and returns that disk.
 */
package DalmeTix.Sas;

import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;

public class SasController extends HDDController
{
    private final int __SystemId;
    private String __Name;

    public SasController(int systemId)
    {
        super(0, "SAS Controller", "SAS Controller", true);
        __SystemId = systemId;
    }

    public final int SystemId()
    {
        return __SystemId;
    }

    public SasChannel Channel(int index)
    {
        // The cast throws ClassCastException if the channel at this index is not a SasChannel.
        return (SasChannel) super.Channels().get(index);
    }

    public String Name()
    {
        return __Name;
    }
    
    public void SetName(String name)
    {
        // Because null is rejected, Name() can return null only before the first SetName call.
        if (name == null)
        {
            throw new IllegalArgumentException("identifier");
        }
        __Name = name;
    }

    public void ReloadDriver()
    {
    }
    
    @Override
    public ATADisk FindSourceDisk()
    {
        SasChannel channel = Channel(0);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        // Any status other than a detected disk returns null and leaves the channel unchanged.
        if (status.Status() != ATAIdentifyStatus.idsDiskDetected) return null;
        // Builds a disk from the identify data and sets it as the channel's master device before
        // Disk() is read.
        channel.SetMasterDevice(channel.CreateDisk(status));
        return status.Status() == ATAIdentifyStatus.idsDiskDetected ? channel.Disk() : null;
    }
}
