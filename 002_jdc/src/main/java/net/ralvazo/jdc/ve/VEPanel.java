/*
 * Shows progress messages until a solver session connects, then swaps them for an animated drawing
 * whose rules exchange values with the solver. Call setSessionData, and setScale if needed, before
 * start. start connects on one thread through the SessionData strategy and, on success, runs
 * animationLoop on a second thread. The stopped and animationLoopRunning flags coordinate that
 * loop with stop(), which waits for the loop to end before closing the Communicator.
 */
package net.ralvazo.jdc.ve;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import net.ralvazo.jdc.ve.ralvazo.Communicator;
import net.ralvazo.jdc.ve.ralvazo.CommunicatorException;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.text.Format;

public class VEPanel extends BLPanel
{
	private RichViewRendererBase messages;
	private SessionData sessionData;
	private String animData;

	private Communicator com;
	/**
	 * Volatile because stop() sets it on one thread while the initializing and animation threads
	 * read it.
	 */
	private volatile boolean stopped;
	private Document document;
	private RichView view;

	public VEPanel()
	{
		add(new JScrollPane(messages = new RichViewRendererBase()));
	}

	/**
	 * Strategy for connecting the Communicator: either to a remote server with the problem text,
	 * or to a local port with an output file.
	 */
	public static abstract class SessionData
	{
		public abstract void connectCommunicator(Communicator com) throws CommunicatorException, IOException;
	}

	public static class SessionDataServer extends SessionData
	{
		private InetSocketAddress serverAddress;
		private String prbData;

		public SessionDataServer(InetSocketAddress serverAddress, String prbData)
		{
			this.prbData = prbData;
			this.serverAddress = serverAddress;
		}

		public void connectCommunicator(Communicator com) throws CommunicatorException
		{
			com.connect(serverAddress.getHostName(), serverAddress.getPort(), prbData);
		}
	}

	public static class SessionDataLocal extends SessionData
	{
		private int port;
		private File outputFile;

		public SessionDataLocal(int port, File outputFile)
		{
			this.port = port;
			this.outputFile = outputFile;
		}

		@Override
		public void connectCommunicator(Communicator com) throws IOException
		{
			com.connect(port, outputFile);
		}
	}

	public void setSessionData(SessionData sessionData, String animData)
	{
		this.sessionData = sessionData;
		this.animData = animData;
	}

	public void start()
	{
		stopped = false;
		// Connecting runs on its own thread so the caller is not blocked. The animation thread
		// starts only when launchSolver returns true, and any failure while connecting is shown in
		// the message pane.
		new Thread("Initializing...")
		{
			public void run()
			{
				try
				{
					if(launchSolver())
					{
						new Thread("Animation loop")
						{
							public void run()
							{
								try
								{
									animationLoop();
								}
								catch(IOException e)
								{
									// IO failures in the loop are only printed, not shown in the
									// panel.
									e.printStackTrace();
								}
							}
						}.start();
					}
				}
				catch(Throwable e)
				{
					reportException(e);
				}
			}
		}.start();
	}

	protected void message(String text)
	{
		messages.getRootSection().addChild(Paragraph.createNormalParagraph(text));
	}

