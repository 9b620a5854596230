package DalmeTix.ImageFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.IOMode;
import DalmeTix.ImageFile.EWF.EWFImageFile;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.IReadable;

import EWFExceptions.Checked.EWFParseException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Image files on an AHCI disk of the stand-in: files laid out in extents, and EWF images in them, read as disks of
 * their own.
 */
public class ImageFileJobsTests {

    // a 40-sector file in three extents {VCN, LBA, length}, out of order on the disk
    private static final long[][] FILE_EXTENTS = {{0, 200000, 10}, {10, 150050, 5}, {15, 180300, 25}};
    /**
     * 10 + 5 + 25 extent sectors.
     */
    private static final long FILE_SECTORS = 40;

    private AHCIDisk __Disk;
    private ATAChannel __Channel;

    @BeforeEach
    public void AttachDisk() {
        // A new blank disk for each test, so writes from an earlier test never show up in a later
        // one.
        __Disk = StandInDisk.Attach();
        __Channel = __Disk.Channel();
    }

    /**
     * Expected content: the file's sector n holds E01Image.Sector(n), so this concatenates the
     * sectors first .. first + count - 1.
     */
    private static byte[] Sectors(long first, long count) {
        ByteArrayOutputStream sectors = new ByteArrayOutputStream();
        for (long lba = first; lba < first + count; lba++) {
            sectors.writeBytes(E01Image.Sector(lba));
        }
        return sectors.toByteArray();
    }

    // the file's sector n holds E01Image.Sector(n); the channel gets its extents as the code hands them over
    private ExtentList LayOutFile() throws ATADeviceException {
        StandInDisk.LayOut(__Disk, Sectors(0, FILE_SECTORS), FILE_EXTENTS);
        // The array SetExtents takes here: file name, byte size (40 * 512 = 20480), then one {VCN,
        // LBA, length} triple per extent.
        Object[] extents = new Object[2 + FILE_EXTENTS.length];
        extents[0] = "image.bin";
        extents[1] = FILE_SECTORS * 512;
        System.arraycopy(FILE_EXTENTS, 0, extents, 2, FILE_EXTENTS.length);
        __Channel.SetExtents(extents);
        // Returns the ExtentList the channel built from that array, so the tests go through the
        // channel's own conversion.
        return __Channel.GetExtents();
    }

    /**
     * Checks the result code, copies count * 512 bytes out and frees the buffer in finally, so it
     * is freed even when the assertion fails.
     */
    private static byte[] Read(FragmentedImageFile file, long lba, int count, DiskResult expected) throws ATADeviceException {
        CopyBuffer buffer = file.ReadSectors(lba, count, IOMode.DMA, StandInDisk.TIMEOUT);
        try {
            assertEquals(expected, buffer.Result().DiskResult());
            byte[] data = new byte[count * 512];
            // An absolute get from index 0, so the copy does not depend on the buffer's position.
            buffer.Buffer().get(0, data);
            return data;
        } finally {
            CopyBufferManager.Instance().Free(buffer);
        }
    }

    @Test
    public void FragmentedFileIsReadAsDiskAcrossExtentBorders() throws Exception {
        FragmentedImageFile file = new FragmentedImageFile(__Disk, LayOutFile());

        assertEquals(FILE_SECTORS, file.SectorCount());
        assertArrayEquals(Sectors(0, 40), Read(file, 0, 40, DiskResult.Ok));
        // Sectors 8..16 cross the border of extent 0 (file sectors 0..9) and extent 1 (10..14).
        assertArrayEquals(Sectors(8, 9), Read(file, 8, 9, DiskResult.Ok));
        // 36 + 8 = 44 runs past the 40-sector file, so the read is an Error.
        Read(file, 36, 8, DiskResult.Error);

        // a read error in the first extent is the read's result, though the later extents read well
        DarthVader.Activate(__Channel);
        try {
            // LBA 200003 is 200000 + 3, file sector 3 inside the first extent.
            DarthVader.Destroy(__Channel, new long[]{200003}, new long[]{200003}, new boolean[]{false}, new long[]{0},
                new boolean[]{false});
            Read(file, 0, 40, DiskResult.Error);
        } finally {
            DarthVader.Deactivate(__Channel);
        }
    }

