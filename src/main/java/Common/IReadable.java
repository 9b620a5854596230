package Common;

import java.io.IOException;

/**
 * Источник байт с произвольным доступом (например, файл образа, собранный из кластеров на диске).
 */
public interface IReadable {

    /**
     * Читает до length байт с позиции offset в buffer начиная с bufferOffset.
     * @return число прочитанных байт, 0 или меньше за концом источника
     */
    int Read(long offset, byte[] buffer, int bufferOffset, int length) throws IOException;

    /**
     * @return размер источника в байтах
     */
    long Size();
}
