/*
 * Abstracts the embedded 3D viewer: it loads scene files, exposes the live scene and its Swing
 * component, sets the view, and renders previews.
 */
package net.ralvazo.jdc.g3d;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import org.jallerex.plot.Plots;

// interface for X3D component.
public interface IX3DComponent {
	void updateScene(File f);

	IX3DScene getScene();
	
	Component getComponent();

	void shutdown();

	void setViewport(float[] position, float[] orientation);

	BufferedImage createPreview(int dpi, int width, File f,
			ArrayList<Rule> rules, Plots plots);
}
