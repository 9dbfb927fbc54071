// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.tuple;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.*;

public class EdbPrize extends EdbTuple {
	public EdbPrize(EDB edb, String xn, UDict dict) { super(edb, xn, dict); }
	public EdbDate getDate() { return getDate("@.date"); }
}
