/*
 * General outcome of a device command: a DiskResult code plus optional sense data, a data buffer
 * with its valid size, an elapsed time, a number, an integer subresult, text and a byte array. The
 * setters return this so calls can be chained. The shared OK and Error instances ignore every
 * setter, so callers that attach values need their own instance. Elapsed time is kept in
 * nanoseconds and converted on read.
 */
package Common;

import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Общий результат операции с устройством (SCSI / USB / SAS команды, SMART).
 */
public class Result {

    public static final Result OK = new Result(DiskResult.Ok);
    public static final Result Error = new Result(DiskResult.Error);

    private final DiskResult __DiskResult;
    /**
     * An empty array unless the four-argument constructor is given sense data.
     */
    private final byte[] __SenseData;
    private final ByteBuffer __DataBuffer;
    private final int __DataBufferSize;
    private long __ElapsedTimeNs;
    private long __Number;
    private int __IntegerSubresult;
    private String __Text;
    /**
     * Empty until the DiskResultWithData constructor or SetBytesResult fills it.
     */
    private byte[] __Bytes = new byte[0];

    public Result(boolean ok) {
        this(ok ? DiskResult.Ok : DiskResult.Error);
    }

    public Result(DiskResult result) {
        this(result, new byte[0], null, 0);
    }

    public Result(DiskResultWithData result) {
        this(result.DiskResult(), new byte[0], null, 0);
        __Bytes = result.Data();
        // DiskResultWithData times are in microseconds, so 2500 becomes 2,500,000 ns here.
        __ElapsedTimeNs = result.OperationTime() * 1000;
    }

    public Result(DiskResultWithData result, ByteBuffer dataBuffer, int dataBufferSize) {
        // Keeps only the buffer; Bytes() stays empty until SetBytesResult copies from it.
        this(result.DiskResult(), new byte[0], dataBuffer, dataBufferSize);
        __ElapsedTimeNs = result.OperationTime() * 1000;
    }

    public Result(DiskResult result, byte[] senseData, ByteBuffer dataBuffer, int dataBufferSize) {
        __DiskResult = result;
        __SenseData = senseData;
        __DataBuffer = dataBuffer;
        __DataBufferSize = dataBufferSize;
    }

    public boolean OK() {
        return __DiskResult == DiskResult.Ok;
    }

    public boolean IsNotOK() {
        return !OK();
    }

    public boolean Error() {
        return __DiskResult == DiskResult.Error;
    }

    public boolean Timeout() {
        return __DiskResult == DiskResult.Timeout;
    }

    public boolean Aborted() {
        return __DiskResult == DiskResult.Aborted;
    }

    public DiskResult DiskResult() {
        return __DiskResult;
    }

    public byte[] SenseData() {
        return __SenseData;
    }

    public byte[] Bytes() {
        return __Bytes;
    }

    public ByteBuffer DataBuffer() {
        return __DataBuffer;
    }

    public long Number() {
        return __Number;
    }

    public int IntegerSubresult() {
        return __IntegerSubresult;
    }

    public String Text() {
        return __Text;
    }

    /**
     * Время выполнения в микросекундах.
     */
    public long OperationTime() {
        // Integer division truncates, e.g. 1999 ns reads as 1 microsecond.
        return __ElapsedTimeNs / 1000;
    }

    public long ElapsedTime(TimeUnit unit) {
        // TimeUnit.convert truncates, so times under a millisecond read as 0 ms.
        return unit.convert(__ElapsedTimeNs, TimeUnit.NANOSECONDS);
    }

    public long ElapsedTimeInMs() {
        return ElapsedTime(TimeUnit.MILLISECONDS);
    }

    // Общие экземпляры OK и Error не изменяются: их время и данные всегда нулевые
    private boolean IsShared() {
        return this == OK || this == Error;
    }

    public Result SetElapsedTime(long time, TimeUnit unit) {
        if (!IsShared()) {
            // toNanos saturates at Long.MAX_VALUE instead of wrapping when the value overflows.
            __ElapsedTimeNs = unit.toNanos(time);
        }
        return this;
    }

    public Result SetElapsedTimeInNs(long time) {
        return SetElapsedTime(time, TimeUnit.NANOSECONDS);
    }

    public Result SetNumberResult(long value) {
        if (!IsShared()) {
            __Number = value;
        }
        return this;
    }

    public Result SetIntegerSubresult(int value) {
        if (!IsShared()) {
            __IntegerSubresult = value;
        }
        return this;
    }

    public Result SetTextResult(String text) {
        if (!IsShared()) {
            __Text = text;
        }
        return this;
    }

    /**
     * При чтении передаём данные: копирует dataBufferSize байт буфера данных в Bytes().
     */
    public Result SetBytesResult() {
        if (!IsShared() && __DataBuffer != null) {
            // Copies at most the buffer's capacity, by absolute index, so the buffer position is
            // ignored; with a null buffer, Bytes() keeps its previous value.
            byte[] bytes = new byte[Math.min(__DataBufferSize, __DataBuffer.capacity())];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = __DataBuffer.get(i);
            }
            __Bytes = bytes;
        }
        return this;
    }
}
