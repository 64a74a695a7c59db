/*
 * Supplies the 3D preview component, falling back to a stub that ignores scene and viewport calls
 * when the real delegate cannot be built.
 */
package net.ralvazo.jdc.g3d;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JLabel;

import net.ralvazo.jdc.JdcManagerFrame;

import org.jallerex.plot.Plots;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.lang.ResourceManager;

public class X3DCompFactory {
	/**
	 * Creates x3d component.
	 */
	public IX3DComponent createComponent() {
		// Catching Throwable also covers Errors such as NoClassDefFoundError or
		// UnsatisfiedLinkError raised while constructing the delegate.
		try {
			return new X3DComponentDelegate();
		} catch (Throwable e) {
			// return X3D component stub:
			e.printStackTrace();
			return new IX3DComponent() {
				@Override
				public void updateScene(File f) {
				}
				
				@Override
				public IX3DScene getScene() {
					return new IX3DScene() {
						@Override
						public void setRotationValues(String nodeName, float[] values) {
						}
						
						@Override
						public void setTranslationValues(String nodeName, float[] values) {
						}
					};
				}
				
				@Override
				public Component getComponent() {
					// A new label is created on each call.
					return new JLabel("3D Preview not available", JLabel.CENTER);
				}
				
				@Override
				public void shutdown() {
				}
				
				@Override
				public void setViewport(float[] position, float[] orientation) {
				}

				@Override
				public BufferedImage createPreview(int width, int height, File file, ArrayList<Rule> rules, Plots plots) {
					// The stub preview is always the anim3d32.png image, whatever width and height
					// were requested.
					return BitmapUtils.toBufferedImage(ResourceManager.getImage("anim3d32.png", JdcManagerFrame.class));
				}
			};
		}
	}
}
