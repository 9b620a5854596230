/*
 * Base channel for hard disk controllers. It keeps the last status and error bytes and serves the
 * status monitor from them between rereads. Command processing, direct sector access and 48-bit
 * commands throw UnsupportedOperationException unless a subclass overrides them. Reset, spin-up
 * and init do nothing by default, and ReadStatus always reads immediately.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;

/**
 * Канал контроллера жёстких дисков.
 */
public abstract class HDDChannel extends ATAChannel {

    protected byte __LastStatus;
    /**
     * Накопление всех ошибок
     */
    protected byte __LastError;
    /**
     * Действительная последняя ошибка
     */
    protected byte __LastRealError;
    protected long __LastMonitorStatusUpdateTime;

    public HDDChannel(ATAController controller, PortCommutation port, byte channelIndex) {
        super(controller, channelIndex);
        __Port = port;
    }

    /**
     * Сброс диска.
     */
    public void Reset() {
        // Resets the master location.
        Reset(ATADeviceLocation.dlMaster);
    }

    public void SpinUp(ATADeviceLocation device) {
    }

    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection dir, int rdyTimeout) {
        // Used when the transfer size is unknown: one 512-byte read buffer.
        return ProcessATACommand(regs, data, dir, rdyTimeout, 512);
    }

    /**
     * Состояние для монитора: перечитывается не чаще STATUS_MONITOR_REREAD_INTERVAL, иначе последнее известное.
     */
    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation targetDevice) {
        // A fresh read happens only after the interval; subclasses' ReadStatusImmediate is
        // expected to refresh the timestamp. While the timestamp is still 0, every call rereads.
        // The cached path returns the accumulated __LastError, not __LastRealError.
        if (System.currentTimeMillis() - __LastMonitorStatusUpdateTime > STATUS_MONITOR_REREAD_INTERVAL) {
            return ReadStatusImmediate(targetDevice);
        }
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public ATAResultWithData ProcessATACommand48(ATARegisters regs, ATARegisters ext, byte[] data, DataDirection dir, int timeout, int defaultReadBufferSize) {
        throw new UnsupportedOperationException("48-bit ATA commands are not supported by " + getClass().getSimpleName());
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection dir, int timeout, int defaultReadBufferSize) {
        throw new UnsupportedOperationException("ATA commands are not supported by " + getClass().getSimpleName());
    }

    @Override
    public void Reset(ATADeviceLocation device) {
    }

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation device) {
        return ReadStatusImmediate(device);
    }

    @Override
    public void InitChannel(ATADeviceLocation device) {
    }

    @Override
    public ATAResultWithData ReadSectorDirect() {
        throw new UnsupportedOperationException("Direct sector access is not supported by " + getClass().getSimpleName());
    }

    @Override
    public int WriteSectorDirect(byte[] buffer) {
        throw new UnsupportedOperationException("Direct sector access is not supported by " + getClass().getSimpleName());
    }
}
