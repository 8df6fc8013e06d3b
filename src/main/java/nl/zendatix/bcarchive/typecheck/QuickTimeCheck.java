package nl.zendatix.bcarchive.typecheck;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Walks the atom tree of a QuickTime file and returns space-separated findings, "info/..." for
 * notes and "evil/..." for problems; a trace line per atom goes to System.err.
 */
public class QuickTimeCheck {
    byte[] buf = new byte[4096];
    boolean extraVerbose = false;
    boolean verbose = false;

    /**
     * Sets extraVerbose only; verbose keeps its initial false.
     */
    public void setVerbose (boolean v)
    { this.extraVerbose = v; }

    //** read next 4 byte word as printable String */
    String readTag (int offset)
    {
	// All 4 bytes must lie inside buf; checkQuickTime tests for the returned "evil" as a tag.
	if ((offset+3) >= buf.length || offset < 0)
	    return("evil");

	String result = new String (buf, offset, 4);
	// Punctuation becomes '.' first, so the last rule, which keeps word characters and '.', leaves
	// it alone.
	result = result.replaceAll ("\\p{Punct}", ".");
	result = result.replaceAll ("\\s", "_");
	result = result.replaceAll ("[^\\w.]", "?");
	return (result);
    }

    //** read next 4 bytes as an integer; also returns negative on buffer overflow */
    long readLong (int offset)
    {
	if ((offset+3) >= buf.length || offset < 0)
	    return (-1);

	long n1 = (0xff & buf[offset+0]);
	long n2 = (0xff & buf[offset+1]);
	long n3 = (0xff & buf[offset+2]);
	long n4 = (0xff & buf[offset+3]);

	// Big-endian unsigned: bytes 00 00 01 2C give 300; results lie in 0..0xFFFFFFFF, so -1 only
	// marks out of range.
	long result = n4 | (n3<<8) | (n2<<16) | (n1<<24);
        return (result);
    }

    //** read next 2 bytes as an integer; also returns negative on buffer overflow */
    int readShort (int offset)
    {
	if ((offset+1) >= buf.length || offset < 0)
	    return (-1);

	int n1 = (0xff & buf[offset+0]);
	int n2 = (0xff & buf[offset+1]);

	// Big-endian unsigned, 0..65535.
	int result = n2 | (n1<<8);
        return (result);
    }


    //** parse STBL atoms */
    String doStbl (int offset, int size, String family)
    {
	String result = "";
	String fourcc = "none";

	int eof = offset+size;

	// Children start after the container's 8-byte header and are walked by their sizes, with size
	// reused for the current child; they must end exactly at eof, e.g. offset 100 and size 40 give
	// children from 108 up to 140.
	for (int pos=offset+8; pos <= eof; pos+=size) {
	    if (pos == eof)
		return ((result.length() == 0)		// end of handler reached
			? "evil/emptystbl"	// (but no useful tags found)
			: result.trim());	// or the/a tag(s)

	    if (pos+8 > eof)			// not even enough room for a tag header?
		return (result+"evil/truncatedstbl");		// .. bad file

	    long longAtomSize = readLong (pos);
	    if (longAtomSize+pos > eof)		// elemental tag does not fit?
		return (result+"evil/badstblseek="+(longAtomSize+pos)+">"+eof);

	    // The cast is lossless because the check above bounds longAtomSize + pos by the int eof.
	    size = (int) longAtomSize;
	    String tag = readTag (pos+4);
	    System.err.println ("          "+size+" stbl:"+tag+" +"+pos);
	    // Also catches the -1 readLong gives past the buffer, which passes the seek check above,
	    // and a size of 0 that would never advance pos.
	    if (size < 8)			// bad tag size?
		return (result+"evil/badstblsize="+size);	// .. bad file

	    if ("stsd".equals (tag)) {
		if (size < 32)
		    result += ("evil/smallsmhdstsd="+size+" ");
		else {
		    // here, offset 8..11 are version/flags and 12..15 the number of entries.
		    long entries = readLong (pos+12);

		    // .. then follows the first entry: 4 bytes size, then 4 bytes codec type (e.g. twos, cvid, mp4a, avc1)

		    long configSize = 0;

		    if (entries != 1)
			result += ("evil/ncodecs="+entries+" ");

		    if (entries > 0) {
			configSize = readLong (pos+16);
			fourcc = readTag(pos+16+4);

			result += (family + "/" + fourcc+" ");

			// Any first-entry size other than the one listed for its codec, or any size in
			// extraVerbose mode, is reported.
			if (extraVerbose || (fourcc.equals("twos") && (configSize != 52 && configSize != 36)) ||
			    (fourcc.equals("cvid") && (configSize != 86)) ||
			    (fourcc.equals("mp4a") && (configSize != 87)) || (fourcc.equals("avc1") && (configSize != 129)))
			    result += ("info/config="+configSize+" ");
		    }

		    if (entries > 1) {
			// The second entry starts right after the first, at pos+16+configSize; its 8-byte
			// header must fit before eof.
			if ((configSize+pos+16+8) > eof)
			    result += ("evil/2ndcodec=???*??? ");
			else
			    result += ("evil/2ndcodec="+readTag(pos+16+(int)configSize+4)+"*"+readLong(pos+16+(int)configSize)+" ");
		    }
		}
	    }
	    else if ("stts".equals (tag)) {	// sample-to-time map; ignored
	    }
	    else if ("stsc".equals (tag)) {	// sample-to-chunk map; ignored
	    }
	    else if ("stss".equals (tag)) {	// keyframe list; ignored
	    }
	    else if ("stsz".equals (tag)) {	// sample-size map; ignored
	    }
	    else if ("stco".equals (tag)) {	// offset of each chunk
	    }
	    else if ("co64".equals (tag)) {	// 64-bit chunk offset map
	    }
	    else if ("ctts".equals (tag)) {	// CompositionOffsetBox
		// fourcc carries over from an earlier stsd in this stbl; before one it is still "none".
		if (extraVerbose)
		    result += ("info/AACctts="+size+"@+"+pos+" ");
		else if (!fourcc.equals("mp4a") && !fourcc.equals("avc1"))
		    result += ("info/aacctts ");
	    }
	    else if ("sdtp".equals (tag)) {	// sample dependency table
	    }
	    else if ("udta".equals (tag)) {	// user data
	    }
	    else
		result += ("evil/badstbltag="+tag+"*"+size+"@+"+pos+" ");
	}
	return (result+"evil/stbleof");			// stbl handler at end-of-file
    }


