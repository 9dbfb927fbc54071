/*
 * Builds HTML summary pages of faculty achievements for an organisation tree over a span of target
 * years, reading data through an EDB connection. main parses the options and connects in one of
 * three ways: a PKCS#12 file for the special edition, a user EID with a typed password, or the
 * default connection. It then creates the single EdbAWA instance, loads the optional UTLF config
 * and buddies files into static fields, sets the term and output directory, and calls execute.
 * execute builds person and organisation works from the top EID and evaluates and prints them on
 * background workers. It then writes the index page with a summary table per organisation. Static
 * fields carry option and config state from main into execute, so config loading must finish
 * before setTerm and execute run.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.media.Media;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbEIDHolder;
import jp.ac.tokushima_u.edb.EdbFile;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.works.WorksGraph;
import jp.ac.tokushima_u.edb.works.WorksManager;
import jp.ac.tokushima_u.edb.works.WorksPage;

public class EdbAWA extends WorksManager {

	/**
	 * Value printed by the -version option.
	 */
	private static final double EdbAWA_VERSION = 1.0;

	static private EDB edb;

	static private String[] usage = {
			"Usage: EdbAWA -version",
			"Usage: EdbAWA [-top EID] [-conf config] [-user eid] directory"
	};

	/**
	 * Prints every usage line to stderr and then terminates the JVM with the given status, so
	 * callers never continue past it.
	 */
	static private void usage_and_exit(int state) {
		for (int i=0; i<usage.length; ++i) { System.err.println(usage[i]); }
		System.exit(state);
	}
	
	/**
	 * Assigned in execute; the special edition creates the client with (true, false) instead of
	 * the default factory.
	 */
	static UTLFRepositoryClient repository;
	
	/**
	 * First target year and number of target years; the config file may override both, and the
	 * last year is start + years - 1, e.g. 2004 + 9 - 1 = 2012.
	 */
	static private int TARGET_YEAR_S = 2004;
	static int TARGET_YEARs = 9;
	static final int CIVIL_YEAR = 0;
	static final int FISCAL_YEAR = 1;
	/**
	 * Passed to setTerm as a boolean that is true only for FISCAL_YEAR.
	 */
	static int year_mode = FISCAL_YEAR;

	static boolean debug = false;

	static boolean specialEdition = false;

	//--------------------------------------------------------------------------------
	// EDBへ接続．
	//--------------------------------------------------------------------------------
	// EDB へ接続(既定の接続)
	//--------------------------------------------------------------------------------
	private static boolean edb_connect() {
		// Each edb_connect overload replaces the static edb with a fresh instance before
		// connecting, prints a message and returns false on failure, so main can exit.
		edb = new EDB();
		if (edb.connect() == false) {
			System.err.println("Cannot connect to EDB");
			return false;
		}
		return true;
	}

	//--------------------------------------------------------------------------------
	// EDB へ接続(ユーザEID とパスワード)
	//--------------------------------------------------------------------------------
	private static boolean edb_connect(EdbEID uid, char[] pas) {
		edb = new EDB();
		if (edb.connect(uid, pas) == false) {
			System.err.println("Cannot connect to EDB");
			return false;
		}
		return true;
	}
	
	//--------------------------------------------------------------------------------
	// EDB へ接続(PKCS#12 ファイル)
	//--------------------------------------------------------------------------------
	private static boolean edb_connect(String pkcs12file, char[] pas) {
		edb = new EDB();
		if (edb.connect(pkcs12file, pas) == false) {
			System.err.println("Cannot connect to EDB");
			return false;
		}
		return true;
	}

	/**
	 * Taken from any argument that is not a recognised option; a later such argument overwrites an
	 * earlier one.
	 */
	private static File storeDir = null;
	static URL config = null;
	static URL buddies_config = null;
	static File graphConfigFile = null;

	static StringBuilder	css_content = new StringBuilder();
	/**
	 * Gathers the JavaScript strings from the config file; execute hands them to
	 * WorksPage.makeJavaScript.
	 */
	static StringBuilder	javascript_content = new StringBuilder();

	/**
	 * EIDs read from OMIT-EID in the config; being a set, duplicates collapse, and isOmitted
	 * answers by membership.
	 */
	static HashSet<EdbEID> s_omit = new HashSet<EdbEID>();
	/**
	 * Convenience overload that wraps the int in an EdbEID and asks the set-based check.
	 */
	boolean isOmitted(int eid) { return isOmitted(new EdbEID(eid)); }
	@Override
	public boolean isOmitted(EdbEIDHolder eh) { return s_omit.contains(eh.eid()); }

	/**
	 * EIDs from LAYER1-ORDER; execute prints these children of the top organisation first, in this
	 * list order.
	 */
	static List<EdbEID> layer1_listing_order = new ArrayList<EdbEID>();

	enum Sex {
		MALE,
		FEMALE
	};
	
	static Sex sex = Sex.FEMALE;

	/**
	 * Default text matching the FEMALE default; main recomputes it from sex after parsing options.
	 */
	static String sexString = "女性";
	static String regString = "(本務+併任)";
	/**
	 * Set by -only-regular; main uses it to choose regString.
	 */
	static boolean onlyRegular = false;

	//--------------------------------------------------------------------------------
	// UTLF設定ファイルの読込．
	//--------------------------------------------------------------------------------
	private boolean load_utlf_config(URL url) {
		System.err.println("Config file: " + url);

		int line = 0;
		try {
			// Any exception while reading is printed and turns into false, which makes main exit;
			// entries added to the static collections before the failure stay.
			UTLF config = new UTLF(url);
			UDict dict = config.getContentDict();

			// Each value falls back to the current field, so a config without Target keeps 2004
			// and 9.
			TARGET_YEAR_S = (int) dict.getInteger(new UPath("Target", "StartYear"), TARGET_YEAR_S);
			TARGET_YEARs = (int) dict.getInteger(new UPath("Target", "Years"), TARGET_YEARs);

			for (UDict ud : dict.getObjectList(UDict.class, "OMIT-EID")) {
				// An entry without an EID key yields EID 0, because 0L is the default.
				s_omit.add(new EdbEID((int)ud.getInteger("EID",0L)));
			}
			for (UDict ud : dict.getObjectList(UDict.class, "LAYER1-ORDER")) {
				layer1_listing_order.add(new EdbEID((int) ud.getInteger("EID", 0L)));
			}
			for (UString us : dict.getObjectList(UString.class, "JavaScript")) {
				javascript_content.append(us.getText());
			}
		} catch (Exception ex) {
			System.err.println(ex);
			return false;
		}
		return true;
	}

	/**
	 * Each BUDDIES dictionary goes to registBuddy of the parent manager; any failure returns false
	 * and main exits.
	 */
	private boolean load_utlf_buddies_config(URL url) {
		System.err.println("Buddies Config file: " + url);
		try {
			UTLF config = new UTLF(url);
			UDict dict = config.getContentDict();

			for (UDict ud : dict.getObjectList(UDict.class, "BUDDIES")) {
				this.registBuddy(ud);
			}
		} catch (Exception ex) {
			System.err.println(ex);
			return false;
		}
		return true;
	}

	//--------------------------------------------------------------------------------
	// main
	//--------------------------------------------------------------------------------
	private static EdbEID userEID = EdbEID.NULL;

	static WorksGraph.Config graphConfig;
	static String gridName;
	static EdbAWA awa;
	
	public static void main(String args[]) throws Exception {

		// 「日本語」が表示できるようにするのに必要なおまじない．
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		// Rewraps stdout and stderr as auto-flushing UTF-8 streams before anything is printed.
		System.setErr(new PrintStream(System.err, true, "UTF-8"));

		// -version のチェック
		if (args.length >= 1) {
			// -version is honoured only as the first argument; elsewhere it falls through to the
			// directory branch.
			if (args[0].equals("-version")) {
				System.out.println(Double.toString(EdbAWA_VERSION));
				System.exit(0);
			}
		}

		EdbEID topEID = EDB.EID_MyOrganizationTop;

		String pkcs12file = null;
		String pkcs12pass = null;

		// Analize command options.
		for (int i = 0; i < args.length; ++i) {
			// Options that take a value require one more argument; without it the option word
			// itself lands in the final else and becomes storeDir.
			if (args[i].equals("-top") && (i+1) < args.length) {
				// The pre-increment consumes the value so the loop skips it.
				topEID = new EdbEID(TextUtility.textToInteger(args[++i]));

			} else if (args[i].equals("-conf") && (i+1) < args.length) {
				// URI.toURL needs an absolute URI and throws IllegalArgumentException otherwise.
				config = new URI(args[++i]). toURL();

			} else if (args[i].equals("-buddies") && (i+1) < args.length) {
				buddies_config = new URI(args[++i]). toURL();

			} else if (args[i].equals("-user") && (i+1) < args.length) {
				userEID = new EdbEID(TextUtility.textToInteger(args[++i]));

			} else if (args[i].equals("-grid") && (i+1) < args.length) {
				gridName = args[++i];
			} else if (args[i].equals("-male")) {
				sex = Sex.MALE;
			} else if (args[i].equals("-female")) {
				sex = Sex.FEMALE;
			} else if (args[i].equals("-rtf")) {
				// Do nothing.
				
			} else if (args[i].equals("-only-regular")) {
				onlyRegular = true;
			
			} else if (args[i].equals("-graph-conf") && (i+1) < args.length) {
				graphConfigFile = new File(args[++i]);
				
			} else if (args[i].equals("-special")) {
				specialEdition = true;
				System.err.println("Making Special Edition.");

			} else if (args[i].equals("-pkcs12") && i+1 < args.length) {
				pkcs12file = args[++i];
			} else if (args[i].equals("-pass") && i+1 < args.length) {
				pkcs12pass = args[++i];

			} else {
				storeDir = new File(args[i]);
			}
		}
		
		// The chosen text is copied into WorksAbs, whose pages read it from there.
		switch (sex) {
		case MALE:
			sexString = "男性";
			break;
		case FEMALE:
			sexString = "女性";
			break;
		}
		WorksAbs.sexString = sexString;
		System.err.println(sex + " Edition.");

		regString = onlyRegular ? "(本務)" : "(本務+併任)";
		WorksAbs.regString = regString;
		System.err.println(regString + " Edition.");
		
		// The special edition connects only through a PKCS#12 file, so it cannot run without
		// -pkcs12.
		if (pkcs12file == null && specialEdition) {
			System.err.println("Special Edition needs -pkcs12 parameter");
			usage_and_exit(1);
		}
		if (specialEdition) {
			String s = null;
			// -pass names a file whose first line is the password; an empty file gives null and
			// falls back to the console prompt.
			if (TextUtility.textIsValid(pkcs12pass) == true) {
				BufferedReader sin = new BufferedReader(new InputStreamReader(EdbFile.openForRead(new File(pkcs12pass))));
				s = sin.readLine();
				sin.close();
			}
			if (s == null) {
				BufferedReader sin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				System.err.print("pkcs12 decryption password: ");
				s = sin.readLine();
			}
			if (edb_connect(pkcs12file, s.toCharArray()) == false) {
				usage_and_exit(1);
			}
		} else if (userEID.isValid()) {
			BufferedReader sin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			System.err.print(userEID + "'s password: ");
			String s = sin.readLine();

			if (edb_connect(userEID, s.toCharArray()) == false) {
				usage_and_exit(1);
			}
			if (!edb.operator().equals(userEID)) {
				usage_and_exit(1);
			}
		} else if (edb_connect() == false) {
			usage_and_exit(1);
		}
		edb.setWorkers(64);
		edb.setTaskQueueSize(1024);
		
		
		// Created only after a successful connection, because the constructor passes edb to
		// WorksManager.
		awa = new EdbAWA(edb);
		
		WorksAbs.manager = awa;
		WorksAbs.evaluateManager = new WorksAbs.EvaluateManager(awa, 12);
		// A config or buddies file that cannot be loaded stops the run.
		if (config != null && !awa.load_utlf_config(config)) usage_and_exit(1);
		if (buddies_config != null && !awa.load_utlf_buddies_config(buddies_config)) usage_and_exit(1);
		// Term runs from the start year to start + years - 1 and uses the values from the config
		// file loaded just above.
		awa.setTerm(TARGET_YEAR_S, TARGET_YEAR_S + TARGET_YEARs - 1, year_mode == FISCAL_YEAR);

		// The output directory is required and must already exist; these checks run after
		// connecting and loading config.
		if (storeDir == null) {
			usage_and_exit(1);
		}

		if (storeDir.exists() == false) {
			System.err.println("Directory (" + storeDir + ") is not exist.");
			usage_and_exit(1);
		}
		awa.setTopDir(storeDir);
		
		// グリッドが指定されていれば
		if (TextUtility.textIsValid(gridName)) {
			Media.setupDefaultGrid(gridName);
		}
		
		awa.execute(topEID);

		edb.egClose();
		System.exit(0);
	}
	
	/**
	 * The manager runs with 64 workers, like the EDB connection.
	 */
	EdbAWA(EDB edb) {
		super(edb);
		setWorkers(64);
	}

	/**
	 * Set in execute from year offsets 0 and TARGET_YEARs - 1.
	 */
	EdbDate dateFrom;
	EdbDate dateTo;
	
	void	execute(EdbEID topEID) {
		WorksPage.initialize(storeDir.toString());
		WorksPage.setGlobalUSSOutputMask(77);
		WorksPage.setDelayWrite(true);

		WorksPage.setStyleSheet(new File("css/common.css"));
		WorksPage.makeJavaScript(javascript_content);

		// A graph config file is mandatory; without one, or on a read error, the process exits
		// with status 1.
		if (graphConfigFile != null) {
			try {
				UTLF u = new UTLF(graphConfigFile);
				if (u != null) {
					graphConfig = new WorksGraph.Config(u.getContentDict());
					graphConfig.setNumberOfMakers(64);
				}
			} catch (UTLFException | IOException ex) {
				System.err.println(ex);
				System.exit(1);
			}
		} else {
			System.err.println("Option -graph-conf must be set.");
			System.exit(1);
		}
		// The grapher and target are set before initialize is called.
		setGrapher(graphConfig);
		graphConfig.target = -1;
		graphConfig.initialize();
		
		if (specialEdition) {
			repository  = Logistics.createRepositoryClient(true, false);
		} else {
			repository  = Logistics.createRepositoryClient();
		}

		System.err.println("Target: " + TARGET_YEAR_S + " - " + (TARGET_YEAR_S + TARGET_YEARs - 1));
		edb.egBegin();
		// The present date falls in the year after the last target year, 2004 + 9 = 2013 with the
		// defaults.
		edb.setPresent((new EdbDate(TARGET_YEAR_S + TARGET_YEARs, 5, 1)).intValue());
		dateFrom = y2begin(0);
		dateTo = y2end(TARGET_YEARs - 1);
		
		Works.initialize(this);
		// Loads the sex of every person EID before any works are created.
		PWorks.getSex(edb, edb.egLook("person").eidList());
		
		System.err.println("Creating Works: begin.");
		// Builds the organisation tree from topEID; a null result ends the run.
		OWorks top = OWorks.createOWorks(this, topEID, this.getPeriod());
		System.err.println("Creating Works: end.");
		
		if (top == null)
			usage_and_exit(1);
		
		// Runs once all OWorks exist, since buddy adjustment looks across the tree.
		OWorks.adjustBuddies(this);
		
		// Queued tasks evaluate and print each person, print a marker, then have each bottom
		// organisation request its works, then print a second marker.
		WorksAbs.EvaluateManager backgroundWorkers = new WorksAbs.EvaluateManager(this, 12);
		backgroundWorkers.setWorkerAsDaemon(true);
		for (PWorks w : PWorks.hm_pworks.values()) {
			backgroundWorkers.startWorker(() -> { w.evaluate(); w.print(); }, 0);
		}
		backgroundWorkers.startWorker(()-> System.err.println("[END-OF-PERSON]"), 0);
		for (OWorks w : OWorks.hm_oworks.values()) {
			// Only bottom organisations request works; others return at once.
			backgroundWorkers.startWorker(()-> { if (!w.isBottom()) return; w.requestWorks(); }, 0);
		}
		backgroundWorkers.startWorker(()-> System.err.println("[END-OF-REQUEST]"), 0);
		// Waiting here comes before top.evaluate, so the person and request tasks are awaited
		// first.
		backgroundWorkers.waitForWorkers();

		top.evaluate(0);
		top.print();
		// The page's own header and footer are turned off; the overridden createHTMLHeader and
		// createHTMLFooter supply them instead.
		WorksPage page = new WorksPage(edb, "index");
		page.omitHeader(true);
		page.omitFooter(true);
		// Opens the page for both HTML and USS output; failure ends the run.
		if (page.open(sexString + regString + "教員業績", WorksPage.F_HTML, WorksPage.F_USS) == false)
			usage_and_exit(1);
		page.htmlPuts("\t<div id=\"container\">\n");
		page.print(WorksPage.F_HTML, createHTMLHeader(page, sexString + regString + "教員業績"));
		page.clearEOI();
		page.print(WorksPage.F_HTML, page.createLinkToMedia(page, WorksPage.F_USS).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

		page.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "組織階層による集計"));
		page.htmlPuts("\t\t<div class=\"contents\">\n");
		page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:80%\">\n");
		top.printOSummaryHeader(page);
		// Main
		top.printOSummaryContent(page, top, null, true);
		
		// Descendants are used by buddyIsSucceededBy to suppress rows for buddies already covered
		// deeper in the tree.
		Set<EdbEID> s_decendants = top.worksStratum.getDecendants();
		// A copy of the child keys; each EID printed in the configured order is removed, leaving
		// only the rest for the second pass.
		List<EdbEID> children_eid = new ArrayList<EdbEID>(top.worksStratum.m_children.keySet());
		// buddy-set ordered by layer1_listing_order
		for (EdbEID eid : layer1_listing_order) {
			OWorks oe = top.worksStratum.m_children.get(eid);
			if (oe == null)
				continue;	// 該当者がいない場合がある．
			// Removal happens before the zero-person check, so an empty child is never retried in
			// the second pass.
			children_eid.remove(eid);
			if (oe.numberOfPersons == 0)
				continue;
			if (!buddyIsSucceededBy(eid, s_decendants))
				top.printOSummaryContent(page, oe, oe.caption, false);
		}
		// normal OWorks
		for (EdbEID eid : children_eid) {
			OWorks oe = top.worksStratum.m_children.get(eid);
			if (oe == null || oe.numberOfPersons == 0)
				continue;
			if (!buddyIsSucceededBy(eid, s_decendants))
				top.printOSummaryContent(page, oe, oe.caption, false);
		}
		// buddy-set not among the children printed above;
		for (EdbEID eid : new ArrayList<EdbEID>(top.worksStratum.m_buddies.keySet())) {
			OWorks oe = top.worksStratum.m_buddies.get(eid);
			if (oe == null || oe.numberOfPersons == 0 || top.worksStratum.m_children.containsKey(eid))
				continue;
			if (!buddyIsSucceededBy(eid, s_decendants))
				top.printOSummaryContent(page, oe, oe.caption, false);
		}
		page.htmlPuts("</table>");
		top.printOSummaryTrailer(page);
		page.htmlPuts("\t\t</div>\n");
		
		page.print(WorksPage.F_HTML, createHTMLFooter(page));
		page.close();
		
		System.err.println("backgroundWorkers: " + ChronoUtility.nowAsLocalDateTimeText());
		// Waits again because the daemon workers may still be printing person pages.
		backgroundWorkers.waitForWorkers();
		
		System.err.println("WorksPage.waitWriters: " + ChronoUtility.nowAsLocalDateTimeText());
		// Shutdown order: delayed page writers, EDB workers, the EDB session end, then the graph
		// config.
		WorksPage.waitWriters();

		System.err.println("edb.waitForWorkers: " + ChronoUtility.nowAsLocalDateTimeText());
		edb.waitForWorkers();

		System.err.println("edb.egEnd: " + ChronoUtility.nowAsLocalDateTimeText());
		edb.egEnd();
		System.err.println("graphConfig.terminate: " + ChronoUtility.nowAsLocalDateTimeText());
		graphConfig.terminate();

		System.err.println("execute.end: " + ChronoUtility.nowAsLocalDateTimeText());
	}

	@Override
	public EdbDoc.Content createHTMLHeader(WorksPage page, String title) {
		// Wraps an h1 with the title in a division with id header.
		return new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("header")
		).add(EdbDoc.createHeading(1, title));
	}

	@Override
	public EdbDoc.Content createHTMLFooter(WorksPage page) {
		// Footer holds two notes on where the data comes from and that it may be incomplete, a
		// creator credit, and the EDB's current time.
		return new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("footer")
		).add(
				new EdbDoc.Text("本ページの内容は『架空学院 教育・研究者情報データベース(EDB)』の登録内容を元に作成されています．")
			,	new EdbDoc.Text("各組織のEDBへの情報登録が不完全な場合，実態を表す集計値になっていない可能性があります．")
			,	new EdbDoc.Text("(Created by ")
			,	new EdbDoc.Text("架空学院 IR室").add(EdbDoc.TextShape.Italic, EdbDoc.TextWeight.Bold)
			,	new EdbDoc.Text(" at "), new EdbDoc.Text(ChronoUtility.toDateTimeText(edb.getNow())).add(EdbDoc.TextShape.Italic)
			,	new EdbDoc.Text(").")
			);
	}
}
