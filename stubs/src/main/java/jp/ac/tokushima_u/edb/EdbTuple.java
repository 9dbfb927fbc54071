// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.util.*;
import jp.ac.tokushima_u.db.utlf.content.*;

public class EdbTuple implements EdbEIDHolder {
	private final String xn;
	private final UDict dict;
	private final EdbEID eid;

	public EdbTuple(EDB edb, String xn, UDict dict) {
		this.xn = xn;
		this.dict = dict;
		eid = new EdbEID((int) dict.getInteger("EID", 0));
	}
	public UDict getDict() { return dict; }
	public String getXN() { return xn; }
	public EdbEID eid() { return eid; }
	public boolean isPerson() { return xn.equals("person"); }
	public void mapping() {}
	public String getText(String key) { return dict.getText(key); }
	public List<Object> getValues(String key) {
		List<Object> l = new ArrayList<>();
		for (Map.Entry<String, Object> e : dict.entries())
			if (e.getKey().equals(key)) {
				if (e.getValue() instanceof UInteger i) l.add(new EdbEID((int) i.getValue()));
				else if (e.getValue() instanceof UString s) l.add(s.getText());
			}
		return l;
	}
	public EdbEID getEID(String key) {
		for (Object o : getValues(key)) if (o instanceof EdbEID e) return e;
		return EdbEID.NULL;
	}
	public EdbDate getDate(String key) { return EdbDate.parse(getText(key)); }
	public String makeCaption(int mode) {
		String s = getText("@.name");
		return s != null ? s : getText("@.title");
	}
	public Collection<EdbEID> getExpand() { return Set.of(eid); }
	public EdbTC[] seek(String xpath) { return getValues(xpath).stream().map(EdbTC::new).toArray(EdbTC[]::new); }
}