    //** parse MINF atoms
    String doMinf (int offset, int size)
    {
	String result = "";

	int eof = offset+size;
	// Set by the media header atom; an stbl met before vmhd, smhd or gmhd is parsed with family
	// "unknown".
	String family = "unknown";

	for (int pos=offset+8; pos <= eof; pos+=size) {
	    if (pos == eof)
		return ((result.length() == 0)
			? "evil/emptyminf"
			: result.trim());

	    if (pos+8 > eof)
		return (result+"evil/truncatedminf");		// .. bad file

	    long longAtomSize = readLong (pos);
	    if (longAtomSize+pos > eof)
		return (result+"evil/badminfseek="+(longAtomSize+pos)+">"+eof);

	    size = (int) longAtomSize;
	    String tag = readTag (pos+4);
	    System.err.println ("        "+size+" minf:"+tag+" +"+pos);
	    if (size < 8)			// bad tag size?
		return (result+"evil/badminfsize="+size);	// .. bad file

	    if ("vmhd".equals (tag)) {		// information on video component
		if (size < 20)
		    result += ("evil/smallminfvmhd="+size+" ");
		family = "video";
	    }
	    else if ("smhd".equals (tag)) {		// information on audio component
		if (size < 16)
		    result += ("evil/smallminfsmhd="+size+" ");
		family = "audio";
	    }
	    else if ("gmhd".equals (tag)) {
		result += ("evil/generic ");
		family = "generic";
	    }
	    else if ("hdlr".equals (tag)) { }		// handler description
	    else if ("dinf".equals (tag)) { }		// data handler general info, e.g. url/alias

	    else if ("stbl".equals (tag))
		result += doStbl (pos, size, family) + " ";
	    else if ("nmhd".equals (tag)) {
		if (size > 12)
		    result += ("info/mpeg4nmhd="+size+"@+"+pos+" ");
		else if (extraVerbose)
		    result += ("info/mpeg4nmhd ");
	    }
	    else if ("hmhd".equals (tag)) {
		if (size != 28)	// 28 = 8 + 4 for version/flags + 2 for max pdu size + 2 for avg pdu size + 4 for max bit rate + 4 for average bit rate + 4 for reserved
		    result += ("info/mpeg4hmhd="+size+"@+"+pos+" ");
		else
		    result += ("info/mpeg4hmhd ");
	    }
	    else if ("udta".equals (tag)) {	// user data
	    }
	    else
		result += ("evil/badminftag="+tag+"*"+size+"@+"+pos+" ");
	}
	return (result+"evil/minfeof");
    }


