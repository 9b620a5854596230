/*
 * Base class for commands that run against one ATADisk, holding the disk, a timeout and a start
 * time. Subclasses implement run and use the helpers here to open and close the device, bound the
 * transfer size against ATADevice.MAX_TRANSFER_SIZE, and push an error status onto the channel. It
 * also hands out 2 MB scratch buffers, either a heap array or a direct ByteBuffer. Each thread
 * gets its own pair, kept in static concurrent maps keyed by Thread, except threads with the
 * special name, which share one static pair. RemoveBuffers drops a thread's entries. __IsNew is
 * set by subclasses when parameters are loaded and cleared through MakeOld.
 */
package DalmeTix.Commands;

import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.SCSI.SCSIDisk;

import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract  class ATADiskCommand<TResult> extends CommandBase<TResult> {
    /**
     * Every thread carrying exactly this name receives the same static common buffers rather than
     * a private pair.
     */
    public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS";
    /**
     * 10 × 60 × 1000 = 600000, used for __Timeout until a subclass or SetTimeout replaces it.
     */
    private final static int DEFAULT_COMMAND_TIMEOUT = 10 * 60 * 1000;
    protected ATADisk __Disk;

    /**
     * volatile so a flag written by one thread is seen by another thread that checks IsNew.
     */
    protected volatile boolean __IsNew;
    protected int __Timeout;
    protected long __StartTime;
    public ATADiskCommand(ATADisk device) {
        // A null disk is rejected here, so every other method can dereference __Disk without
        // checking.
        if(device == null) {
            throw new IllegalArgumentException("device");
        }

        this.__Disk = device;
        this.__Timeout = DEFAULT_COMMAND_TIMEOUT;
        this.__StartTime = 0;
    }

    /**
     * An entry stays in the map until RemoveBuffers is called for that thread, so each thread
     * keeps its 2 MB buffers across commands.
     */
    protected static final Map<Thread, byte[]> __ThreadToArrayBufferMap = new ConcurrentHashMap<Thread, byte[]>();
    protected static final Map<Thread, ByteBuffer> __ThreadToByteBufferMap = new ConcurrentHashMap<Thread, ByteBuffer>();

    protected static byte[] __CommonArrayBuffer = new byte[2*1024*1024];
    protected static ByteBuffer __CommonByteBuffer = ByteBuffer.allocateDirect(2*1024*1024);



    /**
     * Only the sign of operationResult matters: a negative value gives Error, and zero or positive
     * gives Ok. The time argument is not read.
     */
    protected DiskResult DetermineSCSIResult(int operationResult, long time) {
        DiskResult result = DiskResult.Ok;
        if(operationResult < 0) {
            result = DiskResult.Error;
        }

        return result;
    }

    protected int OpenDevice(boolean readMode, boolean writeMode) {
        int deviceId = this.__Disk.OpenDevice(readMode, writeMode);
        // -1 marks a failed open. For a SCSIDisk the message appends "sd" and the device letters.
        if(deviceId == -1) {
            throw
                    new UnsupportedOperationException("Open device error" +
                            (this.__Disk instanceof  SCSIDisk ? ": sd" +
                                    ((SCSIDisk) this.__Disk).DeviceLetters() : ""));
        }
        return deviceId;
    }

    protected int CalculateTransferSize(int sectorCount) throws IllegalStateException {
        // Computed in int, for example 256 sectors × 512 bytes = 131072.
        int transferSize = sectorCount * this.__Disk.SectorSize();
        if(transferSize > ATADevice.MAX_TRANSFER_SIZE) {
            throw new IllegalStateException("Too large transfer size. SectorCount: " +  sectorCount + "  SectorSize: " + this.__Disk.SectorSize());
        }
        return transferSize;
    }

    protected void CloseDevice(int deviceId) {
         this.__Disk.Close(deviceId);
    }

    protected ByteBuffer GetByteBuffer() {
        Thread currentThread = Thread.currentThread();
        // The name is compared on every call, so renaming a thread changes which buffer it
        // receives.
        if(currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) { //use common buffers
            return __CommonByteBuffer;
        }

        // Only the current thread writes its own key, so the separate get and put cannot race with
        // another thread on the same entry.
        ByteBuffer result = __ThreadToByteBufferMap.get(currentThread);
        if(result == null) {
            result = ByteBuffer.allocateDirect(2*1024*1024);
            __ThreadToByteBufferMap.put(currentThread, result);
        }

        return result;
    }

    /**
     * Get Array buffer
     *
     * @return returns the 2 MB array for current thread (or the common array)
     */
    protected byte[] GetArrayBuffer() {
        Thread currentThread = Thread.currentThread();
        if(currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) { //use common buffers
            return __CommonArrayBuffer;
        }

        byte[] result = __ThreadToArrayBufferMap.get(currentThread);
        if(result == null) {
            result =  new byte[2*1024*1024];
            __ThreadToArrayBufferMap.put(currentThread, result);
        }

        return result;
    }

    protected void SetErrorStatus() {
        // Pushes a status byte of 1 into the channel's emulated state. ReadSectorsCommand calls
        // this right after EmulateError.
        this.__Disk.Channel().EmulateStatus((byte) 1);
    }

    @Override
    public abstract void run();



    public boolean IsNew() {
        return this.__IsNew;
    }

    public void MakeOld() {
        this.__IsNew = false;
    }

    /**
     * Remove specified thread from the buffer maps.
     */
    public static void RemoveBuffers(Thread thread) {
        // Removing only the map entries means later calls from the same thread allocate fresh
        // buffers.
        if(thread == null)
            throw new IllegalArgumentException("thread");

        __ThreadToArrayBufferMap.remove(thread);
        __ThreadToByteBufferMap.remove(thread);
    }

    public int Timeout() { return this.__Timeout; }
    public void SetTimeout(int timeout) { this.__Timeout = timeout; }

    /**
     * startTime must come from System.nanoTime(). Dividing the elapsed nanoseconds by 1000 gives
     * microseconds, for example 2500000 ns becomes 2500.
     */
    public static long CalculateCommandTime(long startTime) { return (System.nanoTime() - startTime)/1000; }
}
