/*
 * Bridge channel 0 with IDE commutation. It never reports an attached device or a running command.
 * Register access and identification throw UnsupportedOperationException, and status reads return
 * the cached HDDChannel bytes without touching any hardware.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;

import Common.ATAStatus;

/**
 * Канал USB моста IDE. Без протокола обмена с мостом регистры недоступны: обращения к ним и определение диска
 * бросают UnsupportedOperationException.
 */
public class IDEBridgeChannel extends HDDChannel {

    private static final String NO_PROTOCOL = "The IDE bridge protocol is not part of this library";

    public IDEBridgeChannel(IDEBridgeController controller) {
        super(controller, PortCommutation.IDE, (byte) 0);
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation device, int timeout) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public byte ReadB(IDERegister register) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public void WriteB(IDERegister tfr, byte bt) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation device) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public void WriteW(IDERegister tfr, short data) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public boolean IsDeviceAttached() {
        // Always false, so callers never see a device on this channel.
        return false;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation device) {
        // Never refreshes the monitor timestamp, so GetStatusForMonitor calls this on every poll
        // and gets the same cached bytes each time.
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public boolean IsCommandRunning() {
        return false;
    }
}
