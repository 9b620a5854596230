package DalmeTix.Enums;

/**
 * Result status of disk identification
 *
 */
public enum ATAIdentifyStatus {
    idsNotDetected,idsDiskDetected,idsCDROMDetected,idsTimeout,idsAborted,
    idsEmulated;
    }
