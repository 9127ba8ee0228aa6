/*
 * Screen-sharing capture state; it adds the WebRTC screen capturer, the current rotation and the
 * screen size to the base state.
 */
package com.e1c.mobile;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;

public final class ScreenCaptureState extends VideoCaptureManager.CaptureState {
	public ScreenCapturerAndroid capturer;
	public int rotation;
	public Size screenSize;

	public ScreenCaptureState(int capabilityExchange) {
		super(capabilityExchange);
	}
}
