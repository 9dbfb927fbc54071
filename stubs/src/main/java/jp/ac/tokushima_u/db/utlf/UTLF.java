// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import javax.xml.parsers.*;
import jp.ac.tokushima_u.db.utlf.content.*;
import org.w3c.dom.*;
import org.xml.sax.SAXException;

public class UTLF {
	private UDict dict = new UDict();

	public UTLF() {}

	public UTLF(URL url) throws IOException, UTLFException {
		try (InputStream in = url.openStream()) { read(in); }
	}

	public UTLF(File file) throws IOException, UTLFException {
		try (InputStream in = new FileInputStream(file)) { read(in); }
	}

	private void read(InputStream in) throws IOException, UTLFException {
		try {
			DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			b.setErrorHandler(null);
			Element r = b.parse(in).getDocumentElement();
			if (!r.getTagName().equals("utlf")) throw new UTLFException("Not a UTLF root: " + r.getTagName());
			dict = toDict(r);
		} catch (ParserConfigurationException | SAXException e) {
			throw new UTLFException("Malformed UTLF: " + e.getMessage());
		}
	}

	private static UDict toDict(Element e) throws UTLFException {
		UDict d = new UDict();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element c)) continue;
			String k = c.getAttribute("key"), t = c.getTextContent();
			switch (c.getTagName()) {
			case "dict" -> d.add(k, toDict(c));
			case "string" -> d.add(k, new UString(t));
			case "integer" -> {
				try { d.add(k, new UInteger(Long.parseLong(t.trim()))); }
				catch (NumberFormatException x) { throw new UTLFException("Bad integer: " + t); }
			}
			default -> throw new UTLFException("Unknown element: " + c.getTagName());
			}
		}
		return d;
	}

	public UDict getContentDict() { return dict; }

	public void setContent(UTLFContent content) { dict = content.getDict(); }

	public void save(File file) throws IOException, UTLFException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<utlf>\n");
		write(b, dict, "\t");
		Files.writeString(file.toPath(), b.append("</utlf>\n"));
	}

	private static void write(StringBuilder b, UDict d, String in) {
		for (Map.Entry<String, Object> e : d.entries()) {
			Object v = e.getValue();
			String tag = v instanceof UDict ? "dict" : v instanceof UString ? "string" : "integer";
			b.append(in).append('<').append(tag).append(" key=\"").append(esc(e.getKey())).append("\">");
			if (v instanceof UDict c) {
				b.append('\n');
				write(b, c, in + "\t");
				b.append(in);
			} else b.append(esc(v instanceof UString s ? s.getText() : "" + ((UInteger) v).getValue()));
			b.append("</").append(tag).append(">\n");
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
	}
}
