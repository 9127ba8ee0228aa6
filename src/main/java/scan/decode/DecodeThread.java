/*
 * Runs a Looper on its own thread so that DecodeHandler's messages are handled away from the
 * caller. run builds the hints: the requested type codes and the viewfinder as point callback. It
 * then creates the handler and opens the latch. Callers must await handlerInitLatch before reading
 * handler.
 */
package scan.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.ViewfinderView;

import java.util.EnumMap;
import java.util.concurrent.CountDownLatch;

import scan.handler.DecodeHandler;

/**
 * The thread that decodes preview frames: its DecodeHandler is published in handler, and handlerInitLatch opens
 * once it is.
 */
public final class DecodeThread extends Thread {
    public final CaptureActivity activity;
    public final ViewfinderView viewfinder;
    public final int[] formats;
    public final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    public Handler handler;

    public DecodeThread(CaptureActivity activity, ViewfinderView viewfinder, int[] formats) {
        super("decode");
        this.activity = activity;
        this.viewfinder = viewfinder;
        this.formats = formats;
    }

    @Override
    public void run() {
        // Must precede creating the Handler, which needs this thread's Looper.
        Looper.prepare();
        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.BARCODE_TYPE, formats);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, viewfinder);
        handler = new DecodeHandler(activity, hints);
        // Counted down only after handler is assigned, so a thread that awaited the latch sees it
        // set.
        handlerInitLatch.countDown();
        // Blocks, handling messages until this Looper is quit.
        Looper.loop();
    }
}
