/*
 * The three ways data can be compared: by pattern, by LBA number or by device.
 */
package DalmeTix.Enums;

public enum CompareMethod {
    Pattern, LBANumber, Device
}
