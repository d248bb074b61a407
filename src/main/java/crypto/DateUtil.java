/*
 * Parses date text against a fixed list of patterns, and formats dates, either the Calendar an
 * instance holds or any given Date. Parsing collects every pattern that succeeds, then matchFormat
 * chooses among those results. A failed parse or a failed format ends in ValidationException with
 * code 202. Every formatter is built with the shared static locale.
 */
package crypto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Patterns are fetched once at class load, and parsing tries every pattern in order.
 * Its texts are in the hidden string table (zonePattern is declared without a value).
 */
public class DateUtil {
	
	public static final String defaultPattern = StringLookup.formatRange(0, 19, 54);
	public static final String firstPattern = StringLookup.formatRange(19, 24, 113);
	public static final String secondPattern = StringLookup.formatRange(43, 26, 23);
	public static final String thirdPattern = StringLookup.formatRange(69, 19, 5);
	public static final String fourthPattern = StringLookup.formatRange(88, 21, 72);
	public static final String lastPattern = StringLookup.formatRange(109, 20, 33);
	public static String zonePattern;

	static {
		StringLookup.formatRange(129, 18, 17);
		StringLookup.formatRange(147, 24, 52);
	}
	
	public static final String[] patterns = new String[] {
		firstPattern,
		secondPattern,
		thirdPattern,
		fourthPattern,
		defaultPattern,
		StringLookup.formatRange(171, 29, 50),
		StringLookup.formatRange(200, 29, 124),
		StringLookup.formatRange(229, 30, 30),
		StringLookup.formatRange(259, 19, 98),
		StringLookup.formatRange(278, 16, 19),
		StringLookup.formatRange(294, 29, 50),
		StringLookup.formatRange(323, 25, 37),
		StringLookup.formatRange(348, 13, 22),
		StringLookup.formatRange(361, 15, 92),
		StringLookup.formatRange(376, 17, 57),
		StringLookup.formatRange(393, 15, 42),
		StringLookup.formatRange(408, 16, 1),
		StringLookup.formatRange(424, 18, 32),
		StringLookup.formatRange(442, 18, 41),
		lastPattern
	};

	/**
	 * Static and assignable, so changing it alters every later parse and format in the process.
	 */
	public static Locale locale = Locale.US;

	public Calendar calendar = null;

	public DateUtil() {
		Date date = new Date();
		calendar = Calendar.getInstance();
		calendar.setTime(date);
	}

	/**
	 * Works on two parallel vectors where index i of dates came from index i of formats. It scans
	 * from the last match back and returns the first date whose format, minus its 3-character
	 * suffix, is as long as the input minus its trailing Z: a 22-character format and a
	 * 20-character input ending in Z give 19 and 19, so that date wins. With no such match it
	 * falls back to the first match; empty input vectors give null.
	 */
	public static Date matchFormat(Vector formats, Vector dates, String date) {
		if (formats.size() == 0) {
			return null;
		}
		for (int i = formats.size()-1; i >= 0; i--) {
			String format = (String)formats.get(i);
			if (format.endsWith(StringLookup.formatRange(466, 3, 40)) && date.endsWith("Z")) {
				String dateFormat = format.substring(0, format.length()-3);
				String dateNoZero = date.substring(0, date.length()-1);
				if (dateFormat.length() == dateNoZero.length()) {
					return (Date)dates.get(i);
				}
			}
		}
		return (Date)dates.get(0);
	}

	public static Date parse(String date) {
		return parseWithFormats(date, patterns);
	}

	@Override
	public String toString() {
		String format = defaultPattern;
		return formatDate(calendar.getTime(), format);
	}

	public static Date parseWithFormats(String date, String formats[]) {
		try {
			Vector matchedFormats = new Vector();
			Vector matchedDates = new Vector();
			// SimpleDateFormat.parse(String) may stop before the end of the text, so several
			// patterns can succeed on the same input.
			for (int i=0; i<formats.length; i++) { // Intentional: try them all so that we can use the 'closest' match.
				String format = formats[i];
				Date d = null;
				try {
					SimpleDateFormat df = new SimpleDateFormat(format, locale);
					// Patterns with this ending are parsed in a looked-up time zone instead of the
					// JVM default.
					if (format.endsWith(StringLookup.formatRange(460, 3, 93))) {
						df.setTimeZone(TimeZone.getTimeZone(StringLookup.formatRange(463, 3, 103)));
					}
					d = df.parse(date);
				} catch (Exception e) {}
				if (d != null) {
					matchedFormats.add(formats[i]);
					matchedDates.add(d);
				}
			}
			Date d2 = matchFormat(matchedFormats, matchedDates, date);
			if (d2 != null) {
				return d2;
			}
		} catch (Exception e) {}
		// Reached when no pattern matched (matchFormat returned null) or when anything outside the
		// inner try threw.
		throw new ValidationException(202, StringLookup.formatRange(469, 36, 58));
	}

	/**
	 * Sets the instant while a looked-up zone is active, then restores the Calendar's original
	 * zone; the stored instant is unchanged, so later field reads use the original zone.
	 */
	public DateUtil(long time) {
		calendar = null;
		calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		calendar.setTimeZone(TimeZone.getTimeZone(StringLookup.formatRange(545, 3, 62)));
		calendar.setTime(new Date(time));
		calendar.setTimeZone(tz);
	}

	/**
	 * A new formatter is built on each call, so calls share no formatter state; an invalid pattern
	 * surfaces as ValidationException 202.
	 */
	public static String formatDate(Date date, String pattern) {
		try {
			SimpleDateFormat df = new SimpleDateFormat(pattern, locale);
			return df.format(date);
		} catch (Exception e) {
			throw new ValidationException(202, StringLookup.formatRange(505, 40, 75));
		}
	}

	public String format2(String pattern) {
		return formatDate(calendar.getTime(), pattern);
	}
}
