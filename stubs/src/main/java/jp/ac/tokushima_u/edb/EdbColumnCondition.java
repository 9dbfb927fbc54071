// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.util.function.Predicate;

public class EdbColumnCondition extends EdbCondition {
	private final Predicate<EdbTuple> p;

	private EdbColumnCondition(Predicate<EdbTuple> p) { this.p = p; }
	public boolean matches(EdbTuple t) { return p.test(t); }
	public static EdbCondition createCondition(EdbTable table, String xpath, EdbDate2 period) {
		return new EdbColumnCondition(t -> period.isInner(t.getDate(xpath)));
	}
	public static EdbCondition createCondition(EdbTable table, String xpath, EdbEID eid) {
		return new EdbColumnCondition(t -> t.getValues(xpath).contains(eid));
	}
}
