/*
 * Draws one image, either a plain bitmap or a nine-patch, into a width-by-height area of a canvas
 * using one of fourteen placement modes. setBitmap prepares the image: it crops it to the padding
 * bounds, wraps it in a nine-patch when chunk data is present, records its size and drops any
 * cached copy. draw2 then computes the target rectangle for the mode and sets up the shared paint
 * with the optional color filter. It then tiles the image, draws it unscaled, draws a cropped copy
 * or draws a scaled copy kept in scaledCache. The static rectangle and paint are shared by every
 * instance and rewritten on each call.
 */
package com.e1c.mobile;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.round;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public final class BitmapDrawer {
    /**
     * Either a Bitmap or a NinePatch, matching usesBitmap; null makes draw2 return without
     * drawing.
     */
    public Object source;

    /**
     * A cropped or scaled copy of a bitmap source, reused while its size matches what the next
     * draw needs; setBitmap clears it.
     */
    public Bitmap scaledCache;
    /**
     * Size of the image after the padding crop, in pixels, set by setBitmap and used by draw2 for
     * placement and tiling.
     */
    public int srcWidth;
    public int srcHeight;

    /**
     * Bounds (left, top, right, bottom) inside the bitmap to keep; setBitmap crops to them unless
     * they cover the whole bitmap.
     */
    public Rect padding;
    /**
     * Nine-patch chunk; when non-null, setBitmap builds a NinePatch from its backing array, so the
     * buffer must be array-backed.
     */
    public ByteBuffer chunkData;
    public boolean usesBitmap;

    /**
     * Scratch objects shared by all instances; draw2 overwrites them on every call, so calls must
     * not overlap.
     */
    public static final Rect scratchRect = new Rect();

    public static final Paint scratchPaint = new Paint();

    static {
        scratchPaint.setDither(false);
        scratchPaint.setAntiAlias(false);
        scratchPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * mode selects the placement, offset shifts the result on both axes, and filter, when
     * non-null, tints through the shared paint.
     */
    public final void draw2(Canvas canvas, int width, int height, int mode, PorterDuffColorFilter filter, int offset) {
        if (source == null) return;

        double dstWidth = width;
        double dstHeight = height;

        double srcWidth = this.srcWidth;
        double srcHeight = this.srcHeight;

        Rect rect = scratchRect;

        switch (mode) {
        case 0: // COEF_ZOOM
            rect.set(0, 0, width, height);
            break;
        case 1: {
            // Fit: the smaller ratio keeps the whole image inside the area, centered. For a
            // 200x100 area and a 100x100 image, scale = min(2, 1) = 1, giving left 50, top 0,
            // right 150, bottom 100.
            double scale = min(dstWidth/srcWidth, dstHeight/srcHeight);

            double resultWidth = srcWidth*scale;
            double resultHeight = srcHeight*scale;
            rect.left = (int)round((dstWidth - resultWidth) / 2);
            rect.top = (int)round((dstHeight - resultHeight) / 2);
            rect.right = (int)round((dstWidth + resultWidth) / 2);
            rect.bottom = (int)round((dstHeight + resultHeight) / 2);
        }
            break;
        case 2: {
            // Fill: the larger ratio covers the area and may overflow it, centered. With the same
            // 200x100 area and 100x100 image, scale is 2, the image is 200x200 and the rect is 0,
            // -50, 200, 150.
            double scale = max(dstWidth/srcWidth, dstHeight/srcHeight);

            double resultWidth = srcWidth*scale;
            double resultHeight = srcHeight*scale;
            rect.left = (int) round((dstWidth - resultWidth) / 2);
            rect.top = (int) round((dstHeight - resultHeight) / 2);
            rect.right = (int) round((dstWidth + resultWidth) / 2);
            rect.bottom = (int) round((dstHeight + resultHeight) / 2);
        }
            break;
        case 3: // COEF_CENTERX
            // Natural size, centered on both axes; a half pixel rounds up, so a spare width of 101
            // gives left round(50.5) = 51.
            rect.left = (int)round((dstWidth-srcWidth)/2);
            rect.top = (int)round((dstHeight-srcHeight)/2);
            rect.right = rect.left+this.srcWidth;
            rect.bottom = rect.top+this.srcHeight;
            break;
        case 4: // COEF_TOP
            rect.left = (int)round((dstWidth-srcWidth)/2);
            rect.top = 0;
            rect.right = rect.left+this.srcWidth;
            rect.bottom = this.srcHeight;
            break;
        case 5: // COEF_BOTTOM
            rect.left = (int)round((dstWidth-srcWidth)/2);
            rect.top = height-this.srcHeight;
            rect.right = rect.left+this.srcWidth;
            rect.bottom = height;
            break;
        case 6: // COEF_LEFT
            rect.left = 0;
            rect.top = (int)round((dstHeight-srcHeight)/2);
            rect.right = this.srcWidth;
            rect.bottom = rect.top+this.srcHeight;
            break;
        case 7: // COEF_RIGHT
            rect.left = width-this.srcWidth;
            rect.top = (int)round((dstHeight-srcHeight)/2);
            rect.right = width;
            rect.bottom = rect.top+this.srcHeight;
            break;
        case 8: // COEF_TOP_LEFT
            // Corner modes keep the natural size; the rect starts at a negative coordinate when
            // the image is larger than the area.
            rect.set(0, 0, (int)srcWidth, (int)srcHeight);
            break;
        case 9: // COEF_TOP_RIGHT
            rect.set((int)(width-srcWidth), 0, width, (int)srcHeight);
            break;
        case 10: // COEF_BOTTOM_LEFT
            rect.set(0, (int)(height-srcHeight), (int)srcWidth, height);
            break;
        case 11: // COEF_BOTTOM_RIGHT
            rect.set((int)(width-srcWidth), (int)(height-srcHeight), width, height);
            break;
        case 12: // COEF_CANONICAL
            // Tiling sets its own rectangle for each tile further down.
            break;
        case 13: {// COEF_ZOOM_BOTTOM
            // Fill scale as in mode 2, centered horizontally but with the bottom edge pinned to
            // the area; for a 200x100 area and a 100x100 image the rect is 0, -100, 200, 100.
            double scale = max(dstWidth/srcWidth, dstHeight/srcHeight);

            double resultWidth = srcWidth*scale;

            rect.left = (int)round((dstWidth - resultWidth) / 2);
            rect.right = (int)round((dstWidth + resultWidth) / 2);
            rect.bottom = height;
            rect.top = (int)round(dstHeight - scale*srcHeight);
        }
            break;
        }

        Paint paint;
        // With a filter, the shared paint carries it; bitmaps get bitmap filtering, while a
        // nine-patch keeps the paint itself and draws through it.
        if (filter != null) {
            paint = scratchPaint;
            paint.setColorFilter(filter);
            if (usesBitmap)
                paint.setFilterBitmap(true);
            else {
                paint.setFilterBitmap(false);
                ((NinePatch)source).setPaint(paint);
            }
        }
        else {
            // Without a filter, bitmaps are drawn with a null paint, so a filter left on the
            // shared paint has no effect on them.
            paint = null;
            // A nine-patch keeps its paint, so a filter from an earlier draw is taken off.
            if (!usesBitmap)
                ((NinePatch)source).setPaint(null);
        }

        // --- ОКОНЧАТЕЛЬНОЕ МАСШТАБИРОВАНИЕ НА ХОЛСТЕ ---

        double tileW = srcWidth;
        double tileH = srcHeight;
        if (mode == 12) { // COEF_CANONICAL
            // Tiles from (offset, offset) until the area plus the offset is covered, so the last
            // row and column may extend past the area; the int counters take the double step
            // through compound assignment.
            for (int y = offset, maxY = (int)dstHeight+offset; y < maxY; y += tileH)
                for (int x = offset, maxX = (int)dstWidth+offset; x < maxX; x += tileW)
                    if (usesBitmap) {
                        canvas.drawBitmap((Bitmap) source, x, y, paint);
                    }
                    else {
                        rect.set(x, y, (int) (x + tileW), (int) (y + tileH));
                        ((NinePatch)source).draw(canvas, rect);
                    }
        }
        else {
            // Empty when the width or height computed above is zero or negative.
            if (rect.isEmpty()) return; // nothing to draw
            rect.offset(offset, offset);

            if (usesBitmap) {
                int rW = rect.width(), rH = rect.height();
                if (tileW == rW && tileH == rH) {
                    // The rect has the bitmap's natural size; if either side fits the area, the
                    // bitmap is drawn as is and the canvas clips it.
                    if (rW <= width || rH <= height) { // draw non-scaled bitmap
                        canvas.drawBitmap((Bitmap) source, rect.left, rect.top, paint);
                    }
                    else { // handle (possibly negative) paddings by cropping the bitmap
                        // do not create bitmap if it would be larger than the screen, preserve original top/left padding
                        int x = max(rect.left, 0);
                        // The cached crop starts at the visible top-left corner and runs to the
                        // area's right and bottom edges; for example, rect.left -20 with width 100
                        // crops 100 columns starting at source column 20.
                        int y = max(rect.top, 0);

                        // The cache is reused only when its size matches this crop; otherwise it
                        // is dropped and a new copy is made.
                        if (scaledCache != null && (scaledCache.getWidth() != width - x || scaledCache.getHeight() != height - y)) {
                            scaledCache = null;
                            System.gc();
                        }

                        try {
                            if (scaledCache == null)
                                scaledCache = Bitmap.createBitmap((Bitmap) source, x - rect.left, y - rect.top, width - x, height - y);
                            canvas.drawBitmap(scaledCache, x, y, paint);
                        }
                        catch (Exception ex) {
                            // A failed crop or draw is logged and nothing more is drawn in this
                            // call.
                            ex.printStackTrace();
                        }
                    }
                }
                else { // scale the bitmap to the target rectangle
                    // Scaled copies are matched by size only, so a new image needs setBitmap to
                    // clear the old copy.
                    if (scaledCache != null && (scaledCache.getWidth() != rW || scaledCache.getHeight() != rH)) {
                        scaledCache = null;
                        System.gc();
                    }

                    try {
                        // The scaled copy is made with filtering and drawn at the rect's top-left
                        // at its own size.
                        if (scaledCache == null)
                            scaledCache = Bitmap.createScaledBitmap((Bitmap) source, rW, rH, true);
                        canvas.drawBitmap(scaledCache, rect.left, rect.top, paint);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            else ((NinePatch)source).draw(canvas, rect);
        }
    }

    /**
     * Crops to padding with clamping: for a 100x80 bitmap and padding 10, 5, 200, 70, right clamps
     * to 100 and bottom stays 70, giving a 90x65 crop; a negative left or top clamps to 0.
     */
    public void setBitmap(Bitmap bitmap) {
        scaledCache = null;
        System.gc();

        if (bitmap != null) {
            if (padding != null && (padding.left != 0 || padding.top != 0 || padding.right != bitmap.getWidth() || padding.bottom != bitmap.getHeight())) {
                int right = min(padding.right, bitmap.getWidth());
                int bottom = min(padding.bottom, bitmap.getHeight());
                int left = min(max(0, padding.left), right);
                int top = min(max(0, padding.top), bottom);
                int newWidth = right-left;
                int newHeight = bottom-top;

                // An empty crop clears source, so draw2 draws nothing; srcWidth and srcHeight keep
                // their earlier values.
                if (newWidth > 0 && newHeight > 0)
                    bitmap = Bitmap.createBitmap(bitmap, left, top, newWidth, newHeight);
                else {
                    source = null;
                    return;
                }
            }

            if (chunkData != null) {
                source = new NinePatch(bitmap, chunkData.array(), null);
                usesBitmap = false;
            }
            else {
                source = bitmap;
                usesBitmap = true;
            }

            // Sizes come from the cropped bitmap, so draw2 places and tiles the cropped image.
            srcWidth = bitmap.getWidth();
            srcHeight = bitmap.getHeight();
        }
        else source = null;
    }
}
