/*
 * Decodes camera preview frames on a dedicated looper thread, one frame per message. Each frame
 * message carries a PreviewFrame whose crop rectangle becomes a LuminanceSource. The main reader
 * tries that source first. When the constructor built an alternate reader, it then gets a plain
 * pass, a pass on a RotatedSource and three threshold retries. The outcome goes to
 * activity.resultHandler, either as a success message with the result and a half-size grey
 * thumbnail or as a failure message, and the thread then sleeps so frames are spaced about 300 ms
 * apart.
 */
package scan.handler;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.client.android.CaptureActivity;

import java.util.EnumMap;

import scan.decode.Binarizer;
import scan.decode.DecodeHintType;
import scan.decode.DecodeReader;
import scan.decode.LuminanceSource;
import scan.decode.NotFoundException;
import scan.decode.PreviewFrame;
import scan.decode.ReaderException;
import scan.decode.RotatedSource;

/**
 * Runs on the decode thread. It decodes one preview frame per message, reports success or failure
 * to activity.resultHandler, and paces itself to at most about one frame per 300 ms.
 */
public final class DecodeHandler extends Handler {
    public final CaptureActivity activity;
    /**
     * Null unless the barcode-type hint contains 15; in that case it decodes only type 30 and is
     * given the same result point callback hint value as the main reader.
     */
    public DecodeReader alternateReader;
    public final DecodeReader reader;
    /**
     * Cleared by the quit message; after that every message, including frames already queued, is
     * ignored.
     */
    public boolean running;

    public DecodeHandler(CaptureActivity activity,
                         EnumMap hints) {
        this.running = true;
        this.reader = new DecodeReader(10);
        this.reader.setHints(hints);
        this.activity = activity;
        DecodeHintType decodeHintType = DecodeHintType.BARCODE_TYPE;

        // Precondition: hints must map BARCODE_TYPE to an int[], because the array is read and
        // cast without a null check.
        for (int i : (int[]) hints.get(decodeHintType)) {
            // If 15 appears twice, the second match replaces the alternate reader with an
            // identical new one.
            if (i == 15) {
                EnumMap alternateHints = new EnumMap(DecodeHintType.class);
                alternateHints.put(decodeHintType, new int[]{30});
                DecodeHintType callbackHintType = DecodeHintType.NEED_RESULT_POINT_CALLBACK;
                alternateHints.put(callbackHintType, hints.get(callbackHintType));
                this.alternateReader = new DecodeReader(10);
                this.alternateReader.setHints(alternateHints);
            }
        }
    }

