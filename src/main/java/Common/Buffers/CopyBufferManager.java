/*
 * Process-wide pool of copy buffers, reached through the single Instance. Common buffers are sized
 * in 2 MB units, capped at 64 units in total, and recycled through per-size free queues. Port
 * buffers are registered per port index and reused while they are not allocated. Every allocation
 * passes through Take into one allocated list, and Free or FreeAll take buffers back out; the
 * methods that touch the collections are synchronized on the manager.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Пул буферов копирования процесса: общие буферы по 2 МБ и буферы портов (DMA).
 */
public class CopyBufferManager {

    public static final int UNIT_SIZE = 2097152;
    private static final int MAX_COMMON_UNITS = 64;
    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final HashMap<Integer, ArrayDeque<CopyBuffer>> __FreeCommonBuffers = new HashMap<>();
    private final HashMap<Integer, CopyBuffer[]> __NativeBuffers = new HashMap<>();
    private final List<CopyBuffer> __AllocatedBuffers = new ArrayList<>();
    /**
     * Units of common memory created so far; freed buffers stay counted because they are queued
     * for reuse, not released.
     */
    private int __CommonUnits;

    private CopyBufferManager() {
    }

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public CopyBuffer Allocate(Object owner) throws CopyBufferAllocationException {
        return AllocateCommonBuffer(1, owner);
    }

    /**
     * Берёт из общего пула буфер из allocationCount единиц по 2 МБ.
     */
    public synchronized CopyBuffer AllocateCommonBuffer(int allocationCount, Object owner) throws CopyBufferAllocationException {
        ArrayDeque<CopyBuffer> free = __FreeCommonBuffers.computeIfAbsent(allocationCount, count -> new ArrayDeque<>());
        CopyBuffer buffer = free.poll();
        if (buffer == null) {
            // Only new buffers count toward the cap: with 60 units created and no free 8-unit
            // buffer, a request for 8 units fails (68 > 64), even if buffers of other sizes sit
            // idle.
            if (__CommonUnits + allocationCount > MAX_COMMON_UNITS) {
                throw new CopyBufferAllocationException("No common buffer of " + allocationCount + " units is free");
            }
            buffer = new CopyBuffer(allocationCount * UNIT_SIZE);
            __CommonUnits += allocationCount;
        }
        return Take(buffer, allocationCount, owner);
    }

    /**
     * Берёт свободный буфер порта с уникальным индексом portIndex.
     */
    public synchronized CopyBuffer AllocateNativeBuffer(int allocationCount, Object owner, int portIndex) throws CopyBufferAllocationException {
        CopyBuffer[] buffers = __NativeBuffers.get(portIndex);
        if (buffers != null) {
            for (CopyBuffer buffer : buffers) {
                // A port buffer is free when it is absent from the allocated list; the first such
                // buffer in registration order is taken.
                if (!__AllocatedBuffers.contains(buffer)) {
                    return Take(buffer, allocationCount, owner);
                }
            }
        }
        throw new CopyBufferAllocationException("No native buffer of port " + portIndex + " is free");
    }

    /**
     * Регистрирует буферы порта, которые создал контроллер.
     */
    public synchronized void RegisterNativeBuffers(int portIndex, CopyBuffer[] buffers) {
        // Replaces any buffers registered earlier for the same port index.
        __NativeBuffers.put(portIndex, buffers);
    }

    private CopyBuffer Take(CopyBuffer buffer, int allocationCount, Object owner) {
        buffer.Allocate(allocationCount, owner);
        buffer.EnsurePositionLimit();
        __AllocatedBuffers.add(buffer);
        return buffer;
    }

    public synchronized void Free(CopyBuffer buffer) {
        // Freeing a buffer that is not in the allocated list, or freeing it twice, does nothing,
        // so close may run more than once.
        if (buffer == null || !__AllocatedBuffers.remove(buffer)) {
            return;
        }
        // Native buffers are not queued; they become available again just by leaving the allocated
        // list.
        if (!buffer.IsNative()) {
            __FreeCommonBuffers.computeIfAbsent(buffer.AllocationCount(), count -> new ArrayDeque<>()).offer(buffer);
        }
        buffer.Allocate(0, null);
    }

    /**
     * Освобождает все буферы владельца.
     */
    public synchronized void FreeAll(Object owner) {
        // Iterates over a copy because Free removes from the list being scanned; owners are
        // matched by reference.
        for (CopyBuffer buffer : new ArrayList<>(__AllocatedBuffers)) {
            if (buffer.Owner() == owner) {
                Free(buffer);
            }
        }
    }
}
