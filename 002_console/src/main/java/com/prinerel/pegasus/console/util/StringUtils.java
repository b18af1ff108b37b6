/*
 * Reports whether a string is null or only whitespace.
 */
package com.prinerel.pegasus.console.util;

public class StringUtils {
	public static boolean isNullOrBlank(String value) {
		return value == null || "".equals(value.trim());
	}
}
