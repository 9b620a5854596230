/*
 * Carries the outcome of listing files on a target together with the file entries and the free
 * space. Either the full constructor supplies all three values, or the short constructor supplies
 * only the outcome.
 */
package DalmeTix;

import DalmeTix.Enums.ListFilesOnTargetResult;

import java.util.ArrayList;
import java.util.List;

public class ListFilesOnTargetContainer {
    private final ListFilesOnTargetResult __Result;
    private final List<FileOnTargetContainer> __Files;
    private final long __FreeSpace;

    public ListFilesOnTargetContainer(ListFilesOnTargetResult result, List<FileOnTargetContainer> files,
                                      long freeSpace) {
        __Result = result;
        // The list reference is stored and later returned by Files as-is, so changes made through
        // any holder of that list show up here.
        __Files = files;
        __FreeSpace = freeSpace;
    }

    public ListFilesOnTargetContainer(ListFilesOnTargetResult result) {
        // Uses a fresh empty ArrayList rather than null, so Files on such a result iterates over
        // nothing and FreeSpace reports 0.
        this(result, new ArrayList<FileOnTargetContainer>(), 0);
    }

    public ListFilesOnTargetResult Result() {
        return __Result;
    }

    public List<FileOnTargetContainer> Files() {
        return __Files;
    }

    public long FreeSpace() {
        return __FreeSpace;
    }
}
