/*
 * Shows errors as timed balloon popups in a frame's layered pane, each holding a rich-text label.
 * An exception is unwrapped, dropped if it is an interruption, printed, and then shown with its
 * class name, its message and a Details link that hides the balloon and opens a fuller report.
 * installExceptionHandler sends uncaught exceptions down this path. The showBaloonError variants
 * allow one balloon per frame at a time, tracked in the shared baloonsVisible set, which is
 * cleared when the balloon is hidden.
 */
package org.jallerex.richDoc.swing;

import java.awt.Frame;
import java.awt.Window;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.swing.Baloon;
import org.jallerex.utils.swing.BaloonManager;
import org.jallerex.utils.swing.MySwingUtils;

public class RichBaloon {
	public static class Link {
		public String title;
		public Runnable action;
		public Link(String title, Runnable action) {
			this.action = action;
			this.title = title;
		}
	}
	
	public static void reportException(JComponent parent, Throwable throwable) {
		reportException(MySwingUtils.getLayeredPane(parent), throwable);
	}
	public static void reportException(JFrame frame, final Throwable throwable) {
		reportException(frame.getLayeredPane(), throwable);
	}
	private static void reportException(final JLayeredPane pane, final Throwable throwable) {
		// The unwrapped exception supplies the name and message shown, while the Details link
		// passes on the original throwable.
		final Throwable exception = Exceptions.unwrap(throwable);
		if (exception instanceof InterruptException)
			return;
		exception.printStackTrace();
		final RichViewLabel label = new RichViewLabel();
		final Baloon baloon = new Baloon(label, ErrorLabel.getErrorIcon(), "Unhandled exception occurred");
		label.setPreferredWidth(300);
		label.setContent(Paragraph.createNormalParagraph(ClassUtils.getShortClassName(exception.getClass())),
				exception.getMessage() != null ? Paragraph.createNormalParagraph(exception.getMessage()) : null,
				Paragraph.createLink("Details", new Runnable() {
					public void run() {
						baloon.setVisible(false);
						ProgressDialog.reportException(pane, throwable);
					}}));
		BaloonManager.getInstance().addBaloon(pane, baloon, 30 * 1000);
	}
	public static void installExceptionHandler(final JFrame frame) {
		// Replaces the JVM-wide default handler, so it covers every thread that has no handler of
		// its own.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				// After a short pause, the balloon goes to the first active JFrame among all
				// frames. If no frame is active, it goes to the frame given at installation.
				Concurrents.sleep(100);
				Frame[] frames = Frame.getFrames();
				for (Window w: frames) {
					if (w instanceof JFrame && w.isActive()) {
						reportException(((JFrame) w).getLayeredPane(), e);
						return;
					}
				}
				reportException(frame.getLayeredPane(), e);
			}});
	}

	/**
	 * Frames currently showing a balloon from showBaloonError. A frame is added before its balloon
	 * appears and removed when setVisible(false) is called on that balloon.
	 */
	public static HashSet<JFrame> baloonsVisible = new HashSet<JFrame>();
	public static void showBaloonError(final JFrame frame, String title, final Link link, IContentElement... elements) {
		// A second call while this frame's balloon is still up is dropped silently.
		if (baloonsVisible.contains(frame))
			return;
		baloonsVisible.add(frame);
		final RichViewEditor label = new RichViewLabel();
		label.setPreferredWidth(300);
		// Overriding setVisible is what frees the frame for its next balloon, whoever hides it.
		final Baloon baloon = new Baloon(label, title) { 
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				if (!aFlag)
					baloonsVisible.remove(frame);
			}
		};
		// The link paragraph is appended after the given elements, and it hides the balloon before
		// running the action.
		if (link != null)
			elements = ArrayUtils.addValue(elements, Paragraph.createLink(link.title, 
					new Runnable() {
						public void run() {
							baloon.setVisible(false);
							link.action.run();
						}}));
		label.setContent(elements);
		BaloonManager.getInstance().addBaloon(frame.getLayeredPane(), baloon, 30 * 1000);
	}
	public static void showBaloonError(final JFrame frame, String title, String text) {
		// In this variant, a busy frame or a null frame makes the title and text go to standard
		// error instead.
		if (baloonsVisible.contains(frame) || frame == null) {
			System.err.println(title);
			System.err.println(text);
			return;
		}
		baloonsVisible.add(frame);
		final RichViewEditor label = new RichViewLabel();
		label.setPreferredWidth(300);
		final Baloon baloon = new Baloon(label, title) { 
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				if (!aFlag)
					baloonsVisible.remove(frame);
			}
		};
		label.setContent(Paragraph.createNormalParagraph(text));
		BaloonManager.getInstance().addBaloon(frame.getLayeredPane(), baloon, 30 * 1000);
	}}
