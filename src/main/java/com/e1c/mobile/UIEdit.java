package com.e1c.mobile;

import android.content.Context;
import android.widget.EditText;

/**
 * Edit field hosted for the native core; instance is the field being edited.
 */
public class UIEdit extends EditText {
    public static UIEdit instance;

    public UIEdit(Context context) {
        super(context);
    }
}
