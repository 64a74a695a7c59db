/*
 * Builds one animation document, a box "b" with a rule that sets the solver's A to 5 and a rule
 * that copies its X at the current time into b's x, and runs it against the model X = A + time. It
 * is run three ways: through the Animation Tool with a local stub solver named in the settings,
 * through an applet in a stub viewer that talks to a stub server's service, and straight through a
 * Communicator that must get back an error. simulated polls the panel's view until b's x passes
 * 5.1 and then stops the panel. After each test the stub server, if any, is stopped and the
 * settings are restored.
 */
package net.ralvazo.jdc.ve;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.ralvazo.jdc.JdcInterfaceTest;
import net.ralvazo.jdc.TestModels;
import net.ralvazo.jdc.animTool.AnimToolFrame;
import net.ralvazo.jdc.ve.ralvazo.Communicator;
import net.ralvazo.jdc.ve.ralvazo.CommunicatorException;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.xml.XmlBuffer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.applet.AppletViewer;
import stubs.ralvazo.RalvazoServer;

/**
 * Realtime simulation from the Animation Tool and in the applet on the remote service:
 * the drawing's rules set the solver's A and show its X as box b's x.
 */
@SuppressWarnings("removal")
public class RealtimeSimulationTest {
	/**
	 * With A overridden to 5, X is 5 + time and passes 5.1 after 0.1 s; with A still 2 it would
	 * need time past 3.1 s.
	 */
	private static final String MODEL = "*: Shift\n*SYSTEM;\nA = 2;\nX = A + time;\n*TR;\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null in the Animation Tool test, which starts no server; the stop after each test
	 * checks for that.
	 */
	private RalvazoServer server;

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.stop();
		// useSolver changes the settings in one test, so they are restored after every test.
		new JdcInterfaceTest().restoreSettings();
	}

	private static String animation() throws IOException {
		Section section = Section.createNewSection();
		Document document = Document.createNew(section);
		Drawing drawing = Drawing.createNew();
		// The cast picks the String overload of createNew.
		DrawingBox box = DrawingBox.createNew((String) null);
		box.setUserID("b");
		drawing.addChild(box);
		section.addChild(drawing);
		drawing.getAnimation().getRules().add(new Animation.AnimationRule("ralvazo.A = 5"));
		drawing.getAnimation().getRules().add(new Animation.AnimationRule("b.x = ralvazo.X[time]"));
		XmlBuffer writer = new XmlBuffer();
		document.save(new WriteXmlContext(writer));
		return writer.toString();
	}

	/**
	 * Waits for the panel to show the drawing with b past x = 5: A set to 5, and the time run on.
	 */
	private static void simulated(VEPanel panel) throws Exception {
		try {
			while (true) {
				Thread.sleep(100);
				// Until the drawing is loaded the first component may not be a RichView, and the
				// loop keeps waiting.
				Component view = panel.getComponent(0);
				if (view instanceof RichView) {
					Drawing drawing = (Drawing) ((RichView) view).getDocument().getRootSection().getFirstGrandchildOfType(Drawing.class);
					// The box's x comes back as a Number, so any numeric type is read as a double.
					if (((Number) ((DrawingBox) drawing.getContentElementById("b")).getValue("x")).doubleValue() > 5.1)
						return;
				}
			}
		} finally {
			// Stops the panel even when the test timeout interrupts the sleep.
			panel.stop();
		}
	}

	private void startServer() throws Exception {
		// The server works in its own folder and runs the stub SolverFree.
		server = new RalvazoServer(tmp.newFolder("server"), JdcInterfaceTest.stubSolver("SolverFree").getPath());
	}

	@Test(timeout = 60000)
	public void animationToolRunsTheSolverThatTheSettingsName() throws Exception {
		JdcInterfaceTest.useSolver(tmp, "SolverFree", "Type=2\n");
		File input = new File(tmp.getRoot(), "shift.prb");
		TestModels.write(input, MODEL);
		TestModels.write(new File(tmp.getRoot(), "shift.anim"), animation());
		// The realtime simulation is started on the event thread; its window is then found by its
		// title.
		SwingUtilities.invokeAndWait(() -> new AnimToolFrame(input, false).runRealtimeSimulation());

		VEPanel panel = null;
		for (Frame frame : Frame.getFrames())
			if ("Realtime Simulation".equals(frame.getTitle()))
				panel = (VEPanel) ((JFrame) frame).getContentPane().getComponent(0);
		simulated(panel);
		SwingUtilities.getWindowAncestor(panel).dispose();
	}

	@Test(timeout = 60000)
	public void appletRunsOnTheRemoteService() throws Exception {
		TestModels.write(new File(tmp.getRoot(), "shift.prb"), MODEL);
		TestModels.write(new File(tmp.getRoot(), "shift.anim"), animation());
		startServer();
		// the applet's host names the service port
		server.startService(3000);
		// The viewer gets the applet class, the temporary folder as its code base and the two file
		// names as parameters.
		AppletViewer.main(new String[] { VEApplet.class.getName(), tmp.getRoot().toURI().toURL().toString(), "prbFile=shift.prb",
				"animFile=shift.anim" });
		JFrame host = null;
		for (Frame frame : Frame.getFrames())
			if (VEApplet.class.getName().equals(frame.getTitle()))
				host = (JFrame) frame;
		VEApplet applet = (VEApplet) host.getContentPane().getComponent(0);
		simulated((VEPanel) applet.getContentPane().getComponent(0));
		host.dispose();
	}

	@Test(timeout = 60000)
	public void errorsInTheModelComeBackFromTheService() throws Exception {
		int port;
		// Binding port 0 takes a free port; the socket is closed at once so the service can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		startServer();
		server.startService(port);
		Communicator com = new Communicator();
		try {
			// The third line of the model ends in an incomplete expression, so connect throws
			// ErrorsInInput instead of reaching fail.
			com.connect("localhost", port, "*: Bad\n*SYSTEM;\nX = 2 *;\n");
			fail("errors in input");
		} catch (CommunicatorException.ErrorsInInput e) {
			// The error text is read from the communicator's output after the exception.
			assertTrue(com.getOutputFile(), com.getOutputFile().startsWith("Error in line 3: X = 2 *"));
		}
	}
}
