/*
 * Drives the shared GPIOMediator instance against a board library that must be loaded before each
 * test. Switch and button states are set by 16-byte panel commands written to endpoint 0x0F. The
 * board's state is read back by UnitState, which sends a unit-state command on endpoint 1 and
 * reads the 16-byte reply from 0x81 while holding the mediator's lock. A handler attached before
 * each test and detached after it records power changes and reports channels as busy from __Busy.
 */
package DalmeTix.GPIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * GPIO board jobs through GPIOMediator on the libGPIO stand-in (stubs/native/GPIO.c, on java.library.path).
 * Switches and buttons are flipped through the stand-in's panel endpoint; the board's state is read back with the
 * unit-state command.
 */
public class GPIOMediatorTests
{
    /**
     * The byte constants after PANEL_ENDPOINT are item codes placed in byte 2 of a panel command;
     * OPERATION_LED is a bit in bytes 11 and 12 of the unit-state reply.
     */
    private static final int PANEL_ENDPOINT = 0x0F;
    private static final byte PANEL_WRITE_PROTECT = 1;
    private static final byte PANEL_HARD_RESET = 2;
    private static final byte PANEL_CHECK_CIRCUIT = 3;
    private static final byte PANEL_SHORT_REPLIES = 4;
    private static final byte OPERATION_LED = 2;

    /**
     * GPIOMediator.Instance() is shared across tests, so each test sets the board state it depends
     * on.
     */
    private final GPIOMediator __Mediator = GPIOMediator.Instance();
    /**
     * Power notices are stored as "channel on" or "channel off" strings, and
     * PowerIsSwitchedAndReadBack compares them in order.
     */
    private final List<String> __PowerNotices = new CopyOnWriteArrayList<>();
    /**
     * The array is indexed by channel, so its length is CHANNEL_COUNT, the same bound that
     * ChannelIndexOutsideZeroToThreeIsRejected checks.
     */
    private final boolean[] __Busy = new boolean[GPIOMediator.CHANNEL_COUNT];

    @BeforeEach
    public void AttachHandler()
    {
        assertTrue(__Mediator.IsInitialized(), "libGPIO stand-in is not on java.library.path");
        __Mediator.AttachEventHander(new GPIOEventHandler()
        {
            @Override
            public void OnPowerChange(int channelIndex, boolean isOn)
            {
                __PowerNotices.add(channelIndex + (isOn ? " on" : " off"));
            }

            @Override
            public boolean IsChannelBusy(int channelIndex)
            {
                return __Busy[channelIndex];
            }
        });
    }

    @AfterEach
    public void DetachHandler()
    {
        __Mediator.AttachEventHander(null);
    }

    private void Panel(byte item, int value)
    {
        // A panel command carries 'S', 'P', the item code and its value in its first four bytes,
        // with the rest zero; the assertion expects all 16 bytes to be accepted.
        byte[] cmd = new byte[16];
        cmd[0] = 'S';
        cmd[1] = 'P';
        cmd[2] = item;
        cmd[3] = (byte) value;
        assertEquals(16, __Mediator.UsbBulkWrite(GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, PANEL_ENDPOINT, cmd, 16, 1000));
    }

    // the unit-state reply of the board, sent as GPIOMediator sends it (the lock keeps the LED tasks out)
    private byte[] UnitState()
    {
        byte[] cmd = new byte[16];
        cmd[0] = 'G';
        cmd[1] = 'C';
        cmd[3] = 1;
        cmd[4] = 12;
        synchronized (__Mediator)
        {
            // The reply is read into the same array, so the bytes returned are the board's reply,
            // not the command.
            __Mediator.UsbBulkWrite(GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, 1, cmd, 16, 1000);
            assertEquals(16, __Mediator.UsbBulkRead(GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, 0x81, cmd, 16, 1000));
        }
        return cmd;
    }

