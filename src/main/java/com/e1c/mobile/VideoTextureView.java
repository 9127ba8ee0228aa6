package com.e1c.mobile;

import android.content.Context;
import android.view.TextureView;

/**
 * The surface the recorded video is played back on in review.
 */
public final class VideoTextureView extends TextureView {
    /**
     * There is only the Context constructor, so the view cannot be inflated from layout XML.
     */
    public VideoTextureView(Context context) {
        super(context);
    }
}
