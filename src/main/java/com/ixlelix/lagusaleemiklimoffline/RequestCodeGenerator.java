package com.ixlelix.lagusaleemiklimoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code at each call, so no two PendingIntents share one.
 */
public final class RequestCodeGenerator {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodeGenerator() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
