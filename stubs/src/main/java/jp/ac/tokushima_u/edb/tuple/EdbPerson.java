// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.tuple;

import java.util.List;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.*;

public class EdbPerson extends EdbTuple {
	public EdbPerson(EDB edb, String xn, UDict dict) { super(edb, xn, dict); }
	public List<UDict> getAffiliations() { return getDict().getObjectList(UDict.class, "@.affiliation"); }
	public UTLFId createFormedUTLFId() { return new UTLFId("person-" + eid()); }
	public EdbDate2 getAvailablePeriod() {
		EdbDate f = null, t = null;
		boolean of = false, ot = false;
		for (UDict a : getAffiliations()) {
			EdbDate x = EdbDate.parse(a.getText("@.from")), y = EdbDate.parse(a.getText("@.to"));
			of |= x == null;
			ot |= y == null;
			if (x != null && (f == null || x.compareTo(f) < 0)) f = x;
			if (y != null && (t == null || y.compareTo(t) > 0)) t = y;
		}
		return new EdbDate2(of ? null : f, ot ? null : t);
	}
	public EdbEID getTitle(EdbDate from, EdbDate to) {
		EdbEID r = EdbEID.NULL;
		EdbDate best = null;
		boolean found = false;
		for (UDict a : getAffiliations()) {
			EdbDate f = EdbDate.parse(a.getText("@.from"));
			if (EdbDate.isOverlap(f, EdbDate.parse(a.getText("@.to")), from, to) && (!found || f != null && (best == null || f.compareTo(best) >= 0))) {
				found = true;
				best = f;
				r = new EdbEID((int) a.getInteger("@.title", 0));
			}
		}
		return r;
	}
}
