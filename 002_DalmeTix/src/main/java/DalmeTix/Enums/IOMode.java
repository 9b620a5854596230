/*
 * The two transfer modes an operation can use: DMA or PIO.
 */
package DalmeTix.Enums;

@SuppressWarnings("ucd")
public enum IOMode {
    DMA, PIO
}
