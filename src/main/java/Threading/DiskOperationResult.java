package Threading;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;

/**
 * Итог одного действия потока диска над блоком: результат операции и буфер с прочитанными данными (при записи null).
 */
public class DiskOperationResult {

    private final DiskResultWithData __Result;
    private final CopyBuffer __Buffer;

    public DiskOperationResult(DiskResultWithData result, CopyBuffer buffer) {
        __Result = result;
        __Buffer = buffer;
    }

    public DiskResultWithData Result() {
        return __Result;
    }

    public CopyBuffer Buffer() {
        return __Buffer;
    }
}
