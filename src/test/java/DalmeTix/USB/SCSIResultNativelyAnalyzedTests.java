/*
 * Checks how SCSIResultNativelyAnalyzed turns a native return code for a one-sector READ(10) into
 * a DiskResult. Code 0 gives Ok, 1 gives Timeout, 2 to 8 give Error, and 9 is rejected with
 * IllegalArgumentException. Also checks that OpenDeviceError reports Error and marks the device's
 * channel as disconnected.
 */
package DalmeTix.USB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDisk;

import Common.Enums.DiskResult;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

/**
 * The status codes the SCSI library returns to USB devices (SCSIResultNativelyAnalyzed)
 */
public class SCSIResultNativelyAnalyzedTests
{
    /**
     * One command block, built once and shared by every Analyze call.
     */
    private static final byte[] READ_CDB = SCSIDisk.CreateScsi10CommandBlock(SCSICommands.READ_10, 0, 1);

    private static DiskResult Analyze(int code, USBDevice device)
    {
        // These codes are analysed with a null device, so the mapping doesn't depend on one.
        return new SCSIResultNativelyAnalyzed(code, device, READ_CDB, DataDirection.ddIn, ByteBuffer.allocateDirect(512), 512, 1000)
                .Analyze(1000000L).DiskResult();
    }

    @Test
    public void CodesGiveOkTimeoutOrError()
    {
        assertEquals(DiskResult.Ok, Analyze(0, null));
        assertEquals(DiskResult.Timeout, Analyze(1, null));
        for (int code = 2; code <= 8; code++)
            assertEquals(DiskResult.Error, Analyze(code, null), "code " + code); // aborted, not ready, invalid op, illegal request, medium, unit attention, other
        assertThrows(IllegalArgumentException.class, () -> Analyze(9, null));
    }

    @Test
    public void IoctlErrorDisconnectsTheDevice()
    {
        USBChannel channel = new USBChannel(new USBController(), (byte) 4, (byte) 3);
        channel.SetDeviceConnected(true);
        USBDevice disk = new USBDisk(channel, "ud", 0);

        // No buffer and zero length: the device could not be opened, so no data moves.
        assertEquals(DiskResult.Error, SCSIResultNativelyAnalyzed.OpenDeviceError(disk, READ_CDB, DataDirection.ddIn, null, 0, 1000)
                .Analyze(0).DiskResult());
        assertFalse(channel.DeviceConnected());
    }
}