    //** parse MDIA atoms
    String doMdia (int offset, int size)
    {
	String result = "";

	int eof = offset+size;

	for (int pos=offset+8; pos <= eof; pos+=size) {
	    if (pos == eof)
		return ((result.length() == 0)
			? "evil/emptymdia"
			: result.trim());

	    if (pos+8 > eof)
		return (result+"evil/truncatedmdia");		// .. bad file

	    long longAtomSize = readLong (pos);
	    if (longAtomSize+pos > eof)
		return (result+"evil/badmdiaseek="+(longAtomSize+pos)+">"+eof);

	    size = (int) longAtomSize;
	    String tag = readTag (pos+4);
	    System.err.println ("      "+size+" mdia:"+tag+" +"+pos);
	    if (size < 8)			// bad tag size?
		return (result+"evil/badmdiasize="+size);	// .. bad file

	    if ("mdhd".equals (tag))
		if (size < 32)
		    result += ("evil/smallmdiamdhd="+size+" ");
		else {
		    // information for the media
		    // at offset 8 is 1 byte version + 3 bytes flags
		    // at offset 12 is creation time
		    // at offset 16 is modification time
		    // at offset 20 is time scale (units per second)
		    // at offset 24 is duration
		    // at offset 28 is 2 bytes language (packed ISO-639-2/T code)
		    // at offset 30 is 2 bytes pre-defined
		    java.text.DecimalFormat form = new java.text.DecimalFormat("######0.###");

		    long timeScale = readLong (pos+20);
		    long duration = readLong (pos+24);
		    // The 0.01 avoids dividing by a zero time scale; e.g. duration 600 at scale 600 gives
		    // 0.99998 s, formatted as 1.
		    double seconds = (1.0*duration) / (timeScale+0.01);

		    if (verbose)
			result += ("info/mtime="+form.format(seconds)+" ");
		}
	    else if ("hdlr".equals (tag)) {	// handler description
	    }
	    else if ("minf".equals (tag))
		result += (doMinf (pos, size) + " ");
	    else if ("udta".equals (tag)) {	// user data
	    }
	    else
		result += ("evil/badmdiatag="+tag+"*"+size+"@+"+pos+" ");
	}
	return (result+"evil/mdiaeof");
    }


    //** parse TRAK atoms
    String doTrak (int offset, int size)
    {
	String result = "";

	int eof = offset + size;

	for (int pos=offset+8; pos <= eof; pos+=size) {
	    if (pos == eof)
		return ((result.length() == 0)
			? "evil/emptytrak"
			: result.trim());

	    if (pos+8 > eof)
		return (result+"evil/truncatedtrak");		// .. bad file

	    long longAtomSize = readLong (pos);
	    if (longAtomSize+pos > eof)
		return (result+"evil/badtrakseek="+(longAtomSize+pos)+">"+eof);

	    size = (int) longAtomSize;
	    String tag = readTag (pos+4);
	    System.err.println ("    "+size+" trak:"+tag+" +"+pos);
	    if (size < 8)			// bad tag size?
		return (result+"evil/badtraksize="+size);	// .. bad file

	    if ("tkhd".equals (tag))
		if (size < 92)
		    result += ("evil/smalltraktkhd="+size+" ");
		else {
		    long status = readLong (pos+8);
		    // Bit 0 of the flags marks the track enabled; a disabled track ends this trak's parse
		    // with only its ID from offset 20.
		    if ((status & 1) != 1)
			return (result+"info/offtrack="+ readLong (pos+20));
		    else {
			// 8.8 fixed point to percent: 0x0100 gives 100, 0x00C0 gives 75.
			int volume = readShort (pos+44) * 100 / 0x100;

			// volume at offset 44 is 8.8 fixed point;
			// width and height at offsets 84 and 88 are 16.16 fixed point, only the integer part is used

			result += ("info/track="+ readLong (pos+20));
			// A zero width means no visual size, so only the volume is shown.
			if (readLong (pos+84) != 0)
			    result += (":"+readShort (pos+84)+"x"+readShort (pos+88)
				       + (volume == 0 ? "" : "@"+volume+"%"));
			else
			    result += (":"+volume+"%");
			result += (" ");
		    }
		}
	    else if ("mdia".equals (tag))
		result = result + doMdia (pos, size) + " ";
	    else if ("edts".equals (tag)) {	// edit table; skipped
	    }
	    else if ("tapt".equals (tag)) {
		// tapt contains clean aperture, production aperture and encoded pixels dimensions
		if (size == 68)
		    result = result + "info/tapt=" + readTag (pos+12) + ":" + readShort (pos+20) + "x" + readShort (pos+24) + ":" + readTag (pos+32) + ":" + readShort (pos+40) + "x" + readShort (pos+44) + ":" + readTag (pos+52) + ":" + readShort (pos+60) + "x" + readShort(pos+64)+" ";
		else
		    result = result + "evil/badsizedtag=tapt*"+size+"@"+pos+" ";
	    }
	    else if ("load".equals (tag)) {	// preload settings; ignored
	    }
	    else if ("imap".equals (tag)) {	// track input map
	    }
	    else if ("clip".equals (tag)) {	// clipping atom
	    }
	    else if ("matt".equals (tag)) {
	    }
	    else if ("udta".equals (tag)) {	// user data
	    }
	    else if ("tref".equals (tag))	// track reference
		result = result + "info/traktref="+size+" ";
	    else
		result = result + "evil/badtraktag="+tag+"*"+size+"@+"+pos+" ";
	}
	return (result+"evil/trakeof");
    }


