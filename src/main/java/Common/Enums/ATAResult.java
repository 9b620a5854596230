package Common.Enums;

/**
 * Результат выполнения ATA команды.
 */
public enum ATAResult {
    ataOk,
    ataERR,
    ataRDYTimeout,
    ataDRQTimeout,
    ataUserAborted
}
