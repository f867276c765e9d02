/*
 * Decides whether the current local time falls outside every allowed window in a comma-separated
 * list of "HHmmHHmm" ranges. A null or empty list, or any entry not exactly 8 characters, counts
 * as inside and returns false.
 */
package com.jalnovia.android.push.notification;

import com.jalnovia.android.support.StringUtils;

import java.util.Calendar;

public class QuietHours {

	public static boolean isOutsideAcceptTime(String acceptTime) {

		Calendar cal = Calendar.getInstance();
		// The time is encoded as HHmm, so 21:05 becomes 2105 and compares directly with the parsed
		// bounds.
		int currentTime = cal.get(Calendar.HOUR_OF_DAY) * 100
		        + cal.get(Calendar.MINUTE);
		if (StringUtils.isNullOrEmpty(acceptTime))
			return false;

		// Each entry is "HHmmHHmm" (start and end), entries separated by commas
		String[] acceptTimes = acceptTime.split(",");
		for (int i = 0; i < acceptTimes.length; i++) {
			if (acceptTimes[i].length() != 8) {
				return false;
			}
			int start = Integer.parseInt(acceptTimes[i]
			        .substring(0, 4));
			int end = Integer.parseInt(acceptTimes[i].substring(
			        4, 8));
			// start > end wraps past midnight: "22000700" matches 2200–2359 and 0000–0700. Both
			// bounds are inclusive in both branches.
			if (start > end
			        && (currentTime >= start || currentTime <= end))
				return false;
			if (start <= end && currentTime >=
			        start && currentTime <= end)
				return false;
		}

		return true;
	}

}
