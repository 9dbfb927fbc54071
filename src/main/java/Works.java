/*
 * Queries one database table for works linked to a person, both over a whole period and once per
 * year slot. It sorts each year's results into kinds and renders per-kind counts and numbered
 * detail listings in several output formats. Control runs from the request methods, which build
 * table conditions, to retrieve, classify and then the two print methods. Classifying and printing
 * read the same per-year EID sets. The static initialize must run first because it creates the
 * worker pool that printDetail uses. Article and Prize are the two concrete tables.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.edb.EdbColumnCondition;
import jp.ac.tokushima_u.edb.EdbCondition;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTableCondition;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import jp.ac.tokushima_u.edb.tuple.EdbPrize;
import jp.ac.tokushima_u.edb.works.WorksManager;
import jp.ac.tokushima_u.edb.works.WorksPage;
import jp.ac.tokushima_u.edb.works.WorksRetriever;

public abstract class Works extends WorksRetriever {

    /**
     * Indexed as [year slot][kind index], where the kind index is a position in kinds.
     * classifyWork fills it, and merge, the sum methods and both print methods read its sizes.
     */
    protected WorksRetriever.EIDSet s_year_kind[][];
    /**
     * When false, s_year_kind_latin is never allocated and stays null, so every read of it is
     * guarded by this flag.
     */
    boolean checkLatin=false;
    protected WorksRetriever.EIDSet s_year_kind_latin[][];

    /**
     * The order of this array fixes the second index of both EID set arrays and the k used in
     * summary link anchors and detail heading ids.
     */
    Kind kinds[];

    /**
     * Covers the whole requested period, while wr_year holds one retriever per year slot, built
     * from YEARs in the constructor.
     */
    WorksRetriever.Retriever wr_all;
    WorksRetriever.Retriever wr_year[];

    /**
     * A combined format over WP, USS and LaTeX, so one print call with it writes the same content
     * to all three outputs.
     */
    static WorksPage.FMT fmt_uss=new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_WP,WorksPage.F_USS,WorksPage.F_LaTeX});
    
    /**
     * Passes its constructors straight to WorkKind. The eid, name and kname fields read elsewhere
     * in this class come from there.
     */
    public static class Kind extends WorkKind {
	public Kind(int id, String n){
	    super(id,n);
	}
	public Kind(int id, String s, String n){
	    super(id,s,n);
	}
	public Kind(int id, String s,String n, String kn){
	    super(id,s,n,kn);
	}
    }

    /**
     * Created only by initialize with 32 workers, and shared by all instances. printDetail starts
     * its per-format print tasks on it.
     */
    private static TaskWorkers detailPageCreatorMgr;

    static final int EID_CATEGORY_Education=147935;
    static final int EID_CATEGORY_Research=147936;
    static final int EID_CATEGORY_SocialContribution=147937;
    static final int EID_CATEGORY_Management=147940;
    static final int EID_CATEGORY_Support=147941;
    static final int EID_CATEGORY_Diagnosis=147942;

    /**
     * Must run before printDetail is used, since it creates the worker pool. After the base
     * initialisation it reads the period from manager and prefetches with fresh Article and Prize
     * instances, passing false as the second argument.
     */
    public static void initialize(WorksManager mgr){
        detailPageCreatorMgr=new TaskWorkers(32);
        detailPageCreatorMgr.setWorkerKeepAlive(true);
        detailPageCreatorMgr.setWorkerAsDaemon(true);

        WorksRetriever.initialize(mgr);
	EdbDate2 p=manager.getPeriod();
	new Article().prefetch(p,false);
	new Prize().prefetch(p,false);
    }

    /**
     * Allocates one all-period retriever, YEARs per-year retrievers and a YEARs by kinds.length
     * grid of EID sets. The Latin grid is allocated only when chkLatin is true.
     */
    Works(TableInfo tbl,Kind[] ks,boolean chkLatin){
	super(tbl);
	kinds=ks;
	wr_all=new Retriever();
	wr_year=createRetrievers(YEARs);
	s_year_kind=createEIDSets(YEARs,kinds.length);
        checkLatin=chkLatin;
	if(checkLatin){
	    s_year_kind_latin=createEIDSets(YEARs,kinds.length);
	}
    }

    /**
     * Folds w's results into this object. The all-period retriever is merged unconditionally, and
     * each year slot is merged only where dst.doMerge(src,y) allows. The period is clipped to that
     * year's range. No overlap adds nothing, full overlap copies everything, and partial overlap
     * copies only EIDs that isInPeriod confirms. Example: a year slot spanning twelve months with
     * period covering its last six is partial, so each EID's date is checked.
     */
    void merge(Works w, WorksAbs dst,WorksAbs src, EdbDate2 period){
	wr_all.merge(w.wr_all);
	for(int y=0;y<YEARs;y++){
	    if(dst.doMerge(src,y)){
		EdbDate2 yp=manager.y2period(y);
		EdbDate2 p=period.intersection(yp);
		if(p.isEmpty()){
		} else if(p.equals(yp)){
		    wr_year[y].merge(w.wr_year[y]);
		    for(int k=0;k<kinds.length;k++){
			s_year_kind[y][k].addAll(w.s_year_kind[y][k]);
			// Latin sets are copied only when both sides track them, since either side's array may
			// be null.
			if(checkLatin && w.checkLatin){
			    s_year_kind_latin[y][k].addAll(w.s_year_kind_latin[y][k]);
			}
		    }
		} else {
		    {
			// The contains test skips EIDs already present before isInPeriod, which loads the
			// tuple for each EID it checks.
			for(EdbEID eid:w.wr_year[y].getResultEIDList()){
			    if(wr_year[y].contains(eid)) continue;
			    if(isInPeriod(eid,period)){
				wr_year[y].add(eid);
			    }
			}
		    }
		    for(int k=0;k<kinds.length;k++){
			// Iterates over a fresh ArrayList built from w's set rather than over the set itself.
			for(EdbEID eid:new ArrayList<EdbEID>(w.s_year_kind[y][k])){
			    if(s_year_kind[y][k].contains(eid)) continue;
			    if(isInPeriod(eid,period)){
				s_year_kind[y][k].add(eid);
			    }
			}
			if(checkLatin && w.checkLatin){
			    for(EdbEID eid:new ArrayList<EdbEID>(w.s_year_kind_latin[y][k])){
				if(s_year_kind_latin[y][k].contains(eid)) continue;
				if(isInPeriod(eid,period)){
				    s_year_kind_latin[y][k].add(eid);
				}
			    }
			}
		    }
		}
	    }
	}
    }
    /**
     * Returns true only when the tuple for eid can be loaded and its date lies inside period. Both
     * subclasses return false for a missing tuple.
     */
    abstract boolean isInPeriod(EdbEID eid,EdbDate2 period);

    /**
     * Build the all-period and per-year conditions and hand them to requestExec. With doQuery
     * false the conditions are built but no request is queued.
     */
    abstract void requestWorks(EdbDate2 p, EdbCondition condition,boolean doQuery);
    abstract void requestPerson(EdbDate2 p, EdbPerson person,boolean doQuery);

    @Override
    public void request(EdbDate2 p, EdbTuple tuple){
	request(p,tuple,true);
    }
    @Override
    public void request(EdbDate2 p, EdbTuple tuple,boolean doQuery){
	if(tuple.isPerson()) requestPerson(p,(EdbPerson)tuple,doQuery);
    }

    /**
     * Adds the tuple's EID to the kind set of year slot y, and to the Latin set where that
     * applies.
     */
    abstract void classifyWork(EdbTuple tuple,int y);

    @Override
    public void retrieve(){
	wr_all.retrieve();
	for(int y=0;y<YEARs;y++){
	    wr_year[y].retrieve();
	}
    }
    @Override
    public void classify(boolean doClassify){
        classify();
    }
    @Override
    public void classify(){
	for(int y=0;y<YEARs;y++){
	    for(EdbEID e : wr_year[y].getResultEIDList()){
		EdbTuple tuple=edb.getTuple(e);
		if(tuple==null) continue;
		tuple.mapping();
		classifyWork(tuple,y);
	    }
	}
    }
    /**
     * Prints one table row per kind plus a total row. The HTML row goes to page and a plain row
     * with the same counts goes to the fmt_uss formats. Each count is also stored in dict under
     * year/table/kind, and the total under year/table. Latin counts go one level deeper under
     * "欧文".
     */
    void printSummary(WorksPage page,WorksPage wpage,UDict dict,
		      WorksAbs wa,boolean all){
	int ysum[]=new int[YEARs];
	int lysum[]=new int[YEARs];
	for(int y=0;y<YEARs;y++) lysum[y]=ysum[y]=0;
	int year;
	UPath path,p;
	for(int k=0;k<kinds.length;k++){
            EdbDoc.Container html_row=EdbDoc.createTableRow(EdbDoc.TextAlign.Right);
            EdbDoc.Container truss_row=EdbDoc.createTableRow();
	    if(k==0) {
                // The first argument equals the number of rows this method prints, one per kind
                // plus the total row.
                EdbDoc.Container cell=EdbDoc.createCell(kinds.length+1,1,tbl.name,EdbDoc.TextAlign.Center);
		if(checkLatin){
		    cell.add(EdbDoc.Text.NewLine,
			     EdbDoc.Text.NewLine,
			     EdbDoc.createBlock(new EdbDoc.Container(
					     new EdbDoc.Text("("),HTML.RawText.NBSpace,HTML.RawText.NBSpace,
					     new EdbDoc.Text(")内は\n欧文数")),
				 EdbDoc.TextSize.p90));
		}
		cell.add(EdbDoc.Text.NewLine,
			 new EdbDoc.Text("↓"),
			 EdbDoc.Text.NewLine,
			 page.createLinkTo(wpage,"","_blank","リスト"));
		html_row.add(cell);
	    }
	    Kind kind=kinds[k];
	    String kn=tbl.name;
	    // The label is kname when it is valid and otherwise the kind's eid as text, so the initial
	    // tbl.name is always replaced.
	    if(TextUtility.textIsValid(kind.kname)) kn=kind.kname;
	    else kn=""+kind.eid;
	    html_row.add(EdbDoc.createCell(kn,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Center}));
	    truss_row.add(EdbDoc.createCell(kn));
	    for(int y=0;y<YEARs;y++){
		// A year column is blank when all is false and that year has no result list, or when wa
		// says the year is not printed. printDetail uses the complement of this test, so columns
		// and sections match.
		if((!all && wr_year[y].getResultEIDList()==null) ||
		   !wa.tobePrinted(y)){
		    html_row.add(EdbDoc.BlankCell);
		    truss_row.add(EdbDoc.BlankCell);
		} else {
		    year=manager.y2year(y);
		    path=new UPath(""+year,tbl.name,kn);
		    WorksRetriever.EIDSet ca=s_year_kind[y][k];
		    int siz=ca.size();
                    EdbDoc.Container cell=EdbDoc.createCell();
		    EdbDoc.Content con=new EdbDoc.IntegerText(siz);
                    // Zero counts are shown bold without a link. Nonzero counts link to anchor
                    // year.tableEid.k, e.g. "2020.<table eid>.1" for the second kind in 2020,
                    // which is the id printDetail gives the matching heading.
                    if(siz>0){
                        cell.add(page.createLinkTo(wpage,year+"."+tbl.getTable().eid()+"."+k,"_blank",con).add(EdbDoc.TextWeight.Bold));
                    } else {
                        cell.add(EdbDoc.createBlock(con,EdbDoc.TextWeight.Bold));
                    }
                    truss_row.add(EdbDoc.createCell(con));
                    
		    // Example: a year of 2020 with the article table and kind label 著書 stores the count at
		    // path 2020/著作/著書.
		    p=new UPath(path);
		    dict.addNodeObject(p,new UInteger(siz));
		    if(checkLatin) {
			int n=s_year_kind_latin[y][k].size();
			cell.add(EdbDoc.Text.NewLine,manager.createLatinValue(n));
			p=new UPath(p,"欧文");
			dict.addNodeObject(p,new UInteger(n));
		    }
                    cell.add(HTML.RawText.NBSpace);
                    html_row.add(cell);
		    // Per-year totals build up across the kind rows and are printed in the gray total row
		    // after the loop.
		    ysum[y]+=siz;
		    if(checkLatin) lysum[y]+=s_year_kind_latin[y][k].size();
		}
	    }
            page.print(WorksPage.F_HTML,html_row);
            page.print(fmt_uss,truss_row);
	}
        EdbDoc.Container html_row=EdbDoc.createTableRow(EdbDoc.TextAlign.Right).bgc(WorksPage.GRAY);
        EdbDoc.Container truss_row=EdbDoc.createTableRow();
	// The total row repeats the blank test so its cells line up with the kind rows above.
	html_row.add(EdbDoc.createCell("合計",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,EdbDoc.TextAlign.Center}));
	truss_row.add(EdbDoc.createCell("合計"));
	for(int y=0;y<YEARs;y++){
	    if((!all && wr_year[y].getResultEIDList()==null) ||
	       !wa.tobePrinted(y)){
		html_row.add(EdbDoc.BlankCell);
		truss_row.add(EdbDoc.BlankCell);
	    } else {
		year=manager.y2year(y);
		path=new UPath(""+year,tbl.name);
                EdbDoc.Container cell=EdbDoc.createCell();
		cell.add(new EdbDoc.IntegerText(ysum[y]).add(EdbDoc.TextWeight.Bold));
		truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(ysum[y])));
		p=new UPath(path);
		dict.addNodeObject(p,new UInteger(ysum[y]));
		if(checkLatin) {
		    cell.add(EdbDoc.Text.NewLine,manager.createLatinValue(lysum[y]));
		    p=new UPath(p,"欧文");
		    dict.addNodeObject(p,new UInteger(lysum[y]));
		}
                cell.add(HTML.RawText.NBSpace);
                html_row.add(cell);
	    }
	}
        page.print(WorksPage.F_HTML,html_row);
        page.print(fmt_uss,truss_row);
    }

    /**
     * Each year and kind set adds its size, so an EID classified in several year slots counts once
     * per slot.
     */
    int getSum(){
	int sum=0;
	for(int y=0;y<YEARs;y++){
	    for(int k=0;k<kinds.length;k++){
		sum+=s_year_kind[y][k].size();
	    }
	}
	return sum;
    }
    int getSumOfYear(int y){
	int sum=0;
	for(int k=0;k<kinds.length;k++){
	    sum+=s_year_kind[y][k].size();
	}
	return sum;
    }
    /**
     * Returns 0 when Latin sets are not tracked instead of touching the null array, as
     * getLatinSumOfYear does as well.
     */
    int getLatinSum(){
	if(!checkLatin) return 0;
	int sum=0;
	for(int y=0;y<YEARs;y++){
	    for(int k=0;k<kinds.length;k++){
		sum+=s_year_kind_latin[y][k].size();
	    }
	}
	return sum;
    }
    int getLatinSumOfYear(int y){
	if(!checkLatin) return 0;
	int sum=0;
	for(int k=0;k<kinds.length;k++){
	    sum+=s_year_kind_latin[y][k].size();
	}
	return sum;
    }

    EdbDate getLatestUpdate(){
	return wr_all.getLatestUpdateDate();
    }

    /**
     * Holds the 1-based list number and EID so the page can build the content for one listing
     * entry later, per format.
     */
    abstract static class EIDDetailCreator extends EdbDoc.ContentCreator<WorksPage> {
	int num;
	EdbEID eid;
	EIDDetailCreator(WorksPage p,int n,EdbEID e){
	    super(p);
	    num=n;
	    eid=e;
	}
    }

    /**
     * Walks tbl.l_all, so the listing follows that order rather than the set's. It numbers only
     * EIDs found in ca, so numbers stay consecutive. Each EID appends one creator per format.
     * Afterwards the accumulated HTML, TEXT, DOCX and USS items are wrapped in a table or ordered
     * list, and LaTeX is left for the caller to wrap.
     */
    private void printDetailList(WorksPage page, WorksRetriever.EIDSet ca, EdbDoc.Content prefix){
        int n=1;
        for(EdbEID eid:tbl.l_all){
            if(!ca.contains(eid)) continue;
	    page.append(WorksPage.F_HTML,new EIDDetailCreator(page,n,eid){
		    @Override
		    public EdbDoc.Content create(WorksPage page){
			// Rows alternate background colour by the parity of their number. prefix adds the year
			// and kind cells, or nothing when it is null.
			return
			    EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Right).bgc(num%2==0?"#e0e0ff":"#e0ffe0").
			    add(
				prefix,
				EdbDoc.createCell(new EdbDoc.Text(num+")"),new EdbDoc.AttributeSpi[]{EdbDoc.TextSize.p80}),
				EdbDoc.createCell(page.getHTML().createContent(eid),new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left}),
				EdbDoc.createCell(page.createLinkToEDBBySelector(eid,3),new EdbDoc.AttributeSpi[]{EdbDoc.TextSize.p80}));
		    }
		});
	    page.append(WorksPage.F_TEXT,new EIDDetailCreator(page,n,eid){
		    @Override
		    public EdbDoc.Content create(WorksPage page){
			EdbPrint ep=page.getTEXT();
			// A null result means the page has no printer for this format.
			if(ep==null) return null;
			return 
			    EdbDoc.createListItem(new EdbDoc.ItemLabel(num+")",num)).
			    add(ep.createContent(eid));
		    }
		});
	    page.append(WorksPage.F_DOCX,new EIDDetailCreator(page,n,eid){
		    @Override
		    public EdbDoc.Content create(WorksPage page){
			EdbPrint ep=page.getDOCX();
			if(ep==null) return null;
			return
			    EdbDoc.createListItem(new EdbDoc.ItemLabel(num+")",num)).
			    add(ep.createContent(eid));
		    }
		});
	    page.append(WorksPage.F_USS,new EIDDetailCreator(page,n,eid){
		    @Override
		    public EdbDoc.Content create(WorksPage page){
			EdbPrint ep=page.getUSS();
			if(ep==null) return null;
			return
			    EdbDoc.createListItem(new EdbDoc.ItemLabel(num+")",num)).
			    add(prefix,
				ep.createContent(eid));
		    }
		});
	    page.append(WorksPage.F_LaTeX,new EIDDetailCreator(page,n,eid){
		    @Override
		    public EdbDoc.Content create(WorksPage page){
			EdbPrint ep=page.getLaTeX();
			if(ep==null) return null;
			return new EdbDoc.Container().add(
			    ep.createContent(eid),
			    new EdbDoc.RawText("\n\n"));
		    }
		});
	    ++n;
	}
	// Each put wraps what page.get returns under the key paired with it here. These keys are the
	// same ones printDetail hands to its worker tasks.
	page.put(WorksPage.F_HTML,
		 EdbDoc.createTable(HTML.Style.Border_none,HTML.Attr.Width_p100,new HTML.Attr("cellspacing","0"),
			     EdbDoc.TextSize.p90).add(
			page.get(1)));
	page.put(WorksPage.F_TEXT,
		 EdbDoc.createListing(EdbDoc.ListingType.Ordered).add(
			page.get(2)));
	page.put(WorksPage.F_DOCX,
		 EdbDoc.createListing(EdbDoc.ListingType.Ordered).add(
			page.get(0x100)));
	page.put(WorksPage.F_USS,
		 EdbDoc.createListing(EdbDoc.ListingType.Ordered).add(
			page.get(0x80)));
    }

    /**
     * Writes an optional all-works page, then one section per printed year and kind. Each nonempty
     * kind fills the page buffers through printDetailList, prints all five formats at once on the
     * shared pool, waits, and clears the buffers so the next kind starts empty.
     */
    void printDetail(WorksPage page,WorksAbs wa,boolean all){
	List<EdbEID> l_all=wr_all.getResultEIDList();
	// The separate all-works page is made only when there are results and wa is a PWorks.
	if(l_all.size()>0 && (wa instanceof PWorks)){
	    // Writes to a separate file named with a "-ALL" suffix. The page's own header and footer
	    // are omitted and replaced by the manager's header and footer inside a container div.
	    WorksPage opage=new WorksPage(edb,page.getDir0(),page.getDepth(),page.getFilename()+"-ALL");
	    opage.omitHeader(true);
	    opage.omitFooter(true);
	    opage.open(page.getTitle()+"("+tbl.name+")",WorksPage.F_HTML,fmt_uss);
	    opage.htmlPuts("\t<div id=\"container\">\n");

	    opage.print(WorksPage.F_HTML,WorksAbs.manager.createHTMLHeader(opage,page.getTitle()+"("+tbl.name+")"));
	    opage.print(WorksPage.F_HTML,opage.createLinkToMedia(opage,fmt_uss).
                enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));

	    page.print(WorksPage.F_HTML,new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.v_class("contents")).add(
			   new EdbDoc.Text(l_all.size()+"件 -> "),page.createLinkTo(opage,null,"_blank","全リスト")));
	    // The full result list is wrapped as a set, and a null prefix leaves out the year and kind
	    // cells.
	    printDetailList(opage,new WorksRetriever.EIDSet(l_all),null);

            // Each task receives one printer and its buffered content, and a null printer makes
            // the task do nothing. The LaTeX task also gets the title used as the environment
            // argument.
            ArrayList<TaskWorkers.WorkerTask> l_tasks=new ArrayList<>();
            l_tasks.add(detailPageCreatorMgr.startWorker(
                            (EdbPrint ep,EdbDoc.Content con)->{
                                if(ep!=null) ep.print(con.enclosedBy(EdbDoc.CT.Division,HTML.Attr.v_class("contents")));
                            },
                            opage.getHTML(),opage.get(1)
                            ));
            l_tasks.add(detailPageCreatorMgr.startWorker(
                            (EdbPrint ep,EdbDoc.Content con)->{
                                if(ep!=null) ep.print(con);
                            },
                            opage.getTEXT(),opage.get(2)
                            ));
            l_tasks.add(detailPageCreatorMgr.startWorker(
                            (EdbPrint ep,EdbDoc.Content con)->{
                                if(ep!=null) ep.print(con);
                            },
                            opage.getDOCX(),opage.get(0x100)
                            ));
            l_tasks.add(detailPageCreatorMgr.startWorker(
                            (EdbPrint ep,EdbDoc.Content con)->{
                                if(ep!=null) ep.print(con);
                            },
                            opage.getUSS(),opage.get(0x80)
                            ));
            l_tasks.add(detailPageCreatorMgr.startWorker(
                            (EdbPrint ep,EdbDoc.Content con,String tag)->{
                                if(ep!=null) ep.print(new EdbDoc.RawText("\\begin{著作リスト}{"),new EdbDoc.Text(tag),
                                                      new EdbDoc.RawText("}\n"),
                                                      con,
                                                      new EdbDoc.RawText("\\end{著作リスト}\n"));
                            },
                            opage.getLaTeX(),opage.get(0x40),page.getTitle()+"("+tbl.name+")"
                            ));
            // Blocks until all five tasks finish. The buffers are cleared only after this returns,
            // so the tasks can still read them while printing.
            detailPageCreatorMgr.waitForTasks(l_tasks,true);

	    opage.clear(WorksPage.F_HTML);
	    opage.clear(WorksPage.F_TEXT);
	    opage.clear(WorksPage.F_DOCX);
	    opage.clear(WorksPage.F_USS);
	    opage.clear(WorksPage.F_LaTeX);
	    opage.print(WorksPage.F_HTML,WorksAbs.manager.createHTMLFooter(opage));
	    opage.htmlPuts("\t</div>\n");
	    opage.close();
	}
	for(int y=0;y<YEARs;y++){
	    if((all || wr_year[y].getResultEIDList()!=null) && wa.tobePrinted(y)){
		int year=manager.y2year(y);
		page.print(WorksPage.F_HTML,EdbDoc.createHeading(2,manager.year2name(year)+"("+manager.year2name_ja(year)+")"));
		page.htmlPuts("\t\t<div class=\"contents\">\n");
		for(int k=0;k<kinds.length;k++){
		    Kind kind=kinds[k];
		    String kn=tbl.name;
		    if(TextUtility.textIsValid(kind.kname)) kn+=":"+kind.kname;
		    else kn+=":"+kind.eid;
		    WorksRetriever.EIDSet ca=s_year_kind[y][k];
		    // This id is the target of the count links written by printSummary.
		    page.print(WorksPage.F_HTML,EdbDoc.createHeading(3,kind.name+" ("+ca.size()+"件)",HTML.Attr.v_id(year+"."+tbl.getTable().eid()+"."+k)));
		    page.print(fmt_uss,new EdbDoc.Text(manager.year2name(year)+"("+manager.year2name_ja(year)+") / "+kind.name));
		    page.print(fmt_uss,EdbDoc.RawText.NewLine);
		    page.print(WorksPage.F_WP,EdbDoc.Text.NewLine);
		    // An empty kind still gets an empty LaTeX list environment with its heading. The other
		    // formats get only the heading lines printed above.
		    if(ca.size()==0){
			page.print(WorksPage.F_LaTeX,
				   new EdbDoc.RawText("\\begin{著作リスト}{"),new EdbDoc.Text(manager.year2name(year)+"("+manager.year2name_ja(year)+") / "+kind.name),new EdbDoc.RawText("}\n"),
				   new EdbDoc.RawText("\\end{著作リスト}\n"));
		    } else {
                        // The prefix puts year and kind cells at the front of each HTML row and
                        // each USS item.
                        printDetailList(page,ca,new EdbDoc.Container(EdbDoc.createCell(new EdbDoc.IntegerText(year)),EdbDoc.createCell(kind.name)));

                        ArrayList<TaskWorkers.WorkerTask> l_tasks=new ArrayList<>();
                        l_tasks.add(detailPageCreatorMgr.startWorker(
                                        (EdbPrint ep,EdbDoc.Content con)->{
                                            if(ep!=null) ep.print(con.enclosedBy(EdbDoc.CT.Division,HTML.Attr.v_class("contents")));
                                        },
                                        page.getHTML(),page.get(1)
                                        ));
                        l_tasks.add(detailPageCreatorMgr.startWorker(
                                        (EdbPrint ep,EdbDoc.Content con)->{
                                            if(ep!=null) ep.print(con);
                                        },
                                        page.getTEXT(),page.get(2)
                                        ));
                        l_tasks.add(detailPageCreatorMgr.startWorker(
                                        (EdbPrint ep,EdbDoc.Content con)->{
                                            if(ep!=null) ep.print(con);
                                        },
                                        page.getDOCX(),page.get(0x100)
                                        ));
                        l_tasks.add(detailPageCreatorMgr.startWorker(
                                        (EdbPrint ep,EdbDoc.Content con)->{
                                            if(ep!=null) ep.print(con);
                                        },
                                        page.getUSS(),page.get(0x80)
                                        ));
                        l_tasks.add(detailPageCreatorMgr.startWorker(
                                        (EdbPrint ep,EdbDoc.Content con,String tag)->{
                                            if(ep!=null) ep.print(new EdbDoc.RawText("\\begin{著作リスト}{"),new EdbDoc.Text(tag),
                                                                  new EdbDoc.RawText("}\n"),
                                                                  con,
                                                                  new EdbDoc.RawText("\\end{著作リスト}\n"));
                                        },
                                        page.getLaTeX(),page.get(0x40),manager.year2name(year)+"("+manager.year2name_ja(year)+") / "+kind.name
                                        ));
                        detailPageCreatorMgr.waitForTasks(l_tasks,true);

			page.clear(WorksPage.F_HTML);
			page.clear(WorksPage.F_TEXT);
			page.clear(WorksPage.F_DOCX);
			page.clear(WorksPage.F_USS);
			page.clear(WorksPage.F_LaTeX);
		    }
		}
		page.htmlPuts("\t\t</div>\n");
	    }
	}
    }

    /**
     * With doQuery false nothing is queued, though the overloads below still add their conditions
     * first. Each per-year retriever gets the condition built for its own slot.
     */
    void requestExec(EdbTableCondition tcon_all,EdbTableCondition[] tcon,boolean doQuery){
	if(doQuery) wr_all.request(tcon_all);
	for(int y=0;y<YEARs;y++){
	    if(doQuery) wr_year[y].request(tcon[y]);
	}
    }
    void requestExec(EdbTableCondition tcon_all,EdbTableCondition[] tcon,EdbCondition c,boolean doQuery){
	// Adds c to the all-period condition and to each per-year condition that exists. Slots outside
	// the period hold null and are skipped here.
	tcon_all.addCondition(c);
	for(int y=0;y<YEARs;y++){
	    if(tcon[y]!=null) tcon[y].addCondition(c);
	}
	requestExec(tcon_all,tcon,doQuery);
    }
    void requestExec(EdbTableCondition tcon_all,EdbTableCondition[] tcon,EdbCondition[] c,boolean doQuery){
	tcon_all.addConditions(c);
	for(int y=0;y<YEARs;y++){
	    if(tcon[y]!=null) tcon[y].addConditions(c);
	}
	requestExec(tcon_all,tcon,doQuery);
    }


    /**
     * The article table tracks Latin-language counts, and its kinds are matched against the
     * article's kind EID.
     */
    static class Article extends Works {
	static TableInfo myTbl=new TableInfo("著作","article");
	static Kind[] myKinds={
	    new Kind( 10442,"著書","著書")
	    ,new Kind(10443,"論文/審","学術論文 (審査論文)")
	    ,new Kind(60752,"論文/紀","学術論文 (紀要その他)")
	    ,new Kind(10444,"レター","学術レター")
	    ,new Kind(10445,"総・解","総説・解説")
	    ,new Kind(10446,"国際会議","国際会議")
	    ,new Kind(20015,"国内講演","国内講演発表")
	    ,new Kind(60746,"作品等","作品等")
	    ,new Kind(10447,"その他","その他・研究会")
	    ,new Kind(60753,"報告書","報告書")
	    ,new Kind(0,"(未)","(未定義)")
	};
	Article(){
	    super(myTbl,myKinds,true);
	}
	@Override
	public List<String> getPersonXN(){return Arrays.asList("@.author");}
	@Override
	public List<String> getOrganizationXN(){return Arrays.asList("@.organization");}
	@Override
	public EdbTableCondition baseCondition(EdbDate2 p){
	    return new EdbTableCondition(myTbl.getTable(),
					 EdbColumnCondition.createCondition(myTbl.getTable(),"@.date",p));
	}
	@Override
	void requestWorks(EdbDate2 p, EdbCondition condition,boolean doQuery){
	    EdbTableCondition tcon_all,tcon[];

	    tcon_all=baseCondition(p);

	    tcon=new EdbTableCondition[YEARs];
	    for(int y=0;y<YEARs;y++){
		EdbDate2 pp=manager.y2period(y);
		tcon[y]=p.isOverlap(pp)?baseCondition(p.intersection(pp)):null;
	    }

	    requestExec(tcon_all,tcon,condition,doQuery);
	}
	@Override
	void requestPerson(EdbDate2 p, EdbPerson person,boolean doQuery){
	    requestWorks(p,EdbColumnCondition.createCondition(myTbl.getTable(),"@.author",person.eid()),doQuery);
	}
	@Override
	void classifyWork(EdbTuple tuple,int y){
	    EdbArticle article=(EdbArticle)tuple;
	    EdbEID eid=tuple.eid();
	    EdbEID kind=article.getKind();
	    for(int k=0;k<kinds.length;k++){
		if(kind.equals(kinds[k].eid)){
		    s_year_kind[y][k].add(eid);
		    if(checkLatin){
			if(languageIsLatin(article,"@.language","@.title")){
			    s_year_kind_latin[y][k].add(eid);
			}
		    }
		}
	    }
	}
	@Override
	boolean isInPeriod(EdbEID eid,EdbDate2 period){
	    EdbArticle article=edb.getArticle(eid);
	    if(article==null) return false;
	    else return period.isInner(article.getDate());
	}
    }

    /**
     * The prize table has three kinds and no Latin tracking.
     */
    static class Prize extends Works {
	static TableInfo myTbl=new TableInfo("賞","prize");
	static Kind[] myKinds={
	    new Kind(EID_CATEGORY_Education,"賞(教育)","賞(教育)")
	    ,new Kind(EID_CATEGORY_Research,"賞(研究)","賞(研究)")
	    ,new Kind(EID_CATEGORY_SocialContribution,"賞(社会)","賞(社会貢献)")
	};
	Prize(){
	    super(myTbl,myKinds,false);
	}
	@Override
	public List<String> getPersonXN(){return Arrays.asList("@.awardee");}
	@Override
	public List<String> getOrganizationXN(){return Arrays.asList("@.organization");}
	@Override
	public EdbTableCondition baseCondition(EdbDate2 p){
	    return new EdbTableCondition(myTbl.getTable(),
					 EdbColumnCondition.createCondition(myTbl.getTable(),"@.date",p));
	}
	@Override
	void requestWorks(EdbDate2 p, EdbCondition condition,boolean doQuery){
	    EdbTableCondition tcon_all,tcon[];

	    tcon_all=baseCondition(p);

	    tcon=new EdbTableCondition[YEARs];
	    for(int y=0;y<YEARs;y++){
		EdbDate2 pp=manager.y2period(y);
		tcon[y]=p.isOverlap(pp)?baseCondition(p.intersection(pp)):null;
	    }

	    requestExec(tcon_all,tcon,condition,doQuery);
	}
	@Override
	void requestPerson(EdbDate2 p, EdbPerson person,boolean doQuery){
	    requestWorks(p,EdbColumnCondition.createCondition(myTbl.getTable(),"@.awardee",person.eid()),doQuery);
	}
	/**
	 * Works like requestPerson but filters on the organization column, and is not part of the base
	 * class contract.
	 */
	void requestOrganization(EdbDate2 p, EdbOrganization o,boolean doQuery){
	    requestWorks(p,EdbColumnCondition.createCondition(myTbl.getTable(),"@.organization",o.eid()),doQuery);
	}
	@Override
	void classifyWork(EdbTuple tuple,int y){
	    EdbEID eid=tuple.eid();
	    int kind=0;
	    // Unset and unknown categories are counted as research prizes
	    switch((int)EdbTC.getFirstValidEID(tuple.seek("@.category")).get()){
	    case 0:
		kind=1;
		break;
	    case EID_CATEGORY_Education:
		kind=0;
		break;
	    case EID_CATEGORY_Research:
		kind=1;
		break;
	    case EID_CATEGORY_SocialContribution:
		kind=2;
		break;
	    default:
		kind=1;
		break;
	    }
	    // Unlike Article, every classified prize lands in exactly one kind set.
	    s_year_kind[y][kind].add(eid);
	}
	@Override
	boolean isInPeriod(EdbEID eid,EdbDate2 period){
	    // The prize table's isInPeriod checks the prize date against period.
	    EdbPrize prize=edb.getTuple(EdbPrize.class,eid);
	    if(prize==null) return false;
	    else return period.isInner(prize.getDate());
	}
    }
}
