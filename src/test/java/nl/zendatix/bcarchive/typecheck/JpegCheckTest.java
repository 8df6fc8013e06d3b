/*
 * Tests JpegCheck on JPEG byte streams that ImageIO encodes and the helpers then alter by splicing
 * in extra segments or cutting or padding the bytes. Each case goes through check, which writes
 * the bytes to a temporary file and hands them to checkJpeg through a PoliteRandomAccessFile. The
 * assertions match only the level, the format words and the warning text in the returned string.
 */
package nl.zendatix.bcarchive.typecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JpegCheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Encodes a black 64x48 RGB image with the first JPEG writer ImageIO finds; the default write
	 * parameters give a baseline file unless progressive mode is switched on.
	 */
	static byte[] jpeg(boolean progressive) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (progressive) param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		stream.close();
		return out.toByteArray();
	}

	/** A segment: marker, length and the given payload. */
	static byte[] segment(int marker, byte[] payload) {
		byte[] seg = new byte[payload.length + 4];
		seg[0] = (byte) 0xFF;
		seg[1] = (byte) marker;
		seg[2] = (byte) ((payload.length + 2) >> 8);
		seg[3] = (byte) (payload.length + 2);
		System.arraycopy(payload, 0, seg, 4, payload.length);
		return seg;
	}

	/** Inserts bytes before the first segment with the given marker. */
	static byte[] insertBefore(byte[] jpeg, int marker, byte[] extra) {
		// Starts just past the two-byte SOI marker and skips each segment by 2 plus its length
		// field; an APP0 of length 16 at position 2 moves the position to 20.
		int pos = 2;
		while ((jpeg[pos + 1] & 0xFF) != marker)
			pos += 2 + ((jpeg[pos + 2] & 0xFF) << 8 | (jpeg[pos + 3] & 0xFF));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(jpeg, 0, pos);
		out.write(extra, 0, extra.length);
		out.write(jpeg, pos, jpeg.length - pos);
		return out.toByteArray();
	}

	/**
	 * The try block closes the file after checkJpeg returns or throws.
	 */
	String check(byte[] data) throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), data);
		try (RandomAccessFile what = new PoliteRandomAccessFile(file, "r")) {
			return new JpegCheck().checkJpeg(what);
		}
	}

	@Test
	public void baselineJfifIsLevel1() throws IOException {
		String result = check(jpeg(false));
		assertTrue(result, result.startsWith("level1 JFIF baseline COLOR"));
		assertTrue(result, result.contains("64x48"));
	}

	@Test
	public void progressiveIsLevel2() throws IOException {
		String result = check(jpeg(true));
		assertTrue(result, result.startsWith("level2 JFIF progressive COLOR"));
	}

	@Test
	public void errorPaths() throws IOException {
		assertEquals("bad empty file", check(new byte[0]));
		assertEquals("bad GIF file, not JPEG", check("GIF89a\1\0\1\0".getBytes("US-ASCII")));
		assertEquals("bad JPEG signature missing", check("\211PNG\r\n\032\n".getBytes("ISO-8859-1")));
	}

	@Test
	public void extraDataAfterEoiInFileOfExactly32KiB() throws IOException {
		// Arrays.copyOf pads the encoded image with zero bytes up to BUFSIZE1, so zeros follow the
		// EOI marker and the result is expected to drop to level2.
		String result = check(Arrays.copyOf(jpeg(false), JpegCheck.BUFSIZE1));
		assertTrue(result, result.startsWith("level2 "));
		assertTrue(result, result.contains("[extra data after EOI?]"));
	}

	@Test
	public void exifThumbnailEndingTheSegment() throws IOException {
		// The payload starts with "Exif" and ends in the bytes FF D9, so the APP1 segment,
		// inserted before the first DQT segment, ends exactly where an embedded thumbnail's EOI
		// would.
		byte[] exif = new byte[40];
		System.arraycopy("Exif".getBytes("US-ASCII"), 0, exif, 0, 4);
		exif[38] = (byte) 0xFF;
		exif[39] = (byte) 0xD9;
		String result = check(insertBefore(jpeg(false), 0xDB, segment(0xE1, exif)));
		assertTrue(result, result.contains("JFIF EXIF"));
		assertTrue(result, result.contains("JPG_thumb?"));
	}

	@Test
	public void headersPast256KiB() throws IOException {
		ByteArrayOutputStream app13 = new ByteArrayOutputStream();
		// Five APP13 segments of 60000 zero bytes each add 5 × 60004 = 300020 bytes; each length
		// field (60002) still fits in 16 bits.
		for (int i = 0; i < 5; i++) app13.writeBytes(segment(0xED, new byte[60000]));
		byte[] data = insertBefore(jpeg(false), 0xDA, app13.toByteArray());
		String result = check(data);
		assertTrue(result, result.startsWith("level3 "));
		assertTrue(result, result.contains("data starts late"));

		// Cutting the same data at BUFSIZE2 bytes leaves no start-of-scan, which is expected to be
		// reported as bad and truncated.
		result = check(Arrays.copyOf(data, JpegCheck.BUFSIZE2));
		assertTrue(result, result.startsWith("bad "));
		assertTrue(result, result.contains("file truncated? start of scans missing!"));
	}
}
