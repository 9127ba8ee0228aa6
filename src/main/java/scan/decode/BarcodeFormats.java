package scan.decode;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Barcode formats as numbers: a ScanResult's format is zxing's BarcodeFormat ordinal + 1, and so is each barcode
 * type code the core asks for (1 AZTEC, 2 CODABAR, 3 CODE_39, ... 12 QR_CODE, ... 17 UPC_EAN_EXTENSION).
 */
public final class BarcodeFormats {
    private BarcodeFormats() {
    }

    /**
     * Format 12 gives 11, zxing's index of QR_CODE. There is no range check, so 0 gives -1.
     */
    public static int ordinal(int format) {
        return format - 1;
    }

    /** The zxing formats of the core's type codes; a code that names no format is left out. */
    public static List<BarcodeFormat> of(int[] codes) {
        BarcodeFormat[] formats = BarcodeFormat.values();
        List<BarcodeFormat> list = new ArrayList<>();
        for (int code : codes) {
            // Codes are 1-based, so 0 and anything past the last format are skipped; duplicates
            // are kept.
            if (code >= 1 && code <= formats.length)
                list.add(formats[code - 1]);
        }
        return list;
    }
}
