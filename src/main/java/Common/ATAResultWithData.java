/*
 * Holds the outcome of one ATA command: the result code, an elapsed time, a sector figure and
 * optional data. Callers add the LBA and shadow-register values afterwards through setters. The
 * status queries look only at the result code.
 */
package Common;

import Common.Enums.ATAResult;

/**
 * Результат ATA команды: время в наносекундах, число переданных байт, данные, LBA и теневые регистры.
 */
public class ATAResultWithData {

    private final ATAResult __Result;
    private final long __Time;
    private final long __SectorInfo;
    /**
     * Starts as an empty array, so Data() holds bytes only when the four-argument constructor
     * supplied them.
     */
    private byte[] __Data = new byte[0];
    private long __LBA;
    private int __Features;
    private short __SectorCount;
    private byte __Command;

    public ATAResultWithData(ATAResult result, long time) {
        this(result, time, 0);
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo) {
        __Result = result;
        __Time = time;
        __SectorInfo = sectorInfo;
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo, byte[] data) {
        this(result, time, sectorInfo);
        __Data = data;
    }

    public static ATAResultWithData EmptyOkResult() {
        return new ATAResultWithData(ATAResult.ataOk, 0);
    }

    public ATAResult Result() {
        return __Result;
    }

    public boolean IsOK() {
        return __Result == ATAResult.ataOk;
    }

    public boolean IsError() {
        return __Result == ATAResult.ataERR;
    }

    public boolean IsTimeout() {
        // Counts both ataRDYTimeout and ataDRQTimeout; ataUserAborted is neither an error nor a
        // timeout here.
        return __Result == ATAResult.ataRDYTimeout || __Result == ATAResult.ataDRQTimeout;
    }

    public byte[] Data() {
        return __Data;
    }

    public long Time() {
        return __Time;
    }

    public long SectorInfo() {
        return __SectorInfo;
    }

    public long LBA() {
        return __LBA;
    }

    public void SetLBA(long lba) {
        __LBA = lba;
    }

    /**
     * Overwrites any LBA set earlier by SetLBA, since both write the same field.
     */
    public void SetShadowRegisters(int features, long lba, short sectorCount, byte command) {
        __Features = features;
        __LBA = lba;
        __SectorCount = sectorCount;
        __Command = command;
    }
}
