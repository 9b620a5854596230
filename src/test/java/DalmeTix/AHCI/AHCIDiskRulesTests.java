/*
 * Drives AHCIDisk through controllers and disks built by AHCIStandIn, writing patterns and
 * comparing the bytes read back. DarthVader is activated around the timeout cases and deactivated
 * in finally, and the write-protect test turns the panel switch off in finally, so later tests
 * start with neither in place. Every CopyBuffer from ReadSectors is freed through
 * CopyBufferManager.
 */
package DalmeTix.AHCI;

import static DalmeTix.AHCI.AHCIStandIn.Bytes;
import static DalmeTix.AHCI.AHCIStandIn.Controller;
import static DalmeTix.AHCI.AHCIStandIn.Disk;
import static DalmeTix.AHCI.AHCIStandIn.Pattern;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

/**
 * The rules the AHCI jobs rest on: 28-bit commands in portions of 256 sectors, the result codes of DoReadSectors
 * and DoWriteSectors, no writes to a write-protected source.
 */
public class AHCIDiskRulesTests
{
    /**
     * The value DoReadSectors returns for a timeout, in place of a status byte.
     */
    private static final int TIMEOUT_CODE = 0x10000;
    private static final byte PANEL_WRITE_PROTECT = 1;
    private static final int PANEL_ENDPOINT = 0x0F;

    @Test
    public void TwentyEightBitDiskMovesMoreThan256SectorsInPortions() throws Exception
    {
        // This setup yields a disk without 48-bit support, so the 600 sectors must go as 256 + 256
        // + 88.
        AHCIDisk disk = Disk(Controller("LBA48", 0, 0, "SECTORS", 0, 100000), 0);
        assertFalse(disk.LBA48Supported());

        assertEquals(DiskResult.Ok, disk.WriteSectors(Pattern(1000, 600, 5), 1000, 600).DiskResult());
        CopyBuffer buffer = disk.ReadSectors(1000, 600, IOMode.DMA, 5000);
        try
        {
            assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
            // Comparing all 600 * 512 bytes shows every portion landed at its own LBA, not only
            // the first.
            assertArrayEquals(Pattern(1000, 600, 5), Bytes(buffer.Buffer(), 0, 600 * 512));
        }
        finally
        {
            CopyBufferManager.Instance().Free(buffer);
        }
    }

    @Test
    public void DoReadSectorsGivesStatusTimeoutOrError()
    {
        AHCIDisk disk = Disk(Controller("BAD", 0, "700"), 0);
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 512);

        // 0x50 is the ATA status with DRDY and DSC set and ERR clear, the success value here.
        assertEquals(0x50, disk.DoReadSectors(buffer, 0, true, true, 0, 8, 5000));
        // Sectors 696..703 include 700, the value given with BAD, so the read must fail with a
        // negative code; clear() rewinds the buffer before each reuse.
        assertTrue(disk.DoReadSectors(buffer.clear(), 0, true, true, 696, 8, 5000) < 0);

        DarthVader.Activate(disk.Channel());
        try
        {
            DarthVader.Destroy(disk.Channel(), new long[]{0}, new long[]{7}, new boolean[]{false}, new long[]{1}, new boolean[]{true});
            // With this Destroy setup the read must come back as the timeout code; the next setup,
            // with 0 and false, must give a negative code instead.
            assertEquals(TIMEOUT_CODE, disk.DoReadSectors(buffer.clear(), 0, true, true, 0, 8, 5000));
            DarthVader.Destroy(disk.Channel(), new long[]{0}, new long[]{7}, new boolean[]{false}, new long[]{0}, new boolean[]{false});
            assertTrue(disk.DoReadSectors(buffer.clear(), 0, true, true, 0, 8, 5000) < 0);
        }
        finally
        {
            DarthVader.Deactivate(disk.Channel());
        }
    }

    @Test
    public void DoWriteSectorsGivesZeroTimeoutOneOrError()
    {
        AHCIDisk disk = Disk(Controller("SECTORS", 0, 1000), 0);
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 512).put(Pattern(10, 8, 9));

        // Zero means the write succeeded; the read-back then checks the pattern reached LBA
        // 10..17.
        assertEquals(0, disk.DoWriteSectors(buffer.clear(), 0, true, 10, 8));
        ByteBuffer back = ByteBuffer.allocateDirect(8 * 512);
        disk.DoReadSectors(back, 0, true, true, 10, 8, 5000);
        assertArrayEquals(Pattern(10, 8, 9), Bytes(back, 0, 8 * 512));

        // The disk holds 1000 sectors, so 996..1003 runs four sectors past the end and must give
        // the error code, neither 0 nor 1.
        int beyondEnd = disk.DoWriteSectors(buffer.clear(), 0, true, 996, 8);
        assertTrue(beyondEnd != 0 && beyondEnd != 1);

        DarthVader.Activate(disk.Channel());
        try
        {
            DarthVader.Destroy(disk.Channel(), new long[]{0}, new long[]{99}, new boolean[]{true}, new long[]{1}, new boolean[]{true});
            // For writes the timeout code is 1, unlike the 0x10000 of DoReadSectors.
            assertEquals(1, disk.DoWriteSectors(buffer.clear(), 0, true, 10, 8));
        }
        finally
        {
            DarthVader.Deactivate(disk.Channel());
        }
    }

    private static void WriteProtectSwitch(GPIOMediator gpio, boolean on)
    {
        // Sixteen-byte panel message: the letters S and P, the write-protect item, then 1 for on
        // or 0 for off, padded with zeros.
        byte[] panel = {'S', 'P', PANEL_WRITE_PROTECT, (byte) (on ? 1 : 0), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        assertEquals(16, gpio.UsbBulkWrite(GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, PANEL_ENDPOINT, panel, 16, 1000));
        gpio.GetCheckCircuit(); // the unit state brings the switch's state
        assertEquals(on, gpio.IsWriteProtectedSource());
    }

    @Test
    public void WriteProtectedSourceRefusesWrites() throws Exception
    {
        GPIOMediator gpio = GPIOMediator.Instance();
        // The test needs the GPIO library loaded; without it the switch cannot be set, so the test
        // fails here.
        assertTrue(gpio.IsInitialized(), "libGPIO stand-in is not on java.library.path");
        AHCIController controller = Controller();
        AHCIDisk source = Disk(controller, 0);
        AHCIDisk target = Disk(controller, 1);

        WriteProtectSwitch(gpio, true);
        try
        {
            // Only the source on channel 0 refuses the write; the target on channel 1, under the
            // same switch, still accepts it.
            assertEquals(DiskResult.Error, source.WriteSectors(Pattern(5, 1, 1), 5, 1).DiskResult());
            assertEquals(DiskResult.Ok, target.WriteSectors(Pattern(5, 1, 1), 5, 1).DiskResult());
        }
        finally
        {
            WriteProtectSwitch(gpio, false);
        }
        // Reading LBA 5 of the source as all zeros shows the refused write left that sector
        // untouched.
        CopyBuffer sector = source.ReadSectors(5, 1, IOMode.DMA, 5000);
        assertArrayEquals(new byte[512], Bytes(sector.Buffer(), 0, 512));
        CopyBufferManager.Instance().Free(sector);
    }
}
