package org.jallerex.windowsWia;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowsWiaInterfaceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BufferedImage scan(int depth) throws IOException {
		WindowsWiaInterface wia = WindowsWiaInterface.getInstance();
		WiaDevice scanner = wia.enumerateDevices()[0];
		DeviceParameters params = new DeviceParameters().setResolution(150).setTymed(Tymed.FILE)
				.put(DeviceParameter.IPA_DEPTH, depth).setOrigin(0, 0).setFocus(new Rectangle(5, 7, 30, 20));
		File f = folder.newFile();
		wia.acquireImage(scanner, f, params);
		return new BmpLoader().load(f);
	}

	private static Color at(BufferedImage image, int x, int y) {
		return new Color(image.getRGB(x, y));
	}

	@Test
	public void scannedImageHasTheRequestedAreaAtEachDepth() throws IOException {
		// the stand-in page: red X, green Y, blue 255 - X at 24 bits; gray X + Y at 8 bits; 8 pixel
		// squares at 1 bit
		BufferedImage color = scan(24);
		assertEquals(30, color.getWidth());
		assertEquals(20, color.getHeight());
		assertEquals(new Color(5, 7, 250), at(color, 0, 0));
		assertEquals(new Color(34, 26, 221), at(color, 29, 19));

		BufferedImage gray = scan(8);
		assertEquals(new Color(12, 12, 12), at(gray, 0, 0));
		assertEquals(new Color(60, 60, 60), at(gray, 29, 19));

		BufferedImage mono = scan(1);
		assertEquals(Color.BLACK, at(mono, 0, 0));
		assertEquals(Color.WHITE, at(mono, 3, 0));
		assertEquals(Color.WHITE, at(mono, 0, 19));
		assertEquals(Color.BLACK, at(mono, 29, 0));
	}
}
