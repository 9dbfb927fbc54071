// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf;

import jp.ac.tokushima_u.db.utlf.content.UDict;

public class UTLFContent {
	private final UDict dict;

	public UTLFContent(UDict dict) { this.dict = dict; }

	public UDict getDict() { return dict; }
}
