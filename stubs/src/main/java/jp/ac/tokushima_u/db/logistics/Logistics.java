// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.logistics;

import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;

public class Logistics {
	public static UTLFRepositoryClient createRepositoryClient() { return new UTLFRepositoryClient(); }

	public static UTLFRepositoryClient createRepositoryClient(boolean b1, boolean b2) { return new UTLFRepositoryClient(); }
}
