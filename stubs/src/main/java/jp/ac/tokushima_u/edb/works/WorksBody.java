// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.works;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;

public abstract class WorksBody {
	protected Map<EdbEID, AffiliatePeriod> m_personAffiliatePeriod = Collections.synchronizedMap(new LinkedHashMap<>());
	private final WorksManager mgr;

	protected WorksBody(WorksManager mgr) { this.mgr = mgr; }

	public abstract CharSequence getCaption();
	public abstract CharSequence getLongCaption();
	public abstract WorksPage getMainPage();
	public abstract EdbDate2 getPeriod();
	public abstract void requestWorks();
	public abstract void retrieveWorks();
	public abstract void classifyWorks();
	public WorksStratum<?, ?> getWorksStratum() { return null; }

	public EdbDate2 getCombinedPeriod() {
		EdbDate f = mgr.dateFloor(getPeriod().getDateFrom()), t = mgr.dateCeil(getPeriod().getDateTo());
		for (AffiliatePeriod ap : new ArrayList<>(m_personAffiliatePeriod.values())) {
			EdbDate2 u = ap.union(AffiliatePeriod.Type.MEMBER);
			if (u == null) continue;
			if (u.getDateFrom().compareTo(f) < 0) f = u.getDateFrom();
			if (u.getDateTo().compareTo(t) > 0) t = u.getDateTo();
		}
		return new EdbDate2(f, t);
	}
	public double getMonths() {
		AffiliatePeriod ap = new AffiliatePeriod(mgr);
		ap.add(AffiliatePeriod.Type.MEMBER, getPeriod());
		return ap.getMonths(AffiliatePeriod.Type.MEMBER);
	}
	public double getPersonMonths(AffiliatePeriod.Type type, EdbDate2 period) {
		double sum = 0;
		for (AffiliatePeriod ap : new ArrayList<>(m_personAffiliatePeriod.values())) {
			AffiliatePeriod in = new AffiliatePeriod(mgr);
			for (EdbDate2 p : ap.get(type)) if (p.isOverlap(period)) in.add(type, p.intersection(period));
			sum += in.getMonths(type);
		}
		return sum;
	}

	public EdbDoc.Content createTargetOrganizationTable(WorksPage page, String caption) {
		EdbDoc.Container table = EdbDoc.createTable();
		addTargetRows(table, this, caption, 0, new HashSet<>());
		return table;
	}
	private void addTargetRows(EdbDoc.Container table, WorksBody b, CharSequence caption, int depth, Set<WorksBody> done) {
		done.add(b);
		EdbDoc.Container name = EdbDoc.createCell();
		for (int i = 0; i < depth; i++) name.add(EdbDoc.RawText.NBSpace, EdbDoc.RawText.NBSpace);
		name.add(new EdbDoc.Text(String.valueOf(caption)));
		table.add(EdbDoc.createTableRow().add(name, EdbDoc.createCell(mgr.createPeriodContent(getPeriod(), b.getPeriod()))));
		WorksStratum<?, ?> s = b.getWorksStratum();
		if (s == null) return;
		ArrayList<WorksBody> below = new ArrayList<>(s.m_children.values());
		below.addAll(s.m_buddies.values());
		for (WorksBody o : below) if (!done.contains(o)) addTargetRows(table, o, o.getCaption(), depth + 1, done);
	}
}
