// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.util.*;
import jp.ac.tokushima_u.edb.doc.HTML;

public class EdbPrint extends EdbDoc {
	private final int fmt;
	private final EDB edb;
	private final Set<EdbEID> eoi;
	private final StringBuilder out = new StringBuilder();

	protected EdbPrint(int fmt, EDB edb, Set<EdbEID> eoi) { this.fmt = fmt; this.edb = edb; this.eoi = eoi; }

	public synchronized void print(Content... contents) { for (Content c : contents) put(out, c); }
	@Override public synchronized String toString() { return out.toString(); }

	public Content createContent(EdbEID eid) {
		Container c = new Container();
		EdbTuple t = edb.getTuple(eid);
		if (t == null) return c.add(new Text(eid + "."));
		List<Object> l = t.getValues("@.author");
		if (l.isEmpty()) l = t.getValues("@.awardee");
		for (Object a : l) {
			EdbTuple p = a instanceof EdbEID e ? edb.getTuple(e) : null;
			Content x = new Text(p != null ? p.makeCaption(2) : a.toString());
			part(c, eoi.contains(a) ? x.add(TextWeight.Bold) : x);
		}
		String s = t.getText("@.title");
		part(c, s != null ? s : t.getText("@.name"));
		part(c, t.getText("@.date"));
		return c.add(new Text("."));
	}
	private static void part(Container c, Object x) {
		if (x == null) return;
		if (!c.list.isEmpty()) c.add(new Text(", "));
		c.add(x instanceof Content k ? k : new Text(x.toString()));
	}

	private void put(StringBuilder o, Content c) {
		if (c == null || !c.shows(fmt)) return;
		Container k = c instanceof Container x ? x : null;
		String t = k != null ? k.tag : c.attrs.isEmpty() ? null : "span";
		if (fmt == 1) {
			if (t == null) { body(o, c, k); return; }
			if (t.equals("td") && c.attrs.contains(CellType.Header)) t = "th";
			StringBuilder st = new StringBuilder();
			o.append('<').append(t);
			for (AttributeSpi a : c.attrs) {
				if (a instanceof HTML.Attr) o.append(' ').append(a);
				else if (a instanceof TextAlign) o.append(a == TextAlign.Top ? " valign=\"top\"" : " align=\"" + a.toString().toLowerCase() + "\"");
				else if (a instanceof TextSize) st.append("font-size:").append(a.toString().substring(1)).append("%;");
				else if (a != CellType.Header) st.append(a == TextWeight.Bold ? "font-weight:bold" : a == TextShape.Italic ? "font-style:italic" : a).append(';');
			}
			if (st.length() > 0) o.append(" style=\"").append(st).append('"');
			o.append('>');
			if (t.equals("img")) return;
			body(o, c, k);
			o.append("</").append(t).append('>').append(t.matches("a|span|td|th") ? "" : "\n");
			return;
		}
		boolean l = fmt == 0x40;
		int w = 0;
		if (l) for (AttributeSpi a : c.attrs)
			if (a == TextWeight.Bold || a == TextShape.Italic) { o.append(a == TextWeight.Bold ? "\\textbf{" : "\\textit{"); w++; }
		String sep = l ? " & " : "\t", env = "ol".equals(t) ? "enumerate" : "description";
		switch (k == null || t == null ? "" : t) {
			case "img" -> {}
			case "td", "th" -> { body(o, c, k); o.append(sep); }
			case "tr" -> {
				StringBuilder r = new StringBuilder();
				body(r, c, k);
				if (r.length() >= sep.length() && r.substring(r.length() - sep.length()).equals(sep)) r.setLength(r.length() - sep.length());
				o.append(r).append(l ? " \\\\\n" : "\n");
			}
			case "h1", "h2", "h3" -> {
				if (l) o.append('\\').append("sub".repeat(t.charAt(1) - '1')).append("section*{");
				body(o, c, k);
				o.append(l ? "}\n" : "\n");
			}
			case "ol", "dl" -> {
				if (l) o.append("\\begin{").append(env).append("}\n");
				body(o, c, k);
				if (l) o.append("\\end{").append(env).append("}\n");
			}
			case "li" -> {
				o.append(l ? "\\item[" + esc(k.s) + "] " : k.s + " ");
				body(o, c, k);
				o.append('\n');
			}
			case "dt" -> {
				if (l) o.append("\\item[");
				body(o, c, k);
				o.append(l ? "] " : " ");
			}
			default -> { body(o, c, k); if ("div".equals(t)) o.append('\n'); }
		}
		o.append("}".repeat(w));
	}
	private void body(StringBuilder o, Content c, Container k) {
		if (k != null) for (Content x : k.list) put(o, x);
		else if (!(c instanceof RawText)) o.append(esc(c.s));
		else o.append(c != RawText.NBSpace || fmt == 1 ? c.s : fmt == 0x40 ? "~" : " ");
	}
	private String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			if (fmt == 1) b.append(switch (ch) { case '&' -> "&amp;"; case '<' -> "&lt;"; case '>' -> "&gt;"; case '"' -> "&quot;"; case '\n' -> "<br>\n"; default -> "" + ch; });
			else if (fmt == 0x40) b.append(switch (ch) {
				case '\\' -> "\\textbackslash{}"; case '<' -> "\\textless{}"; case '>' -> "\\textgreater{}"; case '~' -> "\\textasciitilde{}"; case '^' -> "\\textasciicircum{}";
				case '&', '%', '$', '#', '_', '{', '}' -> "\\" + ch; default -> "" + ch; });
			else b.append(ch);
		}
		return b.toString();
	}
}
