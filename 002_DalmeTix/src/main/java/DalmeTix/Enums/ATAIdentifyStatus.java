/*
 * Results of identifying an ATA device: nothing, a disk, a CD-ROM, a timeout or an abort.
 */
package DalmeTix.Enums;

public enum ATAIdentifyStatus {
    idsNotDetected, 
    idsDiskDetected, 
    idsCDROMDetected, 
    idsTimeout,
    idsAborted
}
