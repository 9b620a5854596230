package DalmeTix.Enums;

/**
 * Enumeration which comprises varying ports kinds which can be used
 *
 */
public enum PortCommutation {
    None,
    SATA,
    IDE,
    USB,
    PCI,
    SAS,
    Thunderbolt,
    Emulated,
    iSCSI;
}
