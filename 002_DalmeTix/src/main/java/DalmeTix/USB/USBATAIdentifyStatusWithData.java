/*
 * Extends the ATA identify result with two USB-specific values, a flash-drive flag and a bridge
 * type. Both are fixed at construction and exposed through read-only accessors.
 */
package DalmeTix.USB;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class USBATAIdentifyStatusWithData extends ATAIdentifyStatusWithData {
    private final boolean __CreateUSBFlashDrive;
    private final BridgeType __BridgeType;

    public USBATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo, boolean createUSBFlashDrive, BridgeType bridgeType) {
        // Status and device info pass to the base class unchanged.
        super(status, deviceInfo);
        this.__CreateUSBFlashDrive = createUSBFlashDrive;
        this.__BridgeType = bridgeType;
    }

    public boolean CreateUSBFlashDrive() {
        return __CreateUSBFlashDrive;
    }

    public BridgeType BridgeType() {
        return __BridgeType;
    }
}
