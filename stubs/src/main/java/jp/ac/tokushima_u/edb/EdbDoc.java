// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.util.*;
import jp.ac.tokushima_u.edb.doc.HTML;

public class EdbDoc {
	EdbDoc() {}

	public interface AttributeSpi {}
	public enum CT { Division, TableHead }
	public enum CellType implements AttributeSpi { Header }
	public enum TextAlign implements AttributeSpi { Left, Center, Right, Top }
	public enum TextSize implements AttributeSpi { p80, p90 }
	public enum TextWeight implements AttributeSpi { Bold }
	public enum TextShape implements AttributeSpi { Italic }
	public enum ListingType { Ordered, Definition }

	public static class ItemLabel {
		final String label;
		final int number;
		public ItemLabel(String label, int number) { this.label = label; this.number = number; }
	}

	public static abstract class Content {
		final List<AttributeSpi> attrs = new ArrayList<>();
		String s;
		public Content add(AttributeSpi... a) {
			for (AttributeSpi x : a) if (x != null) attrs.add(x);
			return this;
		}
		public Content enclosedBy(CT type, AttributeSpi... a) { return new Container(type, a).add(this); }
		public Content linkTo(String href, AttributeSpi... a) {
			return new Container("a", new HTML.Attr("href", href)).add(this).add(a);
		}
		protected boolean shows(int fmt) { return true; }
	}

	public static class Text extends Content {
		public static final Text NewLine = new Text("\n");
		public Text(String text) { s = Objects.toString(text, ""); }
	}
	public static class RawText extends Content {
		public static final RawText NewLine = new RawText("\n"), NBSpace = new RawText("&nbsp;");
		public RawText(String raw) { s = Objects.toString(raw, ""); }
	}
	public static class RealText extends Content {
		public RealText(int fractionDigits, double value) { s = String.format(Locale.ROOT, "%." + fractionDigits + "f", value); }
		public RealText(double value) { s = String.valueOf(value); }
	}
	public static class IntegerText extends Content {
		public IntegerText(int value) { s = String.valueOf(value); }
	}

	public static class Container extends Content {
		final String tag;
		final List<Content> list = new ArrayList<>();
		Container(String tag, AttributeSpi... a) { this.tag = tag; add(a); }
		public Container(Content... contents) { this((String) null); add(contents); }
		public Container(CT type, AttributeSpi... attrs) { this(type == CT.Division ? "div" : "thead", attrs); }
		public Container add(Content... contents) {
			for (Content c : contents) if (c != null) list.add(c);
			return this;
		}
		public Container bgc(String color) { add(new HTML.Attr("bgcolor", color)); return this; }
	}

	public static abstract class ContentCreator<T> {
		protected ContentCreator(T arg) {}
		public abstract Content create(T arg);
	}

	public static final Container BlankCell = createCell();

	public static Container createTableRow(AttributeSpi... attrs) { return new Container("tr", attrs); }
	public static Container createTableHead() { return new Container("thead"); }
	public static Container createTable(AttributeSpi... attrs) { return new Container("table", attrs); }
	public static Container createCell(AttributeSpi... attrs) { return createCell(1, 1, (Content) null, attrs); }
	public static Container createCell(String text, AttributeSpi... attrs) { return createCell(1, 1, text, attrs); }
	public static Container createCell(Content content, AttributeSpi... attrs) { return createCell(1, 1, content, attrs); }
	public static Container createCell(int rowspan, int colspan, AttributeSpi... attrs) { return createCell(rowspan, colspan, (Content) null, attrs); }
	public static Container createCell(int rowspan, int colspan, String text, AttributeSpi... attrs) {
		return createCell(rowspan, colspan, new Text(text), attrs);
	}
	public static Container createCell(int rowspan, int colspan, Content content, AttributeSpi... attrs) {
		Container c = new Container("td", attrs).add(content);
		if (rowspan != 1) c.add(new HTML.Attr("rowspan", "" + rowspan));
		if (colspan != 1) c.add(new HTML.Attr("colspan", "" + colspan));
		return c;
	}
	public static Container createListing(ListingType type, AttributeSpi... attrs) {
		return new Container(type == ListingType.Ordered ? "ol" : "dl", attrs);
	}
	public static Container createListItem(ItemLabel label) {
		Container c = new Container("li", new HTML.Attr("value", "" + label.number));
		c.s = label.label;
		return c;
	}
	public static Container createDefinitionDescription(String term) { return new Container("dt").add(new Text(term)); }
	public static Content createHeading(int level, String text, AttributeSpi... attrs) {
		return new Container("h" + level, attrs).add(new Text(text));
	}
	public static Content createBlock(Content content, AttributeSpi... attrs) { return new Container("span", attrs).add(content); }
	public static Content createImage(String src, AttributeSpi... attrs) {
		return new Container("img", new HTML.Attr("src", src)).add(attrs);
	}
}