    private static void WaitFor(BooleanSupplier condition)
    {
        // Polls every 5 ms for up to 3 seconds. The final assertion evaluates the condition once
        // more, so it fails only if the condition is still false after the deadline.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            LockSupport.parkNanos(5_000_000);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void PowerIsSwitchedAndReadBack()
    {
        // Both outputs are switched off first and the notices cleared, so only the four changes
        // below are recorded.
        __Mediator.SetPower(2, false);
        __Mediator.SetSourceDevicePower(false);
        __PowerNotices.clear();

        __Mediator.SetPower(2, true);
        assertTrue(__Mediator.DevicePower(2));
        __Mediator.SetSourceDevicePower(true);
        assertTrue(__Mediator.SourceDevicePower());
        // Bits 0 and 2 of byte 7 must both be set while channel 2 and the source device are on.
        assertEquals(0b101, UnitState()[7] & 0b101);

        __Mediator.SetPower(2, false);
        assertFalse(__Mediator.DevicePower(2));
        __Mediator.SetSourceDevicePower(false);
        assertFalse(__Mediator.SourceDevicePower());
        assertEquals(List.of("2 on", "0 on", "2 off", "0 off"), __PowerNotices);
    }

    @Test
    public void OperationLedFollowsBusyChannel()
    {
        __Busy[1] = true;
        // The LED bit in byte 11 is expected to follow the busy flag without any call from the
        // test, so the test waits instead of reading once; byte 12 must keep the bit clear.
        WaitFor(() -> (UnitState()[11] & OPERATION_LED) != 0);
        assertEquals(0, UnitState()[12] & OPERATION_LED);

        __Busy[1] = false;
        WaitFor(() -> (UnitState()[11] & OPERATION_LED) == 0);
    }

    @Test
    public void WriteProtectHardResetAndCheckCircuitAreRead()
    {
        Panel(PANEL_WRITE_PROTECT, 1);
        Panel(PANEL_HARD_RESET, 1);
        // Check circuit takes a value rather than on or off, and the mediator must read back the
        // same number, 5.
        Panel(PANEL_CHECK_CIRCUIT, 5);
        assertEquals(5, __Mediator.GetCheckCircuit());
        assertTrue(__Mediator.IsWriteProtectedSource());
        assertTrue(__Mediator.HardResetButtonPressed());

        Panel(PANEL_WRITE_PROTECT, 0);
        Panel(PANEL_HARD_RESET, 0);
        Panel(PANEL_CHECK_CIRCUIT, 0);
        assertEquals(0, __Mediator.GetCheckCircuit());
        assertFalse(__Mediator.IsWriteProtectedSource());
        assertFalse(__Mediator.HardResetButtonPressed());
    }

    @Test
    public void UnitIsSetReady()
    {
        __Mediator.SetUnitReady(true);
        assertEquals(1, UnitState()[8]);
        __Mediator.SetUnitReady(false);
        assertEquals(0, UnitState()[8]);
    }

    @Test
    public void ChannelIndexOutsideZeroToThreeIsRejected()
    {
        // Indexes 4 and -1 fall just outside 0 to 3, one on each side.
        assertThrows(IllegalArgumentException.class, () -> __Mediator.SetPower(4, true));
        assertThrows(IllegalArgumentException.class, () -> __Mediator.SetPower(-1, true));
        assertThrows(IllegalArgumentException.class, () -> __Mediator.DevicePower(4));
        assertThrows(IllegalArgumentException.class, () -> __Mediator.DevicePower(-1));
    }

    @Test
    public void ShortReplyIsRetriedOnce()
    {
        __Mediator.SetPower(3, true);

        // With one short reply, the retry reads the power state correctly.
        Panel(PANEL_SHORT_REPLIES, 1);
        assertTrue(__Mediator.DevicePower(3));

        // a second short reply is not retried: the state bytes stay unread
        Panel(PANEL_SHORT_REPLIES, 2);
        // Two short replies use up the single retry, so DevicePower returns false even though
        // channel 3 was switched on.
        assertFalse(__Mediator.DevicePower(3));

        // Switches channel 3 back off so later tests start with it off.
        __Mediator.SetPower(3, false);
    }
}
