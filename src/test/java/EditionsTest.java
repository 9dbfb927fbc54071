/*
 * Checks which people get pages in each edition. By default only people read as female get pages,
 * with -male only male ones, and without -special nobody, because every person's sex is then
 * unknown. It also checks that sex can be read from a personnel record placed in a copied UTLF
 * repository. It covers both ways of giving the key password, typed on stdin or read from a -pass
 * file, and a wrong password ends the run with exit code 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EditionsTest {
	/**
	 * A person counts as published when person/<eid>/index.html exists in the output folder.
	 */
	static boolean person(Run r, int eid) {
		return Files.exists(r.dir.resolve("person/" + eid + "/index.html"));
	}

	@Test
	void femaleEditionByDefault() throws Exception {
		Run r = Run.sample();
		// In the sample data, 2001 and 2007 are published and 2002 and 2008 are not. 2008 is left
		// out with a warning because its sex cannot be read.
		assertTrue(person(r, 2001) && person(r, 2007));
		assertFalse(person(r, 2002) || person(r, 2008));
		assertTrue(r.err.contains("Warning: Sex (2008) is unknown!"), r.err);
		assertTrue(r.read("index.html").contains("<title>女性(本務+併任)教員業績</title>"));
	}

	@Test
	void sexFromTheBookThatTheRepositoryHolds() throws Exception {
		// The sample repository is copied into a private folder, so the extra file written below
		// does not change the shared data that other tests read.
		Path repo = Files.createTempDirectory("repository");
		try (var l = Files.list(Run.DATA.resolve("repository"))) {
			for (Path f : l.toList()) Files.copy(f, repo.resolve(f.getFileName()));
		}
		// This record holds two @.personnelnumber values with P9999 first, and the run must still
		// publish 2005.
		Files.writeString(repo.resolve("person-2005.utlf"), "<utlf><string key=\"@.personnelnumber\">P9999</string>"
				+ "<string key=\"@.personnelnumber\">P0005</string></utlf>");
		Map<String, String> props = Run.props();
		// Only utlf.repository is replaced; edb.data still comes from Run.props().
		props.put("utlf.repository", repo.toString());
		Run r = Run.site(props);
		assertEquals(0, r.code, r.err);
		assertTrue(person(r, 2005), r.err);
	}

	@Test
	void maleEdition() throws Exception {
		Run r = Run.site(Run.props(), "-male");
		assertEquals(0, r.code, r.err);
		assertTrue(person(r, 2002) && person(r, 2006));
		assertFalse(person(r, 2001));
		assertTrue(r.read("index.html").contains("<title>男性(本務+併任)教員業績</title>"));
	}

	@Test
	void passwordFromStdinOrRefused() throws Exception {
		// k[0] is a PKCS#12 file locked with "secret", and k[1] is a file holding that password.
		Path[] k = Run.key("secret");
		Path dir = Files.createTempDirectory("out");
		String g = Run.DATA.resolve("graph.utlf").toString();
		// No -pass is given, so the password is read from the stdin passed to exec after the
		// prompt checked below.
		Run r = Run.exec(Run.props(), "secret\n", "-special", "-pkcs12", k[0].toString(), "-graph-conf", g, dir.toString());
		assertEquals(0, r.code, r.err);
		assertTrue(r.err.contains("pkcs12 decryption password: "));
		assertTrue(Files.exists(dir.resolve("person/2001/index.html")));
		// The same pass file now holds a wrong password. The run must fail as a connection error,
		// with the usage text right after it.
		Files.writeString(k[1], "wrong\n");
		r = Run.exec(Run.props(), null, "-special", "-pkcs12", k[0].toString(), "-pass", k[1].toString(), "-graph-conf", g, dir.toString());
		assertEquals(1, r.code);
		assertTrue(r.err.contains("Cannot connect to EDB\nUsage: EdbAWA -version"), r.err);
	}

	@Test
	void withoutSpecialEveryPersonIsLeftOut() throws Exception {
		Path dir = Files.createTempDirectory("out");
		// Same database but without -special: every person's sex is unknown, so no person folder
		// is created at all.
		Run r = Run.exec(Run.props(), null, "-graph-conf", Run.DATA.resolve("graph.utlf").toString(), dir.toString());
		assertEquals(0, r.code, r.err);
		for (int eid = 2001; eid <= 2008; eid++) assertTrue(r.err.contains("Warning: Sex (" + eid + ") is unknown!"), r.err);
		assertFalse(Files.exists(dir.resolve("person")));
	}

	@Test
	void userSignInAsksPassword() throws Exception {
		Path dir = Files.createTempDirectory("out");
		String g = Run.DATA.resolve("graph.utlf").toString();
		// -user prompts on stderr for that EID's password and reads it from stdin. An empty line
		// instead is refused with exit code 1.
		Run r = Run.exec(Run.props(), "pw\n", "-user", "2001", "-graph-conf", g, dir.toString());
		assertEquals(0, r.code, r.err);
		assertTrue(r.err.contains("2001's password: "));
		assertTrue(Files.exists(dir.resolve("index.html")));
		r = Run.exec(Run.props(), "\n", "-user", "2001", "-graph-conf", g, dir.toString());
		assertEquals(1, r.code);
		assertTrue(r.err.contains("Cannot connect to EDB"), r.err);
	}
}
