package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.util.Formatter;

import appcompat.Compat;
import core.AttributeSaver;
import corewidget.ImageTintCompat;
import scan.decode.CodewordInfo;
import scan.decode.DecodeReader;
import scan.decode.RegionBounds;
import scan.decode.ResultPoint;
import scan.decode.RowIndicatorColumn;
import support.SupportUtils;
import tint.StyledAttributes;

/**
 * Two modes share these fields: mode 0 wraps an ImageView for tinting, and mode 1 holds a
 * CodewordInfo, bounds and a row array.
 */
public final class ImageTintHelper {
    public final Object imageView;
    public Object tintEntries;
    public final int mode;
    public int level;
    public Object tintInfo;

    /**
     * Does nothing for a null reader. Otherwise it numbers each entry's row, then nulls out
     * entries whose row breaks the expected sequence.
     */
    public void pruneColumns(DecodeReader reader) {
        if (reader != null) {
            RowIndicatorColumn reflector = (RowIndicatorColumn) reader;
            CodewordInfo[] columns = (CodewordInfo[]) reflector.codewords;
            for (CodewordInfo column : columns) {
                if (column != null) {
                    // Integer division, e.g. value 65 and bucket 7 give 2*3 + 7/3 = 6 + 2 = 8.
                    column.row = ((column.value / 30) * 3) + (column.bucket / 3);
                }
            }
            // Only valid in mode 1; in mode 0 imageView is an ImageView and this cast throws
            // ClassCastException.
            CodewordInfo topmostLeft = (CodewordInfo) this.imageView;
            reflector.removeInvalid(columns, topmostLeft);
            RegionBounds border = (RegionBounds) reflector.bounds;
            boolean goodColumnIsLeft = reflector.isLeft;
            // The kept column's side decides which pair of corners bounds the scan.
            ResultPoint leftPoint = goodColumnIsLeft ? border.topLeft : border.topRight;
            ResultPoint rightPoint = goodColumnIsLeft ? border.bottomLeft : border.bottomRight;
            // The range is half-open: start is scanned, end is not.
            int start = reflector.toCodewordIndex((int) leftPoint.b);
            int end = reflector.toCodewordIndex((int) rightPoint.b);
            int lastInRow = -1;
            int candidates = 0;
            int stepInCluster = 1;
            // Drop entries whose row number does not continue the sequence seen so far
            for (int x = start; x < end; x++) {
                CodewordInfo column = columns[x];
                if (column != null) {
                    int foregroundGrayMax = column.row;
                    int foregroundGrayDiff = foregroundGrayMax - lastInRow;
                    // Same row as the last kept entry, so count one more entry in the current run.
                    if (foregroundGrayDiff == 0) {
                        candidates++;
                    } else {
                        if (foregroundGrayDiff == 1) {
                            // A step of exactly one row records the longest run seen so far.
                            stepInCluster = Math.max(stepInCluster, candidates);
                        } else if (foregroundGrayDiff >= 0 && foregroundGrayMax < topmostLeft.row && foregroundGrayDiff <= x) {
                            if (stepInCluster > 2) {
                                // Runs longer than two widen the gap, e.g. gap 2 with
                                // stepInCluster 5 becomes 6.
                                foregroundGrayDiff *= stepInCluster - 2;
                            }
                            // A gap reaching index 0 or beyond counts as bad. Otherwise any
                            // non-null entry among the previous gap slots rejects this one.
                            boolean badColumnFound = foregroundGrayDiff >= x;
                            for (int k = 1; k <= foregroundGrayDiff && !badColumnFound; k++) {
                                badColumnFound = columns[x - k] != null;
                            }
                            if (badColumnFound) {
                                columns[x] = null;
                                continue;
                            }
                        } else {
                            // Backward jumps, and rows at or past the limit, are dropped.
                            // lastInRow stays put, so later entries are compared with the last
                            // kept row.
                            columns[x] = null;
                            continue;
                        }
                        // Only an accepted new row resets the run and becomes the reference.
                        candidates = 1;
                        lastInRow = column.row;
                    }
                }
            }
        }
    }

    /**
     * Mode 1. The two extra slots are index 0 and index columnCount+1; toString falls back to the
     * second when the first is empty.
     */
    public ImageTintHelper(CodewordInfo column, RegionBounds border) {
        this.mode = 1;
        this.imageView = column;
        this.tintInfo = border;
        int rowsToBlock = column.columnCount;
        this.level = rowsToBlock;
        this.tintEntries = new DecodeReader[rowsToBlock + 2];
    }

    public ImageTintHelper(ImageView view) {
        this.mode = 0;
        this.level = 0;
        this.imageView = view;
    }

