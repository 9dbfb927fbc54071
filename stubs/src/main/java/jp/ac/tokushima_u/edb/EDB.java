// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.io.*;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import java.util.function.BiConsumer;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.tuple.*;

public class EDB {
	public static final EdbEID EID_MyOrganizationTop = new EdbEID(1001);
	private final Map<String, EdbTable> tables = new HashMap<>();
	private final Map<EdbEID, EdbTuple> tuples = new HashMap<>();
	private EdbEID operator = EdbEID.NULL;
	private int nWorkers = 8, present;
	private volatile TaskWorkers workers;

	public boolean connect() {
		String f = System.getProperty("edb.data");
		if (f == null) return false;
		Map<String, List<EdbEID>> m = new LinkedHashMap<>();
		try {
			for (Map.Entry<String, Object> e : new UTLF(new File(f)).getContentDict().entries()) {
				String xn = e.getKey();
				if (!(e.getValue() instanceof UDict d)) continue;
				EdbTuple t = switch (xn) {
					case "person" -> new EdbPerson(this, xn, d);
					case "organization" -> new EdbOrganization(this, xn, d);
					case "article" -> new EdbArticle(this, xn, d);
					case "prize" -> new EdbPrize(this, xn, d);
					default -> new EdbTuple(this, xn, d);
				};
				tuples.put(t.eid(), t);
				m.computeIfAbsent(xn, k -> new ArrayList<>()).add(t.eid());
			}
		} catch (Exception e) {
			return false;
		}
		m.forEach((xn, l) -> tables.put(xn, new EdbTable(tables.size() + 1, xn, l)));
		return true;
	}
	public boolean connect(EdbEID user, char[] password) {
		if (password == null || password.length == 0 || !connect()) return false;
		operator = user;
		return true;
	}
	public boolean connect(String pkcs12file, char[] password) {
		try (InputStream in = new FileInputStream(pkcs12file)) {
			KeyStore.getInstance("PKCS12").load(in, password);
		} catch (Exception e) {
			return false;
		}
		return connect();
	}
	public EdbEID operator() { return operator; }
	public void setWorkers(int workers) { nWorkers = workers; }
	public void setTaskQueueSize(int size) {}
	public <A, B> void startWorker(BiConsumer<A, B> task, A a, B b) {
		synchronized (this) {
			if (workers == null) {
				workers = new TaskWorkers(nWorkers);
				workers.setWorkerAsDaemon(true);
			}
		}
		workers.startWorker(task, a, b);
	}
	public void waitForWorkers() {
		TaskWorkers w = workers;
		if (w != null) w.waitForWorkers();
	}
	public void egBegin() {}
	public void egEnd() { waitForWorkers(); }
	public void egClose() { waitForWorkers(); }
	public EdbTable egLook(String xn) { return tables.get(xn); }
	public void setPresent(int date) { present = date; }
	public LocalDateTime getNow() {
		LocalDateTime n = LocalDateTime.now();
		return present == 0 ? n : LocalDate.of(present / 10000, present / 100 % 100, present % 100).atTime(n.toLocalTime());
	}
	public EdbTuple getTuple(EdbEID eid) { return tuples.get(eid); }
	public <T extends EdbTuple> T getTuple(Class<T> cls, EdbEID eid) {
		EdbTuple t = tuples.get(eid);
		return cls.isInstance(t) ? cls.cast(t) : null;
	}
	public EdbArticle getArticle(EdbEID eid) { return getTuple(EdbArticle.class, eid); }
	public EdbPerson getPerson(EdbEID eid) { return getTuple(EdbPerson.class, eid); }
	public EdbOrganization getOrganization(EdbEID eid) { return getTuple(EdbOrganization.class, eid); }
	public List<EdbEID> select(EdbTableCondition c) {
		List<EdbEID> r = new ArrayList<>();
		if (c.getTable() != null) for (EdbEID e : c.getTable().eidList()) if (c.matches(tuples.get(e))) r.add(e);
		return r;
	}
}
