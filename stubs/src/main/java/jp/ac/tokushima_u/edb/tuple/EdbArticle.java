// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.tuple;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.*;

public class EdbArticle extends EdbTuple {
	public EdbArticle(EDB edb, String xn, UDict dict) { super(edb, xn, dict); }
	public EdbEID getKind() { return getEID("@.kind"); }
	public EdbDate getDate() { return getDate("@.date"); }
}