    @Test
    public void CachedFileServesReadsFromItsCache() throws Exception {
        ExtentList extents = LayOutFile();
        CachedFragmentedImageFile cached = new CachedFragmentedImageFile(__Disk, extents);
        assertArrayEquals(Sectors(0, 8), Read(cached, 0, 8, DiskResult.Ok));

        // file sector 20 changes on the disk: the cache still has the old one, a plain read the new one
        __Disk.WriteSectors(E01Image.Sector(1234), 180305, 1);
        // Sector 20 still comes back with its old content, so this range was not read from the
        // disk after the write.
        assertArrayEquals(Sectors(16, 8), Read(cached, 16, 8, DiskResult.Ok));
        // A plain file over the same extents has no cache and sees the new sector.
        byte[] fresh = Read(new FragmentedImageFile(__Disk, extents), 20, 1, DiskResult.Ok);
        assertArrayEquals(E01Image.Sector(1234), fresh);

        // a range the cache can't hold, past the end of the file, is read as the plain file reads it
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 512);
        // 36..43 runs past the 40-sector file, and DoReadSectors returns -1 for it.
        assertEquals(-1, cached.DoReadSectors(buffer, 0, true, true, 36, 8, StandInDisk.TIMEOUT));
    }

    // the E01 file read through the fragmented file it lies in
    private static IReadable Linearizer(final FragmentedImageFile file, final long size) {
        // Clamps the request to the file size, widens it to whole sectors, reads them through the
        // fragmented file and copies out only the requested slice.
        return new IReadable() {
            @Override
            public int Read(long offset, byte[] buffer, int bufferOffset, int length) throws IOException {
                // The bytes left before size; an offset at or past the end gives 0, and the method
                // returns 0.
                int count = (int) Math.max(0, Math.min(length, size - offset));
                if (count == 0) {
                    return 0;
                }
                long first = offset / 512;
                // Example: offset 1000 and count 100 give first = 1 and (1100 + 511) / 512 = 3, so
                // 2 sectors (bytes 512..1535), and the slice starts at 1000 - 512 = 488.
                int sectors = (int) ((offset + count + 511) / 512 - first);
                try {
                    byte[] data = ImageFileJobsTests.Read(file, first, sectors, DiskResult.Ok);
                    System.arraycopy(data, (int) (offset - first * 512), buffer, bufferOffset, count);
                    return count;
                } catch (ATADeviceException e) {
                    // Wrapped because IReadable.Read can only throw IOException.
                    throw new IOException(e);
                }
            }

            @Override
            public long Size() {
                return size;
            }
        };
    }

    private EWFImageFile OpenEWF(byte[] e01) throws Exception {
        // 30 + 20 + 30 = 80 sectors of room, placed out of order on the disk; LayOut pads the
        // image's last sector with zeros.
        long[][] extents = {{0, 300000, 30}, {30, 250000, 20}, {50, 310000, 30}};
        StandInDisk.LayOut(__Disk, e01, extents);
        FragmentedImageFile file = new FragmentedImageFile(__Disk, new ExtentList(new Extent[]{
            new Extent(0, 300000, 30), new Extent(30, 250000, 20), new Extent(50, 310000, 30)}));
        // The linearizer's size is the E01 length from LastImageFile, not the 80 sectors of the
        // extents, so reads stop at the image's end and not in the padding.
        __Channel.SetLastImageFile(new LastImageFile("image.E01", e01.length, 512));
        return new EWFImageFile(file, Linearizer(file, __Channel.GetLastImageFile().GetSize()));
    }

    @Test
    public void EWFImageIsReadDecompressed() throws Exception {
        E01Image image = E01Image.Write(128, true, false);
        EWFImageFile ewf = OpenEWF(image.File);

        // The expected data is Sectors(60, 8), so the decompressed image holds E01Image.Sector(n)
        // in its sector n.
        CopyBuffer buffer = ewf.ReadSectors(1, 60, 8, IOMode.DMA, StandInDisk.TIMEOUT, false);
        assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
        byte[] data = new byte[8 * 512];
        buffer.Buffer().get(0, data);
        CopyBufferManager.Instance().Free(buffer);
        assertArrayEquals(Sectors(60, 8), data);

        byte[] damaged = Arrays.copyOf(image.File, image.File.length);
        // A changed header byte: opening must fail with a RuntimeException whose cause is
        // EWFParseException.
        damaged[1] = 'X';
        RuntimeException e = assertThrows(RuntimeException.class, () -> OpenEWF(damaged));
        assertInstanceOf(EWFParseException.class, e.getCause());
    }

    @Test
    public void DeviceModeDropsTheImageAndGivesBackTheDisk() throws Exception {
        FragmentedImageFile file = new FragmentedImageFile(__Disk, LayOutFile());
        __Channel.SetLastImageFile(new LastImageFile("image.bin", FILE_SECTORS * 512, 512));
        // FileOnMasterDevice lets the image file take the master device's place.
        __Channel.SetChannelMode(ChannelMode.FileOnMasterDevice);
        __Channel.SetMasterDevice(file);
        assertSame(file, __Channel.MasterDevice());

        // Going back to Device puts the disk back as master and clears both the extents and the
        // last image file.
        __Channel.SetChannelMode(ChannelMode.Device);
        assertSame(__Disk, __Channel.MasterDevice());
        assertNull(__Channel.GetExtents());
        assertNull(__Channel.GetLastImageFile());
    }
}
