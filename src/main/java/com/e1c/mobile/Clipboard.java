/*
 * Static helpers that read and write the system clipboard through the ClipboardManager of
 * App.sActivity. Writers go through setClip, which builds a one-item clip whose description lists
 * the requested MIME type followed by plain text, so the text is still offered as plain text. Date
 * and numeric values travel in a content URI whose last path segment holds the stamp, and the
 * matching readers take that segment back out. Each reader first checks that the primary clip's
 * description has the wanted type. setClipboardListener keeps at most one ClipboardChangeListener
 * registered, tracked in the static listener field.
 */
package com.e1c.mobile;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.Html;
import android.util.Log;

import compat.SensitiveFlag;

class Clipboard {
	public native static void NativeOnClipboardChange();
	
	/**
	 * Non-null exactly while setClipboardListener(true) has registered this listener and no later
	 * call has removed it.
	 */
	public static ClipboardChangeListener listener;
	
	/**
	 * Returns the primary clip only when its description declares the given MIME type, and null
	 * when there is no activity, no clipboard service, no clip or no matching type.
	 */
	public static ClipData getClip(String mime) {
		Context activity = App.sActivity;
		if (activity != null) {
			ClipboardManager
					clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(mime)) {
				return clipboard.getPrimaryClip();
			}
		}
		
