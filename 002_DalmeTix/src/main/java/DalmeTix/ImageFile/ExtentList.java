/*
 * Holds extents that map virtual clusters and answers lookups: which extent holds a VCN, which
 * extents overlap a range, and the total mapped length.
 */
package DalmeTix.ImageFile;

import java.util.ArrayList;
import java.util.List;

public class ExtentList
{
    private final Extent[] __Extents;
    public ExtentList(Extent[] Ranges)
    {
        // The caller's array is kept as is, and GetExtents hands back this same array.
        __Extents = Ranges;
    }

    /**
     * Expects extents sorted by starting VCN; each round tests both window ends, then the middle,
     * raising the low bound for a VCN past it and lowering the high one otherwise. It returns -1
     * once the middle meets an end; with two extents the middle is index 0.
     */
    protected int MappingIndexFor(long VirtualClusterNumber)
    {
        int minIndex = 0;
        int maxIndex = __Extents.length - 1;

        while(minIndex <= maxIndex)
        {
            Extent r = __Extents[minIndex];

            if(r.HasVcn(VirtualClusterNumber))
                return minIndex;

            r = __Extents[maxIndex];

            if(r.HasVcn(VirtualClusterNumber))
                return maxIndex;

            int middleItemIndex = (minIndex + maxIndex) >> 1;

            if(middleItemIndex == minIndex || middleItemIndex == maxIndex)
                break;

            r = __Extents[middleItemIndex];

            if(VirtualClusterNumber > r.GetVCN())
            {
                if(VirtualClusterNumber < r.GetVCN() + r.GetLength())
                    return middleItemIndex;

                minIndex = middleItemIndex;
                --maxIndex;
            }
            else if(VirtualClusterNumber >= r.GetVCN())
                return middleItemIndex;
            else
            {
                maxIndex = middleItemIndex;
                ++minIndex;
            }
        }

        return -1;
    }

    public List<Extent> GetRanges(long startLba, int length)
    {
        ArrayList<Extent> ranges = new ArrayList<>();

        // Linear scan, so results keep array order; the list is empty if nothing overlaps.
        for(Extent r : __Extents)
        {
            if(r.OverlapsRange(startLba, length))
                ranges.add(r);
        }

        return ranges;
    }

    public Extent[] GetExtents()
    {
        return __Extents;
    }

    public long GetMappingLength()
    {
        long length = 0;
        // Sums every extent's length.
        for(Extent r : __Extents)
            length += r.GetLength();

        return length;
    }
}
