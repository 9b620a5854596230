/*
 * Source disk fixed at the master location with OS device id 0 on the bridge channel.
 * SetMaxAddress, the device configuration overlay calls, OpenDevice and both sector transfers
 * throw UnsupportedOperationException. Close does nothing, so callers can close without a check.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.Result;

import java.nio.ByteBuffer;

/**
 * Диск IDE, подключённый через USB мост устройства (только источник).
 * Коды DoReadSectors / DoWriteSectors моста: бит 16 - флаг таймаута, младший байт - состояние,
 * следующий байт - регистр ошибок. Команды, которым нужен протокол обмена с мостом, бросают
 * UnsupportedOperationException.
 */
public class IDEBridgeDisk extends ATADisk {

    private static final String NO_PROTOCOL = "The IDE bridge protocol is not part of this library";

    public IDEBridgeDisk(ATAChannel channel, byte[] identifyData) {
        // Always the master location, with OS device id 0.
        super(channel, ATADeviceLocation.dlMaster, 0, identifyData);
    }

    @Override
    public ATAResultWithData SetMaxAddress(long lba) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public Result ReadDeviceConfigurationOverlay() {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay() {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public void Close(int deviceId) {
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean lba48Supported, boolean useDMA, long lba, int lbCount, int timeout) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean lba48Supported, long lba, int lbCount) {
        throw new UnsupportedOperationException(NO_PROTOCOL);
    }
}
