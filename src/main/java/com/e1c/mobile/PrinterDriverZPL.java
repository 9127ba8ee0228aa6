/*
 * Prints bitmaps on a ZPL label printer by downloading each one as a hex-encoded GRF image and
 * later recalling them together as one label. transferData takes the streams, starts an empty
 * image list and checks the printer status. printBitmap downloads an image and records its name
 * and height, and close prints the recorded images stacked vertically and deletes them. open
 * prints anything pending, checks status again and flushes. Status checks send ~HS and wait on a
 * shared lock for a reader thread to fill response.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrinterProtocol
{
    public OutputStream output;
    public InputStream input;
    /**
     * Raw reply to the last ~HS request; checkStatus clears it before each request.
     */
    public byte[] response;
    /**
     * Images downloaded since the last print, as file name and height in dots; created by
     * transferData, which also sets output, so the methods below rely on it having run.
     */
    public ArrayList<Pair<String, Integer>> labels;
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Static, so status checks from all driver instances share one monitor.
     */
    public static final Object LOCK = new Object();

    /**
     * Print the stored images, delete them from the printer,
     * check the printer status and flush the stream.
     */
    @Override
    public final void open() throws BluetoothException
    {
        if (output == null)
            throw new BluetoothException(
                    "Output Stream is null", 4);

        // Pending images are printed and deleted before the status query.
        close();
        flushLabels();

        checkStatus();

        try
        {
            output.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Set the streams and check the printer status.
     */
    @Override
    public final void transferData(int paperSize, OutputStream output, InputStream input)
            throws BluetoothException
    {
        this.output = output;
        this.input = input;

        if (this.output == null)
            throw new BluetoothException(
                    "Output Stream is null", 4);

        // A new job starts with no images, so names restart at IMAGE1.GRF.
        labels = new ArrayList<>();

        // Check if device ready for accepting data.
        checkStatus();
    }

    /**
     * Download bitmap to the printer as a GRF image.
     */
    @Override
    public final void printBitmap(Bitmap image) throws BluetoothException
    {
        if (output == null)
            throw new BluetoothException(
                    "Output Stream is null", 4);

        int height = image.getHeight(), width = image.getWidth();

        int[] pixels = new int[height * width];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] byteArray = encodeBitmapToGRF(pixels, height, width);
        // Integer division: for example, 200 bytes for 50 rows gives 4 bytes per row, and ~DG
        // needs both the total and the row width.
        int bytesPerRow = byteArray.length / height;

        char[] hexChars = new char[byteArray.length * 2];
        // Each byte becomes two uppercase hex digits, high nibble first, so 0xA5 becomes A5.
        for (int i = 0; i < byteArray.length; ++i)
        {
            int v = byteArray[i] & 0xFF;
            hexChars[i*2] = HEX_DIGITS[v >>> 4];
            hexChars[i*2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        String hexString = new String(hexChars);

        // Names are numbered from the list size, so the third image of a page is IMAGE3.GRF; the
        // list is only cleared after printing.
        final String imageName = "IMAGE"+String.valueOf(labels.size()+1)+".GRF";
        labels.add(new Pair<>(imageName, height));

        // Example: ~DGRIMAGE1.GRF,200,4, then 400 hex characters and a newline; the R prefix
        // matches the one used by ^XG and ^ID later.
        writeString(String.format(
                "~DG%s%s,%d,%d,%s\n",
                "R", imageName, byteArray.length, bytesPerRow, hexString));
    }

    /**
     * Print the downloaded images as one label and delete them.
     */
    @Override
    public final void close() throws BluetoothException
    {
        // The label length is the sum of the image heights, so heights 100 and 50 give ^LL150.
        int totalHeight = 0;
        for (Pair<String, Integer> label : labels)
            totalHeight += label.second;

        // A first format sets continuous media, the length and the home position and saves them,
        // before the format that actually prints.
        writeString(
                "^XA" + // Start format.
                "^MNN" + // Continuous paper.
                        String.format("^LL%d", totalHeight) + // Label length.
                        String.format("^LH%d,%d", 0, 0) + // Label home.
                        "^JUS" + // Save configuration.
                        "^XZ");

        writeString("^XA");
        writeString("^POI");

        // Images are stacked top to bottom: with heights 100 and 50 the fields start at y 0 and y
        // 100, each recalled at scale 1,1.
        int y = 0;
        for (Pair<String, Integer> label : labels)
        {
            writeString(String.format("^FO%d,%d", 0, y));
            writeString(String.format("^XG%s%s,%d,%d", "R", label.first, 1, 1));
            writeString("^FS");

            y += label.second;
        }

        writeString("^XZ");

        // Printed images are deleted and the list is cleared, so the next page starts again at
        // IMAGE1.GRF.
        flushLabels();
    }

    public final void writeString(String string) throws BluetoothException
    {
        try
        {
            output.write(string.getBytes());
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new BluetoothException(
                    "Error during writing bytes", 4);
        }
    }

    /**
     * Sends ~HS and blocks until the reader thread wakes it; throws code 4 if no reply was stored
     * and code 5 for the flags checked below.
     */
    public final void checkStatus() throws BluetoothException
    {
        writeString("~HS");

        // The reader thread stores the reply and wakes this thread; it is started while LOCK is
        // held, so its notify cannot come before the wait
        response = null;

        synchronized (LOCK)
        {
            new PrinterResponseReader(this).start();
            try
            {
                LOCK.wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        String responseString;

        try {
            // A response left null when the thread is woken makes this throw NullPointerException,
            // which is reported as code 4.
            responseString = new String(response, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            throw new BluetoothException(
                    "Error during reading bytes", 4);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            throw new BluetoothException(
                    "Error during reading bytes", 4);
        }

        // Status flags in the ~HS reply
        if (Character.getNumericValue(responseString.charAt(5)) == 1
                || Character.getNumericValue(responseString.charAt(45)) == 1)
        {
            // A digit equal to 1 in either flag position gives code 5; a reply shorter than 46
            // characters throws StringIndexOutOfBoundsException, which is not caught here.
            throw new BluetoothException(
                    "Out of paper", 5);
        }
    }

    /**
     * Deletes every downloaded image within one format, for example ^IDR:RIMAGE1.GRF followed by
     * ^FS, then empties the list; with no images nothing is sent.
     */
    public final void flushLabels() throws BluetoothException
    {
        if (labels.size() == 0)
            return;

        writeString("^XA");

        for (Pair<String, Integer> label : labels)
        {
            String labelString = "R" + label.first;

            writeString(String.format("^IDR:%s", labelString));
            writeString("^FS");
        }

        writeString("^XZ");

        labels.clear();
    }

    private static native byte[] encodeBitmapToGRF(int[] pixels, int height, int width);
}
