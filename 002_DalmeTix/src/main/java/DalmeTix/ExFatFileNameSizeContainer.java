/*
 * Immutable pair of a preview result value and a size in bytes, set once by the constructor and
 * read back through two accessors.
 */
package DalmeTix;

import DalmeTix.Enums.ExFatFilePreviewResult;

public class ExFatFileNameSizeContainer {
    private final ExFatFilePreviewResult __Result;
    private final long __Size;

    public ExFatFileNameSizeContainer(ExFatFilePreviewResult result, long sizeInBytes) {
        __Result = result;
        __Size = sizeInBytes;
    }

    public ExFatFilePreviewResult Result() {
        return __Result;
    }

    public long Size() {
        return __Size;
    }
}
