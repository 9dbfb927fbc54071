/*
 * Checks how EdbAWA answers informational or faulty command lines. Each case starts the program in
 * a separate JVM through Run and checks the exit code, the text on stdout or stderr, and the usage
 * text that every refusal prints. Runs given Map.of() pass no edb.data, so the program cannot
 * reach its database.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommandLineTest {
	/**
	 * This is only part of one usage line. The assertions match it with contains, so the usage
	 * text may hold more lines around it.
	 */
	static final String USAGE = "Usage: EdbAWA [-top EID]";

	@Test
	void versionPrintsOnePointZero() throws Exception {
		Run r = Run.exec(Map.of(), null, "-version");
		assertEquals(0, r.code);
		assertEquals("1.0", r.out.trim());
	}

	@Test
	void withoutDatabaseCannotConnect() throws Exception {
		Run r = Run.exec(Map.of(), null, "/tmp");
		assertEquals(1, r.code);
		assertTrue(r.err.contains("Cannot connect to EDB"), r.err);
		assertTrue(r.err.contains(USAGE), r.err);
	}

	@Test
	void outputFolderMissingOrAbsent() throws Exception {
		// With no output folder argument at all, the run is refused and the usage text is printed.
		Run r = Run.exec(Run.props(), null);
		assertEquals(1, r.code);
		assertTrue(r.err.contains(USAGE), r.err);
		r = Run.exec(Run.props(), null, "/nonexistent/edbawa");
		assertEquals(1, r.code);
		assertTrue(r.err.contains("Directory (/nonexistent/edbawa) is not exist."), r.err);
		assertTrue(r.err.contains(USAGE), r.err);
	}

	@Test
	void graphConfigIsRequired() throws Exception {
		// The database settings and an existing folder are given, so the next check that fails is
		// the missing -graph-conf. Run.site would add that option, which is why exec is called
		// directly here.
		Run r = Run.exec(Run.props(), null, Files.createTempDirectory("out").toString());
		assertEquals(1, r.code);
		assertTrue(r.err.contains("Option -graph-conf must be set."), r.err);
	}

	@Test
	void specialNeedsKeyFile() throws Exception {
		// /tmp exists, so the refusal can only come from -special being given without -pkcs12.
		Run r = Run.exec(Run.props(), null, "-special", "/tmp");
		assertEquals(1, r.code);
		assertTrue(r.err.contains("Special Edition needs -pkcs12 parameter"), r.err);
		assertTrue(r.err.contains(USAGE), r.err);
	}

	@Test
	void rtfChangesNothingAndGridIsNamed() throws Exception {
		// This is a baseline run without -rtf or -grid. The second run must print the grid name on
		// stderr, and the baseline must not. Equal index.uss files show that -rtf changes no
		// tally.
		Run plain = Run.site(Run.props());
		Run r = Run.site(Run.props(), "-rtf", "-grid", "grid-7");
		assertEquals(0, r.code, r.err);
		assertTrue(r.err.contains("grid-7"), r.err);
		assertFalse(plain.err.contains("grid-7"));
		assertEquals(plain.read("index.uss"), r.read("index.uss"));
	}
}
