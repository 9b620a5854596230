package Common;

/**
 * Регистр состояния ATA и регистр ошибок.
 * В целочисленном виде (JNI): младший байт - состояние, следующий байт - регистр ошибок.
 */
public class ATAStatus {

    private static final int BSY = 0x80;
    private static final int DRDY = 0x40;
    private static final int DSC = 0x10;
    private static final int ERR = 0x01;
    private static final int ABRT = 0x04;

    public final boolean Busy;
    public final boolean Ready;
    public final boolean Drsc;
    public final boolean Error;
    public final boolean Erabrt;

    private final byte __Status;
    private final byte __Error;

    private ATAStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
        Busy = (status & BSY) != 0;
        Ready = (status & DRDY) != 0;
        Drsc = (status & DSC) != 0;
        Error = (status & ERR) != 0;
        Erabrt = (error & ABRT) != 0;
    }

    public static ATAStatus Create(byte status, byte error) {
        return new ATAStatus(status, error);
    }

    /**
     * Устройство готово, ошибок нет.
     */
    public static ATAStatus ReadyStatus() {
        return new ATAStatus((byte) (DRDY | DSC), (byte) 0);
    }

    public byte StatusByte() {
        return __Status;
    }

    public byte ErrorByte() {
        return __Error;
    }

    /**
     * Ложь для "плавающей" шины (0xFF): такое значение регистра не от устройства.
     */
    public boolean IsValid() {
        return __Status != (byte) 0xFF;
    }

    public int AsInt() {
        return (__Status & 0xFF) | (__Error & 0xFF) << 8;
    }
}
