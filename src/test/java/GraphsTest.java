/*
 * Checks the PNG graphs written next to organization and person pages. Every page gets two graphs,
 * suffixed -1 and -2, sized by the Width and Height of -graph-conf. A graph config that cannot be
 * parsed stops the run before index.html is written.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class GraphsTest {
	@Test
	void everyPageGetsBothGraphsSizedByTheConfig() throws Exception {
		Run r = Run.site(Run.props(), "-graph-conf",
				Run.utlf("<integer key=\"Width\">320</integer><integer key=\"Height\">200</integer>").toString());
		assertEquals(0, r.code, r.err);
		for (String page : new String[] { "organization/1001/20040401-20130331", "organization/1004/20040401-20080331",
				"person/2003/index" })
			for (int n = 1; n <= 2; n++) {
				// Each graph file is named after its page path, without .html, plus -n.png.
				BufferedImage img = ImageIO.read(r.dir.resolve(page + "-" + n + ".png").toFile());
				assertEquals(320, img.getWidth(), page);
				assertEquals(200, img.getHeight(), page);
			}
	}

	@Test
	void unreadableGraphConfigStops() throws Exception {
		// A non-numeric integer makes reading the config fail, and the exception's class name
		// appears on stderr.
		Run r = Run.site(Run.props(), "-graph-conf", Run.utlf("<integer key=\"Width\">wide</integer>").toString());
		assertEquals(1, r.code);
		assertTrue(r.err.contains("UTLFException"), r.err);
		assertTrue(!Files.exists(r.dir.resolve("index.html")));
	}
}
