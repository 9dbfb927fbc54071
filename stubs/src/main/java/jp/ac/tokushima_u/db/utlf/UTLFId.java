// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf;

public class UTLFId {
	private final String id;

	public UTLFId(String id) { this.id = id; }

	@Override
	public String toString() { return id; }
}
