package com.e1c.mobile;

/**
 * The view that shows a remote screen's preview.
 */
public interface PrintLayout {
}
