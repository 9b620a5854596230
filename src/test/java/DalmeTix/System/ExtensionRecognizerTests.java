package DalmeTix.System;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The extension recognizer on this machine: no SAS HBA and no Thunderbolt controller in the real sysfs.
 */
public class ExtensionRecognizerTests
{
    @Test
    public void FindsNoControllerAndNoErrorWithoutTheHardware()
    {
        System.clearProperty(ExtensionRecognizer.SYSFS_ROOT_SETTING);

        assertNull(new ExtensionRecognizer().FindDrives());
    }
}
