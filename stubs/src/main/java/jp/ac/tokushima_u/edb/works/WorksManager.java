// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.works;

import java.io.File;
import java.time.YearMonth;
import java.time.chrono.JapaneseDate;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbEIDHolder;

public class WorksManager {
	private final EDB edb;
	private final Map<EdbEID, EdbEID> buddies = Collections.synchronizedMap(new LinkedHashMap<>());
	private int from, to;
	private boolean fiscal;
	private File topDir;
	private WorksGraph.Config grapher;

	public WorksManager(EDB edb) { this.edb = edb; }
	public EDB getEDB() { return edb; }
	public void setWorkers(int workers) {}
	public boolean isOmitted(EdbEIDHolder eh) { return false; }

	public void registBuddy(UDict d) {
		buddies.put(new EdbEID((int) d.getInteger("EID", 0)), new EdbEID((int) d.getInteger("Successor", 0)));
	}
	public EdbEID getSuccessor(EdbEID buddy) { return buddies.get(buddy); }
	public Set<EdbEID> getBuddies() { return buddies.keySet(); }
	public boolean buddyIsSucceededBy(EdbEID eid, Set<EdbEID> eids) {
		EdbEID s = getSuccessor(eid);
		return s != null && eids.contains(s);
	}

	public void setTerm(int fromYear, int toYear, boolean fiscalYear) { from = fromYear; to = toYear; fiscal = fiscalYear; }
	public EdbDate2 getPeriod() { return new EdbDate2(y2begin(0), y2end(getYears() - 1)); }
	public int getYears() { return to - from + 1; }
	public int y2year(int y) { return from + y; }
	public EdbDate2 y2period(int y) { return new EdbDate2(y2begin(y), y2end(y)); }
	public EdbDate y2begin(int y) { return new EdbDate(from + y, fiscal ? 4 : 1, 1); }
	public EdbDate y2end(int y) { return fiscal ? new EdbDate(from + y + 1, 3, 31) : new EdbDate(from + y, 12, 31); }
	public String year2name(int year) { return year + year_mode_string(); }
	public String year2name_ja(int year) {
		JapaneseDate d = JapaneseDate.of(year, fiscal ? 4 : 1, 1);
		return d.getEra().getDisplayName(TextStyle.FULL, Locale.JAPAN) + d.get(ChronoField.YEAR_OF_ERA) + year_mode_string();
	}
	public String year_mode_string() { return fiscal ? "年度" : "年"; }

	public EdbDate dateFloor(EdbDate d) {
		if (d == null) return y2begin(0);
		if (d.getMonth() == 0) return new EdbDate(d.getYear(), 1, 1);
		return d.getDay() == 0 ? new EdbDate(d.getYear(), d.getMonth(), 1) : d;
	}
	public EdbDate dateCeil(EdbDate d) {
		if (d == null) return y2end(getYears() - 1);
		if (d.getMonth() == 0) return new EdbDate(d.getYear(), 12, 31);
		return d.getDay() == 0 ? new EdbDate(d.getYear(), d.getMonth(), YearMonth.of(d.getYear(), d.getMonth()).lengthOfMonth()) : d;
	}

	public void setTopDir(File dir) { topDir = dir; }
	public File getTopDir() { return topDir; }
	public void setGrapher(WorksGraph.Config config) { grapher = config; }
	public WorksGraph.Config getGrapher() { return grapher; }

	public EdbDoc.Content createHTMLHeader(WorksPage page, String title) { return EdbDoc.createHeading(1, title); }
	public EdbDoc.Content createHTMLFooter(WorksPage page) { return new EdbDoc.Container(EdbDoc.CT.Division); }
	public EdbDoc.Content createPeriodContent(EdbDate2 base, EdbDate2 period) {
		return new EdbDoc.Text(ymd(period.getDateFrom()) + "〜" + ymd(period.getDateTo()));
	}
	public EdbDoc.Content createYearsHeader() {
		EdbDoc.Container c = new EdbDoc.Container();
		for (int y = 0; y < getYears(); y++) c.add(EdbDoc.createCell(year2name(y2year(y)), EdbDoc.CellType.Header));
		return c;
	}
	public EdbDoc.Content createLatinValue(int n) { return new EdbDoc.Text("(" + n + ")"); }
	public EdbDoc.Content createLatinDescription(boolean b) { return new EdbDoc.Text("(欧文)"); }
	public EdbDoc.Content createDateContent(EdbDate date) { return new EdbDoc.Text(date == null ? "-" : ymd(date)); }

	private static String ymd(EdbDate d) {
		return d == null ? "" : String.format("%04d/%02d/%02d", d.getYear(), d.getMonth(), d.getDay());
	}
}
