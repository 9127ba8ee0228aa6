/*
 * Shows a camera preview on a surface and sizes the view to match the preview's aspect. On the
 * first surfaceChanged after a surface is created, it picks a supported preview size closest in
 * aspect to the view and computes a surface size that fits the view. It then applies the preview
 * size to the camera, starts the preview and requests layout, and onMeasure reports that surface
 * size. camera and viewSize must be set before the surface appears. surfaceDestroyed clears
 * surfaceSize, so the next surface repeats the setup, and failures are handed to the hosting
 * CaptureActivity as text.
 */
package com.e1c.mobile;

import static java.lang.Math.max;
import static java.lang.Math.min;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public Point viewSize;                                      // Размер контрола
    public Point surfaceSize = null;                            // Итоговый размер поверхности

    public float aspectRatio;
    public android.hardware.Camera camera;
    public Camera.Size previewSize = null;                      // Выбранный размер предпросмотра

    // -----------------------------------------------------------------------
    // Вспомогательные методы
    // -----------------------------------------------------------------------

    public Camera.Size choosePreviewSize(List<Camera.Size> supportedSizes, float w, float h) {
        // Aspects are compared as short side over long side, so orientation does not matter. Sizes
        // larger than the display are skipped, with the width checked against the longer display
        // side and the height against the shorter. The first size with the smallest difference
        // wins, and null is returned when none fits.
        float bestAspectDiff = Float.MAX_VALUE;
        Camera.Size best = null;

        float viewAspect = w > h ? h/w : w/h;

        Point maxSize = new Point();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRealSize(maxSize);
        int maxH = maxSize.x;
        int maxV = maxSize.y;
        float maxRealSize = max(maxH, maxV);
        float maxRealMinSize = min(maxH, maxV);
        for (Camera.Size size : supportedSizes) {
            if (size.width > maxRealSize || size.height > maxRealMinSize)
                continue;

            float sizeAspect = (size.height > size.width) ? (float) size.width / size.height : (float) size.height / size.width;
            float diff = Math.abs(viewAspect - sizeAspect);

            if (diff < bestAspectDiff) {
                bestAspectDiff = diff;
                best = size;
            }
        }

        return best;
    }

    private Point computeSurfaceSize() {
        float viewW = viewSize.x;
        float viewH = viewSize.y;

        float previewW = previewSize.width;
        float previewH = previewSize.height;

        // Swap dimensions unless the view and the preview have different orientations
        if (!(previewH < previewW && viewH > viewW) && !(previewH > previewW && viewH < viewW)) {
            float temp = previewW;
            previewW = previewH;
            previewH = temp;
        }

        // Фиксируем видимую область - не масштабируем камеру, а только подгоняем под размеры вью
        float hMultiplier = viewH / previewW;
        // After the swap, previewW runs along the view height, and the smaller multiplier keeps
        // the preview inside the view. Example: a 1080x1920 view and a 1920x1080 preview need no
        // swap, both multipliers are 1, and the result is 1080x1920.
        float vMultiplier = viewW / previewH;

        float minMultiplier = hMultiplier < vMultiplier ? hMultiplier : vMultiplier;
        float height = previewW * minMultiplier;
        float width = previewH * minMultiplier;

        // The result always has the shorter side in x and the longer side in y.
        Point result = width < height
                ? new Point((int)width, (int)height)
                : new Point((int)height, (int)width);

        // A set aspectRatio is compared as x over y; past the threshold both sides grow by 1 plus
        // the difference, so a target of 0.6 against 0.5625 scales by 1.0375.
        if (aspectRatio > 0) {
            float currentAspect = (float)result.x/(float)result.y;
            float deltaAspect = Math.abs(aspectRatio - currentAspect);

            // Если соотношение сторон отличается слишком сильно (больше чем на 0.01) - расширяем окно
            if (deltaAspect > 0.01f) {
                deltaAspect += 1;
                result.set((int)(result.x * deltaAspect), (int)(result.y * deltaAspect));
            }
        }

        return result;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
            ((CaptureActivity)getContext()).finishWithData(Utils.exceptionToString(e));
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceSize = null;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Runs once per surface, because surfaceSize stays set until surfaceDestroyed;
        // previewSize, once chosen, is kept across surfaces.
        if (camera != null && surfaceSize == null) {
            Camera.Parameters parameters = camera.getParameters();
            if (previewSize == null)
                previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), (float)viewSize.x, (float)viewSize.y);

            // Компоновать окно предпросмотра наиболее оптимальным по размеру и эффективности использования экранного
            // пространства образом.
            surfaceSize = computeSurfaceSize();

            // The chosen size takes effect only through setParameters, which comes before
            // startPreview.
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // Здесь, возможно также в процессе работы приложения,
            // надо будет корректировать ориентацию предпросмотра в
            // соответствии с ориентацией дисплея
            camera.setParameters(parameters);

            try {
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                ((CaptureActivity)getContext()).finishWithData(Utils.exceptionToString(e));
            }

            // Установить результирующий размер поверхности. После этого будет
            // вызываться метод onMeasure()
            requestLayout();

            CaptureActivity context = (CaptureActivity) getContext();
            // On API level 24 and below, the activity reapplies the current rotation to its views.
            if (Build.VERSION.SDK_INT <= 24)
                context.rotateViews(CaptureActivity.currentRotation, CaptureActivity.currentRotation);
        }
    }

    public CameraPreview(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Updating view size and its height even if we already have surface size
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // viewSize must already exist; it is updated on every pass so that a later surfaceChanged
        // uses the latest view size.
        viewSize.x = MeasureSpec.getSize(widthMeasureSpec);
        viewSize.y = MeasureSpec.getSize(heightMeasureSpec);

        if (surfaceSize == null) {
            setMeasuredDimension(viewSize.x, viewSize.y);
        }
        else {
            setMeasuredDimension(surfaceSize.x, surfaceSize.y);
        }
    }
}
