/*
 * Packs a list of byte entries into one container. build writes a little-endian count, then that
 * many offsets, then the entries back to back. write saves the result into a file in a given
 * directory.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Writes the game's pak container: u16 count, count u32 offsets (the last one a sentinel), data. */
final class Pak {
    private Pak() {
    }

    static byte[] build(List<byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // There is one offset per entry plus the sentinel. Offsets count from the start of the
        // data, not the file. For entries of 3 and 5 bytes: count 3, offsets 0, 3, 8, and a
        // 14-byte header before the data.
        int count = entries.size() + 1;
        le16(out, count);
        int offset = 0;
        le32(out, offset);
        for (byte[] entry : entries) {
            offset += entry.length;
            le32(out, offset);
        }
        for (byte[] entry : entries) {
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    static void write(File dir, String name, List<byte[]> entries) throws IOException {
        writeFile(new File(dir, name), build(entries));
    }

    static void writeFile(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Only the low 16 bits of v are written, low byte first.
     */
    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v);
        le16(out, v >> 16);
    }
}
