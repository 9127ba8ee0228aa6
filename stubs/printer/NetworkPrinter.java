/*
 * Stand-in for a network printer (a device that can't be had here): it listens on 127.0.0.1, keeps every byte it
 * receives, and answers each ZPL host status request (~HS) with the printer's status block built from its own
 * state: three strings of STX, fields, ETX, CR, LF, the second field of the first string being the paper-out flag.
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class NetworkPrinter implements Closeable {
    private static final byte[] STATUS_REQUEST = "~HS".getBytes(StandardCharsets.US_ASCII);

    public volatile boolean paperOut;

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Semaphore jobsEnded = new Semaphore(0);

    public NetworkPrinter() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "network printer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The bytes received over every connection so far, once the current one has been closed by the sender. */
    public byte[] awaitJob() throws InterruptedException {
        if (!jobsEnded.tryAcquire(10, TimeUnit.SECONDS))
            throw new IllegalStateException("the job was not ended");
        synchronized (received) {
            return received.toByteArray();
        }
    }

    private byte[] status() {
        String first = "030," + (paperOut ? 1 : 0) + ",0,1245,000,0,0,0,000,0,0,0";
        String second = "000,0,0,0,1,2,6,0,00000000,1,000";
        String third = "1234,0";
        StringBuilder block = new StringBuilder();
        for (String line : new String[] {first, second, third})
            block.append('\u0002').append(line).append('\u0003').append("\r\n");
        return block.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void serve() {
        try {
            while (true) {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    int matched = 0;
                    for (int b = in.read(); b != -1; b = in.read()) {
                        synchronized (received) {
                            received.write(b);
                        }
                        matched = b == STATUS_REQUEST[matched] ? matched + 1 : b == STATUS_REQUEST[0] ? 1 : 0;
                        if (matched == STATUS_REQUEST.length) {
                            out.write(status());
                            out.flush();
                            matched = 0;
                        }
                    }
                } finally {
                    jobsEnded.release();
                }
            }
        } catch (IOException closed) {
            // the printer was switched off
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
