// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.works;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbColumnCondition;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTable;
import jp.ac.tokushima_u.edb.EdbTableCondition;
import jp.ac.tokushima_u.edb.EdbTuple;

public abstract class WorksRetriever {
	public static TableInfo tbl_person;
	protected static WorksManager manager;
	protected static EDB edb;
	protected static int YEARs;
	public TableInfo tbl;

	protected WorksRetriever(TableInfo tbl) { this.tbl = tbl; }

	public static void initialize(WorksManager mgr) {
		manager = mgr;
		edb = mgr.getEDB();
		YEARs = mgr.getYears();
		tbl_person = new TableInfo("教員", "person");
		tbl_person.l_all = new ArrayList<>(tbl_person.getTable().eidList());
	}

	public void prefetch(EdbDate2 period, boolean doQuery) {
		EdbTable t = tbl.getTable();
		tbl.l_all = t == null ? new ArrayList<>() : edb.select(new EdbTableCondition(t, EdbColumnCondition.createCondition(t, "@.date", period)));
	}
	protected Retriever[] createRetrievers(int n) {
		Retriever[] r = new Retriever[n];
		Arrays.setAll(r, i -> new Retriever());
		return r;
	}
	protected EIDSet[][] createEIDSets(int years, int kinds) {
		EIDSet[][] s = new EIDSet[years][kinds];
		for (EIDSet[] a : s) Arrays.setAll(a, i -> new EIDSet());
		return s;
	}
	protected boolean languageIsLatin(EdbTuple tuple, String languageXN, String titleXN) {
		String lang = tuple.getText(languageXN);
		if (lang != null && !lang.isBlank()) return !lang.trim().equals("日本語");
		String title = tuple.getText(titleXN);
		return title != null && !title.isBlank() && title.codePoints().allMatch(c ->
				(c < 0x250 || c >= 0x1E00 && c < 0x1F00 || c >= 0x2000 && c < 0x2070) && (Character.isWhitespace(c) || !Character.isISOControl(c)));
	}

	public abstract void request(EdbDate2 p, EdbTuple tuple);
	public abstract void request(EdbDate2 p, EdbTuple tuple, boolean doQuery);
	public abstract void retrieve();
	public abstract void classify(boolean doClassify);
	public abstract void classify();
	public abstract List<String> getPersonXN();
	public abstract List<String> getOrganizationXN();
	public abstract EdbTableCondition baseCondition(EdbDate2 p);

	public static class TableInfo {
		public String name;
		public List<EdbEID> l_all = new ArrayList<>();
		private final String xn;

		public TableInfo(String name, String xn) { this.name = name; this.xn = xn; }
		public EdbTable getTable() { return manager.getEDB().egLook(xn); }
	}

	public static class EIDSet extends HashSet<EdbEID> {
		public EIDSet() {}
		public EIDSet(Collection<EdbEID> eids) { super(eids); }
	}

	public static class WorkKind {
		public EdbEID eid;
		public String sname, name, kname;

		protected WorkKind(int id, String n) { this(id, n, n, n); }
		protected WorkKind(int id, String s, String n) { this(id, s, n, s); }
		protected WorkKind(int id, String s, String n, String kn) { eid = new EdbEID(id); sname = s; name = n; kname = kn; }
	}

	public static class Retriever {
		private final List<EdbTableCondition> pending = new ArrayList<>();
		private final LinkedHashSet<EdbEID> result = new LinkedHashSet<>();

		public synchronized void request(EdbTableCondition condition) { if (condition != null) pending.add(condition); }
		public synchronized void retrieve() {
			for (EdbTableCondition c : pending) result.addAll(edb.select(c));
			pending.clear();
		}
		public synchronized List<EdbEID> getResultEIDList() { return pending.isEmpty() ? new ArrayList<>(result) : null; }
		public void merge(Retriever other) {
			List<EdbEID> l = other.getResultEIDList();
			if (l != null) synchronized (this) { result.addAll(l); }
		}
		public synchronized boolean contains(EdbEID eid) { return result.contains(eid); }
		public synchronized void add(EdbEID eid) { result.add(eid); }
		public synchronized EdbDate getLatestUpdateDate() {
			EdbDate latest = null;
			for (EdbEID e : result) {
				EdbTuple t = edb.getTuple(e);
				EdbDate d = t == null ? null : t.getDate("@.updated");
				if (d != null && (latest == null || d.compareTo(latest) > 0)) latest = d;
			}
			return latest;
		}
	}
}
