// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.utlf.repository;

import java.io.*;
import jp.ac.tokushima_u.db.utlf.*;

public class UTLFRepositoryClient {
	private final String folder = System.getProperty("utlf.repository");

	public UTLF retrieve(UTLFId id) throws IOException, UTLFException {
		if (folder == null) return null;
		File f = new File(folder, id + ".utlf");
		return f.isFile() ? new UTLF(f) : null;
	}
}
