/*
 * Enumerates the bridge kinds a USB disk can report, plus Unknown.
 */
package DalmeTix.USB;

public enum BridgeType {
    Sat,
    Jmicron,
    Cypress,
    Logitec,
    Sunplus,
    IoData,
    Unknown
}
