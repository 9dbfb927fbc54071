// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.util.List;

public class EdbTable {
	private final EdbEID eid;
	private final String xn;
	private final List<EdbEID> eids;

	public EdbTable(int eid, String xn, List<EdbEID> eids) { this.eid = new EdbEID(eid); this.xn = xn; this.eids = eids; }
	public EdbEID eid() { return eid; }
	public String getXN() { return xn; }
	public List<EdbEID> eidList() { return eids; }
}
