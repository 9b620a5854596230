/*
 * Wraps a ByteBuffer used as a unit of data transfer: direct memory allocated here, a port's
 * native buffer, or a slice of another buffer. It carries the DiskResultWithData of the operation
 * that filled it and the number of valid bytes, which callers set together through Setup or
 * SetResultAndSize. Allocate records the unit count and owner for the pool manager, and close
 * hands the buffer to that manager's Free, so try-with-resources returns it to the pool.
 */
package Common.Buffers;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Единица передачи данных: буфер, результат операции, которая его заполнила, и размер действительных данных.
 */
public class CopyBuffer implements AutoCloseable {

    private final ByteBuffer __Buffer;
    private final int __Id;
    private final boolean __IsNative;
    private DiskResultWithData __Result;
    private int __Size;
    private int __AllocationCount;
    private Object __Owner;

    public CopyBuffer(int capacity) {
        this(ByteBuffer.allocateDirect(capacity), -1, false);
    }

    /**
     * Оборачивает буфер порта (DMA) с индексом id.
     */
    public CopyBuffer(ByteBuffer nativeBuffer, int id) {
        this(nativeBuffer, id, true);
    }

    /**
     * Вид на память родительского буфера от offset до limit со своим результатом.
     */
    public CopyBuffer(CopyBuffer parent, int offset, int limit) {
        // A slice shares the parent's memory, id and native flag, so writes through either are
        // seen in both; its capacity is limit minus offset, e.g. offset 512 and limit 4096 give
        // 3584 bytes.
        this(Slice(parent.Buffer(), offset, limit), parent.__Id, parent.__IsNative);
    }

    /**
     * Буфер без памяти, только результат (например, после ошибки выделения).
     */
    public CopyBuffer(DiskResultWithData result) {
        // A zero-capacity heap buffer, so the fill methods copy nothing into it.
        this(ByteBuffer.allocate(0), -1, false);
        __Result = result;
    }

    public CopyBuffer(DiskResult result) {
        this(DiskResultWithData.Create(result, 0));
    }

    private CopyBuffer(ByteBuffer buffer, int id, boolean isNative) {
        __Buffer = buffer;
        __Id = id;
        __IsNative = isNative;
    }

    private static ByteBuffer Slice(ByteBuffer buffer, int offset, int limit) {
        // Works on a duplicate so the parent's position and limit stay as they were; the limit is
        // set first so the new position is checked against the new limit.
        ByteBuffer view = buffer.duplicate();
        view.limit(limit);
        view.position(offset);
        return view.slice();
    }

    /**
     * Отмечает буфер выделенным для владельца.
     */
    public void Allocate(int allocationCount, Object owner) {
        __AllocationCount = allocationCount;
        __Owner = owner;
    }

    int AllocationCount() {
        return __AllocationCount;
    }

    Object Owner() {
        return __Owner;
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }

    public DiskResultWithData Result() {
        return __Result;
    }

    public void Setup(DiskResultWithData result, int size) {
        __Result = result;
        __Size = size;
        // Unlike SetResultAndSize, this also resets position and limit so the whole capacity can
        // be read again.
        EnsurePositionLimit();
    }

    public void SetResultAndSize(DiskResultWithData result, int size) {
        __Result = result;
        __Size = size;
    }

    public int Size() {
        return __Size;
    }

    public void SetSize(int size) {
        __Size = size;
    }

    public boolean IsNative() {
        return __IsNative;
    }

    public void EnsurePositionLimit() {
        __Buffer.position(0);
        __Buffer.limit(__Buffer.capacity());
    }

    public void FillBuffer(ByteBuffer source) {
        ByteBuffer from = source.duplicate();
        from.position(0);
        // Copies from the start of the source whatever its position, up to the smaller of its
        // limit and this buffer's capacity; reading a duplicate leaves the source's position
        // unchanged.
        from.limit(Math.min(source.limit(), __Buffer.capacity()));
        EnsurePositionLimit();
        __Buffer.put(from);
        __Buffer.position(0);
    }

    public void FillBuffer(byte[] source) {
        EnsurePositionLimit();
        __Buffer.put(source, 0, Math.min(source.length, __Buffer.capacity()));
        __Buffer.position(0);
    }

    /**
     * Uses absolute puts clipped at capacity, e.g. offset 4090 and length 10 on a 4096-byte buffer
     * fill bytes 4090 to 4095.
     */
    public void Fill(int offset, int length, byte value) {
        int end = Math.min(offset + length, __Buffer.capacity());
        for (int i = offset; i < end; i++) {
            __Buffer.put(i, value);
        }
    }

    /**
     * Переносит [sourceOffset, sourceOffset + length) в начало буфера.
     */
    public void ShiftData(int sourceOffset, int length) {
        ByteBuffer from = __Buffer.duplicate();
        from.limit(sourceOffset + length);
        from.position(sourceOffset);
        ByteBuffer to = __Buffer.duplicate();
        // clear puts the target view at position 0 with the full limit, so e.g. ShiftData(512,
        // 1024) moves bytes 512 to 1535 into bytes 0 to 1023.
        to.clear();
        to.put(from.slice());
    }

    /**
     * Копирует length байт из начала этого буфера в target со смещением targetOffset.
     */
    public void CopyWithTargetOffset(CopyBuffer target, int targetOffset, int length) {
        ByteBuffer from = __Buffer.duplicate();
        from.clear();
        // Reads bytes 0 to length minus 1 whatever this buffer's position is; put throws
        // BufferOverflowException if targetOffset plus length exceeds the target's capacity.
        from.limit(length);
        ByteBuffer to = target.Buffer().duplicate();
        to.clear();
        to.position(targetOffset);
        to.put(from);
    }

    @Override
    public void close() {
        CopyBufferManager.Instance().Free(this);
    }
}
