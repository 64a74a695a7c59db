/*
 * Shows the structure of an X3D scene as a Swing tree of transforms, cylinders, boxes and spheres.
 * Each geometry node carries a 16 by 16 icon tinted with the material colour that was current when
 * it was read. parseX3D walks the file with RecursiveDescentSaxHandler: each Parser.Handler
 * appends new nodes under its own parent node and gives nested elements a handler rooted at the
 * node it just created. All handlers of one parse share the Parser's colour state, so a Material
 * or Appearance USE must come before the geometry it should colour. The finished root then
 * replaces the tree model.
 */
package net.ralvazo.jdc.g3d;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Bezier;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.Ellipse;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.misc.FileCacheBase;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.ICompoundTreeNode;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class Tree3D extends DragDropTree {

	/**
	 * Common base of all tree entries; getChildren narrows the inherited list to List<Node> with
	 * an unchecked cast, so handlers can add Node instances directly.
	 */
	private static class Node extends CompoundTreeNode<Node> {

		public Node(Node parent) {
			super(parent);
		}

		@Override
		public List<Node> getChildren() {
			return (List<Node>) super.getChildren();
		}
	}


	/**
	 * Parent of the top-level entries; it has no parent itself and stays hidden because the
	 * constructor turns off root display.
	 */
	private static class RootNode extends Node implements ICompoundTreeNode {

		public RootNode() {
			super(null);
		}
	}
	

	
	private static class TransformNode extends Node implements ICompoundTreeNode, IconProvider {

		/**
		 * Taken from the element's DEF attribute and may be null, in which case the label is just
		 * "Transform".
		 */
		private String name;
		
		public TransformNode(Node parent, String name) {
			super(parent);
			this.name = name;
		}

		@Override
		public String toString() {
			return "Transform" + (name != null ? " [" + name + "]" : "");
		}

		@Override
		public Icon getIcon() {
			return ResourceManager.getIcon("tfGeneral.png", Drawing.class);
		}
	}

	
	private abstract static class Icon3D implements Icon {
		@Override
		public int getIconWidth() {
			return 16;
		}
		@Override
		public int getIconHeight() {
			return 16;
		}
		/**
		 * Moves the origin to (x, y) so subclasses draw in local 0 to 16 coordinates, switches on
		 * antialiasing and pure stroke control, and afterwards undoes only the translation.
		 */
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.translate(x, y);
			MySwingUtils.setAntialiasing(g, true);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			paintIcon((Graphics2D)g);
			g.translate(-x, -y);
		}
		
		protected abstract void paintIcon(Graphics2D g);
	}
	
	private static class CylinderNode extends Node implements ICompoundTreeNode, IconProvider {

		private String name;
		private Color color = new Color(255 - 15, 240 - 120, 240 - 120);
		
		public CylinderNode(Node parent, String name, Color color) {
			super(parent);
			this.name = name;
			this.color = color;
		}

		@Override
		public String toString() {
			return "Cylinder" + (name != null ? " [" + name + "]" : "");
		}

		@Override
		public Icon getIcon() {
			return new Icon3D() {
				@Override
				protected void paintIcon(Graphics2D g) {
					// The outline is two arcs: the upper one from (2, 1) to (14, 1) dipping toward
					// y 4, and its reverse shifted down by 8, so the body spans about y 1 to 11; a
					// horizontal gradient over its bounds shades it and an ellipse at (8, 2) forms
					// the lid.
					CompoundShape s = new CompoundShape(
							new Bezier(2, 1, 2, 4, 14, 4, 14, 1),
							new Bezier(14, 1, 14, 4, 2, 4, 2, 1).move(new Point(0, 8))
					);
					g.setPaint(s.getBoundingRect(false).createHorizontalGradientPaint(ColorManager.modifyColor(color, 1, 0.5), ColorManager.modifyColor(color, 0.9, -0.1)));
					g.fill(s.toAwtConnect());
					g.setColor(ColorManager.modifyColor(color, 0.9, 0));
					g.fill(new Ellipse(new Point(8, 2), new Size(6, 2)).toAwt());
				}
			};
		}
	}
	
	private static class BoxNode extends Node implements ICompoundTreeNode, IconProvider {

		private String name, size;
		private Color color = new Color(255 - 15, 240 - 120, 240 - 120);
		
		public BoxNode(Node parent, String name, Color color, String size) {
			super(parent);
			this.name = name;
			this.color = color;
			this.size = size;
		}

		@Override
		public String toString() {
			return "Box" + (name != null ? " [" + name + "]" : "");
		}

		@Override
		public Icon getIcon() {			
			return new Icon3D() {
				@Override
				protected void paintIcon(Graphics2D g) {
					// The box is three parallelograms built from corner p1 and edge vectors v1,
					// v2, v3: the top face runs through (7, 2), (13, 6), (6, 9) and (0, 5), the
					// two side faces hang from it along v3, and each face gets its own shade from
					// ColorManager.
					Point p1 = new Point(7, 2);
					Vector v1 = new Vector(-7, 3), v2 = new Vector(6, 4), v3 = new Vector(1, 8);
					
					g.setColor(ColorManager.modifyColor(color, 1, 0.2));
					g.fill(new PolyLine(true, p1, p1.plus(v2), p1.plus(v2).plus(v1), p1.plus(v1)).toAwt());
					g.setColor(ColorManager.modifyColor(color, 0.9, 0));
					g.fill(new PolyLine(true, p1.plus(v1), p1.plus(v1).plus(v3), p1.plus(v1).plus(v3).plus(v2), p1.plus(v1).plus(v2)).toAwt());
					g.setColor(ColorManager.modifyColor(color, 0.7, 0));
					g.fill(new PolyLine(true, p1.plus(v2), p1.plus(v2).plus(v1), p1.plus(v2).plus(v1).plus(v3), p1.plus(v2).plus(v3)).toAwt());
				}
			};
		}
	}
	
	private static class SphereNode extends Node implements ICompoundTreeNode, IconProvider {

		private String name, radius;
		private Color color = new Color(255 - 15, 240 - 120, 240 - 120);
		
		public SphereNode(Node parent, String name, Color color, String radius) {
			super(parent);
			this.name = name;
			this.color = color;
			this.radius = radius;
		}

		@Override
		public String toString() {
			// The label shows the DEF name and the raw radius attribute, e.g. DEF="ball"
			// radius="0.5" gives "Sphere [ball] r0.5".
			return "Sphere" + (name != null ? " [" + name + "]" : "") + (radius != null ? " r" + radius : "");
		}

		@Override
		public Icon getIcon() {
			return new Icon3D() {
				@Override
				protected void paintIcon(Graphics2D g) {
					// Radial gradient centred at (8, 8) with radius 7 and its focus moved to (4,
					// 4), so the first shade sits toward the upper left and fades to the second
					// toward the rim.
					g.setPaint(new RadialGradientPaint(8, 8, 7, 4, 4, new float[]{0, 1}, new Color[]{ColorManager.modifyColor(color, 1, 0.6), ColorManager.modifyColor(color, 0.9, -0.1)}, MultipleGradientPaint.CycleMethod.NO_CYCLE));
					g.fill(new Circle(new Point(8, 8), 6).toAwt());
				}
			};
		}
	}	
	
	/**
	 * Starts with an empty hidden root; handles on top-level nodes stay visible so each one can be
	 * expanded.
	 */
	public Tree3D() {
		setRootVisible(false);
		setShowsRootHandles(true);
		
		setModel(new TreeModelBase(new RootNode()));
	}
	
	/**
	 * A fresh Parser per call starts each file with white and an empty appearance table; the model
	 * is replaced only after parsing returns, so an exception from parsing leaves the previous
	 * tree shown.
	 */
	public void parseX3D(File f) throws IOException {
		Parser p = new Parser();
		
		RootNode root = new RootNode();
		RecursiveDescentSaxHandler.parse(f, p.new Handler(root));
		setModel(new TreeModelBase(root));
	}

	/**
	 * Builds the tree from X3D elements; the current material colour is reset per Shape,
	 * and colours of named appearances are remembered for later USE references.
	 */
	public class Parser {

		/**
		 * Colour given to geometry created next; reset to white at each Shape.
		 */
		private Color color = Color.WHITE;
		/**
		 * DEF name of the latest Appearance in the current Shape, so the following Material can
		 * record its colour under it.
		 */
		private String appearanceName;
		/**
		 * Maps Appearance DEF names to diffuse colours for later USE references; it lives for one
		 * parse.
		 */
		public Hashtable<String, Color> appToColor = new Hashtable<String, Color>();
		
		public class Handler extends ElementHandlerAdapter {
			
			/**
			 * Node that tree entries created by this handler are attached to.
			 */
			private Node parent;
			
			public Handler(Node parent) {
				this.parent = parent;
			}

			@Override
			public IElementHandler startChildElement(String tagName, Attributes attributes) {
				// Resetting here keeps a previous Shape's colour or appearance name from leaking
				// into the next one.
				if ("Shape".equals(tagName)) {
					appearanceName = null;
					color = Color.WHITE;
				} else if ("Appearance".equals(tagName)) {
					// A DEF names this appearance for the Material that follows; USE instead
					// copies a colour recorded earlier, and an unknown USE name leaves the current
					// colour unchanged.
					String def = attributes.getValue("DEF");
					if (def != null) {
						appearanceName = def;
					} else {
						String use = attributes.getValue("USE");
						if (use != null) {
							Color c = appToColor.get(use);
							if (c != null) {
								color = c;
							}
						}
					}
				} else if ("Material".equals(tagName)) {
					String diffuse = attributes.getValue("diffuseColor");
					if (diffuse != null) {
						// Components are 0 to 1 floats separated by whitespace, so "0.8 0.2 0.2"
						// becomes (204, 51, 51); leading whitespace yields an empty first element
						// and four parts, and any count other than three leaves the colour as it
						// was.
						String[] comps = diffuse.split("\\s+");
						if (comps.length == 3) {
							// Values outside 0 to 1 give components outside 0 to 255, which the
							// Color constructor rejects with IllegalArgumentException, and
							// non-numeric text throws NumberFormatException; either ends the
							// parse.
							color = new Color(Math.round(Float.parseFloat(comps[0]) * 255), Math.round(Float.parseFloat(comps[1]) * 255), Math.round(Float.parseFloat(comps[2]) * 255));
							if (appearanceName != null) {
								appToColor.put(appearanceName, color);
							}
						}
					}
				} else if ("Transform".equals(tagName)) {
					// The node joins its parent before its own children are read, so sibling order
					// follows document order.
					TransformNode node = new TransformNode(parent, attributes.getValue("DEF"));
					parent.getChildren().add(node);
					return new Handler(node);
				} else if ("Cylinder".equals(tagName)) {
					CylinderNode node = new CylinderNode(parent, attributes.getValue("DEF"), color);
					parent.getChildren().add(node);
					return new Handler(node);
				} else if ("Sphere".equals(tagName)) {
					SphereNode node = new SphereNode(parent, attributes.getValue("DEF"), color, attributes.getValue("radius"));
					parent.getChildren().add(node);
					return new Handler(node);
				} else if ("Box".equals(tagName)) {
					BoxNode node = new BoxNode(parent, attributes.getValue("DEF"), color, attributes.getValue("size"));
					parent.getChildren().add(node);
					return new Handler(node);
				}
				// Other elements, including Shape, Appearance and grouping elements, keep the
				// current parent, so their geometry lands directly under the nearest Transform or
				// the root.
				return new Handler(parent);
			}
		}
	}

	/**
	 * Shared file cache whose directory is jallerex/var/.dtdCache under the user's home folder.
	 */
	public static FileCacheBase cache = new FileCacheBase() {

		@Override
		protected String iGetCacheDir() {
			return IOUtils.safeGetUserHome() + "/jallerex/var/.dtdCache";
		}
	};
}
