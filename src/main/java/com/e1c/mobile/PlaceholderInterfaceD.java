/*
 * Empty interface; declares no methods or constants for implementers.
 */
package com.e1c.mobile;

public interface PlaceholderInterfaceD {
}
