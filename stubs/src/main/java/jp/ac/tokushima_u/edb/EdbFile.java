// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

import java.io.*;

public class EdbFile {
	public static InputStream openForRead(File file) throws IOException { return new FileInputStream(file); }
}
