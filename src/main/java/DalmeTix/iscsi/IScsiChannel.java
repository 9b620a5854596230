package DalmeTix.iscsi;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;

import Common.ATAStatus;
import Common.Enums.ATAResult;

/**
 * Канал одного LUN цели iSCSI, в которую вошли: диск /dev/sdX этого LUN из сеанса iSCSI в sysfs (IScsiTarget).
 */
public class IScsiChannel extends SCSIChannel {
    public final IScsiConnection Connection;
    public final int Lun;

    private final boolean __IsSource;
    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();

    /**
     * @param targetIndex номер SCSI хоста сеанса (targetH:0:0)
     */
    public IScsiChannel(IScsiController controller, byte index, String deviceLetters, boolean isSource,
                        IScsiConnection connection, int lun, int targetIndex) {
        super(controller, index, PortCommutation.iSCSI);
        Connection = connection;
        Lun = lun;
        __IsSource = isSource;
        __DiskLetters = deviceLetters;
        SetMasterDevice(new IScsiDisk(this, deviceLetters, targetIndex, isSource));
    }

    /**
     * Буквы диска LUN известны с входа в цель.
     */
    @Override
    protected String GetDiskLetters() {
        return __DiskLetters;
    }

    /**
     * Источник или приёмник - как открыли канал, а не по индексу.
     */
    @Override
    public boolean IsTarget() {
        return !__IsSource;
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        IScsiIdStatus result = ((IScsiDisk) Disk()).IdStatus();
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);
        return result;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        __LastStatus = __CurrentATAStatus.StatusByte();
        __LastRealError = __CurrentATAStatus.ErrorByte();
        __LastError |= __LastRealError;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public boolean IsDeviceAttached() {
        return Disk().WaitRDY(0) == ATAResult.ataOk;
    }

    /**
     * Закрыть диск LUN.
     */
    public void Close() {
        Disk().CloseDevice();
    }
}
