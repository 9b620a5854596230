/*
 * The direction of data for an operation: in, out or none.
 */
package DalmeTix.Enums;

@SuppressWarnings("ucd")
public enum DataDirection
{
    ddIn, ddOut, ddNone
}
