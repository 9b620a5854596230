/*
 * Builds a one-segment EWF-E01 image in memory for the tests. Write lays out the media from
 * Sector, then appends the file header and the header, volume, sectors, table and done sections in
 * that order. Section writes each 76-byte descriptor with the absolute offset of the next section,
 * and Table points each chunk at its data relative to the start of the sectors section. All fields
 * are little-endian, and each descriptor and each part of the table carries its own Adler-32.
 */
package DalmeTix.ImageFile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

/**
 * A small EWF-E01 image written for the tests: one segment with header, volume, sectors, table and done sections;
 * chunks of 64 sectors, each compressed (zlib) or stored (with its Adler-32) as asked.
 */
public final class E01Image {

    public static final int SECTORS_PER_CHUNK = 64;
    public static final int CHUNK_SIZE = SECTORS_PER_CHUNK * 512;

    public final byte[] File;

    private E01Image(byte[] file) {
        File = file;
    }

    /** Sector content known from its number: the number in its first 8 bytes, then a pattern of it. */
    public static byte[] Sector(long lba) {
        byte[] sector = new byte[512];
        // For LBA 2, for example, the first 8 bytes are 02 followed by seven zeros, byte 8 is 14
        // (2 * 7 + 8 / 16), and byte 16 is 15.
        ByteBuffer.wrap(sector).order(ByteOrder.LITTLE_ENDIAN).putLong(lba);
        for (int i = 8; i < 512; i++) {
            sector[i] = (byte) (lba * 7 + i / 16);
        }
        return sector;
    }

    /** An image of sectorCount sectors Sector(0..), chunk i compressed when compressed[i]. */
    public static E01Image Write(long sectorCount, boolean... compressed) {
        // compressed needs one flag per 64-sector chunk. For example, 100 sectors take two flags,
        // and the second chunk holds the last 36 sectors (18432 bytes).
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        for (long lba = 0; lba < sectorCount; lba++) {
            media.writeBytes(Sector(lba));
        }
        byte[] data = media.toByteArray();

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // 13-byte file header: the EVF signature, then segment number 1.
        file.writeBytes(new byte[]{'E', 'V', 'F', 0x09, 0x0d, 0x0a, (byte) 0xff, 0x00, 1, 1, 0, 0, 0});

        byte[] header = Deflate("1\nmain\nc\tn\ta\te\tt\nTEST\t1\tDalmeTix\tTester\ttest image\n\n".getBytes(StandardCharsets.US_ASCII));
        Section(file, "header", header.length);
        file.writeBytes(header);

        ByteBuffer volume = Le(1052);
        // Volume fields are the chunk count at offset 4, sectors per chunk at 8, bytes per sector
        // at 12 and the sector count at 16; the Adler-32 of the first 1048 bytes goes in the last
        // 4.
        volume.put(0, (byte) 1).putInt(4, compressed.length).putInt(8, SECTORS_PER_CHUNK).putInt(12, 512).putLong(16, sectorCount);
        volume.putInt(1048, (int) Adler(volume.array(), 1048));
        Section(file, "volume", 1052);
        file.writeBytes(volume.array());

        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // The table's base offset is where the sectors section's descriptor starts, so each chunk
        // offset adds the 76-byte descriptor to the chunk's place in the chunk data.
        int sectorsStart = file.size();
        long[] entries = new long[compressed.length];
        for (int i = 0; i < compressed.length; i++) {
            byte[] chunk = Arrays.copyOfRange(data, i * CHUNK_SIZE, Math.min(data.length, (i + 1) * CHUNK_SIZE));
            // The top bit of the 32-bit entry marks a compressed chunk; a compressed first chunk
            // gets 76 | 0x80000000.
            entries[i] = (76 + chunks.size()) | (compressed[i] ? 0x80000000L : 0);
            if (compressed[i]) {
                chunks.writeBytes(Deflate(chunk));
            } else {
                chunks.writeBytes(chunk);
                // A stored chunk is followed by its own Adler-32, while a compressed chunk is only
                // the zlib stream, which Deflater ends with its own Adler-32.
                chunks.writeBytes(Le(4).putInt(0, (int) Adler(chunk, chunk.length)).array());
            }
        }
        Section(file, "sectors", chunks.size());
        file.writeBytes(chunks.toByteArray());

        Table(file, sectorsStart, entries);

        ByteBuffer done = Le(76);
        // The done section's next offset is its own start, and its size is just the 76-byte
        // descriptor.
        done.put("done".getBytes(StandardCharsets.US_ASCII)).putLong(16, file.size()).putLong(24, 76);
        done.putInt(72, (int) Adler(done.array(), 72));
        file.writeBytes(done.array());
        return new E01Image(file.toByteArray());
    }

    // table header (count, base offset), entries, entries' Adler-32
    private static void Table(ByteArrayOutputStream file, long baseOffset, long[] entries) {
        // For two entries this is a 24-byte header, 8 bytes of entries and a 4-byte checksum, 36
        // bytes in all.
        ByteBuffer table = Le(24 + entries.length * 4 + 4);
        table.putInt(0, entries.length).putLong(8, baseOffset);
        // The header checksum covers the first 20 bytes; the checksum after the entries covers
        // only the entries.
        table.putInt(20, (int) Adler(table.array(), 20));
        for (int i = 0; i < entries.length; i++) {
            // The int cast keeps the compressed flag as the sign bit.
            table.putInt(24 + i * 4, (int) entries[i]);
        }
        table.putInt(24 + entries.length * 4, (int) Adler(Arrays.copyOfRange(table.array(), 24, 24 + entries.length * 4), entries.length * 4));
        Section(file, "table", table.capacity());
        file.writeBytes(table.array());
    }

    private static void Section(ByteArrayOutputStream file, String type, int dataSize) {
        ByteBuffer descriptor = Le(76);
        descriptor.put(type.getBytes(StandardCharsets.US_ASCII));
        // The next offset is absolute: the descriptor's own start plus 76 plus the data that
        // follows. The size field counts the descriptor together with its data.
        descriptor.putLong(16, file.size() + 76 + dataSize).putLong(24, 76 + dataSize);
        descriptor.putInt(72, (int) Adler(descriptor.array(), 72));
        file.writeBytes(descriptor.array());
    }

    private static ByteBuffer Le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static long Adler(byte[] bytes, int length) {
        Adler32 adler = new Adler32();
        adler.update(bytes, 0, length);
        return adler.getValue();
    }

    private static byte[] Deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // One deflate call writes into a buffer 64 bytes longer than the input, and the result is
        // cut to the bytes written.
        byte[] buffer = new byte[data.length + 64];
        int size = deflater.deflate(buffer);
        deflater.end();
        return Arrays.copyOf(buffer, size);
    }
}
