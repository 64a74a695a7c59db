/*
 * Wraps an X3D browser component (open button, navigation bar and location bar hidden,
 * antialiasing on) so a scene file can be loaded, moved and captured as a still preview.
 * updateScene stores the loaded scene in a field, and the scene view from getScene, setViewport
 * and the rule updates during preview all read that field, so a scene must be loaded before they
 * are used. createPreview loads the file and shows the component in a modal undecorated dialog.
 * Once the browser reports initialization, a chain of delayed runnables moves every rule through
 * six positions, screen-captures each one and stacks them into one image. Disposing the dialog
 * releases the blocked caller, which then resizes the result.
 */
package net.ralvazo.jdc.g3d;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;

import org.jallerex.plot.Plot;
import org.jallerex.plot.Plots;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.swing.MySwingUtils;
import org.web3d.browser.BrowserComponent;
import org.web3d.x3d.sai.BrowserEvent;
import org.web3d.x3d.sai.BrowserFactory;
import org.web3d.x3d.sai.BrowserListener;
import org.web3d.x3d.sai.ExternalBrowser;
import org.web3d.x3d.sai.SFRotation;
import org.web3d.x3d.sai.SFVec3f;
import org.web3d.x3d.sai.X3DComponent;
import org.web3d.x3d.sai.X3DNode;
import org.web3d.x3d.sai.X3DScene;

public class X3DComponentDelegate implements IX3DComponent {
	/**
	 * Created once in the constructor and reused for every scene load and preview.
	 */
	private X3DComponent x3dComp;
	/**
	 * Null until updateScene runs.
	 */
	private X3DScene scene;

	public X3DComponentDelegate() {
		final HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("Xj3D_OpenButtonShown", Boolean.FALSE);
		params.put("Xj3D_Antialiased", Boolean.TRUE);
		params.put("Xj3D_NavbarShown", Boolean.FALSE);
		params.put("Xj3D_LocationShown", Boolean.FALSE);

		x3dComp = BrowserFactory.createX3DComponent(params);
	}

	public void updateScene(File f) {
		final ExternalBrowser browser = x3dComp.getBrowser();
		scene = browser.createX3DFromURL(new String[] { "file://"
				+ f.getAbsolutePath().replace("\\", "/") }); // TODO fix it for whole URL compatibility

		browser.replaceWorld(scene);
	}

	/**
	 * Each call returns a fresh view that reads the scene field when its setters run, so it
	 * follows later updateScene calls. Unknown node names are silently ignored.
	 */
	public IX3DScene getScene() {
		return new IX3DScene() {
			public void setRotationValues(String nodeName, float[] values) {
				X3DNode node = scene.getNamedNode(nodeName);
				if (node != null)
					((SFRotation) node.getField("rotation")).setValue(values);
			}

			public void setTranslationValues(String nodeName, float[] values) {
				X3DNode node = scene.getNamedNode(nodeName);
				if (node != null)
					((SFVec3f) node.getField("translation")).setValue(values);
			}
		};
	}

	public Component getComponent() {
		return (Component) x3dComp;
	}

	public void shutdown() {
		((BrowserComponent) x3dComp).stop();
	}

	/**
	 * Only root nodes named "Viewpoint" are changed; each matching root viewpoint gets the same
	 * position and orientation.
	 */
	public void setViewport(float[] position, float[] orientation) {
		X3DNode[] nodes = scene.getRootNodes();
		for (X3DNode n : nodes) {
			if ("Viewpoint".equals(n.getNodeName())) {
				((SFVec3f) n.getField("position")).setValue(position);
				((SFRotation) n.getField("orientation")).setValue(orientation);
			}
		}
	}

	/**
	 * The returned image may be null when no phase was captured, e.g. after a Robot failure on the
	 * first phase.
	 */
	public BufferedImage createPreview(int width, int height, File file, final ArrayList<Rule> rules, final Plots plots) {
		final int steps = 5;
		final JComponent ccomp = (JComponent) x3dComp;

		updateScene(file);

		// A modal dialog with no owner, so setVisible further down blocks this thread until the
		// capture chain disposes it.
		final JDialog dialog = new JDialog((Dialog) null, true);
		dialog.setAlwaysOnTop(true);

		dialog.setUndecorated(true);
		dialog.getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);

