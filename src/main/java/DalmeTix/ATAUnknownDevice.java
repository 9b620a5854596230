/*
 * Stands in for a location where no device was identified. It has empty IDENTIFY data and always
 * uses the identity string "Unknown".
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

/**
 * Место на канале, где устройство не определено.
 */
public class ATAUnknownDevice extends ATADevice {

    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId) {
        super(channel, location, osDeviceId, new byte[0]);
    }

    @Override
    public String getHashCode() {
        return "Unknown";
    }
}
