// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

public class EdbDate implements Comparable<EdbDate> {
	private final int y, m, d;

	public EdbDate(int year, int month, int day) { y = year; m = month; d = day; }
	public static EdbDate parse(String s) {
		if (s == null || !s.matches("\\d{1,4}(-\\d{1,2}){0,2}")) return null;
		int[] v = new int[3];
		String[] p = s.split("-");
		for (int i = 0; i < p.length; i++) v[i] = Integer.parseInt(p[i]);
		return new EdbDate(v[0], v[1], v[2]);
	}
	public int getYear() { return y; }
	public int getMonth() { return m; }
	public int getDay() { return d; }
	public int intValue() { return y * 10000 + m * 100 + d; }
	public int compareTo(EdbDate o) { return Integer.compare(intValue(), o.intValue()); }
	public EdbDate duplicate() { return new EdbDate(y, m, d); }
	public static boolean isOverlap(EdbDate f1, EdbDate t1, EdbDate f2, EdbDate t2) {
		return (f1 == null || t2 == null || f1.compareTo(t2) <= 0) && (f2 == null || t1 == null || f2.compareTo(t1) <= 0);
	}
	@Override public boolean equals(Object o) { return o instanceof EdbDate e && e.intValue() == intValue(); }
	@Override public int hashCode() { return intValue(); }
	@Override public String toString() { return String.format("%04d%02d%02d", y, m, d); }
}
