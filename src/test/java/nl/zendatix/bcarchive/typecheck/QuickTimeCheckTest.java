/*
 * Tests QuickTimeCheck on movie files built atom by atom in memory: atom and fields build the
 * big-endian boxes, moov nests one video track, and movie wraps a movie header between ftyp and
 * mdat. check writes the bytes to a temporary file and runs checkQuickTime on them. The string
 * that comes back is a list of "info/" and "evil/" entries, so the tests look for those.
 */
package nl.zendatix.bcarchive.typecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuickTimeCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An atom: 4-byte size, 4-byte tag, then its contents. */
    static byte[] atom(String tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : contents) body.writeBytes(part);
        // The size written first covers the 8 header bytes plus the body, so an atom with no
        // contents is 8 bytes long.
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
            .put(tag.getBytes()).put(body.toByteArray()).array();
    }

    /** length bytes, with the given ints placed at their offsets. */
    static byte[] fields(int length, int... offsetValuePairs) {
        ByteBuffer b = ByteBuffer.allocate(length);
        // The arguments come as offset, value pairs; each int is put big-endian at that absolute
        // offset, and all other bytes stay zero.
        for (int i = 0; i < offsetValuePairs.length; i += 2) b.putInt(offsetValuePairs[i], offsetValuePairs[i + 1]);
        return b.array();
    }

    static byte[] moov() {
        // The stsd body has zero version and flags followed by an entry count of 1, then a single
        // avc1 sample entry made of zeros.
        byte[] stsd = atom("stsd", fields(8, 4, 1), atom("avc1", new byte[121]));
        byte[] stbl = atom("stbl", stsd, atom("stts", new byte[8]));
        byte[] minf = atom("minf", atom("vmhd", new byte[12]), atom("dinf"), stbl);
        byte[] mdia = atom("mdia", atom("mdhd", new byte[24]), atom("hdlr", new byte[24]), minf);
        // In tkhd: flags 1, track ID 1 at offset 12, and width and height at 76 and 80 in 16.16
        // fixed point, so 320 << 16 reads as 320.0.
        byte[] tkhd = atom("tkhd", fields(84, 0, 1, 12, 1, 76, 320 << 16, 80, 240 << 16));
        // Offset 96 of the version-0 mvhd body is the next-track-ID field, set to 2 after the
        // single track.
        return atom("moov", atom("mvhd", fields(100, 96, 2)), atom("trak", tkhd, mdia));
    }

    static byte[] movie(byte[] moov) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ftyp gives major brand isom, a zero minor version and the compatible brands isom and
        // avc1, which is why the expected summary reads isom:isom:avc1.
        out.writeBytes(atom("ftyp", "isom".getBytes(), new byte[4], "isomavc1".getBytes()));
        out.writeBytes(moov);
        out.writeBytes(atom("mdat", new byte[100]));
        return out.toByteArray();
    }

    String check(byte[] data) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        try (RandomAccessFile what = new RandomAccessFile(file, "r")) {
            return new QuickTimeCheck().checkQuickTime(what);
        }
    }

    static void assertTrack(String result) {
        assertTrue(result, result.contains("info/tracks=1 "));
        assertTrue(result, result.contains("info/track=1:320x240 video/avc1"));
        // Any "evil/" entry would mean the checker flagged a structure problem in a file built to
        // be valid.
        assertTrue(result, !result.contains("evil/"));
    }

    @Test
    public void atomTree() throws IOException {
        String result = check(movie(moov()));
        assertTrue(result, result.startsWith("info/ftyp=isom:isom:avc1 "));
        assertTrack(result);
    }

    @Test
    public void compressedMovieHeader() throws IOException {
        byte[] moov = moov();
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(moov);
        }
        // cmvd holds the uncompressed moov length followed by the zlib stream; together with the
        // dcom atom naming zlib inside cmov, this makes the checker inflate the bytes and parse
        // the inner moov.
        byte[] cmvd = atom("cmvd", fields(4, 0, moov.length), zlib.toByteArray());
        String result = check(movie(atom("moov", atom("cmov", atom("dcom", "zlib".getBytes()), cmvd))));
        assertTrue(result, result.contains("info/cmov info/tracks=1"));
        assertTrack(result);
    }

    @Test
    public void errorPaths() throws IOException {
        assertEquals("evil/empty", check(new byte[0]));
        // The only atom claims 1000 bytes while the file has 16, so the checker reports the seek
        // past the end with both numbers.
        assertEquals("evil/badseek=1000>16", check(fields(16, 0, 1000, 4, 0x66726565)));
    }
}
