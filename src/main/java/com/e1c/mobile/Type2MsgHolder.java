package com.e1c.mobile;

/**
 * An NTLM challenge (type 2) message: the server nonce and the target information.
 */
public final class Type2MsgHolder {
    public Type2MsgHandler handler;
    /**
     * The NTLM server challenge is 8 bytes, so it fits in a long.
     */
    public long nonce;
}
