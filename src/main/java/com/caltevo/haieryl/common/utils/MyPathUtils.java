/*
 * Adds no members; it inherits every path helper from the library class.
 */
package com.caltevo.haieryl.common.utils;

import com.selnetix.jutils.common.utils.PathUtils;

public class MyPathUtils extends PathUtils {
}
