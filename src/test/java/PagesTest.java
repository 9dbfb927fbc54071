/*
 * Checks the content of generated pages, mostly from the shared sample run. It covers the index
 * order of the top and first-layer organizations, organization and person pages with their summary
 * tables, and the per-year detail lists in HTML, USS, TeX, plain text and Word. It also checks the
 * links to the style sheet, the script and the database entries. Every check looks for a fixed
 * fragment with contains, so any change to markup, spacing or wording in the generator shows up
 * here.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import org.junit.jupiter.api.Test;

class PagesTest {
	/**
	 * Page paths without an extension; each test appends .html, .uss or a -kind suffix. An
	 * organization's pages are named after the term they cover.
	 */
	static final String ORG = "organization/1002/20040401-20130331", ORG5 = "organization/1005/20040401-20130331";

	@Test
	void indexListsTopThenFirstLayer() throws Exception {
		Run r = Run.sample();
		assertEquals(0, r.code, r.err);
		String index = r.read("index.html");
		assertTrue(index.contains("<h2>組織階層による集計</h2>"));
		// indexOf gives -1 for a missing link, so 0 < top also checks that the top link exists.
		// The chain of comparisons fixes the order top, then 1003, then 1002.
		int top = index.indexOf("href=\"organization/1001/20040401-20130331.html\"");
		int med = index.indexOf("href=\"organization/1003/20040401-20130331.html\"");
		assertTrue(0 < top && top < med && med < index.indexOf("href=\"" + ORG + ".html\""), index);
		assertTrue(r.read("index.uss").contains("\n架空学院\t"));
	}

	@Test
	void indexListsBuddyOfTop() throws Exception {
		// The buddy 1006 is listed with its own shorter term, 2010 to 2013, and opens in a new
		// tab.
		assertTrue(Run.sample().read("index.html").contains("organization/1006/20100401-20130331.html\" target=\"_blank\">地域連携センター</a>"));
	}

	@Test
	void organizationPageSectionsAndSummary() throws Exception {
		Run r = Run.sample();
		String html = r.read(ORG + ".html");
		// rowspan 2 on the title and the total marks a member with two affiliation rows. 6.5 is
		// the span from 2004/04/01 to 2010/09/30, six years and six months.
		for (String s : new String[] { "期間: 2004/04/01〜2013/03/31", "<h2>集計対象</h2>", "<h2>業績集計</h2>", "<h2>下位組織</h2>",
				"&nbsp;&nbsp;情報工学科", "person/2007/index.html\" target=\"_blank\">渡辺 恵</a></td><td rowspan=\"2\">教授</td>",
				"2004/04/01〜2010/09/30</td><td rowspan=\"2\">6.5</td>" })
			assertTrue(html.contains(s), s);
		assertTrue(r.read(ORG + ".uss").contains("\n2001\t山田 花子\t教授\t2004/04/01〜2013/03/31\t108.0\t"));
		// count reads 1002's summary.utlf, which holds one 著作 entry in fiscal 2005.
		assertEquals(1, r.count("1002", "2005", "著作"));
		// Each detail list is written in several formats next to the page; here only their
		// existence is checked.
		for (String ext : new String[] { "-article.uss", "-article.tex", "-article.txt", "-prize.html" })
			assertTrue(Files.exists(r.dir.resolve(ORG + ext)), ext);
	}

	@Test
	void personPage() throws Exception {
		Run r = Run.sample();
		assertTrue(r.read("person/2001/index.html").contains("<title>山田 花子 (集計)</title>"));
		// The total row has nine cells, one for each fiscal year from 2004 to 2012. The item dated
		// 2012-02-14 falls in fiscal 2011, because the year starts in April, so it is counted in
		// the eighth cell.
		assertTrue(r.read("person/2001/index.uss").contains("\n合計\t0\t1\t0\t1\t0\t0\t0\t1\t0\n"));
		String all = r.read("person/2001/index-article-ALL.uss");
		assertTrue(all.contains("1) 山田 花子, 渡辺 恵, A Study of Fictional Networks, 2005-06-15.")
				&& all.contains("3) 山田 花子, 鈴木 美咲, 学際連携の試み, 2012-02-14."), all);
	}

	@Test
	void detailListsUnderTheSummaryAnchors() throws Exception {
		Run r = Run.sample();
		// The summary cell links to the heading anchor 2005.4.1 in the detail page.
		assertTrue(r.read(ORG5 + ".html").contains("href=\"20040401-20130331-article.html#2005.4.1\""));
		String d = r.read(ORG5 + "-article.html");
		int h = d.indexOf("<h3 id=\"2005.4.1\">学術論文 (審査論文) (1件)</h3>");
		// h > 0 shows the heading exists, and a larger index for the item shows the item is listed
		// below it.
		assertTrue(h > 0 && d.indexOf("<span style=\"font-weight:bold;\">渡辺 恵</span>, A Study of Fictional Networks, 2005-06-15.") > h);
		assertTrue(r.read("organization/1003/20040401-20130331-article.html").contains("</span>, J. Smith, 架空細胞の培養法, 2010-05-10."));
		assertTrue(r.read(ORG5 + "-prize.uss").contains("優秀授業賞, 2006-11-03."));
		// The TeX list for each year and kind is a 著作リスト environment titled with the same heading
		// as the HTML list.
		assertTrue(r.read(ORG5 + "-article.tex").contains("\\begin{著作リスト}{2005年度(平成17年度) / 学術論文 (審査論文)}"));
	}

	@Test
	void wordProcessorFilesHoldTheItems() throws Exception {
		Run r = Run.sample();
		String item = "1) 山田 花子, 渡辺 恵, A Study of Fictional Networks, 2005-06-15.";
		// In plain text, the heading comes first, then a blank line, then the numbered items.
		assertTrue(r.read(ORG5 + "-article.txt").contains("2005年度(平成17年度) / 学術論文 (審査論文)\n\n" + item));
		assertTrue(r.read("person/2001/index-article-ALL.txt").contains("3) 山田 花子, 鈴木 美咲, 学際連携の試み, 2012-02-14."));
		// The .docx file is opened with Apache POI; the heading and each item must each be a
		// paragraph of their own.
		try (InputStream in = Files.newInputStream(r.dir.resolve(ORG5 + "-article.docx")); XWPFDocument d = new XWPFDocument(in)) {
			List<String> p = d.getParagraphs().stream().map(XWPFParagraph::getText).toList();
			assertTrue(p.contains("2005年度(平成17年度) / 学術論文 (審査論文)") && p.contains(item), p.toString());
		}
		String html = r.read(ORG5 + "-article.html");
		assertTrue(html.contains("href=\"20040401-20130331-article.txt\"") && html.contains("href=\"20040401-20130331-article.docx\""));
	}

	@Test
	void linksStyleSheetAndScript() throws Exception {
		Run r = Run.sample();
		String html = r.read(ORG5 + "-article.html");
		// Detail pages sit two folders below the output root, so their style sheet link climbs
		// ../../, while index.html links css/common.css directly. Database entries are linked by
		// EID, for example 4001 for an article.
		for (String s : new String[] { "<link rel=\"stylesheet\" href=\"../../css/common.css\">", "function edbawa(){}",
				"href=\"20040401-20130331-article.uss\"", "href=\"20040401-20130331-article.tex\"", "href=\"http://localhost/edb/?EID=4001\"" })
			assertTrue(html.contains(s), s);
		assertTrue(r.read("index.html").contains("<link rel=\"stylesheet\" href=\"css/common.css\">"));
		assertTrue(r.read("person/2001/index.html").contains("href=\"http://localhost/edb/?EID=2001\""));
	}
}
