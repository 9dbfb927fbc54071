/*
 * Builds the per-subject tallies of works (articles and prizes) and writes them out as HTML and
 * truss tables, per-kind detail pages and PNG graphs. Each instance holds a subject tuple, two
 * Works lists built by resetWorks, and atomic flags that make request, retrieve and classify each
 * run once, with every later stage first calling the earlier one. Only PWorks instances fetch
 * works themselves; other instances get theirs through mergeWorks before classifying. The static
 * manager, sexString and fmt_truss are shared by every instance and must be set before anything is
 * printed.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.works.AffiliatePeriod;
import jp.ac.tokushima_u.edb.works.WorksBody;
import jp.ac.tokushima_u.edb.works.WorksGraph;
import jp.ac.tokushima_u.edb.works.WorksManager;
import jp.ac.tokushima_u.edb.works.WorksPage;

public abstract class WorksAbs extends WorksBody {
	EDB edb;
	EdbTuple subject;
	String caption;
	String longCaption;

	@Override
	public CharSequence getCaption(){
		return caption;
	}

	@Override
	public CharSequence getLongCaption(){
		return longCaption;
	}

	/**
	 * Index-aligned lists: position 0 is always Article and 1 is Prize, as resetWorks builds them,
	 * and mergeWorks, the graph file names and the summary rows all pair entries by this index.
	 */
	Works[] p_works;

	//抽出されるeid
	Set<EdbEID> s_eids = new HashSet<EdbEID>();

	//main page
	WorksPage mainPage;

	@Override
	public WorksPage getMainPage(){
		return mainPage;
	}

	//layer depth used for indentation
	int myLayer = 0;

	//multithreading support
	static class EvaluateManager extends TaskWorkers {
		EvaluateManager(WorksManager mgr,int threadCount){ super(threadCount); }
	}
	static EvaluateManager evaluateManager;

	/**
	 * Shared by all instances; tobePrinted, the period helpers and every table builder dereference
	 * it, so it must be assigned before any of them runs.
	 */
	static WorksManager manager;
	static String sexString;
	static String regString;

	static WorksPage.FMT fmt_truss = WorksPage.F_USS;

	int numberOfPersons;
	double personMonths;
	/**
	 * Accepts every merge here; neither argument is consulted.
	 */
	boolean doMerge(WorksAbs p,int year){ return true; }
	/**
	 * Takes a year index, not a calendar year: index y prints only when that year's period
	 * overlaps the combined period and at least one person-month falls in it, e.g. a year with 0
	 * months yields blank cells.
	 */
	boolean tobePrinted(int year){
		return EdbDate2.isOverlap(manager.y2period(year), getCombinedPeriod()) &&
				getPersonMonths(year)>0; }

	AtomicBoolean pageIsEvaluated = new AtomicBoolean();
	AtomicBoolean pageIsPrinted = new AtomicBoolean();
	AtomicBoolean requested = new AtomicBoolean();
	AtomicBoolean retrieved = new AtomicBoolean();
	AtomicBoolean classified = new AtomicBoolean();

	/**
	 * A null subject leaves both captions null and s_eids empty, but the works lists are still
	 * created.
	 */
	WorksAbs(WorksManager mgr,EdbTuple subjectTuple){
		super(mgr);
		edb=mgr.getEDB();
		subject=subjectTuple;
		if(subject!=null){
			caption=subject.makeCaption(2);
			longCaption=subject.makeCaption(1);
			s_eids.addAll(subject.getExpand());
		}
		resetWorks();
	}

	void resetWorks(){
		// Fresh lists drop earlier results, and clearing the three flags lets the request,
		// retrieve and classify stages run again.
		p_works = new Works[]{ new Works.Article(), new Works.Prize() };
		requested.set(false);
		retrieved.set(false);
		classified.set(false);
	}

	@Override
	public void requestWorks(){
		// The check runs inside the lock on the flag, so a second caller blocks until the first
		// finishes the loop and then returns; on return the request step is therefore complete.
		synchronized(requested){
			if(requested.getAndSet(true)) return;
			// Only person instances send requests; aggregate instances rely on mergeWorks to fill
			// their lists.
			if(this instanceof PWorks){
				for(int w=0;w<p_works.length;w++) p_works[w].request(getPeriod(),subject);
			}
		}
	}

	@Override
	public void retrieveWorks(){
		// Calling requestWorks first guarantees the request step has run before anything is
		// retrieved.
		requestWorks();
		synchronized(retrieved){
			if(retrieved.getAndSet(true)) return;
			if(this instanceof PWorks){
				for(int w=0;w<p_works.length;w++) p_works[w].retrieve();
			}
		}
	}

	@Override
	public void classifyWorks(){
		retrieveWorks();
		synchronized(classified){
			if(classified.getAndSet(true)) return;
			// Unlike the two earlier stages, classification runs for every instance, including
			// merged aggregates.
			for(int w=0;w<p_works.length;w++) p_works[w].classify();
		}
	}

	/**
	 * Pairs lists by index, so e must have the same list layout as this instance.
	 */
	void mergeWorks(WorksAbs e,EdbDate2 period){
		for(int w=0;w<p_works.length;w++) p_works[w].merge(e.p_works[w],this,e,period);
	}

	/**
	 * For each works list, writes a separate detail page named after the page file plus the
	 * table's XN, then adds that list's rows to the summary page.
	 */
	private void printSummaryWorksSub(WorksPage page,UDict dict,boolean all,Works[] works){
		for(int w=0;w<works.length;w++){
			WorksPage wpage = new WorksPage(edb,page.getDir0(),
					page.getDepth(),page.getFilename()+"-"+works[w].tbl.getTable().getXN());
			wpage.omitHeader(true);
			wpage.omitFooter(true);
			// If the detail page cannot be opened, its body is skipped, but the summary rows below
			// are still printed.
			if(wpage.open(caption+" (詳細)",WorksPage.F_HTML,Works.fmt_uss)){
				wpage.htmlPuts("\t<div id=\"container\">\n");
				wpage.print(WorksPage.F_HTML,manager.createHTMLHeader(wpage,caption+" (詳細)"));
				wpage.print(WorksPage.F_HTML,new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents)
						.add(new EdbDoc.Text("期間: "),manager.createPeriodContent(getPeriod(),getPeriod()))
				);
				if(subject!=null){
					wpage.print(WorksPage.F_HTML,EdbDoc.RawText.NewLine,new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(
							wpage.createLinkToMedia(wpage,Works.fmt_uss),
							wpage.createLinkToEdbClient(subject,1),
							wpage.createLinkToEDB(subject,1)
					));
				}
				//HTML版
				wpage.clearEOI();
				// Adds the s_eids of each affiliated person that has a PWorks object; persons
				// without one are skipped, and the set is cleared before and after so it does not
				// carry over to the next page.
				for(EdbEID e:m_personAffiliatePeriod.keySet()){
					PWorks pw = PWorks.getPWorks(e);
					if(pw!=null) wpage.addEOI(pw.s_eids);
				}
				works[w].printDetail(wpage,this,all);
				wpage.clearEOI();
				wpage.print(WorksPage.F_HTML,manager.createHTMLFooter(wpage));
				wpage.htmlPuts("\t</div>\n");
				wpage.close();
			}
			works[w].printSummary(page,wpage,dict, this,all);
		}
	}

	void printSummaryWorks(WorksPage page,UDict dict,boolean all){
		//HTML版
		final int targetYears = manager.getYears();

		page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:80%\">\n");

		// Declared width is one label column plus one per list per year, e.g. 2 lists over 5 years
		// gives 11.
		page.tableStart(fmt_truss,"業績集計",0,1+p_works.length*targetYears);
		//Header
		EdbDoc.Container row = EdbDoc.createTableRow().add(
				page.limitFMT(WorksPage.F_HTML,EdbDoc.createCell(1,2,"項目")),
				page.limitFMT(fmt_truss,EdbDoc.createCell("項目")),
				manager.createYearsHeader()
		);
		page.print(row.enclosedBy(EdbDoc.CT.TableHead,EdbDoc.TextSize.p80));

		//教員数
		EdbDoc.Container html_row = EdbDoc.createTableRow();
		EdbDoc.Container truss_row = EdbDoc.createTableRow();
		html_row.add(EdbDoc.createCell(1,2,sexString+"教員数 [人年]",EdbDoc.CellType.Header)
				.add(new EdbDoc.RawText("<sup>(<a href=\"#notice2\">※2</a>)</sup>")));
		truss_row.add(EdbDoc.createCell(sexString+"教員数"));
		// Months are divided by 12 to give person-years, e.g. 30 months prints 2.5; the HTML cell
		// stays empty at 0, while the truss cell always gets the value.
		for(int y=0;y<targetYears;y++){
			EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextAlign.Right);
			double months = getPersonMonths(y);
			if(months>0) cell.add(new EdbDoc.RealText(1,months/12.0));
			html_row.add(cell);
			truss_row.add(EdbDoc.createCell(new EdbDoc.RealText(1,months/12.0)));
		}
		page.print(WorksPage.F_HTML,html_row);
		page.print(fmt_truss,truss_row);

		printSummaryWorksSub(page,dict,all,p_works);

		page.htmlPuts("</table>");
		page.tableEnd(fmt_truss);

		page.print(WorksPage.F_HTML,
				EdbDoc.createListing(EdbDoc.ListingType.Definition,EdbDoc.TextSize.p80).add(
						EdbDoc.createDefinitionDescription("※2").add(HTML.Attr.v_id("notice2")),
						new EdbDoc.Text("… "+sexString+"教員の在籍月数を集計し，12で除した値．")
				)
		);

		//Graph
		EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division,new HTML.Style("align","center"));
		for(int w=0;w<p_works.length;w++){
			Works works = p_works[w];
			// Graph files use the list index plus one (-1, -2), unlike the detail pages, which use
			// the table XN.
			String fn = page.getFilename()+"-"+(w+1);
			makeWorksGraph(caption+":"+works.tbl.name,manager.getTopDir()+"/"+page.getDir0()+"/"+fn,works);
			div.add(EdbDoc.createImage(fn+".png",
					HTML.Attr.v_alt("Graph"),HTML.Attr.v_width("512"),HTML.Attr.v_height("384")
			).linkTo(fn+".png",HTML.Attr.Target_blank));
		}
		page.print(WorksPage.F_HTML,div);
	}

	/**
	 * Selects REGULAR or MEMBER affiliation and counts months over the period of year index y.
	 */
	double getPersonMonths(final int y,final boolean regular){
		return getPersonMonths(regular?AffiliatePeriod.Type.REGULAR:AffiliatePeriod.Type.MEMBER,manager.y2period(y)); }
	/**
	 * The EdbAWA.onlyRegular setting decides whether only regular staff are counted.
	 */
	double getPersonMonths(final int y){ return getPersonMonths(y,EdbAWA.onlyRegular); }

	/**
	 * Prints nothing for an empty map; rows follow the order of Works.tbl_person.l_all, limited to
	 * keys in the map, and skip persons with no PWorks or not affiliated under the chosen type.
	 */
	protected void printPersonListSub(WorksPage page,Map<EdbEID,AffiliatePeriod> m_ap){
		final AffiliatePeriod.Type affType = EdbAWA.onlyRegular?AffiliatePeriod.Type.REGULAR:AffiliatePeriod.Type.MEMBER;
		//HTML版
		if(m_ap.size()>0){
			final int targetYears = manager.getYears();
			page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:80%\">\n");
			//Header
			EdbDoc.Container head = EdbDoc.createTableHead();
			EdbDoc.Container row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell("氏名"));
			row.add(EdbDoc.createCell("肩書"));
			row.add(EdbDoc.createCell("在籍期間"));
			row.add(EdbDoc.createCell("在籍年数"));
			row.add(EdbDoc.createCell("業績種別"));
			row.add(manager.createYearsHeader());
			row.add(EdbDoc.createCell("最終更新"));
			head.add(row);
			page.print(WorksPage.F_HTML,head);

			//Truss Header
			page.tableStart(fmt_truss,"教員集計",0,6+p_works.length*targetYears*2);
			EdbDoc.Container row1 = EdbDoc.createTableRow();
			row1.add(EdbDoc.createCell("EID"));
			row1.add(EdbDoc.createCell("氏名"));
			row1.add(EdbDoc.createCell("肩書"));
			row1.add(EdbDoc.createCell("在籍期間"));
			row1.add(EdbDoc.createCell("在籍月数"));
			for(int w=0;w<p_works.length;w++){
				for(int y=0;y<targetYears;y++) row1.add(EdbDoc.createCell(p_works[w].tbl.name+"."+manager.y2year(y)));
				if(p_works[w].checkLatin){
					for(int y=0;y<targetYears;y++) row1.add(EdbDoc.createCell(p_works[w].tbl.name+".(欧文)."+manager.y2year(y)));
				}
			}
			row1.add(EdbDoc.createCell("最終更新"));
			page.print(fmt_truss,row1);

			for(EdbEID peid:Works.tbl_person.l_all) if(m_ap.containsKey(peid)){
				PWorks person = PWorks.getPWorks(peid);
				if(person==null) continue;
				AffiliatePeriod ap = m_ap.get(peid);
				if(ap.affiliated(affType)) person.printDetail(page,this,m_ap.get(peid),affType);
			}
			page.htmlPuts("</table>\n");
			page.tableEnd(fmt_truss);
		}
	}

	/**
	 * Truss columns run: organisation, period, staff per year, then for each list its yearly
	 * counts followed by its Latin-script counts when checkLatin is set; createOSummaryContentSub
	 * must emit cells in this same order.
	 */
	void printOSummaryHeader(WorksPage page){
		final int targetYears = manager.getYears();
		// For 2 lists over 5 years the declared width is 2+(2*2+1)*5 = 27.
		page.tableStart(fmt_truss,"組織集計",0,2+(p_works.length*2+1)*targetYears);

		//HTML
		EdbDoc.Container html_row1 = EdbDoc.createTableRow(EdbDoc.TextSize.p90).bgc(WorksPage.GRAY);
		EdbDoc.Container truss_row = EdbDoc.createTableRow();
		html_row1.add(EdbDoc.createCell("組織"));
		truss_row.add(EdbDoc.createCell("組織"));
		html_row1.add(EdbDoc.createCell("期間"));
		truss_row.add(EdbDoc.createCell("期間"));
		html_row1.add(EdbDoc.createCell("種別"));
		html_row1.add(manager.createYearsHeader());
		for(int y=0;y<targetYears;y++) truss_row.add(EdbDoc.createCell(
				sexString+"教員数("+manager.y2year(y)+")"));
		for(int w=0;w<p_works.length;w++){
			for(int y=0;y<targetYears;y++) truss_row.add(EdbDoc.createCell(p_works[w].tbl.name+"("+manager.y2year(y)+")"));
			if(p_works[w].checkLatin){
				for(int y=0;y<targetYears;y++) truss_row.add(EdbDoc.createCell(p_works[w].tbl.name+"(欧文)("+manager.y2year(y)+")"));
			}
		}

		page.print(WorksPage.F_HTML,html_row1.enclosedBy(EdbDoc.CT.TableHead));
		page.print(fmt_truss,truss_row);
	}

	/**
	 * Adds the ※1 footnote that the staff cell in printOSummaryContent links to.
	 */
	void printOSummaryTrailer(WorksPage page){
		page.tableEnd(fmt_truss);
		page.print(WorksPage.F_HTML,
				EdbDoc.createListing(EdbDoc.ListingType.Definition,EdbDoc.TextSize.p80).add(
						EdbDoc.createDefinitionDescription("※1").add(HTML.Attr.v_id("notice1")),
						new EdbDoc.Text("… "+sexString+"教員の在籍月数を集計し，12で除した値．")
				)
		);
	}

	void printOSummaryContent(WorksPage page,WorksAbs wa){
		printOSummaryContent(page,wa,null,false);
	}

	/**
	 * Returns 1+works.length containers: staff person-years first, then one per list. Each holds
	 * HTML-only and truss-only cells side by side, so one list serves both outputs.
	 */
	ArrayList<EdbDoc.Content> createOSummaryContentSub(WorksPage page,WorksAbs wa,Works[] works){
		ArrayList<EdbDoc.Content> l_contents = new ArrayList<EdbDoc.Content>();
		EdbDoc.Container container;

		//教員数
		container = new EdbDoc.Container();
		final int targetYears = manager.getYears();
		for(int y=0;y<targetYears;y++){
			EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextAlign.Right);
			double months = wa.getPersonMonths(y);
			if(months>0) cell.add(new EdbDoc.RealText(1,months/12.0));
			container.add(page.limitFMT(WorksPage.F_HTML,cell));
			container.add(page.limitFMT(fmt_truss,EdbDoc.createCell(new EdbDoc.RealText(months/12.0))));
		}
		l_contents.add(container);

		//各種業績
		for(int w=0;w<works.length;w++){
			container = new EdbDoc.Container();
			//HTML
			for(int y=0;y<targetYears;y++){
				EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextAlign.Right);
				// Years that should not print get a blank truss cell and an empty HTML cell, which
				// keeps the column count fixed.
				if(wa.tobePrinted(y)){
					cell.add(EdbDoc.createBlock(new EdbDoc.IntegerText(works[w].getSumOfYear(y)),EdbDoc.TextWeight.Bold));
					container.add(page.limitFMT(fmt_truss,EdbDoc.createCell(new EdbDoc.IntegerText(works[w].getSumOfYear(y)))));
					if(works[w].checkLatin) cell.add(EdbDoc.Text.NewLine,manager.createLatinValue(works[w].getLatinSumOfYear(y)));
				} else {
					container.add(page.limitFMT(fmt_truss,EdbDoc.BlankCell));
				}
				container.add(page.limitFMT(WorksPage.F_HTML,cell));
			}
			// Latin-script truss cells come after all regular year cells, matching the header
			// order.
			for(int y=0;y<targetYears;y++){
				if(wa.tobePrinted(y)){
					if(works[w].checkLatin) container.add(page.limitFMT(fmt_truss,EdbDoc.createCell(new EdbDoc.IntegerText(works[w].getLatinSumOfYear(y)))));
				} else if(works[w].checkLatin){
					container.add(page.limitFMT(fmt_truss,EdbDoc.BlankCell));
				}
			}
			l_contents.add(container);
		}
		return l_contents;
	}

	/**
	 * In HTML, each container becomes its own row; the first row carries the name and period cells
	 * spanning all rows, and later rows are labelled with their list name. The truss output joins
	 * all containers into a single row.
	 */
	void printOSummaryContent(WorksPage page,WorksAbs wa,String cap,boolean big){
		ArrayList<EdbDoc.Content> l_contents = createOSummaryContentSub(page, wa, wa.p_works);
		int rows = l_contents.size();
		int idx = 0;
		for(EdbDoc.Content con:l_contents){
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Center,
					big?EdbDoc.TextSize.p90:null);
			if(idx==0){
				EdbDoc.Container cell = EdbDoc.createCell(rows,1,
						new EdbDoc.AttributeSpi[]{ EdbDoc.TextWeight.Bold, EdbDoc.TextAlign.Left });
				// Indents the name when wa sits on a deeper layer than this instance.
				if(myLayer<wa.myLayer) cell.add(HTML.RawText.NBSpace,HTML.RawText.NBSpace);
				// A valid cap replaces wa's own caption as the link text.
				cell.add(page.createLinkTo(wa.mainPage,null,"_blank",TextUtility.textIsValid(cap)?cap:wa.caption));
				row.add(cell);
				row.add(EdbDoc.createCell(rows,1,manager.createPeriodContent(getPeriod(), wa.getPeriod())));
				row.add(EdbDoc.createCell(sexString+"教員数 [人年]").
						add(new EdbDoc.RawText("<sup>(<a href=\"#notice1\">※1</a>)</sup>")));
			} else if(idx<=wa.p_works.length){
				EdbDoc.Container cell = EdbDoc.createCell(wa.p_works[idx-1].tbl.name);
				if(wa.p_works[idx-1].checkLatin)
					cell.add(HTML.Text.NewLine,manager.createLatinDescription(false));
				row.add(cell);
			}
			row.add(con);
			page.print(WorksPage.F_HTML,row);
			idx++;
		}

		//Truss
		EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Center,big?EdbDoc.TextSize.p90:null);
		row.add(EdbDoc.createCell(TextUtility.textIsValid(cap)?cap:wa.caption));
		row.add(page.limitFMT(fmt_truss,EdbDoc.createCell(manager.createPeriodContent(getPeriod(), wa.getPeriod()))));
		for(EdbDoc.Content con:l_contents) row.add(con);
		page.print(fmt_truss,row);
	}

	/**
	 * The left histogram plots, for each kind, the size of its per-year set, with every year
	 * marked valid; the right axis plots person-years and marks only years that overlap this
	 * instance's period.
	 */
	void makeWorksGraph(String cap,final String fn,final Works works){
		final int targetYears = manager.getYears();
		String title = sexString+"教員業績数 ("+cap+")";
		int[] years = new int[targetYears];
		for(int y=0;y<targetYears;y++) years[y] = manager.y2year(y);
		String[] yk = new String[works.kinds.length];
		for(int k=0;k<works.kinds.length;k++) yk[k] = works.kinds[k].sname;
		WorksGraph gp=new WorksGraph(manager.getGrapher(),title,manager.year_mode_string(),
				years,"業績数 [件]",yk);
		gp.legend_margin = 3.5;
		for(int i=0;i<works.kinds.length;i++)for(int y=0;y<targetYears;y++){
			// s_year_kind is indexed year first and kind second, the reverse of gp.data.
			gp.data[i].values[y] = works.s_year_kind[y][i].size();
			gp.data[i].str[y] = ""+gp.data[i].values[y];
			gp.data[i].chk[y] = true;
		}
		String[] yk2 = { sexString+"数" };
		gp.rightside = new WorksGraph(manager.getGrapher(),title,manager.year_mode_string(),
				years,sexString+"教員数 [人年]",yk2);
		for(int y=0;y<targetYears;y++){
			double m = getPersonMonths(y);
			gp.rightside.data[0].values[y] = m / 12.0;
			gp.rightside.data[0].str[y] = ""+gp.rightside.data[0].values[y];
			gp.rightside.data[0].chk[y] = EdbDate2.isOverlap(manager.y2period(y),getPeriod());
		}
		gp.makeHistogramOnPNG(new File(fn));
	}

}
