/*
 * Holds the settings of one emulated disk: its type, time per operation, the LBAs that should
 * fail, how sector data is filled, an image file path and a head/sector geometry. Fill settings
 * pass through SetFillPattern in both the constructor and later calls, so the fill type is
 * normalised in the same way either way. The geometry fields are used only by GetHead to map an
 * LBA to a head number.
 */
package DalmeTix.Emulators;

import DalmeTix.Enums.EmulatedType;

import Common.Enums.FillType;

/**
 * Special class to handle emulated disk info
 *
 */
public class EmulatedInfo {

    /**
     * Emulated disk type
     */
    private EmulatedType __EmulatedType;
    /**
     * Operation time
     */
    private int __OperationTime = 1;
    /**
     * LBA of specified errors
     */
    private long[] __ErrorLBA = new long[0];
    /**
     * Fill type for disk data
     */
    private FillType __FillType = FillType.Pattern;
    /**
     * Fill pattern for disk data
     */
    private String __Pattern = "00";

    private String __ImageFilePath = "";

    private int __HeadCount;

    private long __SectorsPerHead;

    public EmulatedInfo(EmulatedType emulatedType, int operationTime, long[] errorLba, FillType fillType, String pattern, String imageFilePath, int headCount, long sectorsPerHead) {
        this.__EmulatedType = emulatedType;
        this.__OperationTime = operationTime;
        this.__ErrorLBA = errorLba;
        // Goes through the setter rather than assigning fields directly, so any type other than
        // LBANumber is stored as Pattern from the start.
        SetFillPattern(fillType, pattern);
        this.__ImageFilePath = imageFilePath;
        this.__HeadCount = headCount;
        this.__SectorsPerHead = sectorsPerHead;
    }

    public void SetEmulatedType(EmulatedType type) {
        this.__EmulatedType = type;
    }

    public void SetOperationTime(int operationTime) {
        this.__OperationTime = operationTime;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through
     * GetErrorLBA.
     */
    public void SetErrorLBA(long[] errorLBA) {
        this.__ErrorLBA = errorLBA;
    }

    public final void SetFillPattern(FillType type, String pattern) {
       // LBA-number fill is kept as is
       if (type == FillType.LBANumber) {
           this.__FillType = type;
       } else {
           // all other fill types fall back to pattern
           this.__FillType = FillType.Pattern;
       }
       // The pattern is kept even when the type is LBANumber, so switching back to Pattern later
       // reuses it.
       this.__Pattern = pattern;
    }

    public EmulatedType GetEmulatedtype() {
        return this.__EmulatedType;
    }

    public int GetOperationTime() {
        return this.__OperationTime;
    }

    public long[] GetErrorLBA() {
        return this.__ErrorLBA;
    }

    public FillType GetFillType() {
        return this.__FillType;
    }

    public String GetFillPattern() {
        return this.__Pattern;
    }

    public String GetImageFilePath() {
        return this.__ImageFilePath;
    }

    public int GetHeadCount() {
        return this.__HeadCount;
    }

    public long GetSectorsPerHead() {
        return this.__SectorsPerHead;
    }

    public int GetHead(long lba) {
        // The cast applies to the quotient before the modulo; for example, with 1000 sectors per
        // head and 4 heads, LBA 5500 gives 5 % 4 = head 1; a zero divisor throws
        // ArithmeticException.
        return (int) (lba / this.__SectorsPerHead) % this.__HeadCount;
    }
}
