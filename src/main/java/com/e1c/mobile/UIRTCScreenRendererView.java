/*
 * A view that the PrintPage found by track id points back to through its layout field; willNotDraw
 * is turned off so the view's own drawing runs.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

public class UIRTCScreenRendererView extends UIView implements PrintLayout {

    public void setScreenTrack(long trackID) {
        PrintPage svc = (PrintPage) ((SparseArray) CertChainValidator.getInstance().factory).get((int) trackID);
        svc.layout = this;
        Bitmap preview = svc.preview;
        // A preview the PrintPage already holds is passed to this view on the UI thread.
        if (preview != null)
        {
            App.sActivity.runOnUiThread(new Runnables.ArgsRunnable(5, this, preview));
        }
    }

    public UIRTCScreenRendererView(Context context) {
        super(context);
    }

    public static IView create(long nativeObject) {
        UIRTCScreenRendererView view = new UIRTCScreenRendererView(App.sActivity.getApplicationContext());
        view.nativeObject = nativeObject;
        view.setWillNotDraw(false);

        return view;
    }
}
