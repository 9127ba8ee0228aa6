/*
 * Runs the scan loop on the activity side: it asks the camera manager to send preview frames to
 * the decode thread's handler and reacts to that thread's success and failure messages. state is
 * set to 2 after an accepted result and to 1 whenever a frame is requested by restart or failure,
 * and a restart message acts only in state 2. Reads whose BarcodeFormats ordinal is 2 or 8 are
 * stored in a three-slot history and accepted only after a vote. An accepted result is broadcast
 * inside the app's package, shown on an animated thumbnail, and schedules a restart two seconds
 * later.
 */
package scan.handler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.oldcamera.CameraManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.widget.BeepManager;

import scan.decode.BarcodeFormats;
import scan.decode.DecodeThread;
import scan.decode.ResultAnimationListener;
import scan.decode.ResultEntry;
import scan.decode.ResultPoint;
import scan.decode.ScanResult;

public final class ResultHandler extends Handler {
    /**
     * Started in the constructor. Its handler exists only after handlerInitLatch counts down,
     * which is why every frame request waits on the latch first.
     */
    public final DecodeThread decodeThread;
    public final CaptureActivity activity;
    public final CameraManager cameraManager;
    /**
     * Ring buffer of the three latest reads, written at resultIndex.
     */
    public final ResultEntry[] recentResults = new ResultEntry[3];
    public int resultIndex;
    /**
     * Number of reads of the voted formats so far; reset by any accepted result or failed frame.
     */
    public int sameResultCount;
    public int state;

