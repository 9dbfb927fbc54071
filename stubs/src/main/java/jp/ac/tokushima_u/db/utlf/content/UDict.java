// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.*;

public class UDict {
	private final List<Map.Entry<String, Object>> list = new ArrayList<>();

	public void add(String key, Object value) { list.add(new AbstractMap.SimpleImmutableEntry<>(key, value)); }

	public List<Map.Entry<String, Object>> entries() { return list; }

	public <T> List<T> getObjectList(Class<T> cls, String key) {
		List<T> r = new ArrayList<>();
		for (Map.Entry<String, Object> e : list)
			if (e.getKey().equals(key) && cls.isInstance(e.getValue())) r.add(cls.cast(e.getValue()));
		return r;
	}

	private <T> T first(Class<T> cls, String key) {
		List<T> l = getObjectList(cls, key);
		return l.isEmpty() ? null : l.get(0);
	}

	public String getText(String key) {
		UString s = first(UString.class, key);
		return s == null ? null : s.getText();
	}

	public long getInteger(String key, long defaultValue) {
		UInteger i = first(UInteger.class, key);
		return i == null ? defaultValue : i.getValue();
	}

	public long getInteger(UPath path, long defaultValue) {
		List<String> n = path.getNames();
		UDict d = this;
		for (int i = 0; d != null && i < n.size() - 1; i++) d = d.first(UDict.class, n.get(i));
		return d == null ? defaultValue : d.getInteger(n.get(n.size() - 1), defaultValue);
	}

	public <T> List<T> getNodeObjectList(Class<T> cls, UPath path) {
		List<String> n = path.getNames();
		List<UDict> ds = List.of(this);
		for (String k : n.subList(0, n.size() - 1)) {
			List<UDict> next = new ArrayList<>();
			for (UDict d : ds) next.addAll(d.getObjectList(UDict.class, k));
			ds = next;
		}
		List<T> r = new ArrayList<>();
		for (UDict d : ds) r.addAll(d.getObjectList(cls, n.get(n.size() - 1)));
		return r;
	}

	public void addNodeObject(UPath path, UInteger value) {
		List<String> n = path.getNames();
		UDict d = this;
		for (String k : n.subList(0, n.size() - 1)) {
			UDict c = d.first(UDict.class, k);
			if (c == null) d.add(k, c = new UDict());
			d = c;
		}
		d.add(n.get(n.size() - 1), value);
	}
}
