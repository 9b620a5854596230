/*
 * Immutable range of sectors given by first LBA and count; LBA() returns the same value as
 * First(), and CountAsInt keeps only the low 32 bits of the count.
 */
package Common;

/**
 * Непрерывный диапазон секторов [First, First + Count).
 */
public class Block {

    private final long __First;
    private final long __Count;

    public Block(long first, long count) {
        __First = first;
        __Count = count;
    }

    public long First() {
        return __First;
    }

    public long LBA() {
        return __First;
    }

    public long Count() {
        return __Count;
    }

    public int CountAsInt() {
        return (int) __Count;
    }
}
