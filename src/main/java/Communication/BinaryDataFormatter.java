package Communication;

/**
 * Последовательный разбор двоичных данных с внутренним курсором: целые числа по 4 байта (little-endian, как их
 * пишет нативная сторона GPIO).
 */
public class BinaryDataFormatter {

    private int __DeserializationCursor;

    /**
     * Читает 4-байтовое целое с позиции курсора и сдвигает курсор на 4.
     */
    public int TakeIntegerBytes(byte[] source) {
        int at = __DeserializationCursor;
        int value = (source[at] & 0xFF)
            | (source[at + 1] & 0xFF) << 8
            | (source[at + 2] & 0xFF) << 16
            | (source[at + 3] & 0xFF) << 24;
        __DeserializationCursor += 4;
        return value;
    }

    /**
     * Пропускает count байт (данные, скопированные вызывающим).
     */
    public void IncreaseDeserializationCursor(int count) {
        __DeserializationCursor += count;
    }

    public void Reinitialize() {
        __DeserializationCursor = 0;
    }
}
