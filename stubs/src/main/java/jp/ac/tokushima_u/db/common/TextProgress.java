// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.common;

import java.io.PrintStream;

public class TextProgress {
	private final PrintStream out;
	private final int step, lineStep, total;
	private long count;

	public TextProgress(PrintStream out, int step, int lineStep, int total) {
		this.out = out;
		this.step = step;
		this.lineStep = lineStep;
		this.total = total;
	}

	public void begin() { out.println("Progress: 0/" + total); }

	public synchronized long incrementAndGet() {
		count++;
		if (step > 0 && count % step == 0) out.print('.');
		if (lineStep > 0 && count % lineStep == 0) out.println(" " + count + "/" + total);
		return count;
	}

	public synchronized void end() { out.println(" " + count + "/" + total + " done"); }
}
