/*
 * Bundles an array of disk results with a flag for whether writing is still under way. The
 * constructor rejects a null array, and the same array reference is stored and returned.
 */
package DalmeTix;

import Common.DiskResultWithData;

public class SCSIWritingResultSet
{
    private DiskResultWithData[] __Results;
    private boolean __IsWritingNow;
    public SCSIWritingResultSet(DiskResultWithData[] results,boolean isWritingNow)
    {
        if(results==null)
            throw new IllegalArgumentException("results");
        __Results=results;
        __IsWritingNow=isWritingNow;
    }
    public boolean IsWritingNow()
    {
        return __IsWritingNow;
    }
    public DiskResultWithData[] Results()
    {
        return __Results;
    }
    @ Override
    public String toString()
    {
        return super.toString();
    }
}
