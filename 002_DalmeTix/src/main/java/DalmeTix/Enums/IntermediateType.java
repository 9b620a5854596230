/*
 * Kinds of intermediate event a process can report, covering device hangs, power cycles, error
 * limits, passes, jumps, lost connections and special sector kinds, with None for no event.
 */
package DalmeTix.Enums;

@SuppressWarnings("ucd")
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
    /**
     * These three values name what is done about errors: terminate imaging, reset the device or
     * change the imaging direction.
     */
    ActionOnErrorsTerminateImaging,
    ActionOnErrorsResetDevice,
    ActionOnErrorsChangeImagingDirection,
    ReadError,
    ManualJump,
    ConnectionLost,
    BitlockedSector,
    FileVaultedSector,
    TestJump,
    TestPassCompleted
}