    public void applyTint() {
        ImageView view = (ImageView) this.imageView;
        Drawable imageDrawable = view.getDrawable();
        if (imageDrawable != null) {
            DrawableSupport.fixDrawable(imageDrawable);
        }
        if (imageDrawable != null) {
            // In effect this applies on API 21 only. The view's own tint list and mode are copied
            // into a reused holder, with the flags marking which are present.
            if (Build.VERSION.SDK_INT <= 21 && Build.VERSION.SDK_INT == 21) {
                if (this.tintInfo == null) {
                    this.tintInfo = new BeepManager();
                }
                BeepManager tintInfo = (BeepManager) this.tintInfo;
                tintInfo.activity = null;
                tintInfo.vibrate = false;
                tintInfo.mediaPlayer = null;
                tintInfo.playBeep = false;
                ColorStateList tintList = ImageTintCompat.getTintList(view);
                if (tintList != null) {
                    tintInfo.vibrate = true;
                    tintInfo.activity = tintList;
                }
                PorterDuff.Mode tintMode = ImageTintCompat.getTintMode(view);
                if (tintMode != null) {
                    tintInfo.playBeep = true;
                    tintInfo.mediaPlayer = tintMode;
                }
                // With neither a tint list nor a mode, execution falls through to tintEntries.
                if (tintInfo.vibrate || tintInfo.playBeep) {
                    DrawableTinter.tint(imageDrawable, tintInfo, view.getDrawableState());
                    return;
                }
            }
            BeepManager tintInfo2 = (BeepManager) this.tintEntries;
            if (tintInfo2 != null) {
                DrawableTinter.tint(imageDrawable, tintInfo2, view.getDrawableState());
            }
        }
    }

    public void loadAttributes(int attrs) {
        ImageView view = (ImageView) this.imageView;
        Context context = view.getContext();
        int[] fxTag = Compat.imageViewAttrs;
        StyledAttributes obtainStyledAttributes = StyledAttributes.obtain(context, null, fxTag, attrs, 0);
        AttributeSaver.saveAttributes(view, view.getContext(), fxTag, null, (TypedArray) obtainStyledAttributes.typedArray, attrs);
        // The finally block makes sure the styled attributes are recycled even if reading throws.
        try {
            TypedArray typedArray = (TypedArray) obtainStyledAttributes.typedArray;
            Drawable drawable = view.getDrawable();
            if (drawable == null) {
                // -1 marks an absent resource; a drawable already on the view takes precedence.
                int srcId = typedArray.getResourceId(1, -1);
                if (srcId != -1 && (drawable = SupportUtils.loadDrawable(view.getContext(), srcId)) != null) {
                    view.setImageDrawable(drawable);
                }
            }
            if (drawable != null) {
                DrawableSupport.fixDrawable(drawable);
            }
            if (typedArray.hasValue(2)) {
                ColorStateList tintList = obtainStyledAttributes.getColorStateList(2);
                ImageTintCompat.setTintList(view, tintList);
                // On API 21 only, and only when a tint list is set, the drawable state is
                // reapplied and the drawable is reassigned after the tint changes.
                if (Build.VERSION.SDK_INT == 21) {
                    Drawable bg = view.getDrawable();
                    if (bg != null && ImageTintCompat.getTintList(view) != null) {
                        if (bg.isStateful()) {
                            bg.setState(view.getDrawableState());
                        }
                        view.setImageDrawable(bg);
                    }
                }
            }
            if (typedArray.hasValue(3)) {
                // getInt returns -1 when the value is unreadable, and parseTintMode falls back to
                // null.
                PorterDuff.Mode m = DrawableSupport.parseTintMode(typedArray.getInt(3, -1), null);
                ImageTintCompat.setTintMode(view, m);
                if (Build.VERSION.SDK_INT == 21) {
                    Drawable bg2 = view.getDrawable();
                    if (bg2 != null && ImageTintCompat.getTintList(view) != null) {
                        if (bg2.isStateful()) {
                            bg2.setState(view.getDrawableState());
                        }
                        view.setImageDrawable(bg2);
                    }
                }
            }
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    @Override
    public String toString() {
        switch (this.mode) {
            case 1:
                DecodeReader[] rows = (DecodeReader[]) this.tintEntries;
                DecodeReader allRowCount = rows[0];
                int middleRows = this.level;
                // Uses the last slot when slot 0 is empty; if both are null, reading codewords
                // throws NullPointerException.
                if (allRowCount == null) {
                    allRowCount = rows[middleRows + 1];
                }
                try (Formatter formatter = new Formatter()) {
                    // One line per codeword index, sized by the reference row; every other row
                    // must be at least that long.
                    for (int c = 0; c < ((CodewordInfo[]) allRowCount.codewords).length; c++) {
                        formatter.format("CW %3d:", Integer.valueOf(c));
                        for (int i = 0; i < middleRows + 2; i++) {
                            DecodeReader row = rows[i];
                            if (row == null) {
                                formatter.format("    |   ");
                            } else {
                                CodewordInfo column = ((CodewordInfo[]) row.codewords)[c];
                                if (column == null) {
                                    formatter.format("    |   ");
                                } else {
                                    // Each cell is "row|value"; a missing row or entry prints a
                                    // blank cell of the same width.
                                    formatter.format(" %3d|%3d", Integer.valueOf(column.row), Integer.valueOf(column.value));
                                }
                            }
                        }
                        formatter.format("%n", new Object[0]);
                    }
                    String result = formatter.toString();
                    return result;
                }
            default:
                return super.toString();
        }
    }
}
