package com.e1c.mobile;

/**
 * A screen tile channel as the registry lists it.
 */
public interface ChannelEntry {
}
