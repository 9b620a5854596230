/*
 * Checks how ExtentList maps a file sector (VCN) to the index of the extent that holds it, and the
 * total length of its mapping. The Extents helper builds lists of back-to-back extents starting at
 * sector 0. The tests walk every sector of several layouts, then probe the borders between extents
 * and sectors before and after the file.
 */
package DalmeTix.ImageFile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The extent mapping a fragmented image file rests on: which extent holds a sector of the file.
 */
public class ExtentListTests
{
    // contiguous extents of the given lengths from sector 0, each somewhere on the disk
    private static ExtentList Extents(long... lengths)
    {
        Extent[] extents = new Extent[lengths.length];
        long vcn = 0;
        for (int i = 0; i < lengths.length; i++)
        {
            // The disk start goes down as i goes up (3000, 2000, 1000 for three extents), so disk
            // order runs opposite to file order and the index found cannot follow from the LBAs.
            extents[i] = new Extent(vcn, 1000 * (lengths.length - i), lengths[i]);
            vcn += lengths[i];
        }
        return new ExtentList(extents);
    }

    @Test
    public void EverySectorMapsToTheExtentThatHoldsIt()
    {
        long[][] layouts = {{7}, {3, 4}, {10, 5, 25}, {4, 4, 4, 4}, {1, 9, 2, 30, 1}, {5, 1, 1, 8, 2, 6, 3}};
        for (long[] lengths : layouts)
        {
            ExtentList list = Extents(lengths);
            long vcn = 0;
            for (int index = 0; index < lengths.length; index++)
            {
                for (long i = 0; i < lengths[index]; i++, vcn++)
                {
                    assertEquals(index, list.MappingIndexFor(vcn), "sector " + vcn);
                }
            }
            // The mapping length is the sum of the extent lengths, e.g. 10 + 5 + 25 = 40.
            assertEquals(vcn, list.GetMappingLength());
        }
    }

    @Test
    public void BordersAndSectorsOutsideTheFile()
    {
        ExtentList list = Extents(10, 5, 25);

        assertEquals(0, list.MappingIndexFor(9));
        assertEquals(1, list.MappingIndexFor(10));
        assertEquals(1, list.MappingIndexFor(14));
        assertEquals(2, list.MappingIndexFor(15));
        assertEquals(2, list.MappingIndexFor(39));
        // Sector 40 is one past the last sector of 10 + 5 + 25, and -1 marks a sector that no
        // extent holds; a negative sector gets -1 as well.
        assertEquals(-1, list.MappingIndexFor(40));
        assertEquals(-1, list.MappingIndexFor(-1));
        assertEquals(-1, Extents(4, 4, 4, 4).MappingIndexFor(16));
    }
}