    //** parse MOOV atoms
    String doMoov (int size)
    {
	String result = "";
	int atomSize;

	// Offsets count from buf[0], where the moov atom was placed; children start after its 8-byte
	// header.
	for (int pos = 8; pos <= size; pos += atomSize) {
	    if (pos == size)
		return ((result.length() == 0)
			? "evil/emptymoov"
			: result.trim());

	    if (pos+8 > size)
		return (result+"evil/truncatedmoov");		// .. bad file

	    long longAtomSize = readLong (pos);
	    if (longAtomSize+pos > size)
		return (result+"evil/badmoovseek="+(longAtomSize+pos)+">"+size);

	    atomSize = (int) longAtomSize;

	    String tag = readTag (pos+4);
	    System.err.println ("  "+atomSize+" moov:"+tag+" +"+pos);

	    if (atomSize < 8)			// bad tag size?
		return (result+"evil/badmoovsize="+atomSize);	// .. bad file

	    if ("mvhd".equals (tag))
		if (atomSize < 108)
		    result += ("evil/smallmoovmvhd="+atomSize+" ");
		else {
		    // information about the whole movie
		    // at offset 8 is 1 byte version + 3 bytes flags
		    // at offset 12 is creation time
		    // at offset 16 is modification time
		    // at offset 20 is time scale (units per second)
		    // at offset 24 is duration
		    // at offset 104 is the next track ID

		    java.text.DecimalFormat form = new java.text.DecimalFormat("######0.###");

		    long timeScale = readLong (pos+20);
		    long duration = readLong (pos+24);
		    long nextFreeTrack = readLong(pos+104);
		    // As in doMdia, the 0.01 guards a zero time scale.
		    double seconds = (1.0*duration) / (timeScale+0.01);

		    if (verbose)
			result += ("info/time="+form.format(seconds));
		    // The next free track ID minus one is reported as the track count.
		    result += (" info/tracks="+(nextFreeTrack-1)+" ");
	        }

	    else if ("trak".equals (tag))
		result += doTrak (pos, atomSize) + " ";

	    else if ("udta".equals (tag)) {	// user data
	    }

	    else if ("iods".equals (tag)) { // initial object descriptor
		if (extraVerbose || atomSize != 33)
		    result += ("info/mpeg4iods="+atomSize+" ");
		else
		    result += ("info/mpeg4iods ");
	    }

	    else if ("rmra".equals (tag)) {	// reference movie atom; not followed
		result += ("evil/externalmoov="+tag+"*"+atomSize+"@+"+pos+" ");
	    }

	    else if ("cmov".equals (tag)) {	// compressed moov
		if (extraVerbose)
		    result += ("info/cmov="+atomSize+"@+"+pos+" ");
		else
		    result += ("info/cmov ");
		// Layout expected after the 8-byte cmov header: a 12-byte dcom atom naming zlib, then a
		// cmvd atom whose 4-byte decompressed size precedes the data; 33 = 8 + 12 + 12 + at least
		// one data byte.
		if (atomSize >= 33 && readLong (pos+8) == 12 &&
		    "dcom".equals (readTag (pos+8+4)) && "zlib".equals (readTag (pos+8+8))) {
		    // The cmvd size minus its 8-byte header and 4-byte decompressed size is the data
		    // length, e.g. 1012 gives 1000 bytes.
		    long comprSize = readLong (pos+8+12) - 12;
		    if ("cmvd".equals (readTag (pos+8+16)) && comprSize >= 1 && comprSize <= 4*1024*1024) {
			long decomSize = readLong (pos+8+20);
			if (decomSize > 8*1024*1024)
			    return (result+"evil/hugecmov="+decomSize);

			// cmvd is compressed moov data, preceded by the decompressed size;
			// the decompressed size is used for allocating the target buffer

			byte[] decomSrc = new byte[(int) comprSize];
			if (decomSrc == null)
			    return (result = result + "evil/outofmemory=cmvd ");

			// Anything after cmov in this moov is only reported; parsing continues inside the
			// decompressed moov and returns from there.
			if (pos+atomSize != size)
			    result = result + "evil/skipaftercmov="+(size-(pos+atomSize))+" ";

			try {
			    // The compressed bytes are copied out of buf first, because buf may be replaced
			    // below and inflate writes the decompressed moov over buf from index 0.
			    System.arraycopy (buf, pos+8+24, decomSrc, 0, (int)comprSize);
			    if (decomSize > buf.length)
				buf = new byte[(int)decomSize];
			    if (buf == null)
				return (result = result + "evil/outofmemory=cmvd ");
			} catch (IndexOutOfBoundsException e) {
			    return (result = result + "evil/arraycopyfail-bounds ");
			} catch (ArrayStoreException e) {
			    return (result = result + "evil/arraycopyfail-type ");
			} catch (NullPointerException e) {
			    return (result = result + "evil/arraycopyfail-null ");
			}

			Inflater inflate = new Inflater ();
			inflate.setInput (decomSrc, 0, (int)comprSize);

			int foundSize=0;
			try {
			    foundSize = inflate.inflate (buf, 0, (int) decomSize);
			} catch (DataFormatException e) {
			    System.err.println (e);
			    return (result = result + "evil/badcmvdata ");
			} finally {
			    inflate.end ();
			}
			if (foundSize < decomSize) {
			    result = result + "evil/shortcmvd=" + foundSize + "<" + decomSize + " ";

			    // too short to hold even the moov header
			    if (foundSize < 16)
				return (result);
			}

			// The decompressed data must start with a moov header at the new buffer start; doMoov
			// then parses it with foundSize as its size.
			if (!"moov".equals (readTag (4)))
			    return (result = result + "evil/badcmvdcontents ");

			// check the decompressed moov; recurse.
			return (result = result + doMoov(foundSize));
		    }
		    else
			result += ("evil/badcmvd="+readLong(pos+8+12)+":"+readTag(pos+8+16)+":"+comprSize+" ");
		}
		else
		    result += ("evil/badcmov="+atomSize + (atomSize < 20 ? "" : (":"+readTag(pos+8+4)+":"+readTag(pos+8+8))) +" ");
	    }

	    else
		result += ("evil/badmoovtag="+tag+"*"+atomSize+"@+"+pos+" ");
	}
	return (result+"evil/mooveof");
    }


