// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.media;

public class Media {
	private static String grid;

	public static void setupDefaultGrid(String gridName) {
		grid = gridName;
		System.err.println("Media grid: " + grid);
	}
}
