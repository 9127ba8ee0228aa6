/*
 * Plain holder for a page's preview bitmap, layout and format state.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

public final class PrintPage {
	public Bitmap preview;
	public PrintLayout layout;
	public ChannelState format;
}
