// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.works;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import jp.ac.tokushima_u.edb.*;
import jp.ac.tokushima_u.edb.EdbDoc.*;
import jp.ac.tokushima_u.edb.doc.HTML;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class WorksPage {
	public static class FMT {
		final int m;
		private FMT(int m) { this.m = m; }
		public FMT(FMT... fmts) { this(Arrays.stream(fmts).mapToInt(f -> f.m).reduce(0, (a, b) -> a | b)); }
	}
	public static final FMT F_HTML = new FMT(1), F_TEXT = new FMT(2), F_WP = new FMT(0x102), F_LaTeX = new FMT(0x40),
		F_USS = new FMT(0x80), F_DOCX = new FMT(0x100);
	public static final String GRAY = "#e0e0e0";
	private static final Map<Integer, String> EXT = Map.of(1, "html", 0x80, "uss", 0x40, "tex", 2, "txt", 0x100, "docx");
	private static final Map<Integer, String> LABEL = Map.of(0x80, "[USS]", 0x40, "[LaTeX]", 2, "[TEXT]", 0x100, "[DOCX]");
	private static File top = new File("."), css;
	private static String js = "";
	private static boolean delay;
	private static final List<CompletableFuture<Void>> writers = new ArrayList<>();

	public static void initialize(String topDir) { top = new File(topDir); }
	public static void setGlobalUSSOutputMask(int mask) {}
	public static void setDelayWrite(boolean d) { delay = d; }
	public static void setStyleSheet(File f) { css = f; }
	public static void makeJavaScript(CharSequence script) { js = script.toString(); }
	public static void waitWriters() {
		List<CompletableFuture<Void>> l;
		synchronized (writers) { l = new ArrayList<>(writers); writers.clear(); }
		l.forEach(CompletableFuture::join);
	}

	private final EDB edb;
	private final File dir0;
	private final Path rel;
	private final int depth;
	private final String filename;
	private String title;
	private boolean omitHeader, omitFooter;
	private final Set<EdbEID> eoi = new HashSet<>();
	private final Map<Integer, EdbPrint> printers = new TreeMap<>();
	private final Map<Integer, List<Object>> queues = new HashMap<>();

	public WorksPage(EDB edb, File dir0, int depth, String filename) {
		this.edb = edb; this.dir0 = dir0; this.depth = depth; this.filename = filename;
		rel = Path.of(dir0.getPath()).normalize();
	}
	public WorksPage(EDB edb, String filename) { this(edb, new File("."), 0, filename); }

	public File getDir0() { return dir0; }
	public File getDir() { return new File(top, rel.toString()); }
	public int getDepth() { return depth; }
	public String getFilename() { return filename; }
	public String getTitle() { return title; }
	public void omitHeader(boolean omit) { omitHeader = omit; }
	public void omitFooter(boolean omit) { omitFooter = omit; }

	public boolean open(String title, FMT fmt1, FMT fmt2) {
		this.title = title;
		File d = getDir();
		if (!d.isDirectory() && !d.mkdirs()) return false;
		int m = fmt1.m | fmt2.m;
		for (int b : EXT.keySet()) if ((m & b) != 0) printers.put(b, b == 1 ? new HTML(edb, eoi) {} : new EdbPrint(b, edb, eoi) {});
		EdbPrint h = getHTML(), l = getLaTeX();
		if (h != null) h.print(new RawText("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>"), new Text(title),
			new RawText("</title>\n"), css == null ? null : new RawText("<link rel=\"stylesheet\" href=\"" + href(css.toPath()) + "\">\n"),
			new RawText("<script>\n" + js + "\n</script>\n</head>\n<body>\n"));
		if (l != null) l.print(new RawText("\\documentclass{ltjsarticle}\n\\newenvironment{著作リスト}[1]{\\subsection*{#1}}{}\n\\begin{document}\n"));
		if (!omitHeader) print(EdbDoc.createHeading(1, title));
		return true;
	}
	public void close() {
		if (!omitFooter) htmlPuts("<hr>\n");
		htmlPuts("</body>\n</html>\n");
		if (getLaTeX() != null) getLaTeX().print(new RawText("\n\\end{document}\n"));
		for (Map.Entry<Integer, EdbPrint> e : printers.entrySet()) {
			File f = new File(getDir(), filename + "." + EXT.get(e.getKey()));
			String s = e.getValue().toString();
			boolean docx = e.getKey() == 0x100;
			Runnable w = () -> {
				try { if (docx) writeDocx(f, s); else Files.writeString(f.toPath(), s); } catch (IOException ex) { System.err.println("Cannot write " + f + ": " + ex); }
			};
			if (!delay) w.run();
			else synchronized (writers) { writers.add(CompletableFuture.runAsync(w)); }
		}
		printers.clear();
	}
	private static void writeDocx(File f, String s) throws IOException {
		try (XWPFDocument d = new XWPFDocument(); OutputStream os = new FileOutputStream(f)) {
			s.lines().forEach(l -> d.createParagraph().createRun().setText(l));
			d.write(os);
		}
	}

	public void htmlPuts(String html) { print(F_HTML, new RawText(html)); }
	public void print(FMT fmt, Content... contents) {
		printers.forEach((b, p) -> { if ((fmt.m & b) != 0) p.print(contents); });
	}
	public void print(Content... contents) { printers.values().forEach(p -> p.print(contents)); }
	public void tableStart(FMT fmt, String caption, int arg, int columns) {
		print(new FMT(fmt.m & ~1), new Text(caption), RawText.NewLine);
		print(new FMT(fmt.m & 0x40), new RawText("\\begin{tabular}{" + "l".repeat(columns) + "}\n"));
	}
	public void tableEnd(FMT fmt) { print(new FMT(fmt.m & 0x40), new RawText("\\end{tabular}\n")); }
	public Content limitFMT(FMT fmt, Content content) {
		return new Container(content) {
			@Override protected boolean shows(int f) { return (f & fmt.m) != 0; }
		};
	}

	public void append(FMT fmt, ContentCreator<WorksPage> creator) { queue(fmt, creator); }
	public void put(FMT fmt, Content content) { clear(fmt); queue(fmt, content); }
	private void queue(FMT fmt, Object o) {
		for (int b = 1; b <= fmt.m; b <<= 1) if ((fmt.m & b) != 0) queues.computeIfAbsent(b, k -> new ArrayList<>()).add(o);
	}
	@SuppressWarnings("unchecked")
	public Content get(int mask) {
		Container c = new Container();
		for (Object o : queues.getOrDefault(mask, List.of())) c.add(o instanceof Content x ? x : ((ContentCreator<WorksPage>) o).create(this));
		return c;
	}
	public void clear(FMT fmt) { queues.keySet().removeIf(b -> (fmt.m & b) != 0); }

	public HTML getHTML() { return (HTML) printers.get(1); }
	public EdbPrint getTEXT() { return printers.get(2); }
	public EdbPrint getDOCX() { return printers.get(0x100); }
	public EdbPrint getUSS() { return printers.get(0x80); }
	public EdbPrint getLaTeX() { return printers.get(0x40); }

	public void clearEOI() { eoi.clear(); }
	public void addEOI(Set<EdbEID> eids) { eoi.addAll(eids); }
	public Content createContent(EdbTuple tuple, String xpath) {
		return new Text(tuple == null ? "" : tuple.getText(xpath));
	}

	private String href(Path target) { return rel.relativize(target.normalize()).toString().replace(File.separatorChar, '/'); }
	private String href(WorksPage p, int b) { return href(p.rel.resolve(p.filename + "." + EXT.get(b))); }
	public Content createLinkTo(WorksPage target, String anchor, String window, String text) {
		return createLinkTo(target, anchor, window, new Text(text));
	}
	public Content createLinkTo(WorksPage target, String anchor, String window, Content content) {
		return content.linkTo(href(target, 1) + (anchor == null || anchor.isEmpty() ? "" : "#" + anchor),
			window == null ? null : new HTML.Attr("target", window));
	}
	public Content createLinkToMedia(WorksPage page, FMT fmt) {
		Container c = new Container();
		for (int b : new int[] { 0x80, 0x40, 2, 0x100 }) if ((fmt.m & b) != 0 && page.printers.containsKey(b)) c.add(link(LABEL.get(b), href(page, b)));
		return c;
	}
	private static Content link(String label, String href) {
		return new Container(new Text(" "), new Text(label).linkTo(href, HTML.Attr.Target_blank, TextSize.p80));
	}
	private static Content edbLink(String label, EdbEID eid) {
		return link(label, System.getProperty("edb.url", "http://localhost/edb/") + "?EID=" + eid);
	}
	public Content createLinkToEdbClient(EdbEIDHolder eh, int mode) { return edbLink("[EDB/Client]", eh.eid()); }
	public Content createLinkToEDB(EdbEIDHolder eh, int mode) { return edbLink("[EDB]", eh.eid()); }
	public Content createLinkToEDBBySelector(EdbEID eid, int mode) { return edbLink("[EDB]", eid); }
}