		final Container pane = dialog.getContentPane();
		// With no layout manager the component keeps exactly the size given to it below.
		pane.setLayout(null);

		// Doubles the capture size at most twice while both doubled sides stay under 1024x768:
		// 200x150 becomes 800x600 with alpha 4, while 600x400 stays as is with alpha 1.
		int alpha = 1;
		while (width * 2 < 1024 && height * 2 < 768 && alpha < 4) {
			width *= 2;
			height *= 2;
			alpha *= 2;
		}

		final int captureWidth = width;
		final int captureHeight = height;
		final int alphaScale = alpha;

		// The dialog is two pixels larger than the component on each axis.
		dialog.setSize(width + 2, height + 2);
		ccomp.setSize(width, height);
		pane.add(ccomp, BorderLayout.CENTER);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// One-element array so the anonymous listener and runnable can store the result for this
		// method to return.
		final BufferedImage[] image = new BufferedImage[1];

		final Plot plot = plots.get(0); // TODO this should be fixed for plots
										// count independent processing
		final DoubleRange range;
		// TODO unhardcode constant below
		if (plot.getVector(0).getRange().getWidth() > 2)
			range = new DoubleRange(0, 2);
		else
			range = plot.getVector(0).getRange();
		final BrowserListener listener = new BrowserListener() {
			public void browserChanged(BrowserEvent evt) {
				System.out.println("browser event: " + evt.getID());

				// browser initialized
				if (evt.getID() == BrowserEvent.INITIALIZED) {
					// Phase counter shared by the rescheduled runnable; it runs from 0 to steps
					// inclusive.
					final int[] x = new int[1];
					final int blendPhases = steps + 1;

					// Holder that lets the runnable reschedule itself.
					final Runnable[] r = new Runnable[] { null };

					r[0] = new Runnable() {
						public void run() {
							try {
								for (Rule rule : rules) {
									// Each rule is driven with the fraction x/steps, i.e. 0, 0.2,
									// … 1.0, passed through range.absolutize.
									rule.updateNode(rule.getX3dNode(), getScene(), plot, range.absolutize(x[0] / (double) steps));
								}

								// Captures the screen area under the content pane, so the dialog
								// must be visible and on top when this runs.
								BufferedImage phaseImage = new Robot().createScreenCapture(new Rectangle(pane
										.getLocationOnScreen().x, pane.getLocationOnScreen().y, captureWidth, captureHeight));

								// The top-left pixel is taken as the background colour and passed
								// to argbCopy together with a fully transparent version of itself.
								final Color bg = new Color(phaseImage.getRGB(0, 0));

								phaseImage = BitmapUtils.argbCopy(phaseImage, bg, new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0));

								// Every phase except the last is blended with factor
								// 0.8·(x+0.5)/6: 0.067 for phase 0 up to 0.6 for phase 4; the
								// final phase keeps full strength.
								if (x[0] != steps) {
									BitmapUtils.blend(phaseImage, (0.8f * (x[0] + 0.5f)) / blendPhases, bg);
								}

								// The first phase becomes the base image; later phases are drawn
								// onto it at 0,0.
								if (image[0] == null)
									image[0] = phaseImage;
								else
									BitmapUtils.appendImage(image[0], phaseImage, 0, 0);

								// Six captures in all, 300 ms apart; disposing after the last one
								// unblocks setVisible.
								if (++x[0] < blendPhases) {
									MySwingUtils.invokeWithDelay(300, r[0]);
								} else {
									dialog.dispose();
								}
							} catch (AWTException e) {
								// Disposing here stops the chain so the caller is not left
								// blocked; the image may then be partial or null.
								e.printStackTrace();
								dialog.dispose();
								// TODO: handle exception
							}
						}
					};

					// The first capture is delayed one second after initialization.
					MySwingUtils.invokeWithDelay(1000, r[0]);
				}
			}
		};
		x3dComp.getBrowser().addBrowserListener(listener);

		// Blocks until the dialog is disposed.
		dialog.setVisible(true);
		// Removed so later scene loads in this component do not restart the capture chain.
		x3dComp.getBrowser().removeBrowserListener(listener);

		// Resized using the same factor by which the capture size was enlarged.
		if (image[0] != null)
			image[0] = BitmapUtils.fastResize(image[0], alphaScale);

		return image[0];
	}
}
