package com.ixlelix.lagusaleemiklimoffline;

/**
 * Null-safe equality.
 */
public final class EqualsHelper {

	private EqualsHelper() {
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
