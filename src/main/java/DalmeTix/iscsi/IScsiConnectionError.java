package DalmeTix.iscsi;

/**
 * Ошибки подключения к цели iSCSI.
 */
public enum IScsiConnectionError {
    /** iscsiadm не вошёл в цель и после повтора (неверные данные CHAP) */
    LOGIN_CHAP_WRONG,
    /** в сеансе цели нет ни одного LUN */
    NO_LUNS,
    /** у LUN нет диска или он не отвечает */
    LUN_IS_EMPTY
}
