package org.jallerex.richDoc.io.export.movie;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.math.MathUtils;

/**
 * Collects numbered PNG frames for one transition in a temp directory, together with an ordered
 * list of them. Subclasses override addTransition and call addFile, which names each frame by an
 * incrementing counter (1.png, 2.png, …) and appends it to the list. reset assigns a fresh list,
 * so a list taken from getFiles keeps its entries, while later frames overwrite files of the same
 * name.
 */
public class TransitionProcessor {
	private ArrayList<File> files = new ArrayList<>();
	private File tempDir;
	private double frameRate;
	protected int count;

	public TransitionProcessor(double frameRate, File tempDir) {
		this.frameRate = frameRate;
		this.tempDir = tempDir;
	}
	
	public void addTransition(BufferedImage image) throws IOException {
		
	}
	
	protected boolean first = true;
	
	/**
	 * Restarts the numbering and starts a new file list, so later frames reuse names like 1.png.
	 */
	public void reset() {
		count = 0;
		files = new ArrayList<>();
	}
	
	public ArrayList<File> getFiles() {
		return files;
	}
	
	protected int durationToFrames(double duration) {
		return MathUtils.round(duration * frameRate);
	}
	
	public int getCount() {
		return count;
	}
	
	protected File addFile(BufferedImage image) throws IOException {
		return addFile(image, 1);
	}
	
	/**
	 * Duration repeats the same file in the list, holding that frame for that many movie frames; a
	 * duration of zero writes the image but lists nothing.
	 */
	protected File addFile(BufferedImage image, int duration) throws IOException {
		File file = new File(tempDir + "/" + (++count) + ".png");
		for (int i = 0; i < duration; i++) files.add(file);
		compressImage(image, file);
		return file;
	}

	protected File addFile(File image) throws IOException {
		return addFile(image, 1);
	}

	final private static DecimalFormat FORMAT = new DecimalFormat("000");
	
	protected File addFile(File image, int duration) throws IOException {
		File file = new File(tempDir + "/" + (++count) + ".png");
		for (int i = 0; i < duration; i++) files.add(file);
		IOUtils.copyFile(image, file);
		return file;
	}

	private void compressImage(BufferedImage image, File outfile) throws IOException {
		ImageIO.write(image, "png", outfile);
	}
}
