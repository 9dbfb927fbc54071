/*
 * Builds per-person works summaries: a static registry holds one PWorks per person EID, and a
 * second map sends a person's other EIDs to that registered EID. getSex must run before
 * createPWorks, because the constructor only reads the sex cache it fills and createPWorks drops
 * persons whose sex is unknown or filtered out by EdbAWA.sex. evaluate gathers and classifies
 * works once and creates the main page, and print writes that page once in HTML and USS.
 * printDetail adds one person's rows to a page supplied by the caller.
 */
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.PA;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import jp.ac.tokushima_u.edb.works.AffiliatePeriod;
import jp.ac.tokushima_u.edb.works.WorksManager;
import jp.ac.tokushima_u.edb.works.WorksPage;

public class PWorks extends WorksAbs{
  ////////////////////////////////////////////////////////////////
  // specific part for personnel

  // list of PWorks object
  static Map<EdbEID,PWorks>hm_pworks = Collections.synchronizedMap(new HashMap<EdbEID,PWorks>());

  // mapping from the other EdbEIDs of a person to the EdbEID registered in hm_pworks
  private static Map<EdbEID,EdbEID>hm_eids = Collections.synchronizedMap(new HashMap<EdbEID,EdbEID>());

  // EdbEID conversion
  static EdbEID eidConversion(EdbEID eid){
    // An unregistered EID maps to itself, so any EID can be passed through this conversion.
    EdbEID e = hm_eids.get(eid);
    if(e != null)return e;
    return eid;
  }
    
  // publication period
  EdbDate2 worksPeriod;
  @Override public EdbDate2 getPeriod(){
    return worksPeriod;
  }

  // personnel information
  EdbEID eid = EdbEID.NULL;
  String sexString;

  private static Map<EdbEID,String> hm_sex = Collections.synchronizedMap(new HashMap<EdbEID,String>());
  /**
   * Follows each personnel number in the person's formed record to its personnel book and stops at
   * the first valid sex text. A cached value makes it return early. If no text was read, nothing
   * is cached and a later call tries again; repository errors are printed, and any text read
   * before the error is still cached.
   */
  private static void getSexString(EDB edb, EdbEID eid){
    EdbPerson p = edb.getPerson(eid);
    if(p == null)return;
    String sex = hm_sex.get(eid);
    if(sex != null)return;
    try{
      UTLF u = EdbAWA.repository.retrieve(p.createFormedUTLFId());
      if(u != null){
	UDict dict = u.getContentDict();
	for(UString o : dict.getNodeObjectList(UString.class, new UPath("@.personnelnumber"))){
	  PA.PersonnelCode pid = new PA.PersonnelCode(new UTLFId(o.getText()));
	  u = EdbAWA.repository.retrieve(pid.createBookId());
	  if(u == null)continue;
	  UDict pdict = u.getContentDict();
	  for(UString oo : pdict.getNodeObjectList(UString.class, PersonnelBook.Path_Sex)){
	    sex = oo.getText();
	    if(TextUtility.textIsValid(sex))break;
	  }
	  // The inner break only leaves the book's sex loop; this one also stops the scan over the
	  // remaining personnel numbers.
	  if(TextUtility.textIsValid(sex))break;
	}
      }
    }catch(IOException|UTLFException ex){
      System.err.println(ex);
    }
    if(sex != null)hm_sex.put(eid, sex);
  }

  static void getSex(EDB edb, Collection<EdbEID>list){
    // The progress counts worker starts, not finished lookups; waitForWorkers blocks until every
    // lookup has filled hm_sex.
    TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
    tprog.begin();
    for(EdbEID eid : list){
      edb.startWorker(PWorks::getSexString, edb, eid);
      tprog.incrementAndGet();
    }
    tprog.end();
    edb.waitForWorkers();
  }

  PWorks(WorksManager mgr, EdbPerson p){
    super(mgr, p);
    worksPeriod = mgr.getPeriod();

    eid = p.eid();

    // Without both conditions sexString stays null, and createPWorks then rejects the person with
    // a warning.
    if(EdbAWA.specialEdition && EdbAWA.repository != null){
      sexString = hm_sex.get(eid);
    }

  }

