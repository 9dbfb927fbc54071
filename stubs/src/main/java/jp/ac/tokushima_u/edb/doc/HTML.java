// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.doc;

import java.util.Set;
import jp.ac.tokushima_u.edb.*;

public class HTML extends EdbPrint {
	protected HTML(EDB edb, Set<EdbEID> eoi) { super(1, edb, eoi); }

	public static class Attr implements AttributeSpi {
		public static final Attr Class_contents = v_class("contents"), Target_blank = new Attr("target", "_blank"),
			Width_p100 = new Attr("width", "100%");
		private final String s;
		public Attr(String name, String value) {
			s = name + "=\"" + String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
		}
		public static Attr v_id(String v) { return new Attr("id", v); }
		public static Attr v_class(String v) { return new Attr("class", v); }
		public static Attr v_alt(String v) { return new Attr("alt", v); }
		public static Attr v_width(String v) { return new Attr("width", v); }
		public static Attr v_height(String v) { return new Attr("height", v); }
		@Override public String toString() { return s; }
	}

	public static class Style implements AttributeSpi {
		public static final Style Border_none = new Style("border", "none");
		private final String s;
		public Style(String property, String value) { s = property + ":" + value; }
		@Override public String toString() { return s; }
	}
}
