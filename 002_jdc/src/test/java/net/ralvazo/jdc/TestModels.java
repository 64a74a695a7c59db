package net.ralvazo.jdc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.ralvazo.jdc.versioning.HgConsole;

import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * The settings that the tests run on, made once per JVM (the tree and the databases keep their
 * state in statics): an application folder whose submodels root holds two models and whose
 * examples root holds a problem that uses one of them, and the registry stand-in's file naming
 * both roots.
 */
public class TestModels {
	private static File dir;

	public static synchronized File get() throws IOException {
		if (dir == null) {
			dir = Files.createTempDirectory("jdcTest").toFile();
			File registry = new File(dir, "registry.reg");
			write(registry, "[HKEY_CURRENT_USER\\Software\\DYN\\dynshell\\Runtime]\nPath=" + getAppDir()
					+ "\n[HKEY_CURRENT_USER\\Software\\DYN\\dynshell\\settings\\dirs]\nData=" + getProblemRoot()
					+ "\nModelCount=1\n");
			System.setProperty("windowsUtils.registry", registry.getPath());
			// the Documentation Manager's single-instance lock and backups live there
			System.setProperty("java.io.tmpdir", new File(dir, "tmp").getPath());
			// the keywords of the ::: documentation lines
			write(new File(getAppDir(), "template/dyn2tex.ini"), new String(Files.readAllBytes(new File(
					"../stubs/dynshell/template/dyn2tex.ini").toPath()), StandardCharsets.UTF_8));
			// each root's index, as the shipped roots have: a root without one starts disabled
			write(new File(getModelRoot(), "index.xml"), "<rootFolder name=\"submodels\"/>");
			write(new File(getProblemRoot(), "index.xml"), "<rootFolder name=\"examples\"/>");
			write(new File(getModelRoot(), "motor.mod"), "*: Motor\r\n::: A motor.\r\n*SYSTEM;\r\n"
					+ "A, :: shaft\r\nB / :: frame\r\nK = 2, :: torque constant\r\nJ; :: inertia\r\n");
			write(new File(getModelRoot(), "valve.mod"), "*: Valve\r\n*SYSTEM;\r\nIN, OUT;\r\n");
			write(new File(getProblemRoot(), "pump.prb"), "*: Pump\r\n::: A pump driven by a motor.\r\n*SYSTEM;\r\n"
					+ "U = 24; :: supply voltage\r\nM1 > motor 1, 0 / 3, 0.5; :: the drive\r\nR 1-0, U\r\n*TR;\r\n");
		}
		return dir;
	}

	private static JdcManagerFrame frame;

	/**
	 * The one Documentation Manager of the test JVM, started over these settings as
	 * JdcManagerFrame.main does: it holds a single-instance lock, and closing it ends the JVM.
	 */
	public static synchronized JdcManagerFrame getFrame() throws Exception {
		if (frame == null) {
			new OptionsCache(new File(get(), ".options.xml").getPath(), false);
			MySwingUtils.initLookAndFeel();
			SwingUtilities.invokeAndWait(() -> {
				try {
					frame = new JdcManagerFrame();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				frame.setVisible(true);
			});
		}
		return frame;
	}

	public static File getAppDir() {
		return new File(dir, "app");
	}

	public static File getProblemRoot() {
		return new File(getAppDir(), "examples");
	}

	public static File getModelRoot() {
		return new File(getAppDir(), "submodels");
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The components of a type below a container, at any depth. */
	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * Answers the next dialogs in turn (the version control's console aside): types each text into
	 * the first field, or none for null, and presses OK or Yes.
	 */
	public static void answer(String... texts) {
		new Thread(() -> {
			try {
				for (String text : texts) {
					JDialog dialog = null;
					while (dialog == null) {
						Thread.sleep(50);
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && !(w instanceof HgConsole) && w.isShowing())
								dialog = (JDialog) w;
					}
					JDialog shown = dialog;
					// a JOptionPane clears its answer when its shown event arrives: click after that
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> {
						if (text != null)
							find(shown, JTextField.class).get(0).setText(text);
						for (AbstractButton b : find(shown, AbstractButton.class))
							if ("OK".equals(b.getText()) || "Yes".equals(b.getText()))
								b.doClick();
					});
					while (shown.isShowing())
						Thread.sleep(50);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
}
