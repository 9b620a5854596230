package DalmeTix.iscsi;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

/**
 * Контроллер целей iSCSI: каждый его канал - один LUN цели, в которую вошли (IScsiTarget.GetChannel).
 */
public class IScsiController extends HDDController {
    /** База уникальных индексов каналов: 0 - AHCI и SAS, 1 - USB и Thunderbolt, 3 - мост IDE */
    private static final int UNIQUE_INDEX_BASE = 2;

    private byte __NextChannelIndex = 0;

    public IScsiController() {
        super(UNIQUE_INDEX_BASE, "iSCSI Controller", DeviceRecognizer.AddUnitTypeToName("iSCSI Controller"), true);
    }

    /**
     * Индекс для нового канала: каждый раз новый.
     */
    public synchronized byte GetNextChannelIndex() {
        return __NextChannelIndex++;
    }

    /**
     * @return Диск канала, открытого как источник, или null.
     */
    @Override
    public ATADisk FindSourceDisk() {
        for (ATAChannel channel : Channels()) {
            if (!channel.IsTarget() && channel.MasterDevice() instanceof ATADisk)
                return (ATADisk) channel.MasterDevice();
        }
        return null;
    }
}
