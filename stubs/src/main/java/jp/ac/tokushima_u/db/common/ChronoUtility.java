// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ChronoUtility {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static String nowAsLocalDateTimeText() { return toDateTimeText(LocalDateTime.now()); }

	public static String toDateTimeText(LocalDateTime t) { return t.format(FORMAT); }
}
