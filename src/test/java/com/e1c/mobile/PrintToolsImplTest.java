/*
 * Drives PrintToolsImpl through whole print jobs and checks the bytes a printer receives. A local
 * NetworkPrinter takes the TCP jobs in both PCL3 and ZPL, and the Bluetooth cases use
 * Robolectric's shadow adapter and socket. The helpers page, printed, unpackBits and rasterRows
 * build a known picture and read PCL3 raster output back into pixels. Each pixel can then be
 * compared with what an on/off colour palette should make of it. A job runs connectToPrinter,
 * startPrinting, any images and newPage, then endPrinting, and the teardown clears the static link
 * and app state these calls leave behind.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import printer.NetworkPrinter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PrintToolsImplTest {
    /**
     * The opening bytes of a PCL3 job on A4 paper, compared verbatim; the first test shows that
     * the letter-size opening differs in one command only.
     */
    private static final String PCL3_START = "\033%-12345X\033E\033&l26A\033&l0E\033&l0L\033*t300R\033*r3U\033*r0F\033*r1A\033*b2M";
    /**
     * The closing bytes of a PCL3 job; rasterRows expects them right after the page's form feed.
     */
    private static final String PCL3_END = "\033*rC\033%-12345X\033E";

    private App app;
    private NetworkPrinter printer;

    @Before
    public void startTheApp() throws Exception {
        // The app is running for the broadcast and Bluetooth parts, and the printer listens on the
        // local port the tests pass to connectToPrinter.
        app = AppTest.start();
        printer = new NetworkPrinter();
        // Cleared after start-up so the journal holds only calls the test itself causes.
        Journal.clear();
    }

    @After
    public void endTheProcess() throws Exception {
        // These fields are static and outlive the test, so without this the next test would find
        // the previous link, activity and ready flag still set.
        printer.close();
        BluetoothDiscovery.lastConnection = null;
        App.sActivity = null;
        Starter.ready = false;
    }

    /** A page of two rows: the eight RGB palette colours, a transparent and a grey pixel, then a black row. */
    private static Bitmap page() {
        // Ten columns: the eight colours whose components are all 0 or 255, then alpha 0 and a mid
        // grey, which exercise the alpha and component thresholds in printed.
        int[] colours = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
                Color.WHITE, Color.TRANSPARENT, 0xFF909090};
        Bitmap page = Bitmap.createBitmap(colours.length, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < colours.length; x++) {
            page.setPixel(x, 0, colours[x]);
            page.setPixel(x, 1, Color.BLACK);
        }
        return page;
    }

    /** The page as the PCL3 RGB palette prints it: each component on or off. */
    private static int printed(int argb) {
        // A pixel less than half opaque prints as blank paper; Color.TRANSPARENT has alpha 0, so
        // it comes out white.
        if (Color.alpha(argb) < 128)
            return Color.WHITE;
        // Each component is on from 128 up: the grey 0xFF909090 has components of 144, so all
        // three are on and it prints white.
        return Color.rgb(Color.red(argb) >= 128 ? 255 : 0, Color.green(argb) >= 128 ? 255 : 0, Color.blue(argb) >= 128 ? 255 : 0);
    }

    /**
     * Undoes PackBits, the run-length scheme the raster planes arrive in.
     */
    private static byte[] unpackBits(byte[] packed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packed.length; ) {
            int n = packed[i++];
            // A header n from 0 to 127 copies the next n + 1 bytes as they are.
            if (n >= 0) {
                out.write(packed, i, n + 1);
                i += n + 1;
            } else if (n != -128) {
                for (int k = 0; k < 1 - n; k++)
                    out.write(packed[i]);
                i++;
            }
        }
        return out.toByteArray();
    }

    /** Reads the raster rows of one PCL3 page back into pixels, checking each plane's framing. */
    private static int[][] rasterRows(String job, int start, int rows, int width) {
        int[][] pixels = new int[rows][width];
        int at = start;
        // Each row brings three planes in turn, read below as red, green and blue.
        for (int y = 0; y < rows; y++) {
            byte[][] planes = new byte[3][];
            for (int plane = 0; plane < 3; plane++) {
                assertTrue(job.startsWith("\033*b", at));
                // Only digits lie between the ESC * b prefix and the letter that ends the length:
                // V after the first two planes, W after the third.
                int end = job.indexOf(plane < 2 ? 'V' : 'W', at);
                int length = Integer.parseInt(job.substring(at + 3, end));
                // ISO-8859-1 maps each char back to a single byte, so the compressed data survives
                // the trip through String.
                byte[] packed = job.substring(end + 1, end + 1 + length).getBytes(StandardCharsets.ISO_8859_1);
                planes[plane] = unpackBits(packed);
                // A plane holds one bit per pixel, rounded up to whole bytes: 10 pixels need 2
                // bytes.
                assertEquals((width + 7) / 8, planes[plane].length);
                at = end + 1 + length;
            }
            for (int x = 0; x < width; x++) {
                // Bits run from the top bit down: x = 9 lies in byte 1 under mask 0x80 >> 1 =
                // 0x40.
                int bit = 0x80 >> (x % 8);
                pixels[y][x] = Color.rgb((planes[0][x / 8] & bit) != 0 ? 255 : 0, (planes[1][x / 8] & bit) != 0 ? 255 : 0,
                        (planes[2][x / 8] & bit) != 0 ? 255 : 0);
            }
        }
        // After the last row the page must end with a form feed and the closing sequence, with
        // nothing else left over.
        assertEquals("\f" + PCL3_END, job.substring(at));
        return pixels;
    }

    @Test
    public void aPcl3JobReachesThePrinterAsRasterRowsOfThePage() throws Exception {
        Bitmap page = page();
        // With A4 paper and a last argument of 0 the output is PCL3.
        assertTrue(PrintToolsImpl.connectToPrinter("", "127.0.0.1", printer.port(), 1, PaperSize.A4.code, 0));
        assertEquals(0, PrintToolsImpl.startPrinting());
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(page));
        assertEquals(0, PrintToolsImpl.newPage());
        assertEquals(0, PrintToolsImpl.endPrinting());

        // ISO-8859-1 keeps one char per received byte, which rasterRows relies on for its offsets.
        String job = new String(printer.awaitJob(), StandardCharsets.ISO_8859_1);
        assertTrue(job.startsWith(PCL3_START));
        int[][] rows = rasterRows(job, PCL3_START.length(), 2, page.getWidth());
        // Every pixel of both rows must match its palette rendering, the black row included.
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < page.getWidth(); x++)
                assertEquals("pixel " + x + "," + y, printed(page.getPixel(x, y)), rows[y][x]);

        // The link that ended with the job is not taken for an open one: the next job opens a new one.
        assertTrue(PrintToolsImpl.connectToPrinter("", "127.0.0.1", printer.port(), 1, PaperSize.LETTER.code, 0));
        // An empty job, with no image and no newPage.
        assertEquals(0, PrintToolsImpl.startPrinting());
        assertEquals(0, PrintToolsImpl.endPrinting());
        // The second read still begins with the first job's bytes, so they are cut off by length,
        // leaving the second job alone.
        String second = new String(printer.awaitJob(), StandardCharsets.ISO_8859_1).substring(job.length());
        // On letter paper the opening differs in one paper-size command, and with no page nothing
        // lies between opening and closing, not even a form feed.
        assertEquals(PCL3_START.replace("&l26A", "&l2A") + PCL3_END, second);
    }

    @Test
    public void aZplJobStoresTheImagesPrintsThemAsOneLabelAndDeletesThem() throws Exception {
        Bitmap first = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.WHITE);
        // Black at the top-left, and on the second row the last pixel: bytes 80 00 and 00 40 of a
        // graphic 10 pixels wide, 2 bytes a row.
        first.setPixel(0, 0, Color.BLACK);
        first.setPixel(9, 1, Color.BLACK);
        Bitmap second = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        // Ten black pixels fill one byte and the top two bits of the next: FF C0.
        second.eraseColor(Color.BLACK);

        // A last argument of 1 makes the job ZPL, with no paper size given.
        assertTrue(PrintToolsImpl.connectToPrinter("", "127.0.0.1", printer.port(), 1, 0, 1));
        assertEquals(0, PrintToolsImpl.startPrinting());
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(first));
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(second));
        assertEquals(0, PrintToolsImpl.newPage());
        assertEquals(0, PrintToolsImpl.endPrinting());

        // Each image is stored as its own graphic, given its total bytes and bytes a row (4,2 and
        // 2,2). Both print on one label 3 dots long, the second at y = 2 under the first, and are
        // then deleted. An empty label follows, and ~HS both opens and closes the job.
        assertEquals("~HS"
                + "~DGRIMAGE1.GRF,4,2,80000040\n"
                + "~DGRIMAGE2.GRF,2,2,FFC0\n"
                + "^XA^MNN^LL3^LH0,0^JUS^XZ^XA^POI^FO0,0^XGRIMAGE1.GRF,1,1^FS^FO0,2^XGRIMAGE2.GRF,1,1^FS^XZ"
                + "^XA^IDR:RIMAGE1.GRF^FS^IDR:RIMAGE2.GRF^FS^XZ"
                + "^XA^MNN^LL0^LH0,0^JUS^XZ^XA^POI^XZ"
                + "~HS", new String(printer.awaitJob(), StandardCharsets.US_ASCII));
    }

    @Test
    public void aZplPrinterOutOfPaperGivesItsErrorCode() throws Exception {
        assertTrue(PrintToolsImpl.connectToPrinter("", "127.0.0.1", printer.port(), 1, 0, 1));
        assertEquals(0, PrintToolsImpl.startPrinting());
        // Set only after startPrinting has succeeded; from then on endPrinting and a new
        // startPrinting both give 5.
        printer.paperOut = true;
        assertEquals(5, PrintToolsImpl.endPrinting());
        assertEquals(5, PrintToolsImpl.startPrinting());
        // Disconnecting still succeeds, while a last argument of 7 makes the connection fail.
        assertEquals(0, PrintToolsImpl.disconnectLastConnection());
        assertFalse(PrintToolsImpl.connectToPrinter("", "127.0.0.1", printer.port(), 1, 0, 7));
    }

    @Test
    public void aBluetoothSearchReportsThePrintersFoundAndItsEnd() {
        BluetoothAdapter adapter = BluetoothConnection.adapter;
        shadowOf(adapter).setEnabled(true);
        // The first search starts and gives 0; a second one while it runs gives 2.
        assertEquals(0, PrintToolsImpl.startSearchingPrinters(5000));
        assertEquals(2, PrintToolsImpl.startSearchingPrinters(5000));

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Label printer");
        // One printer found, then the end of the search; the repeated end broadcast must not
        // report a second end, as the journal check shows.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Broadcast receivers run on the main looper, so it is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly these two calls in this order: the found printer by name and address, then a
        // single end of search.
        assertEquals(List.of("BluetoothDiscovery.NativeOnPrinterFound(Label printer, 00:11:22:33:44:55)",
                "BluetoothDiscovery.NativeOnPrinterSearchFinished()"),
                Journal.calls().stream().filter(call -> call.startsWith("BluetoothDiscovery.")).collect(Collectors.toList()));
        assertFalse(BluetoothConnection.discoveryRunning);
    }

    /** An adapter whose searches the system refuses for want of a permission. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * Every attempt to start a search throws a SecurityException.
         */
        @Implementation
        protected boolean startDiscovery() {
            throw new SecurityException("Need BLUETOOTH_SCAN permission");
        }
    }

    @Test
    @Config(shadows = RefusingBluetoothAdapter.class)
    public void aRefusedBluetoothSearchIsNotLeftRunning() {
        // The adapter field is static, so it is swapped for one governed by the refusing shadow
        // and restored in the finally block.
        BluetoothAdapter usual = BluetoothConnection.adapter;
        BluetoothConnection.adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            shadowOf(BluetoothConnection.adapter).setEnabled(true);
            // The refusal gives 1, and the second call gives 1 again rather than 2, because no
            // search was left marked as running.
            assertEquals(1, PrintToolsImpl.startSearchingPrinters(5000));
            assertEquals(1, PrintToolsImpl.startSearchingPrinters(5000));
            assertFalse(BluetoothConnection.discoveryRunning);
        } finally {
            BluetoothConnection.adapter = usual;
        }
    }

    @Test
    public void aBluetoothLinkCarriesAJob() throws Exception {
        shadowOf(BluetoothConnection.adapter).setEnabled(true);
        // With this address the link is a BluetoothConnection, kept in
        // BluetoothDiscovery.lastConnection.
        assertTrue(PrintToolsImpl.connectToPrinter("", "00:11:22:33:44:66", 0, 0, PaperSize.A4.code, 0));
        BluetoothConnection link = (BluetoothConnection) BluetoothDiscovery.lastConnection;
        // Connecting again to the same address keeps the same link rather than opening a second
        // one.
        assertTrue(PrintToolsImpl.connectToPrinter("", "00:11:22:33:44:66", 0, 0, PaperSize.A4.code, 0));
        assertEquals(link, BluetoothDiscovery.lastConnection);
        // The shadow socket collects what is written, and the test reads it back as the job.
        InputStream sink = shadowOf(link.socket).getOutputStreamSink();

        assertEquals(0, PrintToolsImpl.startPrinting());
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(page()));
        assertEquals(0, PrintToolsImpl.newPage());
        assertEquals(0, PrintToolsImpl.endPrinting());

        // The whole job is already available once endPrinting has returned.
        byte[] sent = new byte[sink.available()];
        assertEquals(sent.length, sink.read(sent));
        String job = new String(sent, StandardCharsets.ISO_8859_1);
        assertTrue(job.startsWith(PCL3_START));
        // Only the black second row is checked, at its first and last pixel, while rasterRows also
        // checks the framing of the whole page.
        assertArrayEquals(new int[] {Color.BLACK, Color.BLACK}, new int[] {
                rasterRows(job, PCL3_START.length(), 2, 10)[1][0], rasterRows(job, PCL3_START.length(), 2, 10)[1][9]});
    }
}
