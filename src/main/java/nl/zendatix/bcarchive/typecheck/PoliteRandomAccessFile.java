package nl.zendatix.bcarchive.typecheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reports the file length as seen by File.length(), falling back to the
 * length of the open file when that is not available.
 */
public class PoliteRandomAccessFile extends RandomAccessFile {

    final File myFile;

    public PoliteRandomAccessFile(String name, String mode)
            throws FileNotFoundException {
        super(name, mode);
        myFile = new File(name);
    }

    public PoliteRandomAccessFile(File myFile, String mode)
            throws FileNotFoundException {
        super(myFile, mode);
        this.myFile = myFile;
    }
    
    /**
     * Prefers File.length() for a readable regular file and falls back to the open file's length
     * when that reports 0.
     */
    @Override
    public long length() throws IOException {
        if (myFile.canRead() && myFile.isFile() && myFile.exists()) {
            long politeLength = myFile.length();
            if (politeLength != 0) return politeLength;
        }
        // fall back when the file reports a length of 0
        return super.length();
    }
}