	private void animationLoop() throws IOException
	{
		try
		{
			// Once connected, the message pane is replaced by the document view.
			remove(MySwingUtils.getAncestorOfClass(messages, JScrollPane.class));
			add(view);
			revalidate();
			repaint();
			animationLoopRunning = true;
			float delay = 50;
			long start = System.currentTimeMillis();
			int simTime = 0;
			Drawing d = document.getRootSection().getFirstGrandchildOfType(Drawing.class);
			IViewElement dView = view.locateView(d);
			// Matches "ralvazo.<name>[time]"; group 1 is the solver variable name.
			Pattern pat = Pattern.compile("ralvazo\\.([A-Za-z0-9.]*)\\[time\\]");
			while(!stopped)
			{
				Concurrents.sleep(Math.round(delay));
				long now = System.currentTimeMillis();
				long realTime = now - start;
				// Simulation time moves toward real time by at most 500 ms per tick. E.g. real
				// 1300 and sim 500 give lag 500 and sim 1000; the rest is caught up on later
				// ticks.
				int lag = Math.min(500, (int) (realTime - simTime));
				System.out.println("real: "+Format.formatMillis(realTime)+"s, sim: "+Format.formatMillis(simTime)+"s, lag = "+Format.formatMillis(lag)+"s");
				simTime += lag;
				// The solver step is given in seconds, hence the division by 1000.
				com.run(lag / 1000.);
				// update every time point

				for(Animation.AnimationRule r : d.getAnimation().getRules())
				{
					// Each rule has the form "left=right". If right contains ralvazo.<name>[time],
					// solver values are read into the drawing. Otherwise, a left side starting
					// with ralvazo. writes the evaluated right side back into the solver.
					String def = r.getDefinition();
					String left = StringUtils.getBefore(def, "=", "");
					String right = StringUtils.getAfter(def, "=", "");
					String output = right;
					Matcher m = pat.matcher(right);
					if(m.find())
					{
						// Matcher positions refer to right, while output shrinks or grows as
						// values replace matches. o holds that shift, e.g. "ralvazo.x[time]" (14
						// chars) replaced by "2.5" (3) gives o = -11.
						int o = 0;
						do
						{
							String dynVar = right.substring(m.start(1), m.end(1));
							String value = String.valueOf(com.getVariable(dynVar));
							// Parenthesized so "a-ralvazo.x[time]" becomes "a-(-1.0)", not
							// "a--1.0".
							if(value.startsWith("-"))
								value = "(" + value + ")";
							int s = m.start(0);
							int e = m.end(0);
							output = output.substring(0, s + o) + value + output.substring(e + o);
							o += value.length() - (e - s);
						}
						while(m.find());
						System.out.println(def + " -> " + left + '=' + output);
						new Animation.AnimationRule(left + "=" + output).apply(d, realTime);
					}
					else
					{
						if(left.startsWith("ralvazo."))
						{
							// Wraps right in a rule whose left side is null only so that
							// getExpression can evaluate it.
							double value = new Animation.AnimationRule("null=" + right).getExpression(d, realTime);
							com.setVariable(StringUtils.getAfter(left, "ralvazo."), value);
							System.out.println("set " + left + " = " + value);
						}
					}
				}
				view.invalidateElement(dView);
			}
		}
		finally
		{
			animationLoopRunning = false;
		}
	}

	/**
	 * Runs on the initializing thread. It builds a non-editable view with its own animation turned
	 * off, because the loop drives the drawing, and then connects.
	 */
	protected boolean launchSolver() throws IOException
	{
		view = new RichView();
		view.setEditable(false);

		document = Document.load(new DocumentBuildContext(new StringReader(animData)));
		view.setAnimationEnabled(false);
		// scale is null unless setScale was called before start.
		if(scale != null)
			view.setScale(scale);
		view.setDocument(document);

		com = new Communicator();

		message("Connecting to RALVAZO server...");
		try
		{
			sessionData.connectCommunicator(com);
		}
		catch(CommunicatorException.ErrorsInInput e)
		{
			JTextPane text = new JTextPane();
			text.setFont(new Font("Monospaced", Font.PLAIN, 14));
			// Shows the Communicator's output file text, scrolled to its end.
			text.setText(com.getOutputFile());
			text.setCaretPosition(text.getDocument().getLength());
			JScrollPane pane = new JScrollPane(text);
			pane.setPreferredSize(new Dimension(800, 600));
			MySwingUtils.showError(this, new BLPanel(5)
				.top(new JLabel("Failed to connect to RALVAZO server, please check RALVAZO output file for errors."))
				.center(pane)
			);
			message("Connection failed.");
			return false;
		}
		// stop() may have run during the blocking connect. In that case the new connection is
		// closed and the loop never starts.
		if(stopped)
		{
			com.close();
			return false;
		}
		message("Connection established");
		return true;
	}

	public void stop()
	{
		if(stopped)
			return;
		try
		{
			stopped = true;
			// Waits for the loop's finally block so the Communicator is not closed while a step
			// still uses it. If the loop never started, the flag is already false and there is no
			// wait.
			while(animationLoopRunning)
				Concurrents.sleep(50);
			if(com != null)
				com.close();
		}
		catch(CommunicatorException e)
		{
			e.printStackTrace();
		}
	}

	public void disposed()
	{
		stop();
		super.disposed();
	}

	public void reportException(Throwable e)
	{
		messages.getRootSection().addChild(Paragraph.createPreformated(StringUtils.getStackTrace(e)).setCustomStyleValue(new StyleValue("foreColor", Color.RED)));
	}

	/**
	 * Set only by the animation loop thread, and cleared in its finally block.
	 */
	private volatile boolean animationLoopRunning = false;
	private Float scale;
	public void setScale(float scale)
	{
		this.scale = scale;
	}
}
