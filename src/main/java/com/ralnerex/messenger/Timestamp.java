/*
 * Formats a millisecond time in the default time zone as zero-padded fields.
 */
package com.ralnerex.messenger;

import java.util.Calendar;
import java.util.Date;

/**
 * A point in time, written as yyyy-MM-dd HH:mm:ss.
 */
public final class Timestamp {

	private final long time;

	public Timestamp(long time) {
		this.time = time;
	}

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	public String toString() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		// Calendar months count from 0, hence the plus one.
		int[] f = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < f.length; i++) {
			// The field index picks the separator, and values under 10 get a leading zero, so 5
			// minutes prints as 05.
			sb.append(i == 0 ? "" : i < 3 ? "-" : i == 3 ? " " : ":").append(f[i] < 10 ? "0" : "").append(f[i]);
		}
		return sb.toString();
	}
}
