// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf.content;

public class UString {
	private final String text;

	public UString(String text) { this.text = text; }

	public String getText() { return text; }
}
