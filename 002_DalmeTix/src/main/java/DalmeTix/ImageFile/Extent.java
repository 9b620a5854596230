/*
 * Maps a run of Length virtual clusters starting at VCN onto logical clusters starting at LCN,
 * with half-open range tests.
 */
package DalmeTix.ImageFile;

public class Extent
{
    private final long __VCN;
    private final long __LCN;
    private final long __Length;

    public Extent(long VCN, long LCN, long length)
    {
        __Length = length;
        __LCN = LCN;
        __VCN = VCN;
    }

    public long GetVCN()
    {
        return __VCN;
    }

    public long GetLCN()
    {
        return __LCN;
    }

    public long GetLength()
    {
        return __Length;
    }

    private static boolean HasVcn(long vcn, long extentVcn, long extentLength)
    {
        return vcn >= extentVcn && (vcn < (extentVcn + extentLength));
    }

    public boolean HasVcn(long VCN)
    {
        return HasVcn(VCN, __VCN, __Length);
    }

    /**
     * Two ranges overlap exactly when one starts inside the other. For example, an extent at VCN
     * 10 of length 5 and a range 8..11 overlap through the second test.
     */
    public boolean OverlapsRange(long vcn, long length)
    {
        if(HasVcn(vcn))
            return true;

        return HasVcn(this.__VCN, vcn, length);
    }

    public boolean Overlaps(Extent secondExtent)
    {
        return OverlapsRange(secondExtent.__VCN, secondExtent.__Length);
    }
}
