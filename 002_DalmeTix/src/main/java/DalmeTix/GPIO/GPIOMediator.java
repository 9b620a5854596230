/*
 * Drives a USB GPIO board through the Native bindings, exposing per-channel power, operation LEDs,
 * unit-ready and service-button state. Each request is a 16-byte frame starting with 'G','C', with
 * byte 3 set to 1, byte 4 the command type and byte 5 the feature id. RunServerCommand writes the
 * frame and reads the reply back into the same array, so callers read results from the frame
 * afterwards. It first waits for the client flag to clear, then holds the server flag. Hooks after
 * each write and read keep the cached power states and write-protect flag current, and four
 * background tasks mirror the event handler's busy state onto the channel LEDs.
 */
package DalmeTix.GPIO;

import Common.AtolaLogger;
import Common.Helper;
import Common.Pools.ByteArrayPool;

import Communication.BinaryDataFormatter;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GPIOMediator
{
    /**
     * Passed to Native.Initialize with the product id first and the vendor id second.
     */
    private static final int DISKSENSE_GPIO_VENDOR_ID = 0xA71A;
    public static final int DISKSENSE_GPIO_PRODUCT_ID = 0xF320;

    /**
     * 0x81 has bit 7 set, which in USB marks an IN (device-to-host) endpoint; 1 is the OUT
     * endpoint.
     */
    private static final int READ_ENDPOINT_1 = 0x81;
    private static final int WRITE_ENDPOINT_1 = 1;

    private static final char GPIO_FIRST_SIGN = 'G';
    private static final char GPIO_SECOND_SIGN = 'C';

    private static final byte GET_FEATURE_COMMAND = 3;
    private static final byte SET_FEATURE_COMMAND = 4;

    protected static final byte POWER_FEATURE = 0;
    protected static final byte POWER2_FEATURE = 9;
    protected static final byte BUTTON_FEATURE = 4;
    private static final byte UNIT_STATE_COMMAND = 12;

    private static final byte UNIT_READY_FEATURE = 0xe;
    private static final byte SERVICE_BUTTON_FEATURE = 0xf;
    private static final byte CHANGE_POWER_FEATURE = 0x10;
    private static final byte CHANGE_LED_FEATURE = 0x11;

    private static final int DEFAULT_GPIO_TIMEOUT = 1000;

    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;
    
    private static final int FEATURE_COMMAND_SIZE = 16;

    private static final int MAX_CONSECUTIVE_ERROR_COUNT = 2;

    public static final int CHANNEL_COUNT = 4;

    /**
     * Built when the class loads, so the native initialization and the LED threads start on first
     * use of the class.
     */
    private final static GPIOMediator __Instance = new GPIOMediator();

    private boolean __IsInitialized;
    private volatile boolean __IsStopped;
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    /**
     * Serializes the native bulk write and read calls.
     */
    private final Object __OperationLock;
    private volatile boolean __IsClientOperationPerforming;
    private volatile boolean __IsServerOperationPerforming;
    private final Object __ServerClientOperationLock;
    /**
     * Counts failed writes; when it passes MAX_CONSECUTIVE_ERROR_COUNT (the third failure) the
     * board is re-initialized and the count returns to zero.
     */
    private int __ConsecutiveErrors;
    private boolean __IsInitializationErrorLogged;
    private volatile boolean __IsWriteProtectedSource;
    private GPIOEventHandler __EventHandler;
    /**
     * Last power state sent per channel, preset to false for channels 0 to 3; used to raise
     * OnPowerChange only on transitions.
     */
    private final ConcurrentMap<Integer, Boolean> __ChannelToPowerState;
    /**
     * Last LED state per channel, preset to false, so SetOperationLed sends a frame only when the
     * state changes.
     */
    private final ConcurrentMap<Integer, Boolean> __ChannelToLedState;
    private final ByteArrayPool __ByteArrayPool = new ByteArrayPool();
    private final ExecutorService __LedThreadPool;
    
    public GPIOMediator()
    {
        __OperationLock = new Object();
        __ServerClientOperationLock = new Object();
        
        __ChannelToPowerState = new MapMaker().initialCapacity(CHANNEL_COUNT).makeMap();
        for (int i = 0; i < CHANNEL_COUNT; i++)
        {
            __ChannelToPowerState.put(i, false); 
        }
        __ChannelToLedState = new MapMaker().initialCapacity(CHANNEL_COUNT).makeMap();
        for (int i = 0; i < CHANNEL_COUNT; i++)
        {
            __ChannelToLedState.put(i, false); 
        }
        
        // One thread per channel, since each LED task loops until Stop and keeps its thread.
        __LedThreadPool = Executors.newFixedThreadPool(CHANNEL_COUNT);
        
        // Failures here are logged rather than thrown, so construction, and with it class loading,
        // still succeeds.
        try
        {
            SetServerOperationPerforming(false);
            SetClientOperationPerforming(false);
            Initialize();
            StartLedTasks();
        }
        catch (Throwable e)
        {
            AtolaLogger.WriteCritical(e);
        }
    }

    private void StartLedTasks()
    {
        for (int i = 0; i < CHANNEL_COUNT; i++)
        {
            final int channelIndex = i;
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    // Polls the handler about every 10 ms; the LED frame is sent only when the
                    // busy state differs from the cached one.
                    while (!__IsStopped)
                    {
                        try
                        {
                            if (__EventHandler != null)
                            {
                                boolean enabled = __EventHandler.IsChannelBusy(channelIndex);
                                SetOperationLed(channelIndex, enabled);
                            }
                        }
                        catch (Throwable e)
                        {
                            AtolaLogger.Write(e);
                        }
                        Helper.ThreadSleep(10);
                    }
                }
            };
            __LedThreadPool.submit(task);
        }
    }

    private synchronized void Initialize()
    {
        // Zero means success; any other result leaves the mediator uninitialized until a later
        // write retries.
        int result = Native.Initialize(DISKSENSE_GPIO_PRODUCT_ID, DISKSENSE_GPIO_VENDOR_ID);
        __IsInitialized = (result == 0); 
        // Cleared so the next uninitialized write logs again.
        __IsInitializationErrorLogged = false;
    }
    
    private byte[] CreateFeatureCommand(byte featureId)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        UpdateCommandFields(command, featureId);
        return command;
    }

    /**
     * Returns the byte count of the read, not of the write. If the board is uninitialized, the
     * write tries to initialize it and returns -1; the read then throws
     * UnsupportedOperationException unless that attempt succeeded.
     */
    private synchronized int RunServerCommand(byte[] command)
    {
    	int result;
    	try
    	{
    	    EnableServerOperationPerforming();
    	    UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE,  DEFAULT_GPIO_TIMEOUT);
    	    result = UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE,  DEFAULT_GPIO_TIMEOUT);
    	}
    	finally
    	{
    	    SetServerOperationPerforming(false); // consider situation:
    	                                         // IsClientOperationPerforming == true
    	                                         // but command fails
    	                                         // => server must wait until client flag will be changed
    	}
    	return result;
    }

    /**
     * Busy-waits with no timeout, in 1 ms steps, until the client flag clears; ResetOperations is
     * one way to release it.
     */
    private void EnableServerOperationPerforming()
    {
        while (__IsClientOperationPerforming)
        {
            Helper.ThreadSleep(1);
        }
        SetServerOperationPerforming(true);
    }

    /**
     * Looks only at the feature id in byte 5, so the array must have at least 6 bytes.
     */
    private boolean IsPowerCommand(byte[] bytes)
    {
        return bytes != null && bytes[5] == CHANGE_POWER_FEATURE;
    }

    /**
     * Byte 2 is left unchanged; bytes 6 to 15 are zeroed so the request carries no stale
     * arguments.
     */
    private void UpdateCommandFields(byte[] command, byte featureId)
    {
        command[0] = (byte) GPIO_FIRST_SIGN;
        command[1] = (byte) GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = GET_FEATURE_COMMAND;
        command[5] = featureId;
        for (int i = 6; i < FEATURE_COMMAND_SIZE; i++)
        {
            command[i] = 0;
        }
    }

    /**
     * The native buffer holds an integer length N, N payload bytes from offset 4, then an integer
     * result. For N = 16, bytes 4 to 19 are copied into the frame and the cursor skips them before
     * the result is read. The shared formatter's cursor is why this is synchronized and reset at
     * the end.
     */
    private int GetResults(byte[] jniResult, byte[] bytes)
    {
        int result;
        synchronized (__Formatter)
        {
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);
            __Formatter.IncreaseDeserializationCursor(arraySize);
            result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
        }
        return result;
    }

    /**
     * Pooled arrays must be returned with __ByteArrayPool.Free, as SetOperationLed and SetPower
     * do. Bytes from index 6 on are not cleared here, so callers set every argument byte they use.
     */
    private byte[] SetFeatureCommand(byte featureCode, boolean allocateArrayInPool)
    {
        byte[] command = allocateArrayInPool ? __ByteArrayPool.Allocate(FEATURE_COMMAND_SIZE) :
                                               new byte[FEATURE_COMMAND_SIZE];
        command[0] = (byte) GPIO_FIRST_SIGN;
        command[1] = (byte) GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = featureCode;
        return command;
    }

    /**
     * Byte 6 of a reply, valid only after the read has overwritten the frame.
     */
    private byte GetCommandResult(byte[] command)
    {
        return command[6];
    }

    /**
     * Retries once when fewer or more than the full frame came back; the second count is returned
     * as is.
     */
    private int RunWithRetry(byte[] command)
    {
        int byteCount = RunServerCommand(command);
        if (byteCount != command.length)
        {
            byteCount = RunServerCommand(command);
        }
        return byteCount;
    }

    /**
     * The reply carries write-protect in bit 0 of byte 6, one power bit per channel in byte 7, and
     * the check-circuit value in byte 9.
     */
    private byte[] GetUnitState()
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = (byte) GPIO_FIRST_SIGN;
        command[1] = (byte) GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = UNIT_STATE_COMMAND;
        RunWithRetry(command);
        return command;
    }

    protected boolean IsPowerOn(final int channelIndex)
    {
        if (channelIndex < 0 || channelIndex > 3)
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");
        byte[] executedCommand = GetUnitState();
        // Example: byte 7 = 5 (binary 101) gives channels 0 and 2 on; for channel 1, (5 >> 1) & 1
        // = 0.
        return ((executedCommand[7] >> channelIndex) & 1) == 1;
    }

    /**
     * The cache is updated before sending, so the polling task does not resend while a frame is in
     * flight. Byte 7 holds the bits to clear and byte 8 the bits to set, with bit value 2 for the
     * LED; turning on gives clear 0, set 2.
     */
    public void SetOperationLed(final int channelIndex, boolean value)
    {
        if (value == __ChannelToLedState.get(channelIndex))
            return;
            
        __ChannelToLedState.put(channelIndex, value);

        byte[] cmd = SetFeatureCommand(CHANGE_LED_FEATURE, true);
        byte clearState = (byte) (value ? 0 : 2);
        byte setState = (byte)(value ? 2 : 0);
        cmd[6] = (byte)channelIndex;
        cmd[7] = clearState;
        cmd[8] = setState;
        if (RunWithRetry(cmd) != cmd.length) // not changed: the next call tries again
            __ChannelToLedState.put(channelIndex, !value);
        
        __ByteArrayPool.Free(cmd);
    }
    
    public static final GPIOMediator Instance()
    {
        return __Instance;
    }

    /**
     * When uninitialized, logs once, attempts Initialize and returns -1 without writing. A
     * non-negative result runs AfterUsbBulkWrite on the request frame.
     */
    public final int UsbBulkWrite(int gpioProductId, int endPoint, byte[] bytes, int size,  int timeOut)
    {
        if (!__IsInitialized)
        {
            if (!__IsInitializationErrorLogged)
            {
                AtolaLogger.WriteCritical("Unable to do GPIO writing. GPIO is not initialized");
                __IsInitializationErrorLogged = true;
            }
            Initialize();
            return -1;  
        }
        
        int result;
        synchronized (__OperationLock)
        {
            result = Native.BulkWrite(gpioProductId, endPoint, bytes, size, timeOut);
        }
        if (result < 0)
        {
            __ConsecutiveErrors++;
            if (__ConsecutiveErrors > MAX_CONSECUTIVE_ERROR_COUNT)
            {
                AtolaLogger.WriteWarning("Reloading GPIO...");
                Initialize();
                __ConsecutiveErrors = 0;
            }
        }
        if (result >= 0)
            AfterUsbBulkWrite(bytes);
        return result;
    }

    /**
     * Unlike the write, an uninitialized state throws instead of retrying initialization.
     */
    public final int UsbBulkRead(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut)
    {
        if (!__IsInitialized)
            throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");

        byte[] jniResult;
        synchronized (__OperationLock)
        {
            jniResult = Native.BulkRead(gpioProductId, endPoint, bytes, size, timeOut);
        }
        // Taken before GetResults, because the reply overwrites the frame.
        byte commandType = bytes[4];
        int result = GetResults(jniResult, bytes);
        AfterUsbBulkRead(bytes, commandType);
        return result;
    }
        
    /**
     * Works from the request frame, not the device reply: byte 6 is the channel and byte 7 the
     * requested state. The cache is updated even with no handler attached, so a handler attached
     * later sees only later transitions.
     */
    private void AfterUsbBulkWrite(byte[] bytes)
    {
        if (IsPowerCommand(bytes))
        {
            boolean isOn = bytes[7] == 1;
            int channelIndex = bytes[6];
            
            if (__EventHandler != null)
            {
                if (isOn && !__ChannelToPowerState.get(channelIndex))
                    __EventHandler.OnPowerChange(channelIndex, true);
                else if (!isOn && __ChannelToPowerState.get(channelIndex))
                    __EventHandler.OnPowerChange(channelIndex, false);
            }
            __ChannelToPowerState.put(channelIndex, isOn);
        }
    }

    /**
     * Sent once without retry, and the reply is ignored.
     */
    public void SetUnitReady(final boolean isReady)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = (byte) GPIO_FIRST_SIGN;
        command[1] = (byte) GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = UNIT_READY_FEATURE;
        command[6] = (byte) (isReady ? 1 : 0);
        RunServerCommand(command);
    }

    public final boolean IsClientOperationPerforming()
    {
        return __IsClientOperationPerforming;
    }

    public final void SetClientOperationPerforming(boolean value)
    {
        __IsClientOperationPerforming = value;
    }
    
    public final boolean IsServerOperationPerforming()
    {
        return __IsServerOperationPerforming;
    }

    public final void SetServerOperationPerforming(boolean value)
    {
        __IsServerOperationPerforming = value;
    }
    
    @SuppressWarnings("ucd")
    public void Stop()
    {
        __IsStopped = true;
        __LedThreadPool.shutdown();
        Native.Close(DISKSENSE_GPIO_PRODUCT_ID);
    }

    public boolean IsInitialized() 
    {
        return __IsInitialized;
    }

    public final Object ServerClientOperationLock()
    {
        return __ServerClientOperationLock;
    }
    
    public final boolean IsWriteProtectedSource()
    {
        return __IsWriteProtectedSource;
    }

    /**
     * Clearing the client flag also releases any server command spinning in
     * EnableServerOperationPerforming.
     */
    public void ResetOperations()
    {
        SetClientOperationPerforming(false);
        SetServerOperationPerforming(false);
    }
    
    /**
     * Uses a GET frame; byte 6 of the reply equal to 1 means pressed.
     */
    public boolean HardResetButtonPressed()
    {
        byte[] cmd = CreateFeatureCommand(SERVICE_BUTTON_FEATURE);
        RunServerCommand(cmd);
        return GetCommandResult(cmd) == 1;
    }
    
    /**
     * Channel 0 is treated as the source device here and in SetSourceDevicePower.
     */
    public boolean SourceDevicePower()
    {
        return IsPowerOn(0);
    }
    
    public boolean DevicePower(int channelIndex)
    {
        return IsPowerOn(channelIndex);
    }

    public void SetSourceDevicePower(boolean value)
    {
        SetPower(0, value);
    }

    /**
     * The write's AfterUsbBulkWrite sees this as a power command and raises OnPowerChange if the
     * state changes.
     */
    public void SetPower(final int channelIndex, boolean value)
    {
        if (channelIndex < 0 || channelIndex > 3)
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");
        byte[] cmd = SetFeatureCommand(CHANGE_POWER_FEATURE, true);
        cmd[6] = (byte) channelIndex;
        cmd[7] = (byte) (value ? 1 : 0);
        RunWithRetry(cmd);
        __ByteArrayPool.Free(cmd);
    }
    
    public void AttachEventHander(GPIOEventHandler handler)
    {
        __EventHandler = handler;
    }

    /**
     * Returns byte 9 of the unit state reply raw, with no decoding.
     */
    public byte GetCheckCircuit()
    {
        return GetUnitState()[9];
    }

    /**
     * Only unit state replies update the write-protect flag, from bit 0 of byte 6.
     */
    private void AfterUsbBulkRead(byte[] bytes, byte commandType)
    {
        if (commandType == UNIT_STATE_COMMAND)
            __IsWriteProtectedSource = (bytes[6] & 1) == 1;
    }
}
