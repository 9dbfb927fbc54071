// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.util.*;

public class EdbTableCondition {
	private final EdbTable table;
	private final List<EdbCondition> cs = new ArrayList<>();

	public EdbTableCondition(EdbTable table, EdbCondition condition) { this.table = table; cs.add(condition); }
	public EdbTable getTable() { return table; }
	public void addCondition(EdbCondition c) { cs.add(c); }
	public void addConditions(EdbCondition... c) { Collections.addAll(cs, c); }
	public boolean matches(EdbTuple t) {
		for (EdbCondition c : cs) if (!c.matches(t)) return false;
		return true;
	}
}
