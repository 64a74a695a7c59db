/*
 * Renders JTree cells with a rich field and caches each row's painted image, so an unchanged row
 * is redrawn by copying a bitmap. getTreeCellRendererComponent builds a key from the markup,
 * selection, enabled state and icon, then looks up that row's cached entry. getPreferredSize and
 * paintComponent fill in the entry's size and image on first use. The three methods share the
 * current entry and image fields, must run in that order, and all hold the tree lock.
 */
package org.jallerex.richDoc.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.StringUtils;

public abstract class RichFieldTreeRenderer extends RichFieldRendererBase implements TreeCellRenderer {
	private final Color selForeground = UIManager.getColor("Tree.selectionForeground");
	private final Color selBackground = UIManager.getColor("Tree.selectionBackground");

	private RenderingValue renderingValue;
	private BufferedImage image;

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		synchronized (getTreeLock()) {
			if (selected) {
				setForeground(selForeground);
				setBackground(selBackground);
			} else {
				setForeground(tree.getForeground());
				setBackground(tree.getBackground());
			}

			// Subclasses must return a non-null paragraph, because its markup becomes the cache
			// key.
			Paragraph cellParagraph = getCellParagraph(tree, value, hasFocus);
			Icon cellIcon = getCellIcon(tree, value, hasFocus);

			renderingValue = getRenderingValue(row, cellParagraph
					.getAsMarkup(false), selected, tree.isEnabled(), cellIcon);
			// When the cached image is still usable, the field's content is left as it is, because
			// paintComponent only copies the image.
			image = renderingValue.isValid();
			if (image == null) {
				setParagraph(cellParagraph);
				setIcon(cellIcon);
			}
		}
		return this;
	}

	public Dimension getPreferredSize() {
		synchronized (getTreeLock()) {
			// Size is measured once per entry and kept until the markup or icon changes.
			if (renderingValue.size == null) {
				renderingValue.size = super.getPreferredSize();
			}
			return renderingValue.size;
		}
	}

	protected void paintComponent(Graphics g) {
		synchronized (getTreeLock()) {
			// On a cache miss, the field paints itself into an ARGB image of its preferred size.
			// The image is stored in the entry and then drawn, and later paints of the same row
			// reuse it.
			if (image == null) {
				if (renderingValue.size == null) {
					renderingValue.size = super.getPreferredSize();
				}
				renderingValue.setImage(image = new BufferedImage(
						renderingValue.size.width, renderingValue.size.height,
						BufferedImage.TYPE_INT_ARGB));
				Graphics offG = image.getGraphics();
				try {
					super.paintComponent(offG);
				} finally {
					offG.dispose();
				}
			}
			g.drawImage(image, 0, 0, null);
		}
	}

	/**
	 * Entries are keyed by row number, so an entry belongs to whichever node sits at that row now,
	 * and validate decides whether it still fits.
	 */
	private RenderingValue getRenderingValue(int row, String markup,
			boolean selected, boolean enabled, Icon icon) {
		synchronized (getTreeLock()) {
			RenderingValue value = cachedRenderingValues.get(row);
			if (value == null) {
				value = new RenderingValue(markup, selected, enabled, icon);
				cachedRenderingValues.put(row, value);
			} else
				value.validate(markup, selected, enabled, icon);
			return value;
		}
	}

	private static class RenderingValue {
		private String markup;
		private boolean selected;
		private boolean enabled;
		private Icon icon;
		private BufferedImage image;
		private Dimension size;

		public boolean equals(Object obj) {
			if (!(obj instanceof RenderingValue))
				return false;
			RenderingValue peer = (RenderingValue) obj;
			return selected == peer.selected && enabled == peer.enabled
					&& markup.equals(peer.markup) && icon == peer.icon;
		}

		/**
		 * A new markup or icon discards both the image and the size. A change only in selection or
		 * enabled state keeps the measured size and discards just the image.
		 */
		public void validate(String markup, boolean selected, boolean enabled, Icon icon) {
			if (icon != this.icon || !markup.equals(this.markup)) {
				this.selected = selected;
				this.enabled = enabled;
				this.markup = markup;
				this.icon = icon;
				image = null;
				size = null;
			} else if (selected != this.selected || enabled != this.enabled) {
				this.image = null;
				this.selected = selected;
				this.enabled = enabled;
			}
		}

		public int hashCode() {
			int value = markup.hashCode();
			value = 31 * value + (selected ? 1231 : 1237);
			value = 31 * value + (enabled ? 1231 : 1237);
			value = 31 * value + System.identityHashCode(icon);
			return value;
		}

		public RenderingValue(String markup, boolean selected, boolean enabled, Icon icon) {
			this.markup = markup;
			this.selected = selected;
			this.enabled = enabled;
			this.icon = icon;
		}

		private void setImage(BufferedImage image) {
			this.image = image;
		}

		public BufferedImage isValid() {
			if (image != null && size != null)
				return image;
			return null;
		}

		@Override
		public String toString() {
			return StringUtils.shorten(markup, 30) + " "
				+ (size != null ? (size.width + "x" + size.height) : "") + " "
				+ (image != null ? "*" : "");
		}
	}

	/**
	 * An entry may be removed by the garbage collector once its Integer key is not referenced
	 * elsewhere; the row is then simply measured and painted again.
	 */
	private WeakHashMap<Integer, RenderingValue> cachedRenderingValues = new WeakHashMap<Integer, RenderingValue>();

	protected Icon getCellIcon(JTree tree, Object value, boolean hasFocus) {
		return getCellIcon(value);
	}

	protected Icon getCellIcon(Object value) {
		return value instanceof IconProvider ? ((IconProvider) value).getIcon() : null;
	}

	protected Paragraph getCellParagraph(JTree tree, Object value, boolean cellHasFocus) {
		return getCellParagraph(value);
	}

	protected Paragraph getCellParagraph(Object value) {
		return null;
	}
}
