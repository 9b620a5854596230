/*
 * The state of a read: still reading, finished, or the source or target powered off.
 */
package DalmeTix.Enums;

public enum ReadingState
{
    IsReading, Finished, SourcePoweredOff, TargetPoweredOff    
}