    /**
     * synchronized because all parsing shares the instance buffer buf.
     */
    public synchronized String checkQuickTime (RandomAccessFile qt) throws IOException
    {
	long filePos=0;		// unlike buf.length, this is truly very long
	int bufPos=buf.length;	// signal full file buffer and reload immediately
	int len=buf.length;
	String result = "";

	if (qt == null || qt.length() <= 0)
	    return ("evil/empty");

	// len is the byte count left in the file, capped at 4096; exactly 0 means the last atom ended
	// on the file end.
	while (filePos <= qt.length()) {
	    len = 4096;
	    if ((qt.length() - filePos) < len)
		len = (int) (qt.length() - filePos);

	    if (len < 8) {
		if (len == 0)
		    return (result.trim());
		return (result + "evil/truncated");
	    }

	    // file buffer exhausted; fill again
	    if (bufPos >= 3072) {
		// Reloads once bufPos reaches 3072; the initial bufPos of buf.length forces the first
		// load.
		qt.seek (filePos);
		bufPos=0;
		qt.readFully (buf, bufPos, len);
	    }

	    long size = readLong (bufPos+0);
	    // Sizes above 0x7fffffff are refused so the int casts below stay valid; an atom may end
	    // exactly at the file end.
	    if (size+filePos > qt.length() || size > 0x7fffffff)
		return (result + "evil/badseek="+(size+filePos)+">"+qt.length());

	    String tag = readTag (bufPos+4);
	    System.err.println (""+size+" tag="+tag+" @"+filePos+"/"+bufPos);
	    // Eight zero bytes get their own message.
	    if (size < 8)
		if ((readLong (bufPos+4) == 0) && size == 0)
		    return (result + "evil/zerohole=8@"+filePos);
		else
		    return (result + "evil/badsize="+size+"@"+filePos+":"+tag);

	    if ((size == 442 || size == 435) && filePos == 0)
		return ("evil/barempeg");

	    else if ("moov".equals (tag)) {
		if (verbose)
		    result += ("info/movie="+size+" ");

		if (size > 8*1024*1024)
		    return (result+"evil/hugemoov="+size);

		// The whole moov, at most 8 MiB, is read into buf from index 0; buf only grows and stays
		// enlarged for later files.
		len = (int) size;
		if (size > buf.length)
		    buf = new byte[len];
		if (buf == null)
		    return (result = result + "evil/outofmemory=moov ");

		// load the whole moov atom into the buffer
		System.err.println ("Load: "+len+" @"+filePos);
		qt.seek (filePos);
		bufPos=0;
		qt.readFully (buf, bufPos, len);

		result += ((doMoov ((int)size)) + " ");

		// refill the buffer before continuing
		len = 4096;
		// doMoov may have replaced or overwritten buf with decompressed data, so the window is
		// reloaded from the start of this moov; the advance by size below then puts bufPos past
		// it, and a size of 3072 or more forces another reload.
		qt.seek (filePos);
		if ((filePos+len) >= qt.length())
		    len = (int) (qt.length()-filePos);
		bufPos=0;
		qt.readFully (buf, bufPos, len);
	    }

	    else if ("mdat".equals (tag)) {
		if (verbose)
		    result += ("info/mdat="+size+" ");
	    }

	    else if ("ftyp".equals (tag)) {		// filetype - list of compatible types
		result = result.concat ("info/ftyp="+ readTag (bufPos+8));
		// Compatible brands start at offset 16 in 4-byte steps, zero entries skipped; size 24
		// gives two, at 16 and 20.
		if (size > 19) {
		    StringBuilder moreTags = new StringBuilder ();
		    // offset 8 is preferred type (4 chars)
		    // offset 12 is version (4 bytes)
		    // ...then it is a list of compatible types (4 chars each, 0-padded) until the end of the atom
		    for (int i=16; (i+3) < size; i += 4)
			if (readLong (bufPos+i) != 0) {
			    moreTags.append (':').append (readTag (bufPos+i));
			}
		    result += (moreTags.toString ());
		}
		result += (" ");
	    }

	    else if ("pnot".equals (tag) // preview atom
	    || ("udta".equals (tag))
	    || "free".equals (tag) || "junk".equals (tag)
	    || "wide".equals (tag)) {
	    }

	    else if ("pict".equals (tag) // picture
	    || ("PICT".equals (tag))) {
		result += ("info/picture="+size+" ");
	    }

	    else if ("evil".equals (tag)) {
		// readTag gives "evil" when the tag bytes lie past buf, i.e. the header straddles the end
		// of the window.
		return (result + "evil/overflow");
	    }

	    else
		result += (" evil/badtoptag="+tag+"*"+size+"@"+filePos+" ");

	    // bufPos moves with filePos so the next header is read from the current window while it
	    // still holds it.
	    filePos += size;
	    bufPos += size;
	}
	return (result + "evil/eof");
    }


    // ------------------------------------------------------------------

    /**
     * Checks each file given on the command line and prints the result.
     */
    public static void main (String[] args)
    {
	QuickTimeCheck me = new QuickTimeCheck ();

	me.setVerbose (false);

	if (args.length < 1) {
	    System.out.println ("Give input filename(s) as argument(s)...");
	    System.exit (1);
	}

	for (int i=0; i<args.length; i++) {
	    RandomAccessFile what = null;
	    try {
		what = new RandomAccessFile (args[i], "r");

		String result = me.checkQuickTime (what);
		what.close ();
		System.out.println (result+" file: "+args[i]);
	    } catch (FileNotFoundException fnfe) {
		System.out.println ("Could not open input file: "+ fnfe);
	    } catch (IOException ioe) {
		System.out.println ("Could not check input file: "+args[i]);
		System.out.println ("I/O Error: " + ioe);
		ioe.printStackTrace ();
		if (what != null) try { what.close (); } catch (IOException ioe2) { }
	    }
	}
    }
}
