package Common.Pools;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Пул небольших массивов байт одного размера (например, 16-байтовые команды GPIO).
 */
public class ByteArrayPool {

    private final ConcurrentHashMap<Integer, Queue<byte[]>> __FreeArrays = new ConcurrentHashMap<>();

    /**
     * Выдаёт обнулённый массив размера size, как new byte[size].
     */
    public byte[] Allocate(int size) {
        byte[] array = __FreeArrays.computeIfAbsent(size, s -> new ConcurrentLinkedQueue<>()).poll();
        if (array == null) {
            return new byte[size];
        }
        Arrays.fill(array, (byte) 0);
        return array;
    }

    public void Free(byte[] array) {
        __FreeArrays.computeIfAbsent(array.length, s -> new ConcurrentLinkedQueue<>()).offer(array);
    }
}
