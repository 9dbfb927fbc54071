// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.logistics.pa;

import jp.ac.tokushima_u.db.utlf.content.UPath;

public class PersonnelBook {
	public static final UPath Path_Sex = new UPath("Sex");
}
