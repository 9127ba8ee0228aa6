/*
 * Mutable holder pairing a session start time with a flashlight controller.
 */
package com.e1c.mobile;

public final class SessionHolder {

    public long startTime;

    public LegacyFlashlightController handler;

}
