/*
 * Renders bitmaps for a PCL3 colour printer by writing escape sequences and compressed raster
 * planes to an output stream. transferData comes first: it takes the stream, resets the printer
 * and starts 300 dpi three-plane raster graphics for the chosen paper size. printBitmap then sends
 * the planes produced by a native encoder, close ejects the page with a form feed, and open ends
 * raster graphics, resets and flushes. Each failed write becomes a BluetoothException with code 4.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrinterProtocol
{
    /**
     * Set by transferData; every other method throws code 4 while it is null.
     */
    public OutputStream output;

    /**
     * End raster graphics, reset the printer and flush the stream.
     */
    @Override
    public final void open() throws BluetoothException
    {
        if (output == null)
            throw new BluetoothException(
                    "Output Stream is null", 4);

        // Ends raster graphics, exits to the job language layer and resets, closing what
        // transferData opened; a flush failure is only logged, so open still succeeds.
        writeString("\033*rC" +
                "\033%-12345X" +
                "\033E");

        try {
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the output stream and send the printer setup.
     */
    @Override
    public final void transferData(int paperSize, OutputStream output, InputStream input)
            throws BluetoothException
    {
        PaperSize size = PaperSize.AUTO;
        PaperSize[] sizes = PaperSize.values();

        // The last value whose code equals paperSize wins; a code that matches none stays AUTO,
        // which is sent as A4.
        for (int i = 0; i < sizes.length; ++i)
        {
            if (sizes[i].code == paperSize)
                size = sizes[i];
        }

        this.output = output;

        if (this.output == null)
            throw new BluetoothException(
                    "Output Stream is null", 4);

        StringBuilder initSequence = new StringBuilder();
        // Universal Exit Language
        initSequence.append("\033%-12345X")
                    // Reset printer
                    .append("\033E");
        // Override paper size
        int sizeParam = 26; // Enable A4 by default
        // Example: LETTER gives sizeParam 2, so the sequence below begins with ESC &l2A; A4 and
        // AUTO keep 26.
        if (!(size == PaperSize.A4 || size == PaperSize.AUTO))
        {
            if (size == PaperSize.CUSTOM)
                sizeParam = 101;
            else if (size == PaperSize.LETTER)
                sizeParam = 2;
            else if (size == PaperSize.LEGAL)
                sizeParam = 3;
            else if (size == PaperSize.EXECUTIVE)
                sizeParam = 1;
            else if (size == PaperSize.A5)
                sizeParam = 25;
            else if (size == PaperSize.B5)
                sizeParam = 45;
            else if (size == PaperSize.ENV_10)
                sizeParam = 81;
            else if (size == PaperSize.ENV_DL)
                sizeParam = 90;
            else if (size == PaperSize.ENV_C6)
                sizeParam = 92;
            else if (size == PaperSize.JAPANESE_POSTCARD)
                sizeParam = 71;
            else if (size == PaperSize.A6)
                sizeParam = 73;
            else if (size == PaperSize.DBL_JAPANESE_POSTCARD_ROTATED)
                sizeParam = 72;
        }

        // Page size, the two &l options set to 0, 300 dpi and three colour planes are all sent
        // before raster graphics start, so the planes written by printBitmap are read with these
        // settings and compression method 2.
        initSequence.append(String.format("\033&l%dA", sizeParam))
                .append(String.format("\033&l%dE", 0))
                .append(String.format("\033&l%dL", 0))
                // Set resolution
                .append(String.format("\033*t%dR", 300))
                // Set number of color planes
                .append(String.format("\033*r%dU", 3))
                .append("\033*r0F") // Raster presentation mode
                .append("\033*r1A") // Start raster graphics
                // Set compression method
                .append(String.format("\033*b%dM", 2));

        writeString(initSequence.toString());
    }

    /**
     * Print bitmap.
     */
    @Override
    public final void printBitmap(Bitmap image) throws BluetoothException
    {
        if (output == null)
            throw new BluetoothException(
                    "Output Stream is null", 4);

        // Pixels are read row by row with a stride equal to the width, so the array holds height
        // times width ARGB values.
        int[] pixels = new int[image.getHeight() * image.getWidth()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        // The native encoder returns one byte array per colour plane; the loop below treats them
        // as groups of three, one group per row.
        byte[][] byteArray = coloredTIFFEncoding(pixels, image.getHeight(), image.getWidth());

        // Every third plane ends a row
        int layer = 1;
        // For six planes, indexes 0, 1, 3 and 4 go out with the V command and 2 and 5 with W, each
        // prefixed by its byte count, for example ESC *b120V before a 120-byte plane.
        for (int i = 0; i < byteArray.length; ++i)
        {
            String setYResolution;

            if (layer != 3)
                setYResolution = String.format("\033*b%dV", byteArray[i].length);
            else
                setYResolution = String.format("\033*b%dW", byteArray[i].length);

            if (++layer > 3)
                layer = 1;

            writeString(setYResolution);

            try {
                output.write(byteArray[i]);
            } catch (IOException e) {
                e.printStackTrace();
                // Unlike the flush in open, a failed write aborts the image with code 4.
                throw new BluetoothException(
                        "Error during writing bytes", 4);
            }
        }
    }

    /**
     * Eject the current page.
     */
    @Override
    public final void close() throws BluetoothException
    {
        if (output == null)
            throw new BluetoothException(
                    "Output Stream is null", 4);

        // The form feed is not flushed here; open flushes the stream.
        writeString("\f");
    }

    /**
     * Bytes use the platform default charset, and the escape sequences are plain ASCII; an
     * IOException becomes code 4.
     */
    public final void writeString(String string) throws BluetoothException
    {
        try {
            output.write(string.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new BluetoothException(
                    "Error during writing bytes", 4);
        }
    }

    /**
     * Native encoder used by printBitmap, given the pixel array together with its row count and
     * row length.
     */
    private static native byte[][] coloredTIFFEncoding(int[] pixels, int height, int width);
}
