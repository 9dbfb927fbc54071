// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf.content;

public class UInteger {
	private final long value;

	public UInteger(long value) { this.value = value; }

	public long getValue() { return value; }
}
