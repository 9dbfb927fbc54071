// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.*;

public class UPath {
	private final List<String> names = new ArrayList<>();

	public UPath(String... names) { this.names.addAll(List.of(names)); }

	public UPath(UPath parent, String... names) {
		this.names.addAll(parent.names);
		this.names.addAll(List.of(names));
	}

	public List<String> getNames() { return names; }
}
