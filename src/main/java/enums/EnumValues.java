package enums;

/**
 * Helpers for kinds numbered from 1: a kind's table index is its number less one.
 */
public final class EnumValues {
    /** The kinds 1 to count. */
    public static int[] values(int count) {
        // Count 3 gives {1, 2, 3}; count 0 gives an empty array.
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = i + 1;
        return values;
    }

    public static int ordinal(int value) {
        // Kind 1 maps to index 0.
        return value - 1;
    }
}
