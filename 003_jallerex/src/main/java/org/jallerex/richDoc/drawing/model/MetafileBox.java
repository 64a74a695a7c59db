/*
 * A drawing element holding raw metafile bytes, placed at a location and sized by its bounding box
 * times a scale factor. In single-file output the bytes are written inline as base64 in a data
 * child. In multifile output they go to a separate entry named after the element ID, written by an
 * operation queued on the write context. When no inline data was read, the XML handler loads that
 * entry at the end of the element. setNewContent replaces the bytes and bounds, notifies the
 * drawing and records an undo step.
 */
package org.jallerex.richDoc.drawing.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.CRC32;

import org.jallerex.richDoc.drawing.view.MetafileBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class MetafileBox extends ContentElement implements IDrawingElement {

	/**
	 * Boxes built by XmlHandler have no data or bounding box until the child elements or
	 * endElement supply them.
	 */
	private Point location = Point.ZERO;
	private byte[] data;
	private Rectangle boundingBox;
	private double scale;

	public MetafileBox(final String tagName, final String clazz, final String id, final String userId) {
		super(tagName, clazz, id, userId);
	}

	public MetafileBox(final byte[] data, final Rectangle boundingBox, final double scale) {
		super("metafileBox");
		this.data = data;
		this.boundingBox = boundingBox;
		this.scale = scale;
	}

	public double getScale() {
		return scale;
	}

	public Point getLocation() {
		return location;
	}

	/**
	 * For example, a 100 x 50 bounding box at scale 0.5 gives a 50 x 25 rectangle at location;
	 * boundingBox must be set.
	 */
	public Rectangle getBounds() {
		return new Rectangle(location, boundingBox.getSize().scale(scale));
	}

	public Rectangle getBoundingBox() {
		return boundingBox;
	}

	public byte[] getData() {
		return data;
	}

	public static class XmlHandler extends ContentElement.XmlHandlerBase {

		/**
		 * x and y are required because Double.parseDouble throws on a missing value, while scale
		 * defaults to 1.
		 */
		public XmlHandler(final DocumentBuildContext context, final IStyleElement parent, final String tagName, final Attributes attributes) {
			super(context, tagName, attributes, (ICompoundContentElement) parent);
			final MetafileBox box = getElement();
			box.location = new Point(Double.parseDouble(attributes.getValue("x")), Double.parseDouble(attributes.getValue("y")));
			box.scale = getDouble(attributes,"scale",1);
		}

		@Override
		protected ContentElement createElement(final String tagName, final String clazz, final String id, final String userId, final Locale locale) {
			return new MetafileBox(tagName, clazz, id, userId);
		}

		@Override
		public MetafileBox getElement() {
			return (MetafileBox) super.getElement();
		}

		@Override
		public IElementHandler startChildElement(final String tagName, final Attributes attributes) {
			if ("data".equals(tagName)) {
				return new ElementHandlerAdapter() {

					@Override
					public void characters(final String ch) {
						getElement().data = BASE64.decode(ch);
					}
				};
			} else if("boundingBox".equals(tagName)) {
				getElement().boundingBox = Rectangle.parse(attributes);
				return NOP;
			} else
				return super.startChildElement(tagName, attributes);
		}

		@Override
		public void endElement(final String tagName) {
			final MetafileBox element = getElement();
			if (element.data == null) {
				InputStream stream = null;
				try {
					try {
						stream = context.getFactory().getInputStream(element.getID() + ".zip");
						element.data = IOUtils.loadBinaryFile(stream);
					} finally {
						if (stream != null)
							context.getFactory().closeStream(stream);
					}
				} catch (final IOException e) {
					throw Exceptions.wrap(e);
				}
			}
		}
	}

	@Override
	protected void writeStartElementAttributes(final WriteXmlContext context) {
		// make sure the ID exists, the data file is named after it
		if (context.isMultifile())
			getID();
		super.writeStartElementAttributes(context);
		location.writePoint(context.getWriter(), null);
		context.getWriter().writeAttributeString("scale", Drawing.format(scale));
	}

	@Override
	protected void writeXmlBody(final WriteXmlContext context) {
		// The bounding box is always written inline; only the bytes choose between a separate
		// entry and inline base64.
		super.writeXmlBody(context);
		boundingBox.write(context.getWriter(), "boundingBox");
		if (context.isMultifile())
			context.addOperation(new Runnable() {

				@Override
				public void run() {
					OutputStream stream = null;
					try {
						// The checksum and length are computed before the entry is created because
						// createFile takes both up front.
						final CRC32 crc = new CRC32();
						crc.update(data);
						stream = context.createFile(getID() + ".zip", data.length, crc.getValue());
						stream.write(data);
					} catch (final IOException e) {
						Exceptions.wrap(e);
					} finally {
						if (stream != null)
							try {
								context.closeStream(stream);
							} catch (final IOException e) {
								throw Exceptions.wrap(e);
							}
					}
				}
			});
		else
			context.getWriter().writeElement("data", new String[] { BASE64.encode(data, 80) });
	}

	@Override
	public void move(final Point vector) {
		location = location.plus(vector);
	}

	@Override
	public boolean isLinkable() {
		return false;
	}

	@Override
	public SnapPoint[] getSnapPoints() {
		return null;
	}

	@Override
	public void addChangedListener(final GeometryChangedListener listener) {
	}

	@Override
	public void removeChangedListener(final GeometryChangedListener listener) {
	}

	@Override
	public SnapPoint createSnapPoint(final String id) {
		return null;
	}

	@Override
	public IViewElement createView(final ICompoundViewElement parent, final IStyles styles) {
		return new MetafileBoxView(this, parent, styles);
	}

	/**
	 * setData and setBoundingBox only assign fields, with no change event and no undo record,
	 * unlike setNewContent.
	 */
	public void setData(final byte[] data) {
		this.data = data;
	}

	public void setBoundingBox(final Rectangle boundingBox) {
		this.boundingBox = boundingBox;
	}

	/**
	 * Needs a document and a Drawing ancestor. The old values are captured before overwriting, and
	 * undo and redo both go through update, which sets the fields and repeats the same
	 * notifications; redo reuses this method's data and boundingBox parameters.
	 */
	public void setNewContent(final byte[] data, final Rectangle boundingBox) {
		final byte[] oldData = this.data;
		final Rectangle oldBoundingBox = this.boundingBox;
		this.data = data;
		this.boundingBox = boundingBox;
		final Document doc = getDocument();
		fireContentChanged();
		getAncestorOfType(Drawing.class).fireChange();
		doc.addUndoRecord(new AbstractUndoRecord("Modify Metafile Box") {

			@Override
			public void undo() {
				update(oldData, oldBoundingBox);
			}

			@Override
			public void redo() {
				update(data, boundingBox);
			}

			private void update(final byte[] data, final Rectangle boundingBox) {
				MetafileBox.this.data = data;
				MetafileBox.this.boundingBox = boundingBox;
				fireContentChanged();
				getAncestorOfType(Drawing.class).fireChange();
			}
		});
	}

}
