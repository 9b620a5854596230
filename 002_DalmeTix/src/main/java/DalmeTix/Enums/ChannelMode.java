/*
 * Whether a channel works on the device itself or on a file on the master device.
 */
package DalmeTix.Enums;

public enum ChannelMode {
    Device, FileOnMasterDevice
}
