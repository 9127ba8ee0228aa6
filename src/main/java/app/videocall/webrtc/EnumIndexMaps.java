/*
 * Four static int tables, filled once when the class loads, that turn an enum ordinal into a small
 * case number for a switch. Each table's size is the length of the array that EnumValues.values
 * returns for the table's argument. Any slot left unset keeps the value 0, which matches no
 * positive case label.
 */
package app.videocall.webrtc;

import enums.EnumValues;

// Switch maps from enum ordinals to case labels.
public abstract class EnumIndexMaps {
    /**
     * Indices 0 to 4 are written, so values(5) must return at least five entries. A shorter array
     * throws ArrayIndexOutOfBoundsException, which the NoSuchFieldError catches do not stop, and
     * class loading then fails.
     */
    public static final int[] deviceStatuses = new int[EnumValues.values(5).length];
    public static final int[] captureDevices;
    public static final int[] qualityLevels;
    /**
     * Needs at least 36 entries. Ordinal 17 is never set and reads 0. Ordinals 28 to 30 take
     * labels 19 to 21, and ordinals 19 to 27 then take labels 22 to 30.
     */
    public static final int[] messageTypes;

    static {
        try {
            // Labels do not follow ordinal order: ordinal 3 gets case 1, 2 gets 2, 0 gets 3, 4
            // gets 4 and 1 gets 5.
            deviceStatuses[3] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            deviceStatuses[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            deviceStatuses[0] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            deviceStatuses[4] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            deviceStatuses[1] = 5;
        } catch (NoSuchFieldError e) {}
        // Example: ordinal 1 maps to case 1 and ordinal 2 to case 2, while ordinal 0 maps to case
        // 3, so ordinal 0 reaches the last case.
        captureDevices = new int[EnumValues.values(3).length];
        try {
            captureDevices[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            captureDevices[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            captureDevices[0] = 3;
        } catch (NoSuchFieldError e) {}
        // Here each label is the ordinal plus one: 0 to 1, 1 to 2, 2 to 3.
        qualityLevels = new int[EnumValues.values(3).length];
        try {
            qualityLevels[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            qualityLevels[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            qualityLevels[2] = 3;
        } catch (NoSuchFieldError e) {}
        messageTypes = new int[EnumValues.values(36).length];
        try {
            messageTypes[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[5] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[6] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[7] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[8] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[9] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[10] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[11] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[12] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[13] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[14] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[15] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[16] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            // Example: ordinal 18 maps to case 18, while ordinal 17 is skipped and reads 0.
            messageTypes[18] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            // Ordinal 28 maps to case 19; ordinal 19, set further down, maps to case 22.
            messageTypes[28] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[29] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[30] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[19] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[20] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[21] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[22] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[23] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[24] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[25] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[26] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[27] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            // From ordinal 31 through 35, label and ordinal are equal again.
            messageTypes[31] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[32] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[33] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[34] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[35] = 35;
        } catch (NoSuchFieldError e) {}
    }
}