		return null;
	}
	
	public static void setClip(Context activity, String label, String date, String text, String mime, String html, boolean sensitive) {
		if (activity == null)
			return;
		
		ClipboardManager
				clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return;
		
		String[] mimes;
		
		// The custom type comes first and plain text is always added. For example, setDate gives
		// the types com.e1c.mobile/date and text/plain.
		if (mime != null) {
			mimes = new String[]{ mime, ClipDescription.MIMETYPE_TEXT_PLAIN };
		}
		else {
			mimes = new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN };
		}
		
		ClipData.Item item;
		
		// Only an HTML clip stores the html markup in the item. Every other type stores just the
		// text plus an optional URI.
		if (mime != null && ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(mime) == 0) {
			Uri uri = (date != null) ? Uri.parse("content://" + mime + "/" + date) : null;
			item = new ClipData.Item(text, html, null, uri);
		}
		else {
			Uri uri = (date != null) ? Uri.parse("content://" + mime + "/" + date) : null;
			item = new ClipData.Item(text, null, uri);
		}
		ClipData clip = new ClipData(label, mimes, item);
		// The extras bundle filled by SensitiveFlag.apply is attached only on API 33 and later. On
		// older versions the sensitive argument has no effect.
		if (sensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			PersistableBundle bundle = new PersistableBundle();
			SensitiveFlag.apply(bundle);
			clip.getDescription().setExtras(bundle);
		}
		clipboard.setPrimaryClip(clip);
	}
	
	public static void setPlainText(String text, boolean sensitive) {
		setClip(App.sActivity, "text", null, text, null, null, sensitive);
	}
	
	public static void setDate(String stamp, String text, boolean sensitive) {
		setClip(App.sActivity, "date", stamp, text, "com.e1c.mobile/date", null, sensitive);
	}
	
	public static void setNumeric(String stamp, String text, boolean sensitive) {
		setClip(App.sActivity, "numeric", stamp, text, "com.e1c.mobile/numeric", null, sensitive);
	}
	
	public static void setRTF(String text, boolean sensitive) {
		setClip(App.sActivity, "text", null, text, "text/rtf", null, sensitive);
	}
	
	public static void setHtmlText(String html, String text, boolean sensitive) {
		setClip(App.sActivity, "html", null, text, ClipDescription.MIMETYPE_TEXT_HTML, html, sensitive);
	}
	
	/**
	 * Returns the text of the first plain-text item that has any. Otherwise it converts the clip's
	 * HTML into plain text, and a RuntimeException from that conversion makes it return null.
	 */
	public static String getPlainText() {
		ClipData clip = getClip(ClipDescription.MIMETYPE_TEXT_PLAIN);
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				CharSequence text = clip.getItemAt(i).getText();
				if (text != null) {
					return text.toString();
				}
			}
		}
		
		String html = getHtml();
		if (html != null) {
			try {
				CharSequence
						str = Html.fromHtml(html);
				if (str != null) {
					return str.toString();
				}
			}
			catch (RuntimeException exception) {
				// ignore
			}
		}
		return null;
	}
	
	/**
	 * Reads back what setDate stored. Only the last path segment is returned, so a stamp that
	 * contained a slash comes back shortened to its final part.
	 */
	public static String getDate() {
		ClipData clip = getClip("com.e1c.mobile/date");
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri uri = clip.getItemAt(i).getUri();
				if (uri != null) {
					return uri.getLastPathSegment();
				}
			}
		}
		
		return null;
	}
	
	public static String getNumeric() {
		ClipData clip = getClip("com.e1c.mobile/numeric");
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri uri = clip.getItemAt(i).getUri();
				if (uri != null) {
					return uri.getLastPathSegment();
				}
			}
		}
		
		return null;
	}
	
	public static String getRTF() {
		ClipData clip = getClip("text/rtf");
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				CharSequence text = clip.getItemAt(i).getText();
				if (text != null) {
					return text.toString();
				}
			}
		}
		
		return null;
	}
	
	public static String getHtml() {
		ClipData clip = getClip(ClipDescription.MIMETYPE_TEXT_HTML);
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				String text = clip.getItemAt(i).getHtmlText();
				if (text != null) {
					return text;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Joins the URI of each item, or its text when it has no URI, with semicolons. Two items a and
	 * b give a;b. Items with neither are skipped, and null means nothing was found.
	 */
	public static String getFiles() {
		String mime = ClipDescription.MIMETYPE_TEXT_URILIST;
		ClipData clip = getClip(mime);
		String res = null;
		
		if (clip != null) {
			Log.d("1C", "clip.getItemCount()" + clip.getItemCount());
		
			for (int i = 0; i < clip.getItemCount(); i++) {
				ClipData.Item item = clip.getItemAt(i);
				Log.d("1C", "item "+item);
				Uri uri = item.getUri();
				if (uri != null) {
					String str = uri.toString();
					if (res == null) {
						res = str;
					}
					else {
						res = res + ";" + str;
					}
				}
				else {
					CharSequence text = item.getText();
					if (text != null) {
						if (res == null) {
							res = text.toString();
						}
						else {
							res = res + ";" + text.toString();
						}
					}
				}
			}
		}
		
		if (res != null) {
			Log.d("1C", "result=" + res);
			return res;
		}
		return null;
	}
	
	/**
	 * Maps type codes to MIME checks: 0 is plain text or else HTML, 1 is date, 2 is numeric, 4 is
	 * a URI list and 5 is HTML. Any other code, including 3, returns false.
	 */
	public static boolean hasType(int type) {
		Context activity = App.sActivity;
		if (activity == null)
			return false;
		
		ClipboardManager
				clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip())
			return false;
		ClipDescription
				description = clipboard.getPrimaryClipDescription();
		String mime;
		switch (type) {
		case 0:
			boolean hasText = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
			if (hasText)
				return true;
			mime = ClipDescription.MIMETYPE_TEXT_HTML;
			break;
			
		case 1:
			mime = "com.e1c.mobile/date";
			break;
		
		case 2:
			mime = "com.e1c.mobile/numeric";
			break;
		
		case 4:
			mime = ClipDescription.MIMETYPE_TEXT_URILIST;
			break;
			
		case 5:
			mime = ClipDescription.MIMETYPE_TEXT_HTML;
			break;
			
		default:
			return false;
		}
		return description.hasMimeType(mime);
	}
	
	/**
	 * Registers a new listener only when none is held and removes it only when one is, so repeated
	 * calls with the same flag do nothing.
	 */
	static public void setClipboardListener (boolean enable) {
		Context activity = App.sActivity;
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (enable) {
			if (listener == null) {
				listener = new ClipboardChangeListener();
				clipboard.addPrimaryClipChangedListener(listener);
			}
		}
		else {
			if (listener != null) {
				clipboard.removePrimaryClipChangedListener(listener);
				listener = null;
			}
		}
	}
	
}
