/*
 * Parses date strings from the API in either of two patterns, and tests whether an expiration date
 * falls after the current month.
 */
package com.jalvator.laca.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	private static SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static SimpleDateFormat standardZonedSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");//there seems to be different date format for different api's.

	public static boolean isExpirationDateInFuture(Date date) {
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		int currentMonth = cal.get(Calendar.MONTH);

		cal.setTime(date);
		// Only year and month are compared. If today is in March, an expiry in March of the same
		// year gives false and one in April gives true.
		return !(currentYear>cal.get(Calendar.YEAR)
				|| (currentYear==cal.get(Calendar.YEAR) && currentMonth>=cal.get(Calendar.MONTH)));
	}

	public static boolean isExpirationDateInFuture(String date) {
		// A string the plain pattern cannot parse is treated as not in the future.
		boolean inFuture = false;
		try {
			Date cardExpirationDate = standardSdf.parse(date);
			inFuture = isExpirationDateInFuture(cardExpirationDate);
		} catch (ParseException e) {

		}
		return inFuture;
	}

	public static Date parseDate(String date) {
		Date result = null;

		try {
			result = standardSdf.parse(date);
		} catch (ParseException e) {}

		// The zoned pattern is tried only when the plain one fails; null is returned when neither
		// matches.
		if ( result == null ) {
			try {
				result = standardZonedSdf.parse(date);
			} catch(ParseException e){}
		}

		return result;
	}
}