    @Override
    public final void handleMessage(Message message) {
        if (this.running) {
            if (message.what == 2131230806) {
                // Start time for the pacing sleep at the end of this frame.
                long currentTimeMillis = System.currentTimeMillis();
                PreviewFrame previewFrame = (PreviewFrame) message.obj;
                previewFrame.validate();
                byte[] data = previewFrame.data;
                previewFrame.validate();
                int width = previewFrame.width;
                previewFrame.validate();
                int height = previewFrame.height;
                Rect frame;
                Object rawResult;
                LuminanceSource luminanceSource;
                // A frame or crop of zero or negative size skips decoding and is reported as a
                // failure. luminanceSource stays null here, and it is only read when rawResult is
                // non-null.
                if (width > 0 && height > 0 && (frame = previewFrame.frame).width() > 0 && frame.height() > 0) {
                    luminanceSource = new LuminanceSource(data, width, height, frame.left, frame.top, frame.width(), frame.height());
                    rawResult = null;
                    // Any ReaderException from the main reader leaves rawResult null, so decoding
                    // falls through to the alternate reader.
                    try {
                        Binarizer binarizer = new Binarizer(luminanceSource);
                        DecodeReader binaryBitmap = new DecodeReader(11, binarizer);
                        // First pass uses threshold 1.0 with zero bias. changed and content = null
                        // are set together whenever the binarizer settings change, before each
                        // decode.
                        binarizer.threshold = 1.0F;
                        binarizer.bias = 0.0F;
                        binarizer.changed = true;
                        binaryBitmap.content = null;
                        if (this.reader.content == null) {
                            this.reader.setHints(null);
                        }
                        rawResult = this.reader.decode(binaryBitmap);
                    } catch (ReaderException e) {
                    }
                    // The alternate reader runs only when the main reader found nothing.
                    if (rawResult == null) {
                        DecodeReader alternate = this.alternateReader;
                        if (alternate != null) {
                            try {
                                Binarizer binarizer = new Binarizer(luminanceSource);
                                DecodeReader binaryBitmap = new DecodeReader(11, binarizer);
                                try {
                                    binarizer.threshold = 1.0F;
                                    binarizer.bias = 0.0F;
                                    binarizer.changed = true;
                                    binaryBitmap.content = null;
                                    if (alternate.content == null) {
                                        alternate.setHints(null);
                                    }
                                    rawResult = alternate.decode(binaryBitmap);
                                } catch (NotFoundException e) {
                                    // Rethrowing as ReaderException lets the outer catch treat
                                    // both exceptions alike, leaving rawResult null so the
                                    // transformed-source pass runs next.
                                    throw ReaderException.getInstance();
                                }
                            } catch (ReaderException e) {
                            }
                            if (rawResult == null) {
                                // Retry on the transformed source, then with lower thresholds
                                try {
                                    Binarizer binarizer = new Binarizer(new RotatedSource(luminanceSource));
                                    DecodeReader binaryBitmap = new DecodeReader(11, binarizer);
                                    Object decoded;
                                    try {
                                        if (alternate.content == null) {
                                            alternate.setHints(null);
                                        }
                                        decoded = alternate.decode(binaryBitmap);
                                    } catch (NotFoundException e) {
                                        // Thresholds are tried in ascending order, and the loop
                                        // stops at the first one that decodes: failing at 0.45 and
                                        // succeeding at 0.55 means 0.65 is never tried. After all
                                        // three fail, the thrown ReaderException is swallowed and
                                        // rawResult stays null.
                                        float[] thresholds = new float[]{0.45F, 0.55F, 0.65F};
                                        int i = 0;
                                        while (true) {
                                            if (i >= 3) {
                                                throw ReaderException.getInstance();
                                            }
                                            float threshold = thresholds[i];
                                            try {
                                                binarizer.threshold = threshold;
                                                binarizer.bias = 0.0F;
                                                binarizer.changed = true;
                                                binaryBitmap.content = null;
                                                if (alternate.content == null) {
                                                    alternate.setHints(null);
                                                }
                                                decoded = alternate.decode(binaryBitmap);
                                                break;
                                            } catch (NotFoundException e1) {
                                                i++;
                                            }
                                        }
                                    }
                                    rawResult = decoded;
                                } catch (ReaderException e) {
                                }
                            }
                            // The alternate reader is reset only on frames where it ran, while the
                            // main reader below is reset on every frame with a valid size.
                            alternate.reset();
                        }
                    }
                    this.reader.reset();
                } else {
                    luminanceSource = null;
                    rawResult = null;
                }
                // With no resultHandler the outcome is dropped, but the frame is still paced
                // below.
                ResultHandler resultHandler = this.activity.resultHandler;
                if (resultHandler != null) {
                    Message resultMessage;
                    if (rawResult != null) {
                        resultMessage = Message.obtain(resultHandler, 2131230808, rawResult);
                        Bundle bundle = new Bundle();
                        // Half-size grayscale thumbnail of the decoded area
                        int thumbnailWidth = luminanceSource.width / 2;
                        int thumbnailHeight = luminanceSource.height / 2;
                        int[] pixels = new int[(thumbnailWidth * thumbnailHeight)];
                        int top = luminanceSource.top;
                        int dataWidth = luminanceSource.dataWidth;
                        // Reading starts at the crop's top-left corner in the full preview buffer.
                        // Every second byte of every second row is taken, so a 400x300 crop gives
                        // a 200x150 thumbnail.
                        int inputOffset = (top * dataWidth) + luminanceSource.left;
                        for (int y = 0; y < thumbnailHeight; y++) {
                            int outputOffset = y * thumbnailWidth;
                            for (int x = 0; x < thumbnailWidth; x++) {
                                // Multiplying by 65793 copies the luminance byte into the red,
                                // green and blue bytes, and the OR sets full alpha, so 0x80
                                // becomes 0xFF808080.
                                pixels[outputOffset + x] = ((luminanceSource.yuvData[(x * 2) + inputOffset] & 255) * 65793) | -16777216;
                            }
                            inputOffset += dataWidth * 2;
                        }
                        bundle.putIntArray("barcode_thumbnail", pixels);
                        int sourceWidth = luminanceSource.width;
                        bundle.putInt("barcode_thumbnail_width", sourceWidth / 2);
                        bundle.putInt("barcode_thumbnail_height", thumbnailHeight);
                        // Source width is sent so the receiver can divide thumbnail width by it to
                        // get a scale factor for result points.
                        bundle.putInt("barcode_source_width", sourceWidth);
                        resultMessage.setData(bundle);
                    } else {
                        resultMessage = Message.obtain(resultHandler, 2131230807);
                    }
                    resultMessage.sendToTarget();
                }
                // Time left in a 300 ms budget: a frame that took 120 ms sleeps 180 ms, and one
                // that took more than 280 ms doesn't sleep. While it sleeps this thread is
                // blocked, so a quit message waits until the sleep ends.
                currentTimeMillis = 300 - (System.currentTimeMillis() - currentTimeMillis);
                if (currentTimeMillis >= 20) {
                    try {
                        Thread.sleep(currentTimeMillis);
                    } catch (InterruptedException e) {
                    }
                }
            } else if (message.what == 2131230859) {
                // Set before quitting so that messages already in the queue are dropped.
                this.running = false;
                Looper.myLooper().quit();
            }
        }
    }
}