  static PWorks createPWorks(WorksManager mgr, EdbEID eid, EdbDate2 dummyPeriod){
    if(mgr.isOmitted(eid))return null;
    // Locking the map covers the lookup and the later put, so two threads cannot build two PWorks
    // for one EID.
    synchronized(hm_pworks){
      PWorks pw = hm_pworks.get(eid);
      if(pw != null)return pw;
      EdbPerson p = mgr.getEDB().getPerson(eid);
      if(p == null)return null;
      // Persons outside the manager period are not registered, so each later call for them repeats
      // these checks.
      if(!EdbDate2.isOverlap(mgr.getPeriod(), p.getAvailablePeriod()))return null;
      pw = new PWorks(mgr, p);

      if(pw.sexString == null){
	System.err.println("Warning: Sex ("+eid+") is unknown!");
	return null;
      }
    
      // MALE drops "女性" and FEMALE drops "男性"; any other setting, or any other text, keeps the
      // person.
      switch(EdbAWA.sex){
      case MALE:
	if(pw.sexString.equals("女性"))return null;
	break;
      case FEMALE:
	if(pw.sexString.equals("男性"))return null;
	break;
      }

      hm_pworks.put(eid, pw);

      // Every other EID of the person is redirected to the registered one, which eidConversion
      // then resolves.
      for(EdbEID e : pw.s_eids){
	if(!e.equals(eid)){
	  hm_eids.put(e,eid);
	}
      }

      return pw;
    }
  }

  static PWorks getPWorks(EdbEID eid){
    // Uses the static manager, not the WorksManager given to createPWorks.
    if(manager.isOmitted(eid))return null;
    synchronized(hm_pworks){
      return hm_pworks.get(eid);
    }
  }

