/*
 * Names the intermediate results a device function can report, from no event through hangs, power
 * cycles, read and connection errors, imaging-direction changes and stop conditions.
 */
package DalmeTix.Enums;

/**
 * Enum of possible intermediate results for Device functions
 *
 */
public enum IntermediateType {
    None,
    DeviceHangs,
    PowerCycle,
    PowerCycleAfterErrors,
    MaxPowerCyclesWereMade,
    WaitingReady,
    StopProcess,
    DiskPoweredOff,
    TooManyConsecutiveErrors,
    ReadWithReadLong,
    PassCompleted,
    HashingStoppedOnFirstBad,
    UnlockedUntilPowerCycle,
    HpaSetUntilPowerCycle,
    ActionOnErrorsTerminateImaging,
    ActionOnErrorsResetDevice,
    ActionOnErrorsChangeImagingDirection,
    ReadError,
    ManualJump,
    ConnectionLost,
    BitlockedSector,
    FileVaultedSector,
    DeviceNotAttached,

    // test purpose only constant
    TestJump, TestPassCompleted 
}
