/*
 * The scan orders for media: linear, backward or fast.
 */
package DalmeTix.Enums;

@SuppressWarnings("ucd")
public enum MediaScanType {
    Linear, 
    Backward, 
    Fast
}
