package app.widget;

import android.widget.TextView;

import core.TextViewWrapper;
import support.SupportUtils;
import text.TextViewDelegate;

public final class OrientationHelper {
    public final TextView textView;
    public final TextViewWrapper helper;

    public OrientationHelper(TextView textView) {
        this.textView = textView;
        TextViewWrapper wrapper = new TextViewWrapper();
        this.helper = wrapper;
        // The null check runs before the delegate is built, so TextViewDelegate never receives a
        // null view.
        SupportUtils.requireNonNull(textView, "textView cannot be null");
        wrapper.delegate = new TextViewDelegate(textView);
    }
}