    public ResultHandler(CaptureActivity activity,
                  CameraManager cameraManager, int[] formats) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, activity.viewfinderView, formats);
        decodeThread.start();
        // Starting in state 2 lets the first restart message begin scanning.
        state = 2;
        // Slots are filled with placeholder entries of format 3, so the vote never meets a null
        // entry.
        for (int i = 0; i < 3; i++) {
            ResultEntry resultEntry = new ResultEntry();
            resultEntry.text = "";
            resultEntry.format = 3;
            recentResults[i] = resultEntry;
        }
        this.cameraManager = cameraManager;
        cameraManager.resultHandler = this;
    }

    /**
     * Returns the key with the highest count, and a count must be above zero, so an empty map
     * gives null. Counts {A:2, B:1} give A. The strict comparison keeps whichever tied key comes
     * first in HashMap iteration, which has no fixed order.
     */
    public static ResultEntry mostFrequent(HashMap map) {
        ResultEntry resultEntry = null;
        int i = 0;
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (((Integer) entry.getValue()).intValue() > i) {
                resultEntry = (ResultEntry) entry.getKey();
                i = ((Integer) entry.getValue()).intValue();
            }
        }
        if (i > 0) {
            return resultEntry;
        }
        return null;
    }

    @Override
    public final void handleMessage(Message message) {
        ScanResult scanResult;
        if (message.what == 2131230862) {
            Log.d("b", "Got restart preview message");
            // Ignored unless state is 2, so a restart while a frame is pending doesn't request a
            // second one.
            if (state == 2) {
                state = 1;
                try {
                    // Waits until the decode thread's handler exists; an interrupt just lets it go
                    // on.
                    decodeThread.handlerInitLatch.await();
                } catch (InterruptedException e) {
                }
                cameraManager.requestPreviewFrame(decodeThread.handler);
                activity.viewfinderView.invalidate();
            }
        } else if (message.what == 2131230808) {
            scanResult = (ScanResult) message.obj;
            String formatName;
            // The name is used only in the log line below.
            switch (scanResult.format) {
                case 1:
                    formatName = "AZTEC";
                    break;
                case 2:
                    formatName = "CODABAR";
                    break;
                case 3:
                    formatName = "CODE_39";
                    break;
                case 4:
                    formatName = "CODE_93";
                    break;
                case 5:
                    formatName = "CODE_128";
                    break;
                case 6:
                    formatName = "DATA_MATRIX";
                    break;
                case 7:
                    formatName = "EAN_8";
                    break;
                case 8:
                    formatName = "EAN_13";
                    break;
                case 9:
                    formatName = "ITF";
                    break;
                case 10:
                    formatName = "MAXICODE";
                    break;
                case 11:
                    formatName = "PDF_417";
                    break;
                case 12:
                    formatName = "QR_CODE";
                    break;
                case 13:
                    formatName = "RSS_14";
                    break;
                case 14:
                    formatName = "RSS_EXPANDED";
                    break;
                case 15:
                    formatName = "UPC_A";
                    break;
                case 16:
                    formatName = "UPC_E";
                    break;
                case 17:
                    formatName = "UPC_EAN_EXTENSION";
                    break;
                default:
                    formatName = "null";
                    break;
            }
            Log.d("b", "Got result. " + formatName + " #" + sameResultCount + ": " + scanResult.text);
            ResultEntry resultEntry = recentResults[resultIndex];
            resultEntry.text = scanResult.text;
            resultEntry.format = scanResult.format;
            // Writes wrap around after slot 2 back to slot 0, so the buffer always holds the three
            // latest reads of any format.
            resultIndex = (resultIndex + 1) % 3;
            int ordinal = BarcodeFormats.ordinal(scanResult.format);
            // These formats are only accepted once three reads have been collected
            if (ordinal == 2 || ordinal == 8) {
                // Only these formats raise the count; any other format is accepted at once.
                int i = sameResultCount + 1;
                sameResultCount = i;
                if (i >= 3) {
                    // The first vote counts only entries of other formats, so a history of [X, Q,
                    // Q] with X of another format picks X with one vote. HashMap merges entries
                    // only when ResultEntry equality treats them as equal.
                    HashMap hashMap = new HashMap();
                    for (int i2 = 0; i2 < 3; i2++) {
                        ResultEntry re = recentResults[i2];
                        ordinal = BarcodeFormats.ordinal(re.format);
                        if (!(ordinal == 2 || ordinal == 8)) {
                            if (hashMap.containsKey(re)) {
                                hashMap.put(re, Integer.valueOf(((Integer) hashMap.get(re)).intValue() + 1));
                            } else {
                                hashMap.put(re, Integer.valueOf(1));
                            }
                        }
                    }
                    ResultEntry mostFrequent = mostFrequent(hashMap);
                    // All three slots hold voted formats, so the vote is repeated over every slot.
                    if (mostFrequent == null) {
                        hashMap = new HashMap();
                        for (int i3 = 0; i3 < 3; i3++) {
                            ResultEntry re = recentResults[i3];
                            if (hashMap.containsKey(re)) {
                                hashMap.put(re, Integer.valueOf(((Integer) hashMap.get(re)).intValue() + 1));
                            } else {
                                hashMap.put(re, Integer.valueOf(1));
                            }
                        }
                        mostFrequent = mostFrequent(hashMap);
                    }
                    if (mostFrequent != null) {
                        scanResult.text = mostFrequent.text;
                        scanResult.format = mostFrequent.format;
                    } else {
                        scanResult = null;
                    }
                } else {
                    // Fewer than three such reads so far: this read is held back, and another
                    // frame is requested below.
                    scanResult = null;
                }
            }
            if (scanResult != null) {
                Bitmap bitmap;
                float scaleFactor;
                // Accepting clears the count and returns to state 2 so that the delayed restart
                // can request frames again.
                sameResultCount = 0;
                state = 2;
                Bundle data = message.getData();
                if (data != null) {
                    int[] intArray = data.getIntArray("barcode_thumbnail");
                    int thumbnailWidth = data.getInt("barcode_thumbnail_width");
                    int thumbnailHeight = data.getInt("barcode_thumbnail_height");
                    int sourceWidth = data.getInt("barcode_source_width");
                    if (intArray != null) {
                        Bitmap.Config config = Bitmap.Config.ARGB_8888;
                        // A bitmap made from an int array is immutable, so a mutable copy is made
                        // for the canvas to draw on.
                        bitmap = Bitmap.createBitmap(intArray, 0, thumbnailWidth, thumbnailWidth, thumbnailHeight, config).copy(config, true);
                        // Scales point coordinates to the thumbnail: a 400-pixel source with a
                        // 200-pixel thumbnail gives 0.5. The cast avoids integer division to zero.
                        scaleFactor = (float) thumbnailWidth / sourceWidth;
                    } else {
                        scaleFactor = 1.0f;
                        bitmap = null;
                    }
                } else {
                    scaleFactor = 1.0f;
                    bitmap = null;
                }
                Log.d("b", "Return result: " + scanResult.text);
                activity.inactivityTimer.restart();
                // Beep, vibration and point marking happen only when a thumbnail was sent.
                if (bitmap != null) {
                    BeepManager beepManager = activity.beepManager;
                    if (beepManager.playBeep) {
                        MediaPlayer mediaPlayer = beepManager.mediaPlayer;
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                    }
                    if (beepManager.vibrate) {
                        ((Vibrator) beepManager.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                    }
                    ResultPoint[] points = scanResult.resultPoints;
                    if (points != null && points.length > 0) {
                        // Mark the detected result points on the thumbnail
                        Canvas canvas = activity.thumbnailCanvas;
                        canvas.setBitmap(bitmap);
                        int length = points.length;
                        Paint paint = activity.pointPaint;
                        // Two points go to CaptureActivity.drawLine with stroke 4. Four points of format
                        // 15 or 8 go as two pairs with hairline stroke 0. Anything else is drawn
                        // as 10-pixel dots, skipping null points.
                        if (length == 2) {
                            paint.setStrokeWidth(4.0f);
                            CaptureActivity.drawLine(canvas, paint, points[0], points[1], scaleFactor);
                        } else {
                            int format = scanResult.format;
                            if (points.length == 4 && (format == 15 || format == 8)) {
                                paint.setStrokeWidth(0.0f);
                                CaptureActivity.drawLine(canvas, paint, points[0], points[1], scaleFactor);
                                CaptureActivity.drawLine(canvas, paint, points[2], points[3], scaleFactor);
                            } else {
                                paint.setStrokeWidth(10.0f);
                                for (ResultPoint resultPoint : points) {
                                    if (resultPoint != null) {
                                        canvas.drawPoint(resultPoint.x * scaleFactor, resultPoint.y * scaleFactor, paint);
                                    }
                                }
                            }
                        }
                    }
                }
                Intent intent = new Intent();
                // The broadcast carries the decoded text and is limited to this app's package.
                intent.setAction("com.zxing.scanner.BARCODE_RECEIVED");
                intent.putExtra("BARCODE_RECEIVED", scanResult.text);
                intent.setPackage(activity.getPackageName());
                if (Build.VERSION.SDK_INT >= 24) {
                    // From API 24, one explicit copy goes to each matching receiver in the
                    // package, reusing the same Intent with its class name changed each time.
                    for (ResolveInfo resolveInfo : activity.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        intent.setClassName(activityInfo.packageName, activityInfo.name);
                        activity.sendBroadcast(intent);
                    }
                } else {
                    activity.sendBroadcast(intent);
                }
                if (activity.resultHandler != null) {
                    // Restarts the loop after 2000 ms; because state is now 2, the restart branch
                    // requests the next frame.
                    activity.resultHandler.sendEmptyMessageDelayed(2131230862, 2000);
                }
                if (activity.statusText != null && activity.statusText.length() > 0) {
                    activity.statusView.setText(activity.statusText);
                }
                activity.statusView.setVisibility(View.VISIBLE);
                activity.viewfinderView.setVisibility(View.VISIBLE);
                Rect frame = activity.viewfinderView.getFrame();
                // Lays the thumbnail view over the viewfinder frame, one pixel larger in each
                // direction.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frame.width() + 1, frame.height() + 1);
                layoutParams.leftMargin = frame.left;
                layoutParams.topMargin = frame.top;
                activity.thumbnailView.setLayoutParams(layoutParams);
                // bitmap may be null here, which leaves the view without an image.
                activity.thumbnailView.setImageBitmap(bitmap);
                activity.thumbnailLayout.removeAllViews();
                activity.thumbnailLayout.addView(activity.thumbnailView);
                activity.thumbnailView.setVisibility(View.VISIBLE);
                Animation loadAnimation = AnimationUtils.loadAnimation(activity, com.e1c.mobile.R.anim.scan_result);
                loadAnimation.setAnimationListener(new ResultAnimationListener(activity));
                activity.thumbnailView.startAnimation(loadAnimation);
                activity.viewfinderView.showPoints = false;
                return;
            }
            // A read held back for the vote leads straight to another frame request, and state
            // keeps its value.
            try {
                decodeThread.handlerInitLatch.await();
            } catch (InterruptedException e) {
            }
            this.cameraManager.requestPreviewFrame(this.decodeThread.handler);
        } else if (message.what == 2131230807) {
            // A failed frame clears the count, so the three voted reads must arrive with no
            // failure in between.
            sameResultCount = 0;
            state = 1;
            try {
                decodeThread.handlerInitLatch.await();
            } catch (InterruptedException e) {
            }
            this.cameraManager.requestPreviewFrame(this.decodeThread.handler);
        }
    }
}
