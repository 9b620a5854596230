package Threading;

import Common.Block;

/**
 * Обработанный потоком диска блок и итог действия над ним (история последних блоков DiskThread).
 */
public class BlockWithResult {

    private final Block __Block;
    private final DiskOperationResult __Result;

    public BlockWithResult(Block block, DiskOperationResult result) {
        __Block = block;
        __Result = result;
    }

    public Block Block() {
        return __Block;
    }

    public DiskOperationResult Result() {
        return __Result;
    }
}
