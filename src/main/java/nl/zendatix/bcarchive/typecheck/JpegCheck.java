/*
 * Grades a JPEG file by reading up to its first 256 KiB into one static buffer shared by every
 * instance, then walking the header markers from SOI to the first SOS. The readByte, readShort,
 * readMarker and readString helpers read from that buffer and return -1, or stop, outside it.
 * checkJpeg adds bits to a flag word and text to a report as it goes. It returns the report
 * prefixed with the worst grade reached, or a "bad" message if it gives up early. main runs the
 * check on each file named on the command line.
 */
package nl.zendatix.bcarchive.typecheck;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class JpegCheck {
	public JpegCheck() {}
	
	/**
	 * Grade bits are ORed into one int, and at the end BAD outranks LEVEL3, which outranks LEVEL2.
	 * BUFSIZE1 is the first read and BUFSIZE2 is the most of any file that is ever read.
	 */
	final static int
		LEVEL2 = 1,
		LEVEL3 = 2,
		BAD = 4,
		BUFSIZE1 = 32768,
		BUFSIZE2 = 262144;
	
	/**
	 * Warning, to save memory there is only one static byte-array which is re-used.
	 */
	
	static byte buf[] = new byte[BUFSIZE2];
	
	/**
	 * Indexed by a frame component id; ids 0 to 5 have names, and any other id is reported in
	 * parentheses.
	 */
	final static String chanNames[] = {"?", "Y", "Cb", "Cr", "I", "Q"};
	/**
	 * Indexed by mark-0xC0 for Huffman frames and mark-0xC8 for arithmetic ones, so 0xC2 and 0xCA
	 * both give "progressive".
	 */
	final static String typeNames[] = {
		"baseline" , "extended", "progressive", "lossless",
		"---", "differential", "differential progressive", "differential lossless"		
	};
	
	boolean verboseMode = false;
	
	public void setVerbose(boolean v) {
		verboseMode = v;
	}
	
	/**
	 * Holds 64 names, one per marker 0xC0 to 0xFF at index mark-0xC0, matching the markers count
	 * array.
	 */
	final static String markerNames[] = {
		"SOF0", "SOF1", "SOF2", "SOF3", "DHT", 
		"SOF5", "SOF6", "SOF7", "JPGA", "SOF9",
		"SOFA", "SOFB", "SOFC", "SOFD", "SOFE", "SOFF",
		"RST0", "RST1", "RST2", "RST3", "RST4", "RST5", "RST6", "RST7",
		"SOI", "EOI", "SOS", "DQT",
		"DNL", "DRI", "DHP", "EXP", 
		"APP0", "APP1", "APP2", "APP3", "APP4", "APP5", "APP6", "APP7",
		"APP8", "APP9", "APPA", "APPB", "APPC", "APPD", "APPE", "APPF",
		"JPG0", "JPG1", "JPG2", "JPG3", "JPG4", "JPG5", "JPG6", "JPG7",
		"JPG8", "JPG9", "JPGA", "JPGB", "JPGC", "JPGD",
		"COM", "TEM"
		};
	
	/** read a 16 bit short in Motorola (big-endian) format **/		
	int readShort(int offset) {
		// Returns -1 unless both bytes lie in the buffer, otherwise 0 to 65535; for example, bytes
		// 0x01 0x2C give 300.
		if (offset+1 >= BUFSIZE2 || offset<0) return -1;
		int n1 = (0x00FF & buf[offset+0]);
		int n2 = (0x00FF & buf[offset+1]);
		return (n1<<8)|n2;
	}	
	
	/**
	 * Gives the second byte of a marker, or -1 when the first byte is not 0xFF.
	 */
	int readMarker(int offset) {
		if (readByte(offset) != 0xFF) return -1;
		return readByte(offset+1);
	}	
	
	/**
	 * Takes printable ASCII (32 to 127), so it stops at the NUL that ends APP identifiers or at
	 * the -1 past the buffer end.
	 */
	String readString(int pos) {
		int strLen = 0;
		while (readByte(pos+strLen) < 128 && readByte(pos+strLen) >= 32) strLen++;
		try {
			return new String(buf, pos, strLen, "UTF-8");
		} catch (UnsupportedEncodingException use) {
			throw new RuntimeException("This Java does not support UTF-8???");
		}
	}
	
	int readByte(int offset) {
		if (offset >= BUFSIZE2 || offset<0) return -1;
		int n1 = (0x00FF & buf[offset+0]);
		return n1;
	}

	public synchronized String checkJpeg(RandomAccessFile jpeg) throws IOException {
		int pos, complex = 0;
		String info = "", verbose = "", resolution = "";
		
		boolean hadExif = false, hadJfif = false, lazyWaiting = false;
		
		pos = 0; // position in the image
		int markers[] = new int[64];
		
		// The read starts at the current file position, so it is rewound first.
		jpeg.seek(0);
		long longsize = jpeg.length();
		// Longer files are judged by their first 256 KiB only.
		int size = longsize > BUFSIZE2 ? BUFSIZE2 : (int) longsize;
		
		// clear leftover bytes of a previously checked file
		buf[0] = 0; buf[1] = 0;
		
		// lazyWaiting marks that the rest of the capped range has not yet been read.
		if (size > BUFSIZE1) {
			jpeg.readFully(buf, 0, BUFSIZE1);	
			lazyWaiting = true;
		} else jpeg.readFully(buf, 0, size);	

		if (size < 1) return "bad empty file";		
		// The trailing EOI (FFD9) can be checked here only when the whole file fit in the first
		// read.
		if (size <= BUFSIZE1 && readMarker(size-2) != 0xD9) {
			complex |= LEVEL2;
			verbose += " [extra data after EOI?]";
		}		
		// check FFD8 at Start-Of-Image
		if (readMarker(pos) != 0xD8) {			
			if (readString(0).startsWith("GIF8")) return "bad GIF file, not JPEG";
			return "bad JPEG signature missing";
		}
		pos += 2;

		// Each pass needs four bytes: the marker and its length. A segment advances pos by len+2,
		// because len counts its own two bytes but not the marker; a DQT at 20 with len 67 puts
		// the next marker at 89.
		while (pos + 4 < size) {
			int mark = readMarker(pos);
			int len = readShort(pos + 2);

			// fill byte before a marker
			if (mark == 0xFF) {
				pos++;
				continue;
			}
			// stuffed zero byte
			if (mark == 0x00) {
				pos += 2;
				continue;
			}
			// check for RST0 .. RST7
			if (mark >= 0xD0 && mark <= 0xD7 ) {
				pos += 2;
				continue;
			}
			// -1 here means the byte at pos was not 0xFF, so the segment chain is broken.
			if (mark == -1) return "bad scan for marker needed at "+pos;
			
			// Marker 0xFF01 is counted under index 63, "TEM".
			if (mark == 1) mark = 0xFF;
			// Rejecting marks below 0xC0 keeps mark-0xC0 a valid index into markers.
			if (mark < 0xC0) return "bad unexpected marker: 0x"+Integer.toHexString(mark)+" at "+pos;
			markers[mark-0xC0]++;
				
			// check if we reached the Start-Of-Scans
			if (mark == 0xDA) break;

			switch (mark) {
				case 0xC0: case 0xC1: case 0xC2: case 0xC3: case 0xC5: case 0xC6: case 0xC7:
				case 0xC9: case 0xCA: case 0xCB: case 0xCD: case 0xCE: case 0xCF:

					// Arithmetic frames are 0xC9 to 0xCF; for example, 0xCA maps to index 2,
					// "progressive".
					if (mark > 0xC8) {
						info += " ARITHMETIC CODING " + typeNames[mark - 0xC8];
						complex |= BAD;
					} else info += " " + typeNames[mark - 0xC0];

					if (mark > 0xC0) complex |= LEVEL2;
	
					// lossless and hierarchical modes are level 3
                    if (mark == 0xC3) complex |= LEVEL3;
					if (mark > 0xC3) complex |= LEVEL3;

					// SOF layout from pos: precision at +4, height at +5, width at +7, component
					// count at +9, then three bytes per component. The string is written as width
					// x height.
					resolution += " " + readShort(pos+7) + "x" + readShort(pos+5);
					int channels = readByte(pos+9);

					if (readByte(pos+4) != 8) {
						info += " " + readByte(pos+4) + "*" + channels + "bpp";
						complex |= BAD;
					} else if (channels == 1) info += " GREY ";
					else if (channels == 3) info += " COLOR ";
					else if (channels == 4) {
						info += " CMYK "; complex |= BAD;
					} else {
						info += " 8*" + channels + "bpp ";
						complex |= BAD;
					}
					StringBuilder subSamp = new StringBuilder(), chanInfo = new StringBuilder();
					for (int i = 0; i < channels; i++) {
						int cind = readByte(pos+10 + 3 * i);
						int sampling = readByte(pos+11 + 3 * i);
						// High nibble is horizontal and low nibble is vertical sampling; for
						// example, 0x21 gives 2x1.
						int x = sampling >> 4, y = sampling & 0xF;
						int q = readByte(pos+12 + 3 * i);
						
						if (cind < 0 || cind > 5) {
							chanInfo.append('(').append(cind).append(')');
							complex |= BAD;
						}
						else chanInfo.append(chanNames[cind]);
						
						subSamp.append(' ').append(x);
						subSamp.append('x').append(y);
						subSamp.append(':').append(q);
						
						if (x != 1 && x != 2) complex |= LEVEL3;
						if (y != 1 && y != 2) complex |= LEVEL3;
						if (x > 4 || y > 4 || x == 0 || y == 0) complex |= BAD;
						if (q > 3) complex |= BAD;
					}

					verbose += subSamp.toString();
					info += chanInfo.toString();
					// Turns the usual sampling and quant-table pattern for three channels into a
					// short form, e.g. "2x2:0 1x1:1 1x1:1" becomes "2:1:1".
					verbose = verbose.replaceFirst("2x2:0 1x1:1 1x1:1", "2:1:1");
					verbose = verbose.replaceFirst("1x1:0 1x1:1 1x1:1", "1:1:1");
					break;

				case 0xC4: // Define Huffman Table
					// see also 0xCC, DAC
					break;

				case 0xC8: // JPG reserved
				case 0xCC: // DAC = Define Arithmetic Coding
					complex |= BAD;
					break;

				case 0xD8: // SOI internal?
					complex |= BAD;
					break;
				case 0xD9: // EOI internal?
					complex |= BAD;
					break;
				case 0xDC: // DNL = DecodeNumLines
					// DNL carries the line count, which is appended after a semicolon.
					resolution += ";" + readShort(pos+4);
					complex |= LEVEL3;
					break;
				case 0xDE: // DHP, hierarchical mode
					complex |= LEVEL3;
					break;
				case 0xDF: // EXP, hierarchical mode
					complex |= LEVEL3;
					break;

				case 0xE0: // APP0
					// Accepts only "JFIF" plus NUL, major version 1, minor version at most 2, and
					// a length of at least 16.
					if (readByte(pos+4) != 0x4A || readByte(pos+5) != 0x46 || readByte(pos+6) != 0x49
							|| readByte(pos+7) != 0x46 || readByte(pos+8) != 0 || readByte(pos+9) != 1
							|| readByte(pos+10) > 2 || len < 16) 
					{						
						// not JFIF 1.0-1.02
						complex |= LEVEL3;
						verbose += " [@0="+readString(pos+4)+"/"+len+"]";
					} else {
						// Density is at +12 and +14, unit at +11, and thumbnail size at +16 and
						// +17.
						int xdpi = readShort(pos+12), ydpi = readShort(pos+14);
						int unit = readByte(pos+11); // 0=noUnit, 1=dpi, 2=dotsPerCM
						hadJfif = true;

						info += " JFIF";
						// For example, 72 by 72 with unit 1 adds " 72dpi"; unequal densities also
						// raise LEVEL2.
						if (xdpi == ydpi) {
							if (unit == 0) verbose += " 1:1"; 
							else verbose += " " + xdpi + (unit == 1 ? "dpi" : "dots/cm");
						} else {
							if (unit == 0) verbose += " " + xdpi + ":" + ydpi;
							else verbose += " " + xdpi + "x" + ydpi + (unit == 1 ? "dpi" : "dots/cm");
							complex |= LEVEL2;
						}
						int xthumb = readByte(pos+16);
						if (xthumb != 0)
							verbose += " " + xthumb + "x" + readByte(pos+17) + "_thumb";
					}
					break;

				case 0xE1: // APP1
					// Bytes spell "Exif" followed by NUL.
					if (readByte(pos+4) == 0x45 && readByte(pos+5) == 0x78 &&
						readByte(pos+6) == 0x69 && readByte(pos+7) == 0x66 &&
						readByte(pos+8) == 0 && len >= 12) {
						info += " EXIF";
						hadExif = true;
						// An EOI marker in the last two bytes of the Exif segment, at pos+len, is
						// reported as a possible embedded thumbnail.
						if (readMarker(pos+len) == 0xD9) verbose += " JPG_thumb?";						
					} else {
            			if (readString(pos+4).equals("http://ns.adobe.com/xap/1.0/")) 
							verbose += " XMP";
						else {
							complex |= LEVEL3;
							verbose += " [@1="+ readString(pos+4) +"/"+len+"]";
						}
					}
					break;

				case 0xE2:  // APP2
					// appName is declared in the switch scope, which is why case 0xEE can assign
					// it without declaring it.
					String appName = readString(pos+4);
					if (appName.equals("ICC_PROFILE")) {
						verbose += " ICC/" + len+"@"+pos;
					} else if (appName.equals("FPXR")) {
							complex |= LEVEL2;
							verbose += " [@2=FPXR/"+len+"@"+pos+"]";
					} else {
						complex |= LEVEL2;
						verbose += " [@2" + appName + "/"+len+"@"+pos+"]";
					}
					break;

				case 0xE3:
				case 0xE4:
				case 0xE5:
				case 0xE6:
				case 0xE7:
				case 0xE8:
				case 0xE9:
				case 0xEA:
				case 0xEB:
				case 0xEC:
					complex |= LEVEL2;
					verbose += " [@" + (mark - 0xE0) + "=" + readString(pos+4) + "/"+len+"@"+pos+"]";
					break;

				case 0xED: // APP13, Photoshop
					complex |= LEVEL2;
					verbose += " [@13=" + readString(pos+4).replaceFirst("Photoshop", "<PS>");
					if (verboseMode) verbose += "/"+len;
					verbose += "]";
					break;

				case 0xEE: // APP14, Adobe DCT
					appName = readString(pos+4);
					// Adobe APP14 is accepted quietly only with a length of 14 or 33.
					if (appName.equals("Adobe") && (len == 14 || len == 33))
						verbose += " Adobe";
					else {
						complex |= LEVEL2;
						verbose += " [@14=" + readString(pos+4) + "/"+len+"]";
					}
					break;
				// APP15 is reported but changes no grade.
				case 0xEF: // APP15
					verbose += " [@15=" + readString(pos+4) + "/"+len+"]";
					break;

				case 0xF0: // JPG0
				case 0xFD: // JPG13
					complex |= LEVEL2;
					break;
				case 0xF1:
				case 0xF2:
				case 0xF3:
				case 0xF4:
				case 0xF5:
				case 0xF6:
				case 0xF7:
				case 0xF8:
				
				case 0xFA: // JPG10
				case 0xFB: // JPG11				
				case 0xFC: // JPG12
					complex |= LEVEL3;
					break;

				case 0xFE: // comment 
					String comment = readString(pos+4);
					if (comment.equals("File written by Adobe Photoshop")) verbose += " PS";
					else {
						if (verboseMode)
							verbose += " [# " + readString(pos+4) + "]";
					}
					break;
			} // switch
			pos += len + 2;
            // When the next segment starts within 1 KiB of the first read's end, the rest of the
            // capped range is read into place. The file position still sits at BUFSIZE1, so
            // readFully continues there. For example, a 100000-byte file reads 67232 more bytes.
            if (lazyWaiting && pos+1024 > BUFSIZE1) {
                lazyWaiting = false;
                verbose += " BIGHEADER";
                jpeg.readFully(buf, BUFSIZE1, size-BUFSIZE1);
                // Below 256 KiB the whole file is now buffered, so its last two bytes are its real
                // end.
                if (size < BUFSIZE2 && readMarker(size-2) != 0xD9) {
					complex |= LEVEL2;
					verbose += " [extra data after EOI?]";
				}
            }			
		} // while

		// The loop leaves without SOS only when fewer than four examined bytes remain; unless the
		// file really ends there, its scans start past the first 256 KiB.
		if (markers[0xDA-0xC0] == 0) {
			// The loop ended at the file's real end, so SOS was never present.
			if (pos+4 >= longsize) {
				info += " file truncated? start of scans missing!";
				complex |= BAD;
			} else {
				info += " data starts late";
				complex |= LEVEL3;
			}
		}

		// Builds a compact marker summary. SOF names lose their prefix ("SOF0" becomes "0"), and
		// SOS, DRI, COM and APP counts are zeroed so they are left out. DHT/DQT counts of 4 and 2,
		// or 1 and 1, collapse into "4+2" or "1+1".
		StringBuilder markerList = new StringBuilder();
		for (int i=0; i<markers.length ;i++) {
			String mName = markerNames[i];
			if (mName.startsWith("SOF")) mName = mName.substring(3);
			if (mName.equals("SOS")) markers[i] = 0;
			if (mName.equals("DRI")) markers[i] = 0;
			if (mName.equals("COM")) markers[i] = 0;

			if (mName.startsWith("APP")) markers[i] = 0;

			if (mName.equals("DHT")) {
				if (markers[i] == 4 && markers[0xDB-0xC0] == 2) {
					markerList.append(" 4+2");
					markers[i] = 0; markers[0xDB-0xC0] = 0;
				}
				else if (markers[i] == 1 && markers[0xDB-0xC0] == 1) {
					markerList.append(" 1+1");
					markers[i] = 0; markers[0xDB-0xC0] = 0;
				}
			}

			// Repeated markers show their count, e.g. "DHT*2".
			if (markers[i] > 1) markerList.append(' ').append(mName).append('*').append(markers[i]);
			else if (markers[i] == 1) markerList.append(' ').append(mName);
		}
		// Fewer than three characters means no frame header set a resolution.
		if (resolution.trim().length() < 3) {
			info += " resolution unknown!";
			complex |= BAD;		
		}
		if (!hadExif && !hadJfif) {
			info += " neither JFIF nor Exif!";
			complex |= BAD;		
		}
		info += " r: " + resolution.trim();
		
		info += " i: " + verbose.trim();
		info += " [" + markerList.toString().trim() + "]";

		// The highest grade bit set decides the prefix.
		if ((complex & BAD) != 0) return "bad " + info.trim();
		if ((complex & LEVEL3) != 0) return "level3 " + info.trim();
		else if ((complex & LEVEL2) != 0) return "level2 " + info.trim();
		else return "level1 " + info.trim();
	}

	/**
	 * Each file is checked in turn, and an error is printed without stopping the loop.
	 */
	public static void main(String[] args)
	{
		JpegCheck me = new JpegCheck();

		if (args.length < 1) {
			System.out.println("Give input filename(s) as argument(s)...");
			System.exit(1);
		}

		for (int i=0; i<args.length ;i++) {
            RandomAccessFile what = null;
			try {
	            // This subclass gives checkJpeg a length taken from File.length when that is
	            // nonzero.
	            what = new PoliteRandomAccessFile(args[i], "r");
	            String result = me.checkJpeg(what);
                what.close();
				System.out.println(result + " file: " + args[i]);
			} catch (FileNotFoundException fnfe) {
				System.out.println("Could not open input file: " + fnfe);
			} catch (IOException ioe) {
				System.out.println("Could not check input file: " + args[i]);
				System.out.println("I/O Error: "+ioe);
				ioe.printStackTrace();
                if (what!=null) try{ what.close(); } catch (IOException e){}
			}
		}
	}
}
