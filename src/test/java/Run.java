/*
 * Test helper that starts EdbAWA in its own java process, with the test's classpath, -D system
 * properties and arguments. It keeps the exit code, stdout, stderr and output folder. site builds
 * the usual special-edition command line around a fresh PKCS#12 key and a temporary folder, and
 * sample caches one such run so most tests share it. read, row and count then inspect the files
 * that run wrote.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;

/** Runs EdbAWA in a fresh JVM, as a user does, and keeps what it printed and wrote. */
class Run {
	/**
	 * The path is resolved against the working directory, so tests must run from the project root.
	 * It is made absolute because the child process gets the paths as plain strings.
	 */
	static final Path DATA = Path.of("stubs/data").toAbsolutePath();
	/**
	 * exec sets code, out and err, but only site sets dir, so read, row and count need a Run made
	 * by site or sample.
	 */
	int code;
	String out, err;
	Path dir;

	/** The sample settings: database, repository. */
	static Map<String, String> props() {
		// LinkedHashMap keeps the -D options in insertion order. The map is mutable, so callers
		// can replace an entry, as dataWith does for edb.data.
		Map<String, String> m = new LinkedHashMap<>();
		m.put("edb.data", DATA.resolve("edb.utlf").toString());
		m.put("utlf.repository", DATA.resolve("repository").toString());
		return m;
	}

	static Run exec(Map<String, String> props, String stdin, String... args) throws Exception {
		// The child uses the same java binary and classpath as the test, so it loads the same
		// classes.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		props.forEach((k, v) -> cmd.add("-D" + k + "=" + v));
		cmd.add("EdbAWA");
		cmd.addAll(List.of(args));
		// Output goes to temp files rather than pipes, so the child cannot block on a full pipe
		// while the test only waits.
		Path o = Files.createTempFile("edbawa", ".out"), e = Files.createTempFile("edbawa", ".err");
		Process p = new ProcessBuilder(cmd).redirectOutput(o.toFile()).redirectError(e.toFile()).start();
		// Closing stdin right after writing gives the child end of input. With null nothing is
		// written, so a password prompt reads an empty stream.
		try (OutputStream in = p.getOutputStream()) {
			if (stdin != null) in.write(stdin.getBytes(UTF_8));
		}
		// After 180 seconds the child is killed. The second waitFor then returns the killed
		// process's exit code, so a hung run fails any assertion on 0.
		if (!p.waitFor(180, TimeUnit.SECONDS)) p.destroyForcibly();
		Run r = new Run();
		r.code = p.waitFor();
		r.out = Files.readString(o);
		r.err = Files.readString(e);
		return r;
	}

	/** A PKCS#12 key file with that password, and a file holding the password. */
	static Path[] key(String pass) throws Exception {
		Path k = Files.createTempFile("edbawa", ".p12"), f = Files.createTempFile("edbawa", ".pass");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) creates the keystore empty; it is stored with no entries, locked only
		// by the password.
		ks.load(null, null);
		try (FileOutputStream os = new FileOutputStream(k.toFile())) {
			ks.store(os, pass.toCharArray());
		}
		// The password file ends with a newline, as a typed line would.
		Files.writeString(f, pass + "\n");
		return new Path[] { k, f };
	}

	/** The special edition on the sample data (or another database), with the given extra options. */
	static Run site(Map<String, String> props, String... extra) throws Exception {
		Path[] k = key("secret");
		Path dir = Files.createTempDirectory("edbawa-site");
		// The child gets -special, the key, its password file and the sample graph config, then
		// the caller's extra options, with the output folder last as the positional argument.
		List<String> a = new ArrayList<>(List.of("-special", "-pkcs12", k[0].toString(), "-pass", k[1].toString(),
				"-graph-conf", DATA.resolve("graph.utlf").toString()));
		a.addAll(List.of(extra));
		a.add(dir.toString());
		Run r = exec(props, null, a.toArray(new String[0]));
		r.dir = dir;
		return r;
	}

	/**
	 * The run is cached for all tests in this JVM. sample is synchronized, so tests running in
	 * parallel start it only once, and no test may write into its folder.
	 */
	private static Run sample;

	/** The README's run: the special edition with the sample config and buddies, made once. */
	static synchronized Run sample() throws Exception {
		// -conf and -buddies are passed as URIs, hence toUri().
		if (sample == null) sample = site(props(), "-conf", DATA.resolve("config.utlf").toUri().toString(),
				"-buddies", DATA.resolve("buddies.utlf").toUri().toString());
		return sample;
	}

	/** The cells of the first USS row that starts with that caption. */
	String[] row(String file, String caption) throws Exception {
		// Lines are split at tabs, and the caption must be the whole first cell, so 理工 would not
		// match 理工学部. Returns null when no row has that caption, which tests use to assert that a
		// row is absent.
		for (String l : read(file).split("\n")) if (l.startsWith(caption + "\t")) return l.split("\t");
		return null;
	}

	/** A count from an organization's summary.utlf, by year / table / kind [/ 欧文]. */
	long count(String org, String... path) throws Exception {
		// The path names nested keys, such as 2005 / 著作 / 論文/審 / 欧文, and the first integer found
		// there is returned. get(0) throws when nothing matches, so a missing count fails rather
		// than reading as zero.
		UDict d = new UTLF(dir.resolve("organization/" + org + "/summary.utlf").toFile()).getContentDict();
		return d.getNodeObjectList(UInteger.class, new UPath(path)).get(0).getValue();
	}

	String read(String file) throws Exception {
		return Files.readString(dir.resolve(file));
	}

	/** A copy of the sample database with one text replaced. */
	static Map<String, String> dataWith(String from, String to) throws Exception {
		Path db = Files.createTempFile("edb", ".utlf");
		// replace changes every occurrence of from, so from should appear only where the change is
		// wanted.
		Files.writeString(db, Files.readString(DATA.resolve("edb.utlf")).replace(from, to));
		Map<String, String> m = props();
		m.put("edb.data", db.toString());
		return m;
	}

	static Path utlf(String body) throws Exception {
		// The body is wrapped in a utlf root element and written to a new temp file. Callers pass
		// toString() or toUri(), whichever form the option expects.
		return Files.writeString(Files.createTempFile("conf", ".utlf"), "<utlf>" + body + "</utlf>");
	}
}
