// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.util.Objects;

public class EdbDate2 {
	private final EdbDate f, t;

	public EdbDate2(EdbDate from, EdbDate to) { f = from; t = to; }
	public EdbDate getDateFrom() { return f; }
	public EdbDate getDateTo() { return t; }
	public static boolean isOverlap(EdbDate2 p1, EdbDate2 p2) { return p1.isOverlap(p2); }
	public boolean isOverlap(EdbDate2 o) { return EdbDate.isOverlap(f, t, o.f, o.t); }
	public EdbDate2 intersection(EdbDate2 o) {
		return new EdbDate2(f == null || o.f != null && o.f.compareTo(f) > 0 ? o.f : f, t == null || o.t != null && o.t.compareTo(t) < 0 ? o.t : t);
	}
	public boolean isEmpty() { return f != null && t != null && f.compareTo(t) > 0; }
	public boolean isInner(EdbDate d) { return d != null && EdbDate.isOverlap(d, d, f, t); }
	@Override public boolean equals(Object o) { return o instanceof EdbDate2 p && Objects.equals(f, p.f) && Objects.equals(t, p.t); }
	@Override public int hashCode() { return Objects.hash(f, t); }
}
