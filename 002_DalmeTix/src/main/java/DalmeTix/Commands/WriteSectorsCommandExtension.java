/*
 * Defines a single write callback that takes an offset, a buffer and a transfer size, and may
 * throw IOException.
 */
package DalmeTix.Commands;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract interface WriteSectorsCommandExtension {
    abstract public void Write(long offset, ByteBuffer buffer, int transferSize) throws IOException;
}