  void printDetail(WorksPage page, WorksAbs oe, AffiliatePeriod ap, AffiliatePeriod.Type affType){
    // This union of the affiliate periods of affType selects the title and fills the period cell.
    EdbDate2 period = ap.union(affType);

    if(!pageIsEvaluated.get())System.err.println("Warning: page is not evaluated."+subject.eid());

    EdbPerson p = edb.getPerson(eid);
    if(p == null)return;

    {
      // HTML print
      EdbDoc.Container html_row = EdbDoc.createTableRow(EdbDoc.TextAlign.Center);
      // USS print
      EdbDoc.Container uss_row = EdbDoc.createTableRow();

      // EID
      uss_row.add(EdbDoc.createCell(""+eid.get()));
   
      // Name
      html_row.add(EdbDoc.createCell(p_works.length, 1, page.createLinkTo(mainPage, null, "_blank", caption), EdbDoc.TextWeight.Bold));
      // USS gets the plain caption, while HTML links the name to the main page.
      uss_row.add(EdbDoc.createCell(caption));
   
      // Title
      EdbEID title = p.getTitle(period.getDateFrom(), period.getDateTo());
      // With no valid title, a blank cell keeps the following columns aligned.
      if(title.isValid()){
	EdbDoc.Content con = page.createContent(edb.getTuple(title), "@.name");
	html_row.add(EdbDoc.createCell(p_works.length, 1, con));
	uss_row.add(EdbDoc.createCell(con));
      }else{
	html_row.add(EdbDoc.createCell(p_works.length, 1));
	uss_row.add(EdbDoc.BlankCell);
      }
   
      // Affiliate period
      EdbDoc.Content con = manager.createPeriodContent(oe.getPeriod(),period);
      html_row.add(EdbDoc.createCell(p_works.length, 1, con));
      uss_row.add(EdbDoc.createCell(con));

      // Burden (years in HTML, months in USS)
      double months = ap.getMonths(affType);
      // For example, 18 months shows as 1.5 years in HTML and 18.0 in USS, each with one decimal.
      html_row.add(EdbDoc.createCell(p_works.length, 1, new EdbDoc.RealText(1,months/12)));
      uss_row.add(EdbDoc.createCell(new EdbDoc.RealText(1,months)));

      // Maintenance date
      EdbDate latestUpdate = null;
      for(int w=0;w<p_works.length;w++){
	EdbDate ld = p_works[w].getLatestUpdate();
	// Keeps the latest date over all tables; a null date never replaces one already found.
	if(latestUpdate == null || (ld != null && latestUpdate.compareTo(ld) < 0)){
	  latestUpdate = ld;
	}
      }

      // each year record
      int targetYears = manager.getYears();
      // Each works table gets its own HTML row; the first row also carries the name, title, period
      // and burden cells spanning p_works.length rows. USS collects everything in one row.
      for(int w=0;w<p_works.length;w++){
	if(w>0)html_row = EdbDoc.createTableRow(EdbDoc.TextAlign.Center);

	// name
	EdbDoc.Container cell = EdbDoc.createCell(p_works[w].tbl.name);
	if(p_works[w].checkLatin)cell.add(HTML.RawText.NBSpace, manager.createLatinDescription(false));
	html_row.add(cell);

	// score
	for(int y = 0;y<targetYears;y++){
	  EdbDoc.Container cell1 = EdbDoc.createCell(EdbDoc.TextAlign.Right);
	  // For a year that is not printed, the HTML cell stays empty and USS gets a blank cell.
	  if(tobePrinted(y)){
	    int num = p_works[w].getSumOfYear(y);
	    cell1.add(new EdbDoc.IntegerText(num).add(EdbDoc.TextWeight.Bold));
	    if(p_works[w].checkLatin)cell1.add(EdbDoc.Text.NewLine, manager.createLatinValue(p_works[w].getLatinSumOfYear(y)));
	    uss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(num)));
	  }else{
	    uss_row.add(EdbDoc.BlankCell);
	  }
	  html_row.add(cell1);
	}
	// Latin sums for USS
	for(int y = 0;y<targetYears;y++){
	  if(tobePrinted(y)){
	    if(p_works[w].checkLatin){
	      uss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(p_works[w].getLatinSumOfYear(y))));
	    }
	  }else if(p_works[w].checkLatin){
	    uss_row.add(EdbDoc.BlankCell);
	  }
	}
	if(w==0){
	  // The maintenance date spans every table row, so it is added only on the first row.
	  html_row.add(EdbDoc.createCell(p_works.length, 1, manager.createDateContent(latestUpdate)));
	}
	page.print(WorksPage.F_HTML,html_row);
      }
      uss_row.add(EdbDoc.createCell(manager.createDateContent(latestUpdate)));
      // The single USS row is printed only after all HTML rows.
      page.print(fmt_truss,uss_row);
    }
  }

  synchronized void evaluate(){
    EdbEID myEID = subject.eid();
    // getAndSet lets only the first call evaluate; later calls return at once.
    if(pageIsEvaluated.getAndSet(true))return;

    // A single person counts as one, with that person's own months.
    numberOfPersons = 1;
    personMonths = getMonths();

    // Retrieval and classification rely on the works requested first.
    requestWorks();
    retrieveWorks();
    classifyWorks();
 
    // REGULAR and MEMBER both cover the full manager period.
    AffiliatePeriod ap = new AffiliatePeriod(manager);
    ap.add(AffiliatePeriod.Type.REGULAR, manager.getPeriod());
    ap.add(AffiliatePeriod.Type.MEMBER,  manager.getPeriod());
    m_personAffiliatePeriod.put(myEID, ap);

    // The page is written under a directory named from the subject's XN and EID.
    mainPage = new WorksPage(edb, new File(subject.getXN() + "/" + subject.eid()), 2, "index");
  }

  synchronized void print(){
    // Runs only once, and needs evaluate first because evaluate creates mainPage.
    if(pageIsPrinted.getAndSet(true))return;
    EdbEID myEID = subject.eid();

    // open and print header
    mainPage.omitHeader(true);
    mainPage.omitFooter(true);
    mainPage.open(caption+"\u0020(\u96c6\u8a08)", WorksPage.F_HTML, WorksPage.F_USS);

    // Raw div tags opened here and at 276 and 286 are closed at 283, 292 and 296, so they must
    // stay balanced.
    mainPage.htmlPuts("\t"+"<div id=\"container\">"+"\n");

    mainPage.print(WorksPage.F_HTML, manager.createHTMLHeader(mainPage, caption+"\u0020(\u96c6\u8a08)"));
    mainPage.htmlPuts("\t\t"+"<div class=\"contents\">"+"\n");

    mainPage.print(WorksPage.F_HTML, new EdbDoc.Text("期間: "));
    mainPage.print(manager.createPeriodContent(getPeriod(), getPeriod()));
    mainPage.print(WorksPage.F_HTML, EdbDoc.RawText.NewLine);
    mainPage.print(WorksPage.F_HTML,mainPage.createLinkToEdbClient(myEID,1));
    mainPage.print(WorksPage.F_HTML,mainPage.createLinkToEDB(myEID,1));
    mainPage.htmlPuts("\t\t"+"</div>"+"\n");
    mainPage.print(WorksPage.F_HTML,mainPage.createLinkToMedia(mainPage, fmt_truss).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
    
    mainPage.htmlPuts("\t\t"+"<div class=\"contents\">"+"\n");
    UDict dict = new UDict();

    mainPage.print(WorksPage.F_HTML, EdbDoc.createHeading(3, "集計"));
    printSummaryWorks(mainPage, dict, false);

    mainPage.htmlPuts("\t\t"+"</div>"+"\n");

    // print footer and close
    mainPage.print(WorksPage.F_HTML, manager.createHTMLFooter(mainPage));
    mainPage.htmlPuts("\t"+"</div>"+"\n");
    mainPage.close();
  }
}
