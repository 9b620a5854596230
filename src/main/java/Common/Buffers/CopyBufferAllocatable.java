package Common.Buffers;

/**
 * Владелец буферов копирования.
 */
public interface CopyBufferAllocatable {
}
