package scan.decode;

/**
 * Hints for DecodeReader: BARCODE_TYPE maps to the int[] of the core's barcode type codes (see BarcodeFormats),
 * NEED_RESULT_POINT_CALLBACK to the zxing ResultPointCallback told of each possible point.
 */
public enum DecodeHintType {
    /**
     * Codes that name no format are dropped.
     */
    BARCODE_TYPE,
    /**
     * A value of any other type is ignored.
     */
    NEED_RESULT_POINT_CALLBACK
}
