// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.works;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

public class WorksStratum<O extends WorksBody, P extends WorksBody> {
	public interface Creator<W> { W create(WorksManager mgr, EdbEID eid, EdbDate2 period); }

	// organizations whose strata are being built on this thread: a child among them closes a loop
	private static final ThreadLocal<Set<EdbEID>> building = ThreadLocal.withInitial(HashSet::new);

	public EdbDate2 worksPeriod;
	public Map<EdbEID, AffiliatePeriod> m_personPeriod = Collections.synchronizedMap(new LinkedHashMap<>());
	public Map<EdbEID, O> m_children = Collections.synchronizedMap(new LinkedHashMap<>());
	public Map<EdbEID, O> m_buddies = Collections.synchronizedMap(new LinkedHashMap<>());
	private final EdbEID eid;
	private boolean looped;

	public WorksStratum(WorksManager mgr, O self, EdbOrganization organization, EdbDate2 period, Creator<O> oCreator, Creator<P> pCreator) {
		worksPeriod = period;
		eid = organization.eid();
		EDB edb = mgr.getEDB();
		building.get().add(eid);
		try {
			for (EdbEID e : edb.egLook("organization").eidList()) {
				EdbOrganization o = edb.getOrganization(e);
				if (o == null || !eid.equals(o.getSuperior())) continue;
				if (building.get().contains(e)) looped = true;
				else {
					O c = oCreator.create(mgr, e, period);
					if (c != null) m_children.put(e, c);
				}
			}
		} finally {
			building.get().remove(eid);
		}
		for (EdbEID e : edb.egLook("person").eidList()) {
			EdbPerson p = edb.getPerson(e);
			if (p == null) continue;
			AffiliatePeriod ap = null;
			for (UDict a : p.getAffiliations()) {
				if (a.getInteger("@.organization", 0) != eid.get()) continue;
				EdbDate2 q = new EdbDate2(mgr.dateFloor(EdbDate.parse(a.getText("@.from"))), mgr.dateCeil(EdbDate.parse(a.getText("@.to"))));
				if (!q.isOverlap(period)) continue;
				if (ap == null) {
					if (pCreator.create(mgr, e, period) == null) break;
					ap = new AffiliatePeriod(mgr);
				}
				q = q.intersection(period);
				ap.add(AffiliatePeriod.Type.MEMBER, q);
				if ("本務".equals(a.getText("@.type"))) ap.add(AffiliatePeriod.Type.REGULAR, q);
			}
			if (ap != null) m_personPeriod.put(e, ap);
		}
	}

	public void adjustBuddies(WorksManager mgr, Creator<O> oCreator) {
		for (EdbEID b : new ArrayList<>(mgr.getBuddies())) {
			if (!eid.equals(mgr.getSuccessor(b))) continue;
			O o = oCreator.create(mgr, b, mgr.getPeriod());
			if (o != null) m_buddies.put(b, o);
		}
	}

	public boolean checkHierarchy(Set<EdbEID> visited) {
		if (!visited.add(eid)) return false;
		boolean ok = !looped;
		for (O o : below().values()) {
			WorksStratum<?, ?> s = o.getWorksStratum();
			if (ok && s != null) ok = s.checkHierarchy(visited);
		}
		visited.remove(eid);
		return ok;
	}

	public Set<EdbEID> getDecendants() {
		Set<EdbEID> s = new LinkedHashSet<>();
		collect(s);
		s.remove(eid);
		return s;
	}
	private void collect(Set<EdbEID> s) {
		for (Map.Entry<EdbEID, O> e : below().entrySet()) {
			WorksStratum<?, ?> w = e.getValue().getWorksStratum();
			if (s.add(e.getKey()) && w != null) w.collect(s);
		}
	}
	private Map<EdbEID, O> below() {
		Map<EdbEID, O> m = new LinkedHashMap<>();
		synchronized (m_children) { m.putAll(m_children); }
		synchronized (m_buddies) { m.putAll(m_buddies); }
		return m;
	}
}
