// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf;

public class UTLFException extends Exception {
	public UTLFException(String message) { super(message); }
}
