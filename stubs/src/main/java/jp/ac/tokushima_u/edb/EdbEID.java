// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

public class EdbEID implements EdbEIDHolder {
	public static final EdbEID NULL = new EdbEID(0);
	private final int v;

	public EdbEID(int eid) { v = eid; }
	public boolean isValid() { return v > 0; }
	public long get() { return v; }
	public EdbEID eid() { return this; }
	@Override public boolean equals(Object o) { return o instanceof EdbEID e && e.v == v; }
	@Override public int hashCode() { return v; }
	@Override public String toString() { return "" + v; }
}
