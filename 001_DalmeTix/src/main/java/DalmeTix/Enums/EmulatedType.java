package DalmeTix.Enums;

/**
 * Types of emulated disk
 *
 */
public enum EmulatedType {
    // simple emulation
    GoodDisk,
    // custom
    Custom,
    // disk for benchmarking
    DiskForBenchmark,
    // disk with read errors
    WithReadErrors,
    // disk with timeouts
    WithTimeouts,
    // disk with write errors
    WithWriteErrors,
}
