// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

public class EdbTC {
	private final Object v;

	EdbTC(Object value) { v = value; }
	public static EdbEID getFirstValidEID(EdbTC[] tcs) {
		for (EdbTC tc : tcs) if (tc.v instanceof EdbEID e && e.isValid()) return e;
		return EdbEID.NULL;
	}
}
