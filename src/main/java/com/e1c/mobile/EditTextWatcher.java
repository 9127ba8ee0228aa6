/*
 * Relays edits of a UIEdit: afterTextChanged goes to the edit's handler. onTextChanged sends the
 * count characters inserted at start, with start and the replaced length, to native code under the
 * edit's handle.
 */
package com.e1c.mobile;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

public final class EditTextWatcher implements TextWatcher {

	public final UIEdit uiEdit;
	
	public EditTextWatcher(UIEdit uiEdit) {
		this.uiEdit = uiEdit;
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		uiEdit.handleAfterTextChanged(s);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		UIEdit.notifyTextChanged(uiEdit.nativeHandle, TextUtils.substring(s, start, start + count), start, before);
	}
}
