/*
 * Checks the numbers EdbAWA tallies on the sample data. It covers which organizations below the
 * top get pages and over which terms, works and prizes counted per organization, fiscal year,
 * table and kind, and person-years per year. It also covers how -top, -only-regular, -conf and
 * -buddies change those numbers. Most checks read summary.utlf through Run.count or USS rows
 * through Run.row on the shared sample run. A separate run is started only when the options or the
 * data must differ.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TalliesTest {
	/**
	 * Table keys in summary.utlf for works and for prizes.
	 */
	static final String ART = "著作", PRIZE = "賞";

	@Test
	void hierarchyBelowTopClippedToLifetimes() throws Exception {
		Run r = Run.sample();
		assertEquals(0, r.code, r.err);
		// Each page is named by its organization's term, and 1004's ends at 2008/03/31, so its
		// page covers only the years it existed.
		for (String p : new String[] { "1001/20040401-20130331", "1002/20040401-20130331", "1003/20040401-20130331",
				"1005/20040401-20130331", "1004/20040401-20080331" })
			assertTrue(Files.exists(r.dir.resolve("organization/" + p + ".html")), p);
		// -top limits the index to 1002's subtree. An EID that is not in the data is refused with
		// the usage text.
		Run sub = Run.site(Run.props(), "-top", "1002");
		assertEquals(0, sub.code, sub.err);
		assertTrue(sub.read("index.html").contains("情報工学科"));
		assertFalse(sub.read("index.html").contains("医学部"));
		Run unknown = Run.site(Run.props(), "-top", "9999");
		assertEquals(1, unknown.code);
		assertTrue(unknown.err.contains("Usage: EdbAWA"), unknown.err);
	}

	@Test
	void worksAndPersonYearsPerOrganizationAndYear() throws Exception {
		Run r = Run.sample();
		// two members wrote it: it counts once, and it is in English
		assertEquals(1, r.count("1001", "2005", ART, "論文/審"));
		assertEquals(1, r.count("1001", "2005", ART, "論文/審", "欧文"));
		// one English article dated on the last day of fiscal 2010, one Japanese one
		assertEquals(2, r.count("1001", "2010", ART, "論文/審"));
		assertEquals(1, r.count("1001", "2010", ART, "論文/審", "欧文"));
		assertEquals(1, r.count("1001", "2009", ART, "国際会議", "欧文"), "no language, Latin title");
		assertEquals(1, r.count("1001", "2007", ART, "(未)"), "no kind");
		// written after its author left the organization
		assertEquals(0, r.count("1005", "2010", ART));
		assertEquals(1, r.count("1001", "2006", PRIZE, "賞(教育)"));
		assertEquals(1, r.count("1001", "2008", PRIZE, "賞(社会)"));
		assertEquals(1, r.count("1001", "2008", PRIZE, "賞(研究)"), "no category counts as research");
		// person-years: a member of a department and its sub-department counts once; one joins in October
		String[] top = r.row("index.uss", "架空学院");
		assertArrayEquals(new String[] { "3.0", "3.0", "3.0", "3.5", "4.0", "4.0", "3.5", "3.0", "3.0" },
				Arrays.copyOfRange(top, 2, 11));
		// Cell 4 is fiscal 2006.
		assertEquals("2.0", r.row("index.uss", "理工学部")[4]);
	}

	@Test
	void onlyRegularCountsRegularAffiliations() throws Exception {
		// Without concurrent affiliations the title loses 併任. The same cell of 1005's 女性教員数 row
		// falls from 2.0 in the sample run to 1.0.
		Run r = Run.site(Run.props(), "-only-regular");
		assertEquals(0, r.code, r.err);
		assertTrue(r.read("index.html").contains("<title>女性(本務)教員業績</title>"));
		assertEquals("1.0", r.row("organization/1005/20040401-20130331.uss", "女性教員数")[3]);
		assertEquals("2.0", Run.sample().row("organization/1005/20040401-20130331.uss", "女性教員数")[3]);
	}

	@Test
	void configSetsTermOmitsAndOrders() throws Exception {
		// Target sets a two-year term from 2006, OMIT-EID drops 1004, and LAYER1-ORDER puts 1003
		// first. The JavaScript string is copied into the index.
		Run r = Run.site(Run.props(), "-conf", Run.utlf("<dict key=\"Target\"><integer key=\"StartYear\">2006</integer>"
				+ "<integer key=\"Years\">2</integer></dict><dict key=\"OMIT-EID\"><integer key=\"EID\">1004</integer></dict>"
				+ "<dict key=\"LAYER1-ORDER\"><integer key=\"EID\">1003</integer></dict><string key=\"JavaScript\">var x=1;</string>").toUri().toString());
		assertEquals(0, r.code, r.err);
		String[] top = r.row("index.uss", "架空学院");
		// StartYear 2006 with Years 2 gives 2006/04/01 to 2008/03/31.
		assertEquals("2006/04/01〜2008/03/31", top[1]);
		// The header row names each column by its fiscal year, so cell 3 is the second year, 2007.
		assertEquals("女性教員数(2007)", r.row("index.uss", "組織")[3]);
		assertFalse(Files.exists(r.dir.resolve("organization/1004")));
		String index = r.read("index.html");
		assertTrue(index.indexOf("医学部") < index.indexOf("理工学部"));
		assertTrue(index.contains("var x=1;"));
		assertTrue(r.read("organization/1002/20060401-20080331-article.html").contains("2006年度(平成18年度)"));
		// The dict is never closed, so the config cannot be parsed and the run must stop before
		// writing index.html.
		Run bad = Run.site(Run.props(), "-conf", Run.utlf("<dict key=\"Target\">").toUri().toString());
		assertEquals(1, bad.code, bad.err);
		assertFalse(Files.exists(bad.dir.resolve("index.html")));
	}

	@Test
	void buddiesMergeAndLoopsAreReported() throws Exception {
		Run r = Run.sample();
		// 総合科学部 is tallied into 医学部 and not listed again beside it
		assertEquals(1, r.count("1003", "2006", ART, "国内講演"));
		assertEquals("1.0", r.row("index.uss", "医学部")[2]);
		assertNull(r.row("index.uss", "総合科学部"));
		assertTrue(r.read("organization/1003/20040401-20130331.html").contains("総合科学部"));
		// a predecessor that closed before its successor opened is tallied into it over its own years
		String med = "医学部</string><integer key=\"@.superior\">1001</integer><string key=\"@.from\">";
		Run late = Run.site(Run.dataWith(med + "1990", med + "2008"), "-buddies", Run.DATA.resolve("buddies.utlf").toUri().toString());
		assertEquals(1, late.count("1003", "2006", ART, "国内講演"));
		assertEquals("1.0", late.row("index.uss", "医学部")[2]);
		assertNull(late.row("index.uss", "総合科学部"));
		// 1003's page now starts at 2008/04/01. It lists 総合科学部 with its own term up to 2008/03/31,
		// and that organization's article appears in 1003's detail list.
		assertTrue(late.read("organization/1003/20080401-20130331.html").contains("総合科学部</td><td>2004/04/01〜2008/03/31"));
		assertTrue(late.read("organization/1003/20080401-20130331-article.html").contains("地域資源の活用について"));
		Run loop = Run.site(Run.props(), "-buddies",
				Run.utlf("<dict key=\"BUDDIES\"><integer key=\"EID\">1002</integer><integer key=\"Successor\">1005</integer></dict>"
						+ "<dict key=\"BUDDIES\"><integer key=\"EID\">1004</integer><integer key=\"Successor\">1001</integer></dict>").toUri().toString());
		// A loop in the successor entries does not fail the run; it is only reported on stderr.
		assertEquals(0, loop.code, loop.err);
		assertTrue(loop.err.contains("1002 is looped."), loop.err);
		// a buddy of the top that is also its child is listed once
		assertEquals(1, loop.read("index.uss").split("\n総合科学部\t", -1).length - 1);
		// A -buddies URI that cannot be read ends the run with exit code 1.
		Run missing = Run.site(Run.props(), "-buddies", "file:/nonexistent/buddies.utlf");
		assertEquals(1, missing.code, missing.err);
	}

	@Test
	void fiscalYearEndsOnMarch31() throws Exception {
		// Moving the date from 2011-03-31 to 2011-04-01 shifts that article from fiscal 2010 to
		// fiscal 2011, leaving one article in each year.
		Run r = Run.site(Run.dataWith("2011-03-31", "2011-04-01"));
		assertEquals(1, r.count("1001", "2010", ART, "論文/審"));
		assertEquals(1, r.count("1001", "2011", ART, "論文/審"));
	}
}
