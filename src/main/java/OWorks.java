/*
 * Aggregates works and staff for one organization over a period clipped to that organization's
 * existence, and writes them out as an HTML summary page. createOWorks clips the period, caches
 * one instance per organization and period in hm_oworks, and builds a WorksStratum holding
 * children, buddies and directly affiliated persons. adjustBuddies works across every cached
 * instance and then checks the hierarchy for loops. evaluate walks children and buddies
 * depth-first, merging their works and persons upward, and then sets mainPage, myLayer and
 * numberOfPersons, which print relies on, so evaluate must run before print.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFContent;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.works.AffiliatePeriod;
import jp.ac.tokushima_u.edb.works.WorksManager;
import jp.ac.tokushima_u.edb.works.WorksPage;
import jp.ac.tokushima_u.edb.works.WorksStratum;

public class OWorks extends WorksAbs {

	// cache keyed by organization EID and clipped period
	static Map<String, OWorks> hm_oworks = Collections.synchronizedMap(new HashMap<>());

	private EdbOrganization organization;
	@Override
	public WorksStratum<OWorks,PWorks> getWorksStratum() { return worksStratum; }
	@Override
	public EdbDate2 getPeriod() { return worksStratum.worksPeriod; }
	WorksStratum<OWorks,PWorks> worksStratum;

	/**
	 * Passes false to mergePerson, so building the stratum starts no person evaluation workers.
	 */
	private OWorks(WorksManager mgr, EdbOrganization o, EdbDate2 peri) {
		super(mgr, o);
		organization = o;
		worksStratum = new WorksStratum<>(mgr, this, organization, peri,
				OWorks::createOWorks, PWorks::createPWorks);
		mergePerson(worksStratum.m_personPeriod, false);
	}

	/**
	 * Returns null when the EID is omitted, unknown, or its floored and ceiled existence does not
	 * overlap the request. Otherwise it clips the request to the later start and earlier end: an
	 * organization spanning 2010 to 2020 asked for 2015 to 2025 gives 2015 to 2020. Equal clipped
	 * periods share one cached instance.
	 */
	static OWorks createOWorks(WorksManager mgr, EdbEID eid, EdbDate2 peri) {
		EdbDate f = peri.getDateFrom();
		EdbDate t = peri.getDateTo();
		if (mgr.isOmitted(eid)) return null;
		EdbOrganization o = mgr.getEDB().getOrganization(eid);
		if (o == null) return null;
		EdbDate f1 = mgr.dateFloor(o.getDateFrom());
		EdbDate t1 = mgr.dateCeil(o.getDateTo());
		if (!EdbDate.isOverlap(f, t, f1, t1)) return null;
		// Clipped bounds taken from the request are duplicates of the request dates, not the same
		// objects.
		if (f.compareTo(f1) > 0) f1 = f.duplicate();
		if (t.compareTo(t1) < 0) t1 = t.duplicate();
		String key = "EID=" + eid + ":" + f1.intValue() + "-" + t1.intValue();
		OWorks ow = hm_oworks.get(key);
		if (ow != null) return ow;
		ow = new OWorks(mgr, o, new EdbDate2(f1, t1));
		hm_oworks.put(key, ow);
		return ow;
	}

	static void adjustBuddies(WorksManager mgr) {
		// Iterates a snapshot because adjustBuddies receives createOWorks and may add new
		// instances to hm_oworks during the loop.
		for (OWorks ow : new ArrayList<OWorks>(hm_oworks.values())) {
			ow.worksStratum.adjustBuddies(mgr, OWorks::createOWorks);
		}
		// Runs as a second pass so each hierarchy is checked only after every buddy adjustment is
		// done. Each check gets a fresh visited set, and a loop is only reported on stderr.
		for (OWorks ow : new ArrayList<OWorks>(hm_oworks.values())) {
			if (!ow.worksStratum.checkHierarchy(new LinkedHashSet<>())) {
				System.err.println("OWorks.checkHierarchy: " + ow.organization.eid() + " is looped.");
			}
		}
	}

	/**
	 * Stores or merges duplicates of each AffiliatePeriod, so later merges leave the source map's
	 * entries unchanged. With startEvaluator set, each existing PWorks is queued on
	 * personEvaluators, which evaluate waits on.
	 */
	private void mergePerson(Map<EdbEID, AffiliatePeriod> m_ap, boolean startEvaluator) {
		for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_ap.entrySet()) {
			PWorks p = PWorks.getPWorks(entry.getKey());
			if (p != null && startEvaluator) personEvaluators.startWorker(p::evaluate, 0);
			AffiliatePeriod ap = m_personAffiliatePeriod.get(entry.getKey());
			if (ap == null) m_personAffiliatePeriod.put(entry.getKey(), entry.getValue().duplicate());
			else ap.merge(entry.getValue().duplicate());
		}
	}
	private void mergePerson(OWorks ow, boolean startEvaluator) { mergePerson(ow.m_personAffiliatePeriod, startEvaluator); }

	EvaluateManager personEvaluators = new EvaluateManager(manager, 2);

	/**
	 * True when there are no children or buddies, or when every one of them has already been
	 * evaluated.
	 */
	boolean isBottom() {
		if (worksStratum.m_children.isEmpty() && worksStratum.m_buddies.isEmpty()) return true;
		for (OWorks ow : worksStratum.m_children.values()) {
			if (!ow.pageIsEvaluated.get()) return false;
		}
		for (OWorks ow : worksStratum.m_buddies.values()) {
			if (!ow.pageIsEvaluated.get()) return false;
		}
		return true;
	}

	/**
	 * The log line is written before the once-only check, at layers 0 and 1 only, with two spaces
	 * of indent per layer. getAndSet lets the body run only once, even when an organization is
	 * reached as both child and buddy.
	 */
	synchronized void evaluate(int layer) {
		EdbEID myEID = subject.eid();
		if (layer < 2) {
			StringBuilder sb = new StringBuilder();
			sb.append("Evaluate: ");
			for (int l = 0; l < layer; ++l) sb.append("  ");
			System.err.println(sb + caption + " (" + myEID + ")");
		}
		if (pageIsEvaluated.getAndSet(true)) return;
		myLayer = layer;
		requestWorks();
		ArrayList<OWorks> l_children = new ArrayList<>();
		l_children.addAll(worksStratum.m_children.values());
		l_children.addAll(worksStratum.m_buddies.values());
		// Every child and buddy is fully evaluated before any merge, so their works and person
		// maps are complete when merged into this one. Merging their persons with true starts
		// person evaluations that run in parallel.
		if (l_children.size() > 0) {
			for (OWorks ow : l_children) {
				ow.evaluate(layer + 1);
			}
			for (OWorks ow : l_children) {
				mergeWorks(ow, manager.getPeriod());
				mergePerson(ow, true);
			}
		}
		retrieveWorks();
		// Waits for the person evaluations started by mergePerson before this organization's own
		// persons' works are merged.
		personEvaluators.waitForWorkers();
		// Only directly affiliated persons are merged here, once per REGULAR or MEMBER period, as
		// chosen by EdbAWA.onlyRegular.
		for (Map.Entry<EdbEID, AffiliatePeriod> entry : worksStratum.m_personPeriod.entrySet()) {
			PWorks pw = PWorks.getPWorks(entry.getKey());
			if (pw == null) continue;
			for (EdbDate2 period : entry.getValue().get(EdbAWA.onlyRegular ? AffiliatePeriod.Type.REGULAR : AffiliatePeriod.Type.MEMBER))
				mergeWorks(pw, period);
		}
		classifyWorks();
		// Counts every merged person, including those taken from children and buddies.
		numberOfPersons = m_personAffiliatePeriod.size();
		personMonths = 0;
		for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_personAffiliatePeriod.entrySet()) {
			personMonths += entry.getValue().getMonths(EdbAWA.onlyRegular ? AffiliatePeriod.Type.REGULAR : AffiliatePeriod.Type.MEMBER);
		}

		mainPage = new WorksPage(edb,  new File(subject.getXN() + "/" + subject.eid()),
				2, getPeriod().getDateFrom() + "-" + getPeriod().getDateTo());
	}


	void print() {
		EdbEID myEID = subject.eid();
		if (myLayer < 2) {
			StringBuilder sb = new StringBuilder();
			sb.append("Print: ");
			for (int l = 0; l < myLayer; ++l) sb.append("  ");
			System.err.println(sb + caption + " (" + myEID + ")");
		}
		// Printing also happens once. myLayer comes from evaluate, so an unevaluated instance
		// prints at layer 0 with no mainPage.
		if (pageIsPrinted.getAndSet(true)) return;
		HashMap<EdbEID, OWorks> m_children = new HashMap<>();
		m_children.putAll(worksStratum.m_children);
		m_children.putAll(worksStratum.m_buddies);
		ArrayList<OWorks> l_children_works = new ArrayList<>();
		if (m_children.size() > 0) {
			// At the top layer, children in EdbAWA.layer1_listing_order come first, then the rest
			// in key-set order. Each listed EID is removed from the rest, so no child appears
			// twice. Children with no persons are left out at every layer.
			if (myLayer == 0) {
				List<EdbEID> children_eid = new ArrayList<>(worksStratum.m_children.keySet());
				children_eid.addAll(worksStratum.m_buddies.keySet());
				for (EdbEID eid : EdbAWA.layer1_listing_order) {
					OWorks ow = m_children.get(eid);
					if (ow == null) continue;
					children_eid.remove(eid);
					if (ow.numberOfPersons == 0) continue;
					l_children_works.add(ow);
				}
				for (EdbEID eid : children_eid) {
					OWorks ow = m_children.get(eid);
					if (ow == null) continue;
					if (ow.numberOfPersons == 0) continue;
					l_children_works.add(ow);
				}
			} else {
				for (OWorks ow : m_children.values()) {
					if (ow.numberOfPersons == 0) continue;
					l_children_works.add(ow);
				}
			}
		}
		// Top-layer children print on worker threads. Deeper layers print sequentially inside
		// their parent's worker.
		EvaluateManager childrenPrinter = new EvaluateManager(manager, 8);
		if (myLayer == 0) {
			for (OWorks ow : l_children_works) {
				childrenPrinter.startWorker(ow::print, 0);
			}
		} else {
			for (OWorks ow : l_children_works) {
				ow.print();
			}
		}
		mainPage.omitHeader(true);
		mainPage.omitFooter(true);
		mainPage.open(sexString + regString + "教員業績--- " + caption + " (集計)", WorksPage.F_HTML, WorksPage.F_USS);
		mainPage.htmlPuts("\t<div id=\"container\">\n");
		mainPage.print(WorksPage.F_HTML, manager.createHTMLHeader(mainPage, sexString + regString + "教員業績--- " + caption + " (集計)"));
		EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
		div.add(new EdbDoc.Text(caption));
		div.add(
				new EdbDoc.Text(" 期間: "),
				manager.createPeriodContent(getPeriod(), getPeriod()),
				mainPage.createLinkToEdbClient(myEID, 1),
				mainPage.createLinkToEDB(myEID, 1)
				);
		mainPage.print(WorksPage.F_HTML, div);

		mainPage.print(WorksPage.F_HTML,
				EdbDoc.createHeading(2, "集計対象"),
				createTargetOrganizationTable(mainPage, caption).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
		mainPage.print(WorksPage.F_HTML, mainPage.createLinkToMedia(mainPage, WorksPage.F_USS).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
		UDict dict = new UDict();
		mainPage.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "業績集計"));
		mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
		printSummary(mainPage, dict);
		mainPage.htmlPuts("\t\t</div>\n");
		// Waits only after this page's own summary is written, so children print in parallel with
		// it but finish before the sub-organization table is built.
		childrenPrinter.waitForWorkers();
		if (l_children_works.size() > 0) {
			mainPage.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "下位組織"));
			mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
			mainPage.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:80%\">\n");
			printOSummaryHeader(mainPage);
			printOSummaryContent(mainPage, this, null, true);
			Set<EdbEID> s_decendants = worksStratum.getDecendants();
			for (OWorks ow : l_children_works) {
				// Children succeeded by a descendant get no table row, though their own pages were
				// still printed above.
				if (manager.buddyIsSucceededBy(ow.organization.eid(), s_decendants)) continue;
				printOSummaryContent(mainPage, ow, null, true);
			}
			mainPage.htmlPuts("</table>\n");
			printOSummaryTrailer(mainPage);
			mainPage.htmlPuts("\t\t</div>\n");
		}
		mainPage.print(WorksPage.F_HTML, EdbDoc.createHeading(2, sexString + regString + "教員業績"));
		mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
		printPersonListSub(mainPage, m_personAffiliatePeriod);
		mainPage.htmlPuts("\t\t</div>\n");
		mainPage.print(WorksPage.F_HTML, manager.createHTMLFooter(mainPage));
		mainPage.htmlPuts("\t</div>\n");
		mainPage.close();
		// The dict filled by printSummary is saved next to the page. Save failures are only
		// written to stderr.
		try {
			UTLF u = new UTLF();
			u.setContent(new UTLFContent(dict));
			u.save(new File(mainPage.getDir() + "/summary.utlf"));
		} catch (UTLFException | IOException ex) {
			System.err.println(ex);
		}
	}

	private void printSummary(WorksPage page, UDict dict) {
		printSummaryWorks(page, dict, false);
	}

}
