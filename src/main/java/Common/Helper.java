/*
 * Static utilities for the device code: loading the JNI library, sleeping, reading text files and
 * directory listings, parsing hex and little-endian byte values, and converting between
 * ATAResultWithData, DiskResultWithData and Result. ATA times are in nanoseconds and disk times in
 * microseconds, so the converters divide or multiply by 1000. The file helpers return null or 0
 * instead of throwing, so callers must check for those values.
 */
package Common;

import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class Helper {

    private Helper() {
    }

    /**
     * Загружает JNI библиотеку lib{name}.so из java.library.path. Ошибку загрузки только записывает в журнал:
     * вызов native метода незагруженной библиотеки бросит UnsatisfiedLinkError.
     */
    public static void LoadNativeLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError | SecurityException ex) {
            AtolaLogger.WriteWarning("Native library " + name + " is not loaded: " + ex.getMessage());
        }
    }

    public static void ThreadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that Thread.sleep clears, so callers further up can
            // still see the interruption; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static String ReadTextFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * @return Содержимое файла или null, если файл не прочитан.
     */
    public static String ReadTextFile(String path) {
        try {
            return ReadTextFile(new File(path));
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * @return Имена элементов каталога, содержащие filter, или null, если каталог не прочитан.
     */
    public static String[] GetFiles(File dir, String filter) {
        String[] names = dir.list();
        if (names == null) {
            return null;
        }
        ArrayList<String> result = new ArrayList<>();
        for (String name : names) {
            // Matches a substring anywhere in the name, not a glob, so an empty filter keeps every
            // entry; the order is whatever File.list returns.
            if (name.contains(filter)) {
                result.add(name);
            }
        }
        return result.toArray(new String[0]);
    }

    public static String GetFirstFile(File dir, String filter) {
        String[] names = GetFiles(dir, filter);
        // Returns null both when the directory cannot be listed and when nothing matches.
        return names == null || names.length == 0 ? null : names[0];
    }

    /**
     * @return Шестнадцатеричное значение из файла или 0, если файл не прочитан.
     */
    public static long ParseHexLongFromTextFile(String path) {
        String text = ReadTextFile(path);
        try {
            // Accepts surrounding whitespace and an optional 0x or 0X prefix, e.g. "0x1F\n" gives
            // 31; unreadable and unparsable text both give 0, which looks the same as a real zero.
            return text == null ? 0 : Long.parseLong(text.trim().replaceFirst("^0[xX]", ""), 16);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Беззнаковое значение байт (младший байт первый).
     */
    public static long ConvertByteParamsToLong(byte... bytes) {
        long result = 0;
        // Walks from the last byte to the first so that the first byte ends up lowest, e.g. {0x34,
        // 0x12} gives 0x1234; beyond 8 bytes, the trailing ones are shifted out of the 64 bits.
        for (int i = bytes.length - 1; i >= 0; i--) {
            result = result << 8 | (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * Сырое значение SMART атрибута: 6 байт, младший байт первый.
     */
    public static long ConvertToLong(byte[] bytes) {
        return ConvertByteParamsToLong(bytes);
    }

    public static int ToUByte(byte value) {
        return value & 0xFF;
    }

    public static void GetBytesFromByteBuffer(ByteBuffer source, byte[] destination) {
        // Reads by absolute index, so the source position is ignored and left unchanged; it stops
        // at the shorter of the array length and the buffer capacity.
        for (int i = 0; i < destination.length && i < source.capacity(); i++) {
            destination[i] = source.get(i);
        }
    }

    /**
     * Шестнадцатеричная строка шаблона в байты: "00" -> {0}, "DEADBEEF" -> {DE, AD, BE, EF}.
     */
    public static byte[] CreatePatternByteArray(String pattern) {
        // An odd-length pattern drops its last digit, e.g. "ABC" gives {0xAB}; a non-hex pair
        // throws NumberFormatException.
        byte[] result = new byte[pattern.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(pattern.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static DiskResultWithData ConvertToDiskResultWithData(ATAResultWithData result) {
        DiskResult diskResult;
        switch (result.Result()) {
            case ataOk:
                diskResult = DiskResult.Ok;
                break;
            case ataRDYTimeout:
            case ataDRQTimeout:
                diskResult = DiskResult.Timeout;
                break;
            case ataUserAborted:
                diskResult = DiskResult.Aborted;
                break;
            default:
                diskResult = DiskResult.Error;
                break;
        }
        // The sector info becomes the transfer size, truncated to int; ataERR reaches Error
        // through the default branch.
        DiskResultWithData converted = new DiskResultWithData(diskResult, result.Data(), (int) result.SectorInfo());
        // Converts nanoseconds to microseconds, e.g. 2,500,000 ns becomes 2500; the LBA and shadow
        // registers are not carried over.
        converted.SetOperationTime(result.Time() / 1000);
        return converted;
    }

    public static ATAResultWithData ConvertToATAResultWithData(DiskResultWithData result) {
        // Both ATA timeouts map to one DiskResult, so a round trip turns ataDRQTimeout into
        // ataRDYTimeout; the sector info is reset to 0.
        return new ATAResultWithData(ToATAResult(result.DiskResult()), result.OperationTime() * 1000, 0, result.Data());
    }

    private static ATAResult ToATAResult(DiskResult result) {
        switch (result) {
            case Ok:
                return ATAResult.ataOk;
            case Timeout:
                return ATAResult.ataRDYTimeout;
            case Aborted:
                return ATAResult.ataUserAborted;
            default:
                return ATAResult.ataERR;
        }
    }

    /**
     * The public wrappers pick the unit, so the same Result gives a Time() in milliseconds or in
     * nanoseconds; Number() becomes the LBA.
     */
    private static ATAResultWithData ConvertToATAResult(Result result, long time) {
        ATAResultWithData converted = new ATAResultWithData(ToATAResult(result.DiskResult()), time, 0, result.Bytes());
        converted.SetLBA(result.Number());
        return converted;
    }

    public static ATAResultWithData ConvertToATAResultWithMillitime(Result result) {
        return ConvertToATAResult(result, result.ElapsedTime(TimeUnit.MILLISECONDS));
    }

    public static ATAResultWithData ConvertToATAResultWithNanotime(Result result) {
        return ConvertToATAResult(result, result.ElapsedTime(TimeUnit.NANOSECONDS));
    }

    /**
     * Код DoReadSectors: 0x50 - готов без ошибок, 0x10000 - таймаут, иначе состояние с ERR.
     */
    public static int ConvertResultToScsiCommandCode(DiskResult result) {
        switch (result) {
            case Ok:
                return 0x50;
            case Timeout:
                return 0x10000;
            default:
                return 0x51;
        }
    }
}
