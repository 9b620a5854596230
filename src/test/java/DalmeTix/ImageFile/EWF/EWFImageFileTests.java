package DalmeTix.ImageFile.EWF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import DalmeTix.Enums.IOMode;
import DalmeTix.ImageFile.E01Image;
import DalmeTix.ImageFile.Extent;
import DalmeTix.ImageFile.ExtentList;
import DalmeTix.ImageFile.FragmentedImageFile;
import DalmeTix.ImageFile.StandInDisk;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import EWFExceptions.Checked.EWFIoException;
import EWFExceptions.Checked.EWFParseException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * EWF chunk and table parsing, seen through EWFImageFile reads of images made by E01Image.
 */
public class EWFImageFileTests {

    private static FragmentedImageFile __UnderlyingFile;

    @BeforeAll
    public static void AttachDisk() throws Exception {
        __UnderlyingFile = new FragmentedImageFile(StandInDisk.Attach(), new ExtentList(new Extent[]{new Extent(0, 0, 1)}));
    }

    private static EWFImageFile Open(byte[] file) throws Exception {
        return new EWFImageFile(__UnderlyingFile, E01Image.Readable(file));
    }

    // reads count sectors at lba: their bytes when the read is Ok, else the result
    private static Object Read(EWFImageFile image, long lba, int count) {
        CopyBuffer buffer = image.ReadSectors(1, lba, count, IOMode.DMA, StandInDisk.TIMEOUT, false);
        try {
            DiskResultWithData result = buffer.Result();
            if (result.DiskResult() != DiskResult.Ok) {
                return result;
            }
            byte[] data = new byte[count * 512];
            buffer.Buffer().get(0, data);
            return data;
        } finally {
            CopyBufferManager.Instance().Free(buffer);
        }
    }

    private static byte[] Sectors(long first, long count) {
        ByteArrayOutputStream sectors = new ByteArrayOutputStream();
        for (long lba = first; lba < first + count; lba++) {
            sectors.writeBytes(E01Image.Sector(lba));
        }
        return sectors.toByteArray();
    }

    private static Throwable ReadError(EWFImageFile image, long lba, int count) {
        Object read = Read(image, lba, count);
        DiskResultWithData result = assertInstanceOf(DiskResultWithData.class, read);
        assertEquals(DiskResult.Error, result.DiskResult());
        return result.Exception().getCause();
    }

    @Test
    public void StoredAndCompressedChunksAreReadAcrossTheirBorder() throws Exception {
        // 100 sectors: chunk 0 stored, chunk 1 compressed and cut short by the end of the media
        EWFImageFile image = Open(E01Image.Write(100, false, true).File);

        assertArrayEquals(Sectors(60, 8), (byte[]) Read(image, 60, 8));
        assertArrayEquals(Sectors(96, 4), (byte[]) Read(image, 96, 4));
        assertInstanceOf(EWFIoException.class, ReadError(image, 98, 4));
    }

    @Test
    public void DamagedTableIsReplacedByTable2() throws Exception {
        E01Image image = E01Image.Write(128, true, false);
        byte[] file = Arrays.copyOf(image.File, image.File.length);
        file[image.TableEntries] ^= 1;
        assertArrayEquals(Sectors(64, 2), (byte[]) Read(Open(file), 64, 2));

        file[image.Table2Entries] ^= 1;
        RuntimeException e = assertThrows(RuntimeException.class, () -> Open(file));
        assertInstanceOf(EWFParseException.class, e.getCause());
    }

    @Test
    public void DamagedChunkFailsOnlyItsOwnRead() throws Exception {
        E01Image image = E01Image.Write(128, true, false);
        byte[] file = Arrays.copyOf(image.File, image.File.length);
        file[image.Chunks[1] + 100] ^= 1;
        EWFImageFile storedDamaged = Open(file);
        assertInstanceOf(EWFParseException.class, ReadError(storedDamaged, 64, 1));
        assertArrayEquals(Sectors(0, 1), (byte[]) Read(storedDamaged, 0, 1));

        file = Arrays.copyOf(image.File, image.File.length);
        file[image.Chunks[0] + 20] ^= 0x55;
        assertInstanceOf(EWFParseException.class, ReadError(Open(file), 0, 1));
    }

    @Test
    public void FileThatIsNotAnImageIsRejected() {
        E01Image image = E01Image.Write(128, true, false);
        byte[][] files = {new byte[4096], Arrays.copyOf(image.File, image.Chunks[0])};
        for (byte[] file : files) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> Open(file));
            assertInstanceOf(EWFParseException.class, e.getCause());
        }
    }
}
