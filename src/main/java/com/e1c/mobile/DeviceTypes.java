package com.e1c.mobile;

/**
 * Helpers for the numbered kinds of the calls' devices.
 */
public final class DeviceTypes {
    /**
     * Kinds numbered from 1: a kind's table index is its number less one.
     */
    public static final class DeviceTypeMapper {
        /** The kinds 1 to count. */
        public static int[] values(int count) {
            int[] values = new int[count];
            for (int i = 0; i < count; i++)
                values[i] = i + 1;
            return values;
        }

        public static int ordinal(int value) {
            return value - 1;
        }
    }
}
