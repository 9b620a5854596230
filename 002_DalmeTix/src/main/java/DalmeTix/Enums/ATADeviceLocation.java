/*
 * The two positions a device can take on an ATA channel: master or slave.
 */
package DalmeTix.Enums;

public enum ATADeviceLocation {
    dlMaster, dlSlave
}
