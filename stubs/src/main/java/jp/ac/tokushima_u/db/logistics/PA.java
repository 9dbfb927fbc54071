// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.logistics;

import jp.ac.tokushima_u.db.utlf.UTLFId;

public class PA {
	public static class PersonnelCode {
		private final UTLFId id;

		public PersonnelCode(UTLFId id) { this.id = id; }

		public UTLFId createBookId() { return new UTLFId("book-" + id); }
	}
}
