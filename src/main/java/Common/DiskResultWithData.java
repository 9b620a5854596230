/*
 * Result of a sector read or write: the result code, transfer size, LBA, sector count, data and
 * any exception. After construction only the result code, the status bytes, the long result and
 * the operation time can change. Operation time is in microseconds. Status() builds a new
 * ATAStatus from the stored status and error bytes on each call.
 */
package Common;

import Common.Enums.DiskResult;

/**
 * Результат команды чтения / записи секторов. Времена - в микросекундах.
 */
public class DiskResultWithData {

    private DiskResult __DiskResult;
    private final int __TransferSize;
    private final long __LBA;
    private final int __LBCount;
    private final byte[] __Data;
    private final Throwable __Exception;
    private byte __Status;
    private byte __Error;
    private long __LongResult;
    private long __OperationTime;

    public DiskResultWithData(DiskResult result, int transferSize, long lba, int lbCount, long time) {
        // Data is an empty array here rather than null, and the time is stored after delegation
        // because the shared constructor has no time parameter.
        this(result, new byte[0], transferSize, lba, lbCount, null);
        __OperationTime = time;
    }

    public DiskResultWithData(DiskResult result, int transferSize, long lba, int lbCount) {
        this(result, new byte[0], transferSize, lba, lbCount, null);
    }

    public DiskResultWithData(DiskResult result, byte[] data, int dataSize) {
        // Uses dataSize as the transfer size, with LBA and sector count 0.
        this(result, data, dataSize, 0, 0, null);
    }

    public DiskResultWithData(Throwable exception) {
        // Any exception yields DiskResult.Error with no data.
        this(DiskResult.Error, new byte[0], 0, 0, 0, exception);
    }

    private DiskResultWithData(DiskResult result, byte[] data, int transferSize, long lba, int lbCount, Throwable exception) {
        __DiskResult = result;
        __Data = data;
        __TransferSize = transferSize;
        __LBA = lba;
        __LBCount = lbCount;
        __Exception = exception;
    }

    /**
     * Заготовка до выполнения операции: данных нет, операция не выполнена.
     */
    public static DiskResultWithData CreateEmpty() {
        // Starts as Error, so a placeholder that is never completed reports failure through OK().
        return new DiskResultWithData(DiskResult.Error, 0, 0, 0);
    }

    public static DiskResultWithData Create(DiskResult result, int transferSize) {
        return new DiskResultWithData(result, transferSize, 0, 0);
    }

    public static DiskResultWithData Create(DiskResult result, int transferSize, long lba, int lbCount) {
        return new DiskResultWithData(result, transferSize, lba, lbCount);
    }

    public DiskResult DiskResult() {
        return __DiskResult;
    }

    public void SetDiskResult(DiskResult result) {
        __DiskResult = result;
    }

    public boolean OK() {
        return __DiskResult == DiskResult.Ok;
    }

    public long LBA() {
        return __LBA;
    }

    public int LBCount() {
        return __LBCount;
    }

    public byte[] Data() {
        return __Data;
    }

    public Throwable Exception() {
        return __Exception;
    }

    public void SetStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
    }

    public ATAStatus Status() {
        // Status and error are 0 until SetStatus is called, which gives an ATAStatus with no bits
        // set.
        return ATAStatus.Create(__Status, __Error);
    }

    public long LongResult() {
        return __LongResult;
    }

    public void SetLongResult(long value) {
        __LongResult = value;
    }

    public long OperationTime() {
        return __OperationTime;
    }

    public void SetOperationTime(long time) {
        __OperationTime = time;
    }
}
