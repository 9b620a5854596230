/*
 * Base for disk commands, holding the target disk, a timeout that defaults to 600000, a start time
 * and an IsNew flag. It lends each thread its own reusable 2097152-byte direct ByteBuffer and byte
 * array, created on first use and kept in static maps keyed by thread until RemoveBuffers drops
 * them. A thread named THREAD_THAT_USES_COMMON_BUFFERS instead gets one pair of static buffers.
 * Helpers open and close the device, raise an emulated error status and turn a nanoTime start into
 * elapsed microseconds.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.SCSI.SCSIDisk;

import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ATADiskCommand<TResult> extends CommandBase<TResult>
{

    /**
     * Thread name that selects the shared static buffers instead of per-thread ones.
     */
    public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS";

    //region -- Members --

    private static final int DEFAULT_COMMAND_TIMEOUT = 10 * 60 * 1000;

    /**
     * Set once in the constructor and never null, so subclasses may use it without checks.
     */
    protected ATADisk __Disk;

    /**
     * Volatile so a flag set by one thread is seen when another thread checks or clears it.
     */
    protected volatile boolean __IsNew;

    protected int __Timeout;

    protected long __StartTime;

    /**
     * Buffers are kept per thread so concurrent commands on different threads never share one;
     * entries stay until RemoveBuffers is called for that thread.
     */
    protected static final Map<Thread, byte[]> __ThreadToArrayBufferMap = new ConcurrentHashMap<>();
    protected static final Map<Thread, ByteBuffer> __ThreadToByteBufferMap = new ConcurrentHashMap<>();

    /**
     * 2097152 bytes holds 4096 sectors of 512 bytes.
     */
    protected static byte[] __CommonArrayBuffer = new byte[2097152];
    protected static ByteBuffer __CommonByteBuffer = ByteBuffer.allocateDirect(2097152);

    //endregion

    //region -- Constructor --

    public ATADiskCommand(ATADisk device)
    {
        if (device == null) {
            throw new IllegalArgumentException("device");
        }

        this.__Disk = device;
        __Timeout = DEFAULT_COMMAND_TIMEOUT;
        __StartTime = 0;
    }

    //endregion

    //region -- Public functions --

    protected DiskResult DetermineSCSIResult(int operationResult, long time)
    {

        // Only a negative operation result counts as an error; the time argument does not affect
        // the outcome.
        DiskResult result = DiskResult.Ok;

        if (operationResult < 0) {
            result = DiskResult.Error;
        }
        return result;
    }

    protected int OpenDevice(boolean readMode, boolean writeMode)
    {
        int deviceId = __Disk.OpenDevice(readMode, writeMode);
        // A device id of -1 means the open failed; for a SCSI disk the message adds its device
        // letters.
        if (deviceId == -1) {
            throw new UnsupportedOperationException("Open device error" + (__Disk instanceof SCSIDisk ? ": sd" + ((SCSIDisk)__Disk).DeviceLetters() : ""));
        }

        return deviceId;
    }

    protected void CloseDevice(int deviceId)
    {
        __Disk.Close(deviceId);
    }

    protected ByteBuffer GetByteBuffer()
    {
        Thread currentThread = Thread.currentThread();

        // Every thread with this name returns the same static buffer, so such threads must not use
        // it at the same time.
        if(currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)){
            return __CommonByteBuffer;
        }

        // The get and put are not one atomic step, but each thread only reads and writes its own
        // key, so a thread never races with itself.
        ByteBuffer result = __ThreadToByteBufferMap.get(currentThread);
        if (result == null) {
            result = ByteBuffer.allocateDirect(2097152);
            __ThreadToByteBufferMap.put(currentThread, result);
        }
        return result;
    }

    protected byte[] GetArrayBuffer()
    {
        Thread currentThread = Thread.currentThread();

        if(currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)){
            return __CommonArrayBuffer;
        }

        byte[] result = __ThreadToArrayBufferMap.get(currentThread);
        if (result == null) {
            result = new byte[2097152];
            __ThreadToArrayBufferMap.put(currentThread, result);
        }
        return result;
    }

    protected void SetErrorStatus()
    {
        // Emulates a status byte of 1 on the channel, for commands whose status lacks an error
        // bit.
        __Disk.Channel().EmulateStatus((byte) 1);
    }
    //endregion

    @Override
    public void run()
    {
        throw new UnsupportedOperationException("Implement in child classes.");
    }

    //region -- Properties --

    public boolean IsNew()
    {
        return __IsNew;
    }

    public void MakeOld()
    {
        __IsNew = false;
    }

    /**
     * Drops both buffers of a thread from the maps; a later call from that thread allocates new
     * ones.
     */
    public static void RemoveBuffers(Thread thread)
    {
        if (thread == null) {
            throw new IllegalArgumentException("thread");
        }

        ATADiskCommand.__ThreadToArrayBufferMap.remove(thread);
        ATADiskCommand.__ThreadToByteBufferMap.remove(thread);
    }

    public int Timeout()
    {
        return __Timeout;
    }

    public void SetTimeout(int timeout)
    {
        this.__Timeout = timeout;
    }

    //endregion

    public static long CalculateCommandTime(long startTime)
    {
        // nanoTime differences divided by 1000 give microseconds, for example 5000000 ns becomes
        // 5000.
        return (System.nanoTime() - startTime) / 1000;
    }
}
