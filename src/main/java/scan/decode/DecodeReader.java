/*
 * Wraps zxing decoding in two roles of one class. A kind-10 instance holds the MultiFormatReader
 * that setHints builds. A kind-11 instance holds the image it reads. decode is called on the
 * reader with the image instance as its argument. setHints must therefore run before decode,
 * because decode calls through content. Each hit becomes a ScanResult whose format and points use
 * this package's types. The static torch helpers read and write the camera's flash mode through
 * its Parameters.
 */
package scan.decode;

import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;

import java.util.EnumMap;
import java.util.Map;

/**
 * Kind 10 reads barcodes (zxing's MultiFormatReader; content holds it once its hints are set); kind 11 is the
 * black-and-white image it reads from the binarizer (content holds zxing's BinaryBitmap, built on first use and
 * dropped when set to null). The statics switch the camera's torch.
 */
public class DecodeReader {
    public final int kind;
    /**
     * Only an image instance uses this; decode wraps it in a BinaryBitmap the first time that
     * instance is read.
     */
    public final Binarizer binarizer;
    public Object content;

    public DecodeReader(int kind) {
        this(kind, null);
    }

    public DecodeReader(int kind, Binarizer binarizer) {
        this.kind = kind;
        this.binarizer = binarizer;
    }

    /** With no hints, every format zxing knows; otherwise the formats and the point callback they name. */
    public void setHints(Map hints) {
        // Hints given but carrying neither usable key yield an empty EnumMap, which sets no
        // POSSIBLE_FORMATS and so also lets every format through.
        Map<com.google.zxing.DecodeHintType, Object> zxingHints = null;
        if (hints != null) {
            zxingHints = new EnumMap<>(com.google.zxing.DecodeHintType.class);
            int[] codes = (int[]) hints.get(DecodeHintType.BARCODE_TYPE);
            // Codes that name no format are dropped first. For example, {0, 99} leaves an empty
            // list, so no POSSIBLE_FORMATS is set and every format is tried rather than none.
            if (codes != null && !BarcodeFormats.of(codes).isEmpty())
                zxingHints.put(com.google.zxing.DecodeHintType.POSSIBLE_FORMATS, BarcodeFormats.of(codes));
            Object callback = hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            // Any other object under this key is ignored; DecodeThread passes its viewfinder here.
            if (callback instanceof ResultPointCallback)
                zxingHints.put(com.google.zxing.DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
        }
        // Each call builds a fresh reader and replaces the one in content, so hints are never
        // merged with earlier ones.
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(zxingHints);
        content = reader;
    }

    public Object decode(DecodeReader bitmap) throws ReaderException {
        // Built lazily and kept, so later decodes of the same image reuse it and the black matrix
        // that BinaryBitmap caches.
        if (bitmap.content == null)
            bitmap.content = new BinaryBitmap(bitmap.binarizer);
        Result result;
        try {
            // decodeWithState keeps the hints from setHints, unlike decode(image), which would
            // reset them on every frame.
            result = ((MultiFormatReader) content).decodeWithState((BinaryBitmap) bitmap.content);
        } catch (com.google.zxing.NotFoundException e) {
            // zxing's miss becomes the shared stackless instance, so callers only deal with this
            // package's ReaderException.
            throw NotFoundException.INSTANCE;
        }
        ScanResult scanResult = new ScanResult();
        scanResult.text = result.getText();
        // Same numbering as BarcodeFormats: QR_CODE, ordinal 11, is reported as 12.
        scanResult.format = result.getBarcodeFormat().ordinal() + 1;
        com.google.zxing.ResultPoint[] points = result.getResultPoints();
        if (points != null) {
            // Sized like zxing's array; a null zxing point leaves null at the same index, so the
            // indexes still match.
            scanResult.resultPoints = new ResultPoint[points.length];
            for (int i = 0; i < points.length; i++) {
                if (points[i] != null)
                    scanResult.resultPoints[i] = new ResultPoint(points[i].getX(), points[i].getY());
            }
        }
        return scanResult;
    }

    public void reset() {
        // Does nothing on an image instance or before setHints, where content is not a reader.
        if (content instanceof MultiFormatReader)
            ((MultiFormatReader) content).reset();
    }

    public static boolean isTorchOn(Camera camera) {
        // A null camera counts as off, and any flash mode other than torch, such as auto, also
        // counts as off.
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    /**
     * Read-modify-write of the whole Parameters; AmbientLightManager calls this while holding its
     * camera manager's lock.
     */
    public static void setTorch(boolean on, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }
}
