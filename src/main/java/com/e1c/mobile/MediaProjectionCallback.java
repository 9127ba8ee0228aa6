/*
 * Empty projection callback; it overrides nothing, so the base behavior stands.
 */
package com.e1c.mobile;

import android.media.projection.MediaProjection;

public final class MediaProjectionCallback extends MediaProjection.Callback {
}
