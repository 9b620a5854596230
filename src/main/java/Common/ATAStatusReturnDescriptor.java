package Common;

/**
 * Дескриптор ATA Status Return (SAT, код 0x09) в данных sense команды ATA PASS-THROUGH.
 */
public class ATAStatusReturnDescriptor {

    private static final byte DESCRIPTOR_CODE = 0x09;

    private final ATAStatus __Status;

    public ATAStatusReturnDescriptor(byte[] senseData) {
        byte status = 0;
        byte error = 0;
        // Формат дескрипторов (0x72/0x73): дескрипторы начинаются с байта 8
        if (senseData != null && senseData.length > 8 && ((senseData[0] & 0x7F) == 0x72 || (senseData[0] & 0x7F) == 0x73)) {
            int end = Math.min(senseData.length, 8 + (senseData[7] & 0xFF));
            for (int i = 8; i + 1 < end; i += 2 + (senseData[i + 1] & 0xFF)) {
                if (senseData[i] == DESCRIPTOR_CODE && i + 13 < senseData.length) {
                    error = senseData[i + 3];
                    status = senseData[i + 13];
                    break;
                }
            }
        }
        __Status = ATAStatus.Create(status, error);
    }

    public ATAStatus Status() {
        return __Status;
    }
}
