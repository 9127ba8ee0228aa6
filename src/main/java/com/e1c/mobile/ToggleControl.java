/*
 * Anything with an enabled flag that can be read and set.
 */
package com.e1c.mobile;

public interface ToggleControl {
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
