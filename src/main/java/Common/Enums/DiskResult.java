package Common.Enums;

/**
 * Результат дисковой операции чтения / записи.
 */
public enum DiskResult {
    Ok,
    Error,
    Timeout,
    Aborted
}
