/*
 * Short constants naming five SCT action codes, numbered 1 through 5.
 */
package DalmeTix;

public final class SCTActionCodes
{
    public static final short LONG_SECTORS =1;
    public static final short LBA_SEGMENTS_ACCESS=2;
    public static final short ERROR_RECOVERY_CONTROL =3;
    public static final short FEATURE_CONTROL =4;
    public static final short SCT_DATA_TABLES =5;
}
