/*
 * Captures a selection range and a composing length, and when run sends them to native code for
 * the edit. Nothing is sent if the edit's native handle is 0 at run time.
 */
package com.e1c.mobile;

public final class UIEditUpdateTask implements Runnable {
	public final UIEdit edit;
	public final int selectionStart;
	public final int selectionEnd;
	public final int composingLength;
	
	public UIEditUpdateTask(UIEdit edit, int selectionStart, int selectionEnd, int composingLength) {
		this.edit = edit;
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
		this.composingLength = composingLength;
	}
	
	@Override
	public final void run() {
		long handle = edit.nativeHandle;
		if (handle != 0)
			UIEdit.notifySelectionChanged(handle, selectionStart, selectionEnd, composingLength);
	}

}
