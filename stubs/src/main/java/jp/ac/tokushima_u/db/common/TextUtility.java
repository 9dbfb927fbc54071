// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.common;

public class TextUtility {
	public static boolean textIsValid(String text) { return text != null && !text.isBlank(); }

	public static int textToInteger(String text) { return Integer.parseInt(text.trim()); }
}
