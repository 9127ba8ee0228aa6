package com.e1c.mobile;

/**
 * The AV pairs of an NTLM challenge, indexed by AV id (1..10).
 */
public final class Type2MsgHandler {
    public Object[] values;

    public String getString(int avId) {
        // avId indexes the array directly, so an id out of range throws; an entry that is not a
        // String gives null.
        Object value = values[avId];
        return value instanceof String ? (String) value : null;
    }
}
