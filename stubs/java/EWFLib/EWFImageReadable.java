package EWFLib;

import Common.IReadable;

import EWFExceptions.Checked.EWFIoException;
import EWFExceptions.Checked.EWFParseException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Plain stand-in of the EWFLib reader (outside code): reads the media of one EWF-E01 segment file through an
 * IReadable. It parses the file header, follows the chain of 76-byte section descriptors, takes chunk size and media
 * size from the volume (disk) section and the chunk offsets from the table sections, and gives the media back
 * decompressed: zlib chunks through Inflater, stored chunks checked against their Adler-32. All numbers in the file
 * are little-endian; every checksum is Adler-32.
 */
public class EWFImageReadable {

    private static final byte[] SIGNATURE = {'E', 'V', 'F', 0x09, 0x0d, 0x0a, (byte) 0xff, 0x00};
    private static final int FILE_HEADER_SIZE = 13;
    private static final int SECTION_DESCRIPTOR_SIZE = 76;
    private static final int VOLUME_SIZE = 1052;
    private static final int TABLE_HEADER_SIZE = 24;
    private static final long COMPRESSED_FLAG = 0x80000000L;

    private final IReadable __Source;
    private int __ChunkSize;
    private int __ChunkCount;
    private long __MediaSize;
    // sections as {data start, end}, to find where the last chunk of a table ends
    private final List<long[]> __Sections = new ArrayList<>();
    // per table: its chunk entries as {offset | COMPRESSED_FLAG << 32}
    private final List<long[]> __Tables = new ArrayList<>();
    private long[] __ChunkOffsets;
    private long[] __ChunkEnds;
    private boolean[] __IsCompressed;

    private EWFImageReadable(IReadable source) {
        __Source = source;
    }

    /**
     * Opens the image that source holds.
     * @throws EWFIoException the source could not be read
     * @throws EWFParseException source does not hold an EWF-E01 image
     */
    public static EWFImageReadable Open(IReadable source) throws EWFIoException, EWFParseException {
        EWFImageReadable image = new EWFImageReadable(source);
        image.ParseSections();
        image.MapChunks();
        return image;
    }

    /**
     * Puts size bytes of the media from offset into buffer at its position.
     */
    public void Read(long offset, ByteBuffer buffer, int size) throws EWFIoException, EWFParseException {
        if (offset < 0 || size < 0 || offset + size > __MediaSize) {
            throw new EWFIoException("Read of " + size + " bytes at " + offset + " is outside of the media (" + __MediaSize + " bytes)");
        }
        while (size > 0) {
            int chunk = (int) (offset / __ChunkSize);
            int inChunk = (int) (offset % __ChunkSize);
            byte[] data = ReadChunk(chunk);
            int count = Math.min(size, ChunkLength(chunk) - inChunk);
            buffer.put(data, inChunk, count);
            offset += count;
            size -= count;
        }
    }

    private void ParseSections() throws EWFIoException, EWFParseException {
        byte[] header = ReadFully(0, FILE_HEADER_SIZE);
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (header[i] != SIGNATURE[i]) {
                throw new EWFParseException("No EWF-E01 file signature");
            }
        }

