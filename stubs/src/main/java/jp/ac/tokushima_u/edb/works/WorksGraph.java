// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb.works;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import jp.ac.tokushima_u.db.utlf.content.UDict;

public class WorksGraph {
	static { System.setProperty("java.awt.headless", "true"); }
	public double legend_margin;
	public Data[] data;
	public WorksGraph rightside;
	private final Config config;
	private final String title, yearMode, yLabel;
	private final int[] years;
	private final String[] legends;

	public static class Config {
		public int target;
		private final int width, height;
		private int makers = 1;
		private volatile ExecutorService pool;

		public Config(UDict dict) {
			width = (int)dict.getInteger("Width", 512);
			height = (int)dict.getInteger("Height", 384);
		}

		public void setNumberOfMakers(int n) { makers = Math.max(1, n); }

		public void initialize() { pool = Executors.newFixedThreadPool(makers); }

		public void terminate() {
			ExecutorService p = pool;
			if (p == null) return;
			p.shutdown();
			try { p.awaitTermination(1, TimeUnit.DAYS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			pool = null;
		}

		private void make(Runnable r) {
			ExecutorService p = pool;
			if (p != null) p.execute(r); else r.run();
		}
	}

	public static class Data {
		public double[] values;
		public String[] str;
		public boolean[] chk;

		Data(int n) { values = new double[n]; str = new String[n]; chk = new boolean[n]; }
	}

	public WorksGraph(Config config, String title, String yearMode, int[] years, String yLabel, String[] legends) {
		this.config = config; this.title = title; this.yearMode = yearMode; this.years = years; this.yLabel = yLabel; this.legends = legends;
		data = new Data[legends.length];
		for (int i = 0; i < data.length; i++) data[i] = new Data(years.length);
	}

	public void makeHistogramOnPNG(File file) {
		File out = new File(file.getPath() + ".png");
		config.make(() -> {
			try { draw(out); } catch (Throwable e) { System.err.println("WorksGraph " + out + ": " + e); e.printStackTrace(); }
		});
	}

	private static double[] scale(double max) {
		if (!(max > 0)) max = 1;
		double s = Math.pow(10, Math.floor(Math.log10(max / 5)));
		for (int m : new int[] { 1, 2, 5, 10 }) if (max / (s * m) <= 5) { s *= m; break; }
		return new double[] { s, Math.ceil(max / s - 1e-9), Math.max(0, -Math.floor(Math.log10(s) + 1e-9)) };
	}

	private static String tick(double[] sc, int i) { return String.format("%." + (int)sc[2] + "f", i * sc[0]); }

	private static String label(String s) {
		return s != null && s.matches("-?\\d+\\.\\d+") ? new BigDecimal(s).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() : s;
	}

	private static void text(Graphics2D g, String s, double x, double y, double ax, double rot) {
		if (s == null) return;
		Graphics2D t = (Graphics2D)g.create();
		t.translate(x, y);
		t.rotate(rot);
		FontMetrics fm = t.getFontMetrics();
		int w = fm.stringWidth(s), x0 = (int)(-ax * w);
		if (ax < 0) {
			x0 = -w / 2;
			t.setColor(Color.WHITE);
			t.fillRect(x0 - 1, -fm.getAscent(), w + 2, fm.getAscent() + 2);
			t.setColor(g.getColor());
		}
		t.drawString(s, x0, 0);
		t.dispose();
	}

	private static int width(FontMetrics fm, double[] sc) {
		int w = 0;
		for (int i = 0; i <= sc[1]; i++) w = Math.max(w, fm.stringWidth(tick(sc, i)));
		return w;
	}

	private void draw(File out) throws Exception {
		int W = config.width, H = config.height, n = years.length, k = data.length, fs = Math.max(10, H / 32);
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, H);
		g.setColor(Color.BLACK);
		Font font = new Font("SansSerif", Font.PLAIN, fs);
		g.setFont(font.deriveFont(Font.BOLD, fs + 2f));
		text(g, title, W / 2.0, fs + 6, 0.5, 0);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		double max = 0, rmax = 0;
		for (int y = 0; y < n; y++) {
			double s = 0;
			for (Data d : data) s += d.values[y];
			max = Math.max(max, s);
		}
		Data rd = rightside == null ? null : rightside.data[0];
		for (int y = 0; rd != null && y < n; y++) if (rd.chk[y]) rmax = Math.max(rmax, rd.values[y]);
		double[] sc = scale(max), rsc = scale(rmax);
		int lw = (int)(legend_margin * fs);
		for (String s : legends) lw = Math.max(lw, fm.stringWidth(s));
		if (rd != null) lw = Math.max(lw, fm.stringWidth(rightside.legends[0]));
		lw += 2 * fs;
		int x0 = 2 * fs + width(fm, sc), x1 = W - lw - 12 - (rd == null ? 0 : 2 * fs + width(fm, rsc)), y0 = 2 * fs + 12, y1 = H - 3 * fs - 6;
		double sw = (x1 - x0) / (double)Math.max(1, n), ph = y1 - y0;
		text(g, yLabel, fs, (y0 + y1) / 2.0, 0.5, -Math.PI / 2);
		text(g, yearMode, (x0 + x1) / 2.0, H - 6, 0.5, 0);
		for (int i = 0; i <= sc[1]; i++) {
			int y = (int)Math.round(y1 - ph * i / sc[1]);
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(x0, y, x1, y);
			g.setColor(Color.BLACK);
			g.drawLine(x0 - 4, y, x0, y);
			text(g, tick(sc, i), x0 - 6, y + fs / 3.0, 1, 0);
		}
		int step = (int)Math.ceil((fm.stringWidth("0000") + 4) / sw);
		for (int y = 0; y < n; y++) {
			double cx = x0 + sw * (y + 0.5), base = y1;
			if (y % step == 0) text(g, "" + years[y], cx, y1 + fs + 4, 0.5, 0);
			for (int i = 0; i < k; i++) {
				double h = ph * data[i].values[y] / (sc[0] * sc[1]);
				Rectangle r = new Rectangle((int)(cx - sw * 0.3), (int)Math.round(base - h), (int)(sw * 0.6), (int)Math.round(base) - (int)Math.round(base - h));
				g.setColor(color(i, k));
				g.fill(r);
				g.setColor(Color.DARK_GRAY);
				g.draw(r);
				String s = label(data[i].str[y]);
				if (data[i].chk[y] && s != null && h >= fm.getAscent() && fm.stringWidth(s) <= sw * 0.6) text(g, s, cx, base - h / 2 + fs / 3.0, 0.5, 0);
				base -= h;
			}
		}
		g.setColor(Color.BLACK);
		g.drawLine(x0, y0, x0, y1);
		g.drawLine(x0, y1, x1, y1);
		int ly = y0 + 6;
		g.drawRect(W - lw - 10, y0, lw + 4, (k + (rd == null ? 0 : 1)) * (fs + 6) + 6);
		if (rd != null) {
			g.drawLine(x1, y0, x1, y1);
			text(g, rightside.yLabel, W - lw - 12 - fs / 2.0, (y0 + y1) / 2.0, 0.5, -Math.PI / 2);
			for (int i = 0; i <= rsc[1]; i++) {
				int y = (int)Math.round(y1 - ph * i / rsc[1]);
				g.drawLine(x1, y, x1 + 4, y);
				text(g, tick(rsc, i), x1 + 6, y + fs / 3.0, 0, 0);
			}
			g.setColor(Color.RED.darker());
			g.setStroke(new BasicStroke(2));
			int px = -1, py = 0;
			for (int y = 0; y < n; y++) {
				if (!rd.chk[y]) { px = -1; continue; }
				int cx = (int)(x0 + sw * (y + 0.5)), cy = (int)Math.round(y1 - ph * rd.values[y] / (rsc[0] * rsc[1]));
				if (px >= 0) g.drawLine(px, py, cx, cy);
				g.fillOval(cx - 3, cy - 3, 7, 7);
				String s = label(rd.str[y]);
				if (s != null && fm.stringWidth(s) <= sw) text(g, s, cx, cy - 6, -1, 0);
				px = cx; py = cy;
			}
			legend(g, W - lw - 6, ly, fs, rightside.legends[0], null);
			ly += fs + 6;
		}
		for (int i = k - 1; i >= 0; i--, ly += fs + 6) legend(g, W - lw - 6, ly, fs, legends[i], color(i, k));
		g.dispose();
		out.getAbsoluteFile().getParentFile().mkdirs();
		ImageIO.write(img, "png", out);
	}

	private static Color color(int i, int k) { return Color.getHSBColor(i / (float)k, 0.5f, 0.95f); }

	private static void legend(Graphics2D g, int x, int y, int fs, String s, Color c) {
		if (c == null) {
			g.fillOval(x + fs / 2 - 3, y + fs / 2 - 3, 7, 7);
			g.drawLine(x, y + fs / 2, x + fs, y + fs / 2);
		}
		else {
			g.setColor(c);
			g.fillRect(x, y, fs, fs);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(x, y, fs, fs);
		}
		g.setColor(Color.BLACK);
		text(g, s, x + fs * 1.5, y + fs * 0.85, 0, 0);
	}
}
