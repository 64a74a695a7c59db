/*
 * Models a drawing transform that shifts content by a distance, value, along a direction, angle in
 * radians, letting the user change the distance by dragging and the direction in a dialog.
 * getTransform turns the pair into an AffineTransform, apply maps a mouse drag onto value, and the
 * XmlHandler and writeStartElementAttributes read and write value, min, max and angle, the last in
 * degrees. AngleComponent is a dial whose picks flow through a listener into angle and a text
 * field, while typed text flows back into angle and the dial. value and range stay in model units
 * and are converted with the X transforms when exposed as user values or scripting keys.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.ScriptingException;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.awt.ArrowStyle;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.ArrowSpec;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.MouseAdapter;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;
import org.jallerex.utils.swing.TitledPanel;
import org.jallerex.utils.swing.TopPanel;
import org.xml.sax.Attributes;

public class InteractiveTranslation extends InteractiveTransform {

	/** Angle of translation relative to the X-axis, in radians. */
	private double angle;

	public InteractiveTranslation(String id, String userId) {
		super("interactiveTranslation", null, id, userId);
	}

	@Override
	public AffineTransform getTransform() {
		// Polar to Cartesian: value 10 at angle 0 shifts by (10, 0); at π/2 the shift is (0, 10)
		// up to floating-point error in cos.
		return AffineTransform.getTranslateInstance(value * Math.cos(angle),
				value * Math.sin(angle));
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public double getAngle() {
		return angle;
	}

	@Override
	protected void writeStartElementAttributes(final WriteXmlContext ctx) {
		super.writeStartElementAttributes(ctx);
		ctx.getWriter().writeAttrs(new String[] { "value", Drawing.format(value),// 
				"min", Drawing.format(range.getFrom()),//
				"max", Drawing.format(range.getTo()) });
		// angle is written in degrees and XmlHandler converts it back to radians, so both sides
		// must change together.
		ctx.getWriter().writeAttrs(new String[] { "angle",
				Drawing.format(Math.toDegrees(angle)) });
	}

	public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {

		private InteractiveTranslation transform;

		@SuppressWarnings("unchecked")
		public XmlHandler(DocumentBuildContext ctx, IStyleElement parent,
				String tagName, Attributes attrs) {
			super(ctx, tagName, attrs, StyleElement
					.getStyleAncestorOfType(parent,
							ICompoundContentElement.class));
			transform = (InteractiveTranslation) element;
			// angle and value are required, since Double.parseDouble throws on a missing
			// attribute, while min and max fall back to 0 and 1, the same as the field default.
			transform.angle = Math.toRadians(Double
					.parseDouble(attrs.getValue("angle")));
			transform.value = Double.parseDouble(attrs.getValue("value"));
			transform.range = new DoubleRange(MathUtils.parseDouble(attrs
					.getValue("min"), 0.), MathUtils.parseDouble(attrs
					.getValue("max"), 1.0));
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new InteractiveTranslation(id, userId);
		}
	}

	@Override
	protected Drawing getDrawing() {
		return getAncestorOfType(Drawing.class);
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("tfTranslateInteractive.png",
				getClass());
	}

	/** A component that returns an angle in radians. */
	public static class AngleComponent extends JComponent {

		public interface AngleChangeListener {
			void angleChanged(double angleInRadians);
		}

		/**
		 * Angle in radians.
		 */
		private double angle;

		private ArrayList<AngleChangeListener> listeners = new ArrayList<AngleChangeListener>();

		@Override
		public Dimension getPreferredSize() {
			// A square whose side is the width of a label of 20 'X' characters, so the dial scales
			// with the font.
			final int m = new JLabel(StringUtils.createString('X', 20))
					.getPreferredSize().width;
			return new Dimension(m, m);
		}

		public AngleComponent() {
			// Pressing and dragging both re-aim the dial; holding Alt gives 1-degree steps,
			// otherwise 15-degree steps.
			new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					updateAngle(new Point(e.getPoint()), e.isAltDown());
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					updateAngle(new Point(e.getPoint()), e.isAltDown());
				}
			}.install(this);
		}

		/**
		 * 
		 * @param p
		 *            mouse position
		 * @param smooth
		 *            if true the "smooth" mode is used
		 */
		protected void updateAngle(Point p, boolean smooth) {
			// Angle of the vector from the centre to the mouse; the centre (size - 1) / 2 is the
			// same one paintComponent draws around.
			double vaangleDegr = Math.toDegrees(p.diff(
					new Point((getWidth() - 1) / 2, (getHeight() - 1) / 2))
					.angle());
			// snap to whole degrees in smooth mode, otherwise to 15 degree steps
			final int smoothness = (smooth ? 1 : 15);
			vaangleDegr = MathUtils.truncate(vaangleDegr, smoothness);
			angle = Math.toRadians(vaangleDegr);
			repaint();
			// Listeners get the snapped angle in radians on every press and drag event, even if it
			// did not change.
			for (AngleChangeListener l : listeners)
				l.angleChanged(angle);
		}

		public void addAngleChangeListener(AngleChangeListener l) {
			listeners.add(l);
		}

		public void removeAngleChangeListener(AngleChangeListener l) {
			listeners.remove(l);
		}

		/**
		 * Sets the angle in radians without notifying the listeners.
		 */
		public AngleComponent setAngle(double angle) {
			// Not notifying is what ends the sync loop in editTransformProperties: the text
			// field's document listener calls this, and a notifying setter would rewrite the text
			// from inside that listener.
			this.angle = angle;
			repaint();
			return this;
		}

		public double getAngle() {
			return angle;
		}

		@Override
		protected void paintComponent(Graphics gr) {
			final Graphics2D g = (Graphics2D) gr;
			super.paintComponent(g);
			final int w = getWidth() - 1;
			final int h = getHeight() - 1;
			final int r = Math.min(w, h) / 2;
			final Point c = new Point(w / 2, h / 2);
			MySwingUtils.setAntialiasing(g, true);
			g.setColor(ColorManager.transparent(Color.BLACK, 0.5));
			g.draw(new Circle(c, r).toAwt());// base perimeter
			// Use pure render hint so that odd/even ticks snap to the same grid
			// (all ticks are equally thick).
			final Object renderingHint = g
					.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE);
			// 60 ticks, one per 6 degrees; those at multiples of 30 start at 90% of the radius and
			// the rest at 95%, all ending at 99%.
			for (int i = 0; i < 360; i += 6)
				g.draw(new Line(c, c
						.plus(new Point(Math.toRadians(i)).scale(r))).getSubsegment(
						// longer ticks every 30deg
						i % 30 == 0 ? 0.90 : 0.95, 0.99).toAwt());
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, renderingHint);
			g.setColor(Color.BLACK);
			final Point pc = c.plus(new Point(angle).scale(r - 2));
			GrUtils.drawArrow(g, new Line(c, pc), new ArrowSpec(), new ArrowSpec(
					ArrowStyle.open, 8f));
		}
	}

	@Override
	public boolean editTransformProperties(RichView view) {
		// Builds the angle editor, a label, the dial and a degree text field, and shows it beside
		// the id and value panels in a modeless dialog; edits go straight into angle as they
		// happen.
		final JPanel bPnl = new JPanel();
		bPnl.setLayout(new GridBagLayout());
		GBContext c = new GBContext(3).setFillBoth();
		bPnl.add(new MyLabel("Angle: "), c.insets(0, 5, 10, 5).next());
		final MyTextField angleText = new MyTextField(Drawing
				.format(Math.toDegrees(logToUserTransformA(angle))));
		final AngleComponent anglePicker = new AngleComponent().setAngle(angle);
		anglePicker.addAngleChangeListener(new AngleComponent.AngleChangeListener() {
			// sync the text field with the angle picker
			@Override
			public void angleChanged(double angle) {
				// The setText below fires the document listener, which re-parses the text and
				// calls the dial's setAngle; since that does not notify, the exchange stops there.
				InteractiveTranslation.this.angle = angle;
				angleText.setText(Drawing.format(//
						logToUserTransformA(Math.toDegrees(angle))));
			}
		});
		angleText.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
			public void update(DocumentEvent e) {
				// Text that does not parse is read as 0 degrees, so the dial jumps to angle 0
				// while the user is mid-edit.
				InteractiveTranslation.this.angle = Math.toRadians(//
						userToLogTransformA(MathUtils.parseDouble(angleText
								.getText(), 0.0)));
				anglePicker.setAngle(InteractiveTranslation.this.angle);
			}
		});
		bPnl.add(anglePicker, c.insets(2, 10, 2, 2).next(1, 3));// spans three rows
		bPnl.add(Box.createGlue(), c.weightx(1.0).next(1, 3));
		bPnl.add(angleText.setPrefSize(
				new MyTextField("9999.9999").getPreferredSize()), //
				c.next());
		bPnl.add(Box.createGlue(), c.weighty(1.0).next());

		MyDialog.launchModelLessDialog(view,//
				"Interactive Translation Properties", new TopPanel(
						new Component[] { new IdPanel(),//
						new TitledPanel("Value", new ValuePanel()),//
						new TitledPanel("Angle of Translation", bPnl) })//
		).setIconImage(BitmapUtils.toBufferedImage(getIcon()));
		return true;
	}

	/**
	 * Rotating the drag displacement by -angle lines the translation direction up with the X axis,
	 * so getDx is the signed distance moved along it; with angle 0 a drag from (5,5) to (8,9) adds
	 * 3 to start, and the sum goes through range.fix before it becomes value.
	 */
	@Override
	public void apply(double start, Point startPos, Point last, Point mouse) {
		// offset of the mouse from the start point, measured along the
		// translation direction
		value = range.fix(start
				+ mouse.diff(startPos)
						.rotate(-angle)
						.getDx());
	}

	/**
	 * Bounds of value in model units; drags and scripting writes both pass through range.fix.
	 */
	private DoubleRange range = new DoubleRange(0., 1.);

	@Override
	public DoubleRange getRange() {
		return range;
	}

	@Override
	public void setRange(DoubleRange range) {
		this.range = range;
	}

	@Override
	public DoubleRange getUserRange() {
		DoubleRange r = getRange();
		return new DoubleRange(logToUserTransformX(r.getFrom()), //
				logToUserTransformX(r.getTo()));
	}

	@Override
	public void setUserRange(DoubleRange r) {
		range = new DoubleRange(//
				userToLogTransformX(r.getFrom()), //
				userToLogTransformX(r.getTo()));
	}

	@Override
	public Object getValue(String key) throws ScriptingException {
		// Scripts see and set value in user units; putValue converts back, requires a Number (a
		// ClassCastException otherwise) and applies range.fix.
		if ("value".equals(key))//
			return logToUserTransformX(value);
		else
			return super.getValue(key);
	}

	@Override
	public void putValue(String key, Object value) throws ScriptingException {
		if ("value".equals(key))//
			this.value = range.fix(//
					userToLogTransformX(((Number) value).doubleValue()));
		else
			super.putValue(key, value);
	}

}
