package app.videocall.webrtc;

import enums.EnumValues;

// Switch maps from enum ordinals to case labels.
public abstract class EnumIndexMaps {
    /**
     * Each array is indexed by enum ordinal and yields a case label from 1 upward; 0 means no case
     * matches.
     */
    public static final int[] levelOrdinals = new int[EnumValues.values(5).length];
    public static final int[] formatOrdinals;
    public static final int[] orientationOrdinals;
    public static final int[] errorOrdinals;

    static {
        // Each store sits in its own try so a NoSuchFieldError for one constant leaves the other
        // entries filled.
        try {
            levelOrdinals[3] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            levelOrdinals[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            levelOrdinals[0] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            levelOrdinals[4] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            levelOrdinals[1] = 5;
        } catch (NoSuchFieldError e) {}
        // Sized from the current constant count, so a later change in that count changes the array
        // length.
        formatOrdinals = new int[EnumValues.values(3).length];
        try {
            formatOrdinals[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            formatOrdinals[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            formatOrdinals[0] = 3;
        } catch (NoSuchFieldError e) {}
        orientationOrdinals = new int[EnumValues.values(3).length];
        try {
            orientationOrdinals[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            orientationOrdinals[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            orientationOrdinals[2] = 3;
        } catch (NoSuchFieldError e) {}
        // Labels 18 to 21 go to ordinals 18, 28, 29 and 30, and labels 22 to 30 to ordinals 19 to
        // 27; ordinal 17 is left at 0.
        errorOrdinals = new int[EnumValues.values(36).length];
        try {
            errorOrdinals[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[5] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[6] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[7] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[8] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[9] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[10] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[11] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[12] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[13] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[14] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[15] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[16] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[18] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[28] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[29] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[30] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[19] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[20] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[21] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[22] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[23] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[24] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[25] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[26] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[27] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[31] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[32] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[33] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[34] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            errorOrdinals[35] = 35;
        } catch (NoSuchFieldError e) {}
    }
}
