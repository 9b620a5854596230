/*
 * Immutable record of a file's name, size and creation value; the constructor's dateTicks is
 * stored as given and returned by Created without conversion.
 */
package DalmeTix;

public class FileOnTargetContainer {
    private final String __Name;
    private final long __Size;
    private final long __Created;

    public FileOnTargetContainer(String name, long size, long dateTicks) {
        __Name = name;
        __Size = size;
        __Created = dateTicks;
    }

    public String Name() {
        return __Name;
    }

    public long Size() {
        return __Size;
    }

    public long Created() {
        return __Created;
    }
}
