/*
 * Lets the user aim the 3D preview camera at a scene centre from a chosen distance and direction,
 * using three text fields for the centre and sliders for distance, azimuth and zenith. Every edit
 * runs updateScene, which turns the inputs into an X3D position and axis-angle orientation, sends
 * them to the IX3DComponent and keeps them for formatViewpointX3D. loadViewpoint and saveViewpoint
 * exchange the raw inputs as a viewpoint.xml entry inside a zip archive; loading sets the widgets,
 * whose listeners then move the camera. position and orientation stay null until updateScene has
 * succeeded once.
 */
package net.ralvazo.jdc.g3d;

import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jallerex.utils.geom.geom3d.Vector;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySlider;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;
import org.jallerex.utils.swing.TopPanel;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class ViewpointWizard extends MyPanel {

	private IX3DComponent x3dComp;
	
	private MyTextField cX;
	private MyTextField cY;
	private MyTextField cZ;

	private MySlider distance;
	private MySlider zenith;
	private MySlider azimuth;
	/**
	 * Rotation axis x, y, z followed by the angle in radians, as last sent to the component.
	 */
	private float[] orientation;
	/**
	 * Camera position from the last successful updateScene.
	 */
	private float[] position;
	
	public ViewpointWizard(IX3DComponent x3dComp) {
		this.x3dComp = x3dComp;
		
		final TopPanel p = new TopPanel();
		
		this.add(p);
		// Six columns hold the label and field pairs for x, y and z on one row.
		GBContext c = new GBContext(6).setInsets(3).setFillBoth();
		
		JPanel pp = new JPanel(new GridBagLayout());
		p.add(new CompactTitlePanel("Scene center point", pp));
		pp.add(new JLabel("x = "), c.next());
		pp.add(cX = new MyTextField("0"), c.weightx(1).next());
		pp.add(new JLabel("y = "), c.next());
		pp.add(cY = new MyTextField("0"), c.weightx(1).next());
		pp.add(new JLabel("z = "), c.next());
		pp.add(cZ = new MyTextField("0"), c.weightx(1).next());
		
		// Every document change recomputes the camera; text that does not parse yet, such as a
		// lone minus sign, is ignored by updateScene.
		SimpleDocumentAdapter l = new SimpleDocumentAdapter() {
			@Override
			public void update(DocumentEvent e) {
				updateScene();
			}
		};
		cX.getDocument().addDocumentListener(l);
		cY.getDocument().addDocumentListener(l);
		cZ.getDocument().addDocumentListener(l);

		ChangeListener sl = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateScene();
			}
		};
		
		c = new GBContext(3).setInsets(3).setFillBoth();
		pp = new JPanel(new GridBagLayout());
		p.add(new CompactTitlePanel("Camera distance", pp));

		// Distance runs from 0.02 to 50 and starts at 1; it is set before the listener is
		// attached, so this step does not move the camera.
		distance = new MySlider(new DoubleRange(0.02, 50), false);
		distance.setRealValue(1.);
		distance.addChangeListener(sl);
		pp.add(new JLabel("distance = "), c.next());
		pp.add(distance, c.weightx(1).next());
		pp.add(distance.createField(), c.fillH().next());
		
		c = new GBContext(3).setInsets(3).setFillX();
		pp = new JPanel(new GridBagLayout());
		p.add(new CompactTitlePanel("Camera angle", pp));

		azimuth = new MySlider(new DoubleRange(0, 360));
		azimuth.addChangeListener(sl);
		pp.add(new JLabel("azimuth = "), c.next());
		pp.add(azimuth, c.weightx(1).next());
		pp.add(azimuth.createField(), c.next());
		
		zenith = new MySlider(new DoubleRange(-90, 90));
		zenith.addChangeListener(sl);
		pp.add(new JLabel("zenith = "), c.next());
		pp.add(zenith, c.weightx(1).next());
		pp.add(zenith.createField(), c.next());
		
		// Set after the listeners are attached; azimuth 90 and zenith 0 give direction (0, 0, 1),
		// so the camera starts on the +Z side of the centre with a zero rotation.
		zenith.setRealValue(0);
		azimuth.setRealValue(90);
	}

	/**
	 * Two decimals with English symbols, so the separator is always a dot and saved values read
	 * back with Double.parseDouble; 3.14159 becomes "3.14".
	 */
	private static final DecimalFormat F = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	
	public String formatViewpointX3D() {
		XmlBuffer writer = new XmlBuffer();
		// Produces one Viewpoint element, e.g. position="0.00 0.00 1.00" orientation="0.00 1.00
		// 0.00 0.00" for the start values; it reads position and orientation, so it needs a prior
		// successful updateScene.
		writer.writeElement("Viewpoint", new String[] {
			"position", F.format(position[0]) + " " + F.format(position[1]) + " " + F.format(position[2]),
			"orientation", F.format(orientation[0]) + " " + F.format(orientation[1]) + " " + F.format(orientation[2]) + " " + F.format(orientation[3])
		});
		return StringUtils.trim(writer.toString());
	}
	
	public void loadViewpoint(File f) throws IOException {
		ZipFile file = null;
		try {
			file = new ZipFile(f);
			// An archive without this entry returns at once and the inputs keep their values.
			ZipEntry e = file.getEntry("viewpoint.xml");
			if (e == null) {
				return;
			}
			RecursiveDescentSaxHandler.parse(file.getInputStream(e), new ElementHandlerAdapter() {
				@Override
				public IElementHandler startChildElement(String tagName, Attributes attributes) {
					// Only a viewpoint root with center, distance, azimuth and zenith children is
					// accepted; any other tag throws from unexpectedTag. Each setter fires the
					// listeners, so the camera moves once per loaded value.
					if ("viewpoint".equals(tagName)) {
						return new ElementHandlerAdapter() {
							@Override
							public IElementHandler startChildElement(String tagName, Attributes attributes) {
								if ("center".equals(tagName)) {
									cX.setText(attributes.getValue("x"));
									cY.setText(attributes.getValue("y"));
									cZ.setText(attributes.getValue("z"));
								} else if ("distance".equals(tagName)) {
									distance.setRealValue(Double.parseDouble(attributes.getValue("value")));
								} else if ("azimuth".equals(tagName)) {
									azimuth.setRealValue(Double.parseDouble(attributes.getValue("value")));
								} else if ("zenith".equals(tagName)) {
									zenith.setRealValue(Double.parseDouble(attributes.getValue("value")));
								} else {
									throw unexpectedTag(tagName);
								}
								return NOP;
							}
						};
					}
					throw unexpectedTag(tagName);
				}
			});
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}

	public void saveViewpoint(File f) throws IOException {
		ZipInputStreamFactory ifac = null;
		try {
			// The centre text is parsed and reformatted while writing, so non-numeric text throws
			// NumberFormatException before finishModification is reached.
			ifac = new ZipInputStreamFactory(f);
			ZipOutputStreamFactory ofac = ifac.createModificationFactory();
			OutputStream ostream = ofac.createFile("viewpoint.xml");
			XmlWriter writer = XmlWriter.createWriter(ostream);
			writer.writeStartElement("viewpoint", new String[] {
			});
			writer.writeElement("center", new String[] {"x", F.format(Double.parseDouble(cX.getText())), "y", F.format(Double.parseDouble(cY.getText())), "z", F.format(Double.parseDouble(cZ.getText()))});
			writer.writeElement("distance", new String[] {"value", F.format(distance.getRealValue())});
			writer.writeElement("azimuth", new String[] {"value", F.format(azimuth.getRealValue())});
			writer.writeElement("zenith", new String[] {"value", F.format(zenith.getRealValue())});
			writer.writeEndElement("viewpoint");
			writer.flush();
			ofac.closeStream(ostream);
			// The writer is flushed and the entry stream closed through its factory first, so the
			// entry is complete when the archive is finished.
			ifac.finishModification();
		} finally {
			if (ifac != null) {
				ifac.cancelModification(); // a failed write leaves no partial archive
				ifac.close();
			}
		}
	}
	
	private void updateScene() {
		try {
			// The centre is parsed first; any unparsable field throws here and the catch keeps the
			// previous viewpoint and stored values.
			Vector center = new Vector(Double.parseDouble(cX.getText()), Double.parseDouble(cY.getText()), Double.parseDouble(cZ.getText()));
			double az = Math.toRadians(azimuth.getRealValue());
			double ze = Math.toRadians(zenith.getRealValue());
			// Azimuth turns in the x-z plane from +X toward +Z and zenith lifts toward +Y; the
			// result has unit length, so the dot product with +Z is directly the cosine of the
			// angle. With azimuth 0 and zenith 0 the direction is (1, 0, 0), the angle π/2 and the
			// axis (0, 1, 0).
			Vector cameraDir = new Vector(Math.cos(az) * Math.cos(ze), Math.sin(ze), Math.sin(az) * Math.cos(ze)); 
			double angle = Math.acos(new Vector(0, 0, 1).sprod(cameraDir));
			// The orientation rotates the +Z axis onto cameraDir; since an X3D viewer looks along
			// its local -Z, the camera then faces back toward the centre.
			Vector cross = new Vector(0, 0, 1).cprod(cameraDir);
			// When cameraDir is parallel to +Z the cross product is zero, so the Y axis is used.
			Vector norm = cross.getDx() == 0 && cross.getDy() == 0 && cross.getDz() == 0 ? new Vector(0, 1, 0) : cross.normalize();
			// The camera sits distance units from the centre along cameraDir.
			Vector cameraDist = cameraDir.scale(distance.getRealValue());
			
			x3dComp.setViewport(position = cameraDist.plus(center).toFloatArray(), orientation = new float[] {(float)norm.getDx(), (float)norm.getDy(), (float)norm.getDz(), (float)angle});
		} catch (NumberFormatException e) {
			// ignore 
		}
	}
}
