/*
 * The LBA addressing width of a device: unknown, 28-bit or 48-bit.
 */
package DalmeTix.Enums;

public enum ATALBAMode {
    lbamUnknown, 
    lbam28, 
    lbam48
}
