package DalmeTix.Commands;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  Extension of read command: reads the given number of bytes from the byte offset into the buffer.
 */
public interface ReadSectorsCommandExtension
{

    public void read(long offset, ByteBuffer buffer, int size) throws IOException;
}
