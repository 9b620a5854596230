/*
 * IntermediateResult is an immutable record of one step in working with blocks. It holds a kind, a
 * disk result stored as its enum ordinal, an ATA status, a start LBA, a block count and one extra
 * byte. Constructors that take no disk result fill in Ok and the ready status. The two factories
 * build a ReadLong result or a ReadError result from a Block. IsBlockResult separates records
 * about a specific block range from general ones.
 */
package DalmeTix;

import DalmeTix.Enums.IntermediateType;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.DiskResult;

import com.google.common.base.Preconditions;

/**
 * Представляет результат чтения блоков данных или информацию о работе с блоками.
 * Результат может содержать ошибочную или неполную информацию.
 */
public class IntermediateResult {
    private final int __LbCount;
    /**
     * Holds the ordinal, not the enum. toString maps it back through DiskResult.values(), so
     * reordering DiskResult constants changes what stored values mean.
     */
    private final int __DiskResultAsInt;
    private final ATAStatus __Status;
    private final IntermediateType __Type;
    private final long __Lba;
    private final byte __AdditionalInfo;

    /**
     * The LBA is fixed at 0. Unlike CreateError, status is not null-checked, so a null status can
     * be stored.
     */
    public IntermediateResult(IntermediateType type, DiskResult diskResult, int lbCount, ATAStatus status) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(diskResult);

        __Lba = 0;
        __LbCount = lbCount;
        __DiskResultAsInt = diskResult.ordinal();
        __Status = status;
        __Type = type;
        __AdditionalInfo = 0;
    }

    protected IntermediateResult(IntermediateType type, DiskResult diskResult, long lba, int lbCount, ATAStatus status,
        byte additionalInfo) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(diskResult);

        __Lba = lba;
        __LbCount = lbCount;
        __DiskResultAsInt = diskResult.ordinal();
        __Status = status;
        __Type = type;
        __AdditionalInfo = additionalInfo;
    }

    /**
     * The count is 0, so IsBlockResult returns false even when an LBA is given.
     */
    public IntermediateResult(IntermediateType type, long lba) {
        Preconditions.checkNotNull(type);

        __LbCount = 0;
        __DiskResultAsInt = DiskResult.Ok.ordinal();
        __Status = ATAStatus.ReadyStatus();
        __Type = type;
        __Lba = lba;
        __AdditionalInfo = 0;
    }

    public IntermediateResult(IntermediateType type, long lba, int lbCount) {
        Preconditions.checkNotNull(type);

        __LbCount = lbCount;
        __DiskResultAsInt = DiskResult.Ok.ordinal();
        __Status = ATAStatus.ReadyStatus();
        __Type = type;
        __Lba = lba;
        __AdditionalInfo = 0;
    }

    public IntermediateResult(IntermediateType type) {
        Preconditions.checkNotNull(type);

        __LbCount = 0;
        __DiskResultAsInt = DiskResult.Ok.ordinal();
        __Status = ATAStatus.ReadyStatus();
        __Type = type;
        __Lba = 0;
        __AdditionalInfo = 0;
    }

    public static IntermediateResult CreateReadLongResult(Block block, boolean reverse) {
        Preconditions.checkNotNull(block);
        Preconditions.checkArgument(block.LBA() >= 0);

        // The reverse flag goes into AdditionalInfo as 1 for reversed byte order and 0 otherwise.
        return new IntermediateResult(IntermediateType.ReadWithReadLong, DiskResult.Ok, block.LBA(), block.CountAsInt(),
            ATAStatus.ReadyStatus(), (byte) (reverse ? 1 : 0));
    }

    /**
     * The type is always ReadError. The scsiResult argument is stored as the disk result ordinal.
     */
    public static IntermediateResult CreateError(Block block, DiskResult scsiResult, ATAStatus status,
        byte additionalInfo) {
        Preconditions.checkNotNull(block);
        Preconditions.checkNotNull(status);
        Preconditions.checkNotNull(scsiResult);

        return new IntermediateResult(IntermediateType.ReadError, scsiResult, block.LBA(), block.CountAsInt(), status,
            additionalInfo);
    }

    public int LbCount() {
        return __LbCount;
    }

    public int DiskResultAsInt() {
        return __DiskResultAsInt;
    }

    public ATAStatus Status() {
        return __Status;
    }

    public IntermediateType Type() {
        return __Type;
    }

    /**
     * Получает начальный адрес блока.
     * @return Начальный адрес блока.
     */
    public long Lba() {
        return __Lba;
    }

    /**
     * Определяет, является ли данный промежуточный результат сведениями о блоке
     * (true), или он является общим сведением, независимым от блока (false).
     * @return true, если промежуточный результат является данными блока, в противном случае false.
     */
    public boolean IsBlockResult() {
        // For example, LBA 100 with count 8 gives true, and count 0 gives false. The first
        // constructor sets LBA 0, so it counts as a block result whenever its lbCount is positive.
        return __LbCount > 0 && __Lba >= 0;
    }

    /**
     * Получает информацию о блоке, в случае чтения с помощью ReadLong - является ли порядок байт обратным.
     */
    public byte AdditionalInfo() {
        return __AdditionalInfo;
    }

    @Override
    public String toString() {
        // The Info field prints the type name. AdditionalInfo and Status are not included.
        return String.format("[LBA: %d, LBCount: %d, SCSIResult: %s, Info: %s]", __Lba, __LbCount,
            DiskResult.values()[__DiskResultAsInt].toString(), __Type.name());
    }
}
