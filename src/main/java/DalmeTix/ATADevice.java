/*
 * Base for a device at a location on an ATAChannel. It holds the location, OS device id and
 * IDENTIFY data, and forwards status reads and abort requests to the channel. The transfer limit
 * depends on SectorSize: with the default 512, MaxReadWriteSectorCount is 2097152 / 512 = 4096,
 * and a subclass that changes the sector size changes this count. Uninstall and Stop do nothing
 * here.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

import Common.ATAStatus;

/**
 * Устройство на канале.
 */
public abstract class ATADevice {

    /**
     * Наибольший объём одной команды чтения / записи, байт.
     */
    public static final int MAX_TRANSFER_SIZE = 2097152;

    protected ATAChannel __Channel;
    protected ATADeviceLocation __Location;
    protected int __OSDeviceId;
    protected byte[] __IdentifyData;

    public ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData) {
        __Channel = channel;
        __Location = location;
        __OSDeviceId = osDeviceId;
        __IdentifyData = identifyData;
    }

    public ATAChannel Channel() {
        return __Channel;
    }

    public ATADeviceLocation Location() {
        return __Location;
    }

    public int OSDeviceId() {
        return __OSDeviceId;
    }

    public byte[] IdentifyData() {
        return __IdentifyData;
    }

    public void UpdateIdentifyData(byte[] identifyData) {
        // Replaces the stored array reference as given.
        __IdentifyData = identifyData;
    }

    /**
     * Строка, по которой устройство узнаётся на канале.
     */
    public String getHashCode() {
        // By default every device of one class shares the same string, its simple class name.
        return getClass().getSimpleName();
    }

    public int SectorSize() {
        return 512;
    }

    public int MaxReadWriteSectorCount() {
        return MAX_TRANSFER_SIZE / SectorSize();
    }

    public ATAStatus ReadStatusImmediate() {
        return __Channel.ReadStatusImmediate(__Location);
    }

    public void AbortCurrentOperation() {
        __Channel.AbortCurrentOperation();
    }

    public void CancelAbortCurrentOperation() {
        __Channel.CancelAbortCurrentOperation();
    }

    public byte Index() {
        return __Channel.Index();
    }

    public void Uninstall() {
    }

    public void Stop() {
    }
}