        long offset = FILE_HEADER_SIZE;
        while (true) {
            byte[] descriptor = ReadFully(offset, SECTION_DESCRIPTOR_SIZE);
            CheckAdler(descriptor, 0, 72, Int32(descriptor, 72), "section descriptor at " + offset);
            String type = new String(descriptor, 0, 16, StandardCharsets.US_ASCII).replace("\0", "");
            long next = Int64(descriptor, 16);
            long end = Math.min(offset + Int64(descriptor, 24), __Source.Size());
            long data = offset + SECTION_DESCRIPTOR_SIZE;
            __Sections.add(new long[]{data, end});

            if (type.equals("volume") || type.equals("disk")) {
                ParseVolume(data);
            } else if (type.equals("table")) {
                ParseTable(data, end);
            }
            if (type.equals("done") || type.equals("next")) {
                break;
            }
            if (next <= offset || next >= __Source.Size()) {
                throw new EWFParseException("Broken section chain after section " + type + " at " + offset);
            }
            offset = next;
        }
        if (__ChunkSize == 0) {
            throw new EWFParseException("No volume section");
        }
    }

    private void ParseVolume(long offset) throws EWFIoException, EWFParseException {
        byte[] volume = ReadFully(offset, VOLUME_SIZE);
        CheckAdler(volume, 0, VOLUME_SIZE - 4, Int32(volume, VOLUME_SIZE - 4), "volume section");
        __ChunkCount = (int) Int32(volume, 4);
        long sectorsPerChunk = Int32(volume, 8);
        long bytesPerSector = Int32(volume, 12);
        __ChunkSize = (int) (sectorsPerChunk * bytesPerSector);
        __MediaSize = Int64(volume, 16) * bytesPerSector;
        if (__ChunkSize <= 0 || __MediaSize > (long) __ChunkCount * __ChunkSize) {
            throw new EWFParseException("Volume section: " + __ChunkCount + " chunks of " + __ChunkSize + " bytes for " + __MediaSize + " bytes");
        }
    }

    // Reads the chunk entries of a table section
    private void ParseTable(long offset, long end) throws EWFIoException, EWFParseException {
        byte[] header = ReadFully(offset, TABLE_HEADER_SIZE);
        long count = Int32(header, 0);
        long baseOffset = Int64(header, 8);
        CheckAdler(header, 0, 20, Int32(header, 20), "table header");
        if (offset + TABLE_HEADER_SIZE + count * 4 + 4 > end) {
            throw new EWFParseException("Table of " + count + " entries does not fit its section");
        }
        byte[] entries = ReadFully(offset + TABLE_HEADER_SIZE, (int) count * 4 + 4);
        CheckAdler(entries, 0, (int) count * 4, Int32(entries, (int) count * 4), "table entries");
        long[] table = new long[(int) count];
        for (int i = 0; i < count; i++) {
            long entry = Int32(entries, i * 4);
            table[i] = (baseOffset + (entry & ~COMPRESSED_FLAG)) | (entry & COMPRESSED_FLAG) << 32;
        }
        __Tables.add(table);
    }

    // Chunk i ends where the next chunk of its table starts, the last one of a table at the end of its section
    private void MapChunks() throws EWFParseException {
        __ChunkOffsets = new long[__ChunkCount];
        __ChunkEnds = new long[__ChunkCount];
        __IsCompressed = new boolean[__ChunkCount];
        int chunk = 0;
        for (long[] table : __Tables) {
            for (int i = 0; i < table.length && chunk < __ChunkCount; i++, chunk++) {
                __ChunkOffsets[chunk] = table[i] & Long.MAX_VALUE;
                __IsCompressed[chunk] = table[i] < 0;
                __ChunkEnds[chunk] = i + 1 < table.length ? table[i + 1] & Long.MAX_VALUE : SectionEnd(__ChunkOffsets[chunk]);
                if (__ChunkEnds[chunk] <= __ChunkOffsets[chunk]) {
                    throw new EWFParseException("Chunk " + chunk + " has no data");
                }
            }
        }
        if (chunk < __ChunkCount) {
            throw new EWFParseException("Tables hold " + chunk + " of " + __ChunkCount + " chunks");
        }
    }

    private long SectionEnd(long offset) throws EWFParseException {
        for (long[] section : __Sections) {
            if (offset >= section[0] && offset < section[1]) {
                return section[1];
            }
        }
        throw new EWFParseException("Chunk at " + offset + " is outside of every section");
    }

    private int ChunkLength(int chunk) {
        return (int) Math.min(__ChunkSize, __MediaSize - (long) chunk * __ChunkSize);
    }

    // The chunk's media bytes from the start of the array
    private byte[] ReadChunk(int chunk) throws EWFIoException, EWFParseException {
        int size = ChunkLength(chunk);
        long offset = __ChunkOffsets[chunk];
        if (!__IsCompressed[chunk]) {
            byte[] stored = ReadFully(offset, size + 4);
            CheckAdler(stored, 0, size, Int32(stored, size), "stored chunk " + chunk);
            return stored;
        }

        byte[] compressed = ReadFully(offset, (int) (__ChunkEnds[chunk] - offset));
        byte[] data = new byte[size + 1];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            int count = 0;
            while (!inflater.finished() && !inflater.needsInput() && count < data.length) {
                count += inflater.inflate(data, count, data.length - count);
            }
            if (!inflater.finished() || count != size) {
                throw new EWFParseException("Compressed chunk " + chunk + " gives " + count + " bytes instead of " + size);
            }
            return data;
        } catch (DataFormatException e) {
            throw new EWFParseException("Compressed chunk " + chunk + " is damaged", e);
        } finally {
            inflater.end();
        }
    }

    private byte[] ReadFully(long offset, int length) throws EWFIoException, EWFParseException {
        byte[] bytes = new byte[length];
        int done = 0;
        try {
            while (done < length) {
                int count = __Source.Read(offset + done, bytes, done, length - done);
                if (count <= 0) {
                    throw new EWFParseException("Image ends at " + (offset + done) + ", " + (length - done) + " bytes are missing");
                }
                done += count;
            }
        } catch (IOException e) {
            throw new EWFIoException("Read of the image at " + (offset + done) + " failed", e);
        }
        return bytes;
    }

    private static long Adler(byte[] bytes, int offset, int length) {
        Adler32 adler = new Adler32();
        adler.update(bytes, offset, length);
        return adler.getValue();
    }

    private static void CheckAdler(byte[] bytes, int offset, int length, long stored, String what) throws EWFParseException {
        if (Adler(bytes, offset, length) != stored) {
            throw new EWFParseException("Checksum of " + what + " does not match");
        }
    }

    private static long Int32(byte[] bytes, int at) {
        return (bytes[at] & 0xFFL) | (bytes[at + 1] & 0xFFL) << 8 | (bytes[at + 2] & 0xFFL) << 16 | (bytes[at + 3] & 0xFFL) << 24;
    }

    private static long Int64(byte[] bytes, int at) {
        return Int32(bytes, at) | Int32(bytes, at + 4) << 32;
    }
}
