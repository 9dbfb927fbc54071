// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.works;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;

public class AffiliatePeriod {
	public enum Type { REGULAR, MEMBER }

	private final WorksManager mgr;
	private final Map<Type, List<EdbDate2>> periods = new EnumMap<>(Type.class);

	public AffiliatePeriod(WorksManager mgr) { this.mgr = mgr; }

	public synchronized void add(Type type, EdbDate2 period) {
		List<EdbDate2> l = periods.computeIfAbsent(type, t -> new ArrayList<>());
		if (!l.contains(period)) l.add(period);
	}
	public AffiliatePeriod duplicate() {
		AffiliatePeriod a = new AffiliatePeriod(mgr);
		a.merge(this);
		return a;
	}
	public void merge(AffiliatePeriod other) {
		for (Type t : Type.values()) for (EdbDate2 p : other.get(t)) add(t, p);
	}
	public synchronized List<EdbDate2> get(Type type) { return new ArrayList<>(periods.getOrDefault(type, List.of())); }

	public double getMonths(Type type) {
		Set<Integer> months = new HashSet<>();
		for (EdbDate2 p : get(type)) {
			EdbDate f = mgr.dateFloor(p.getDateFrom()), t = mgr.dateCeil(p.getDateTo());
			for (int m = f.getYear() * 12 + f.getMonth(); m <= t.getYear() * 12 + t.getMonth(); m++) months.add(m);
		}
		return months.size();
	}
	public EdbDate2 union(Type type) {
		EdbDate f = null, t = null;
		for (EdbDate2 p : get(type)) {
			EdbDate a = mgr.dateFloor(p.getDateFrom()), b = mgr.dateCeil(p.getDateTo());
			if (f == null || a.compareTo(f) < 0) f = a;
			if (t == null || b.compareTo(t) > 0) t = b;
		}
		return f == null ? null : new EdbDate2(f, t);
	}
	public boolean affiliated(Type type) { return !get(type).isEmpty(); }
}
