package Common.Pools;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Пул больших (2 МБ) массивов данных записи.
 */
public final class LargeByteArrayPool {

    public static final int ARRAY_SIZE = 2097152;

    private static final ConcurrentLinkedQueue<byte[]> __FreeArrays = new ConcurrentLinkedQueue<>();

    private LargeByteArrayPool() {
    }

    public static byte[] Allocate() {
        byte[] array = __FreeArrays.poll();
        return array != null ? array : new byte[ARRAY_SIZE];
    }

    /**
     * Возвращает массив в пул после того, как его данные скопированы в буфер устройства.
     */
    public static void Free(byte[] array) {
        if (array != null && array.length == ARRAY_SIZE) {
            __FreeArrays.offer(array);
        }
    }
}
