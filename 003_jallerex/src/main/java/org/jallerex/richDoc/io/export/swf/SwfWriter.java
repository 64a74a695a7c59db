package org.jallerex.richDoc.io.export.swf;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import org.jallerex.utils.geom.geom2d.Rectangle;

/**
 * Writes an uncompressed SWF movie. The tags that define shapes, bitmaps and buttons, place and
 * remove them and show frames are kept in memory; finalize writes the file, whose header needs
 * the movie's bounds, frame count and length.
 */
public class SwfWriter {

	public enum Tag {
		End(0), ShowFrame(1), DefineShape(2), DefineButton(7), SetBackgroundColor(9), DoAction(12),
		PlaceObject2(26), RemoveObject2(28), DefineShape3(32), DefineBitsLossless2(36);

		private int code;

		Tag(int code) {
			this.code = code;
		}
	}

	/**
	 * ActionRecord writes the ordinal, so each action stands at its code; the unused codes in
	 * between are named by their hex value.
	 */
	public enum ActionCode {
		End, C01, C02, C03, C04, C05, ActionPlay, ActionStop, C08, C09, C0A, C0B, C0C, C0D, C0E, C0F,
		C10, C11, C12, C13, C14, C15, C16, C17, C18, C19, C1A, C1B, C1C, C1D, C1E, C1F,
		C20, C21, C22, C23, C24, C25, C26, C27, C28, C29, C2A, C2B, C2C, C2D, C2E, C2F,
		C30, C31, C32, C33, C34, C35, C36, C37, C38, C39, C3A, C3B, C3C, C3D, C3E, C3F,
		C40, C41, C42, C43, C44, C45, C46, C47, C48, C49, C4A, C4B, C4C, C4D, C4E, C4F,
		C50, C51, C52, C53, C54, C55, C56, C57, C58, C59, C5A, C5B, C5C, C5D, C5E, C5F,
		C60, C61, C62, C63, C64, C65, C66, C67, C68, C69, C6A, C6B, C6C, C6D, C6E, C6F,
		C70, C71, C72, C73, C74, C75, C76, C77, C78, C79, C7A, C7B, C7C, C7D, C7E, C7F,
		C80, ActionGotoFrame
	}

	/**
	 * Collects the body of one tag; flush writes the tag's code and length, then the body.
	 */
	public class TagWriter extends BitFieldWriter {
		private Tag tag;

		public TagWriter(Tag tag) {
			this.tag = tag;
		}

		public void flush() throws IOException {
			flushBits();
			int length = buffer.getLength();
			// Bodies of 63 bytes or more need the long form, with a 32-bit length.
			if (length < 0x3f) {
				tags.writeUI16(tag.code << 6 | length);
			} else {
				tags.writeUI16(tag.code << 6 | 0x3f);
				tags.writeUI32(length);
			}
			flush(tagOutput);
		}
	}

	private static final int VERSION = 6;

	private File file;
	private ByteArrayOutputStream tagStream = new ByteArrayOutputStream();
	private TypedAdapter.Output tagOutput = new TypedAdapter.StreamOutput(tagStream);
	private TypedAdapter tags = new TypedAdapter(tagOutput);
	private float frameRate;
	private int frameCount;
	private int characterCount;

	public SwfWriter(File file) {
		this.file = file;
	}

	/**
	 * The header is written by finalize, with the movie's real bounds in place of these.
	 */
	public void writeHeader(Rectangle bounds, float frameRate) {
		this.frameRate = frameRate;
	}

	public void setBackgroundColor(Color color) throws IOException {
		// An HTML export without a background colour passes null: the player's own background stays.
		if (color == null)
			return;
		TagWriter writer = new TagWriter(Tag.SetBackgroundColor);
		writer.writeColorRgb(color);
		writer.flush();
	}

	public SwfGraphics createGraphics() {
		return new SwfGraphics(this);
	}

	/**
	 * Returns the new shape's character id.
	 */
	public int defineShape(ShapeWithStyle shape) throws IOException {
		boolean shape3 = shape.needsShape3();
		TagWriter writer = new TagWriter(shape3 ? Tag.DefineShape3 : Tag.DefineShape);
		writer.writeUI16(++characterCount);
		writer.writeRectangle(shape.getBounds());
		shape.write(writer, shape3);
		writer.flush();
		return characterCount;
	}

	/**
	 * Defines the image as a lossless bitmap with alpha and returns its character id. The pixels
	 * go as premultiplied ARGB, deflated.
	 */
	public int defineBitmap(BufferedImage image) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		OutputStream deflater = new DeflaterOutputStream(data);
		try {
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					int argb = image.getRGB(x, y);
					int alpha = argb >>> 24;
					deflater.write(alpha);
					for (int shift = 16; shift >= 0; shift -= 8) {
						deflater.write((argb >> shift & 0xff) * alpha / 255);
					}
				}
			}
		} finally {
			deflater.close();
		}
		TagWriter writer = new TagWriter(Tag.DefineBitsLossless2);
		writer.writeUI16(++characterCount);
		writer.writeUI8(5);
		writer.writeUI16(image.getWidth());
		writer.writeUI16(image.getHeight());
		for (byte b : data.toByteArray()) {
			writer.writeUI8(b);
		}
		writer.flush();
		return characterCount;
	}

	/**
	 * Returns the button's character id.
	 */
	public int defineButton(ActionRecord[] actions, ButtonRecord[] records) throws IOException {
		TagWriter writer = new TagWriter(Tag.DefineButton);
		writer.writeUI16(++characterCount);
		for (ButtonRecord record : records) {
			record.write(writer);
		}
		writer.writeUI8(0);
		for (ActionRecord action : actions) {
			action.write(writer);
		}
		writer.writeUI8(0);
		writer.flush();
		return characterCount;
	}

	public void doAction(ActionCode code) throws IOException {
		TagWriter writer = new TagWriter(Tag.DoAction);
		new ActionRecord(code).write(writer);
		writer.writeUI8(0);
		writer.flush();
	}

	public void showFrame() throws IOException {
		new TagWriter(Tag.ShowFrame).flush();
		frameCount++;
	}

	/**
	 * Removes what stands at the depths 1 to depth.
	 */
	public void removeObjects(int depth) throws IOException {
		for (int i = 1; i <= depth; i++) {
			TagWriter writer = new TagWriter(Tag.RemoveObject2);
			writer.writeUI16(i);
			writer.flush();
		}
	}

	/**
	 * Ends the movie and writes the file, with the given bounds in its header.
	 */
	public void finalize(Rectangle bounds) throws IOException {
		new TagWriter(Tag.End).flush();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		TypedAdapter typed = new TypedAdapter(new TypedAdapter.StreamOutput(header));
		typed.writeRectangle(bounds);
		typed.writeFixed8(frameRate);
		typed.writeUI16(frameCount);
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		try {
			TypedAdapter out = new TypedAdapter(new TypedAdapter.StreamOutput(stream));
			stream.write(new byte[] { 'F', 'W', 'S', VERSION });
			out.writeUI32(8 + header.size() + tagStream.size());
			header.writeTo(stream);
			tagStream.writeTo(stream);
		} finally {
			stream.close();
		}
	}
}
