/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.rentanix.adlib.platform.icon;

public abstract class AdlibIconBase {
}
