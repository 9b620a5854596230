/*
 * Seven port kinds a channel can be switched to, with None among them.
 */
package DalmeTix.Enums;

public enum PortCommutation {
    None, 
    SATA, 
    IDE, 
    USB, 
    PCI,
    SAS,
    Thunderbolt
}
