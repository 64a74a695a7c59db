package org.jallerex.plot;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotRendererTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int W = 400, H = 300, RED = 0, BLUE = 2;

	private BufferedImage render(PlotRenderingSpec spec) {
		PlotComponent component = new PlotComponent();
		component.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		component.setForeground(Color.BLACK);
		component.setBackground(Color.WHITE);
		component.setRenderingSpec(spec);
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, H);
		component.paintPlot(g, W, H);
		g.dispose();
		return image;
	}

	private PlotRenderingSpec loadSpec() throws Exception {
		PlotRenderingSpec spec = new PlotRenderingSpec(new PlotLoader().load(PlotLoaderTest.writeOutput(tmp.getRoot())).get(0));
		spec.setColors("255,0,0;0,0,255");
		spec.setGrid(false);
		return spec;
	}

	/**
	 * Bounds of the pixels where one channel (RED or BLUE) stands out, antialiased or not: minX, minY,
	 * maxX, maxY, and the y of the leftmost and of the rightmost one.
	 */
	private static int[] find(BufferedImage image, int channel) {
		int[] b = { W, H, -1, -1, 0, 0 };
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++)
				if (tinted(image.getRGB(x, y), channel)) {
					if (x < b[0]) {
						b[0] = x;
						b[4] = y;
					}
					if (x >= b[2]) {
						b[2] = x;
						b[5] = y;
					}
					b[1] = Math.min(b[1], y);
					b[3] = Math.max(b[3], y);
				}
		return b;
	}

	private static boolean tinted(int rgb, int channel) {
		int[] c = { rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255 };
		return c[channel] > 200 && c[1] < 160 && c[2 - channel] < 160;
	}

	private static boolean dark(BufferedImage image, int x, int y) {
		Color c = new Color(image.getRGB(x, y));
		return c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100;
	}

	@Test
	public void rendersAxesAndCurveOfLoadedPlot() throws Exception {
		PlotRenderingSpec spec = loadSpec();
		spec.setShowDepsDescs(false);
		BufferedImage image = render(spec);

		// current i rises over time t: the red curve starts low at the left and ends high at the right
		int[] red = find(image, RED);
		assertTrue(red[2] - red[0] > W / 2);
		assertTrue(red[4] > red[5] + H / 4);

		// the X axis is a dark line below the curve and the Y axis one left of it, with labels beside them
		int axisX = -1, axisY = -1;
		for (int y = H - 1; y > red[3] + 2 && axisX < 0; y--) {
			boolean line = true;
			for (int x = red[0] + 2; x <= red[2] - 2 && line; x++)
				line = dark(image, x, y);
			if (line)
				axisX = y;
		}
		for (int x = 0; x < red[0] - 2 && axisY < 0; x++) {
			boolean line = true;
			for (int y = red[1] + 2; y <= red[3] - 2 && line; y++)
				line = dark(image, x, y);
			if (line)
				axisY = x;
		}
		assertTrue(axisX > 0 && axisY > 0);
		boolean labels = false;
		for (int x = 0; x < axisY - 2; x++)
			for (int y = red[1]; y <= red[3]; y++)
				labels |= dark(image, x, y);
		assertTrue(labels);
	}

	@Test
	public void multipleYStacksOneBandPerDependent() throws Exception {
		PlotRenderingSpec spec = loadSpec();
		spec.setDependent(2, true);
		spec.setMultipleY(true);
		BufferedImage image = render(spec);
		int[] red = find(image, RED), blue = find(image, BLUE);

		assertTrue(red[2] - red[0] > W / 2 && blue[2] - blue[0] > W / 2);
		assertTrue(red[3] < blue[1]);
	}
}
