/*
 * Finds drive controllers from the output of lspci -v. FindDrives runs that command and passes the
 * whole output to CreateControllers. By default CreateControllers returns one controller, built by
 * the subclass's CreateController with SATA port commutation. If an ATADeviceException is thrown,
 * it is logged as critical and an empty array is returned. Helper methods run lsusb and check its
 * output for an IDE bridge whose USB ID comes from a system property.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDController;
import DalmeTix.IDEBridge.IDEBridgeController;

import Common.AtolaLogger;
import Common.ShellHelper;

/**
 * Распознаватель контроллеров по списку устройств PCI (lspci) и USB (lsusb).
 */
public abstract class BaseRecognizer implements IRecognizer {

    /**
     * Список устройств PCI со строками "Memory at".
     */
    protected static final String LSPCI_COMMAND = "lspci -v";
    protected static final String LSUSB_COMMAND = "lsusb";
    /**
     * Настройка: USB идентификатор моста IDE (vvvv:pppp); мост есть, если lsusb показывает устройство с ним.
     */
    public static final String IDE_BRIDGE_USB_ID_SETTING = "DalmeTix.IDEBridgeUsbId";
    private static final int IDE_BRIDGE_UNIQUE_INDEX_BASE = 3;

    /**
     * Распознаватель оборудования расширения (SAS, Thunderbolt).
     */
    protected IRecognizer __ExtensionRecogniser;

    @Override
    public ATAController[] FindDrives() {
        try {
            return CreateControllers(ShellHelper.RunShellCommandStdOut(LSPCI_COMMAND));
        } catch (ATADeviceException ex) {
            // On failure the result is an empty array, not null, so callers can still loop over
            // it.
            AtolaLogger.WriteCritical(ex);
            return new ATAController[0];
        }
    }

    protected abstract HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation);

    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException {
        return new ATAController[]{CreateController("", deviceInfo, PortCommutation.SATA)};
    }

    protected Integer[] GetDeviceIdentifiers(String slotName) {
        return null;
    }

    protected String RunLsUsbCommand() {
        return ShellHelper.RunShellCommandStdOut(LSUSB_COMMAND);
    }

    protected boolean IsIdeBridgePresent(String lsUsbOutput) {
        String usbId = System.getProperty(IDE_BRIDGE_USB_ID_SETTING);
        // Example: with the property set to abcd:1234, a line containing "ID abcd:1234" makes this
        // true. If the property is unset, the result is false and the output is not searched.
        return usbId != null && lsUsbOutput.contains("ID " + usbId);
    }

    protected HDDController CreateIDEBridgeController() {
        // Every bridge controller created here gets the same fixed unique index base.
        return new IDEBridgeController(IDE_BRIDGE_UNIQUE_INDEX_BASE);
    }
}
