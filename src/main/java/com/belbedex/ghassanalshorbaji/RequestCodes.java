/*
 * Hands out distinct request codes from one process-wide atomic counter.
 */
package com.belbedex.ghassanalshorbaji;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Intents that differ only in extras make the same
 * PendingIntent under one code, so every PendingIntent gets a code of its own; counting starts
 * from the clock, so codes from an earlier run of the app are not met again.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

	private RequestCodes() {
	}

	public static int next() {
		// The mask clears the sign bit, so codes stay non-negative after the counter overflows:
		// Integer.MIN_VALUE becomes 0.
		return last.incrementAndGet() & Integer.MAX_VALUE;
	}
}
