/*
 * Models a USB xHCI host controller as an HDD controller. Construction scans sysfs for up to four
 * USB root buses whose product text contains "xhci" and records their numbers. Source and target
 * lookups identify the master device on a channel, store the created disk as that channel's
 * master, and return the channel's USB device only when a disk was detected.
 */
package DalmeTix.USB;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * USB controller
 */
public class USBController extends HDDController {

    protected static final int MAX_BUSES_COUNT = 4;
    protected static final String CONTROLER_TYPE = "xhci";

    ArrayList<Byte> __Buses = new ArrayList<>();
    ArrayList<USBChannel> __Channels = new ArrayList<>();


    public USBController() {
        super(1, "USB xHCI Host Controller", DeviceRecognizer.AddUnitTypeToName("USB xHCI Host Controller"), true);
        FillBuses();
    }

    private void FillBuses() {
        // Bus numbers 1 through MAX_BUSES_COUNT inclusive are probed, and a missing product file
        // just skips that number.
        for (byte i = 1; i <= MAX_BUSES_COUNT; i++) {
            String filePath = String.format("/sys/bus/usb/devices/usb%d/product", i);
            File file = new File(filePath);
            if (file.exists()) {
                String text = "";
                try {
                    text = Helper.ReadTextFile(file);
                } catch (IOException ex) {
                    // A read failure is logged and leaves text empty, so that bus is not recorded.
                    AtolaLogger.WriteWarning(ex);
                }
                // The match ignores case, so a product text of "xHCI Host Controller" qualifies.
                if (text.toLowerCase().contains(CONTROLER_TYPE)) {
                    __Buses.add(i);
                }
            }
        }
    }

    public USBChannel Channel(int index) {
        return (USBChannel) super.Channels().get(index);
    }

    @Override
    public USBDevice FindSourceDisk() {
        USBChannel channel = Channel(0);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        // The master device is replaced even when no disk was detected, before the status is
        // checked.
        channel.SetMasterDevice(channel.CreateDisk(status));
        return status.Status() == ATAIdentifyStatus.idsDiskDetected ? channel.USBDevice() : null;
    }

    public USBDevice FindTargetDisk(int index) {
        USBChannel channel = Channel(index);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        channel.SetMasterDevice(channel.CreateDisk(status));
        return status.Status() == ATAIdentifyStatus.idsDiskDetected ? channel.USBDevice() : null;
    }

    public ArrayList<Byte> Buses() {
        return this.__Buses;
    }
}
