package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A request body read from a file that the core names; reset goes back to the start of the file,
 * so the body can be sent again after a redirect or an authentication round.
 */
public final class NativeFileInputStream extends InputStream {
    public final RandomAccessFile file;

    public NativeFileInputStream(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return file.read(buffer, offset, length);
    }

    @Override
    public int available() throws IOException {
        // Capped for files whose remaining length exceeds an int.
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Always back to the start of the file, whatever mark was given, so the whole body is read
        // again.
        file.seek(0);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
