/*
 * Bridge controller that gets exactly one IDEBridgeChannel at construction. FindSourceDisk returns
 * that channel's master device only when it is an ATADisk, and null otherwise.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATADisk;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

/**
 * Контроллер USB моста IDE: один канал источника.
 */
public class IDEBridgeController extends HDDController {

    public IDEBridgeController(int uniqueIndexBase) {
        super(uniqueIndexBase, "IDE bridge", DeviceRecognizer.AddUnitTypeToName("IDE"), true);
        Channels().add(new IDEBridgeChannel(this));
    }

    @Override
    public ATADisk FindSourceDisk() {
        return Channels().get(0).MasterDevice() instanceof ATADisk ? (ATADisk) Channels().get(0).MasterDevice() : null;
    }
}
