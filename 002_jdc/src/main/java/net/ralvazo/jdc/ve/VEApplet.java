/*
 * Applet wrapper around a VEPanel. On start it downloads the problem and animation files named by
 * the prbFile and animFile parameters from the applet's own host. It connects to a server on that
 * host at port 3000, applies the optional scale parameter and starts the panel. stop stops the
 * panel.
 */
package net.ralvazo.jdc.ve;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.InetUtils;

public class VEApplet extends JApplet
{
	private static final boolean DEBUG = false;
	private VEPanel panel;
	public VEApplet()
	{
		getContentPane().add(panel = new VEPanel());
	}

	public void start()
	{
		super.start();

		try
		{
			String prbContent = loadFile(getParameter("prbFile"));
			String animContent = loadFile(getParameter("animFile"));
			panel.setSessionData(new VEPanel.SessionDataServer(InetUtils.inetSocketAddressByString(getCodeBase().getHost(), 3000), prbContent), animContent);
			String scale = getParameter("scale");
			if(scale!=null)
				panel.setScale(Float.parseFloat(scale));
			panel.start();
		}
		catch (IOException e)
		{
			panel.reportException(e);
		}
	}

	@Override
	public void stop()
	{
		super.stop();
		panel.stop();
	}

	@Override
	public URL getCodeBase()
	{
		return super.getCodeBase();
	}

	private String loadFile(String urlFragment) throws IOException, MalformedURLException
	{
		URL codebase = getCodeBase();
		InputStream stream = null;
		// A relative name is appended to the code base path, e.g. "/ve/" plus "a.prb" gives
		// "/ve/a.prb". A name starting with "/" is used as is, on the code base's protocol, host
		// and port.
		if(!urlFragment.startsWith("/"))
			urlFragment = codebase.getPath() + urlFragment;
		try
		{
			stream = new URL(codebase.getProtocol(), codebase.getHost(), codebase.getPort(), urlFragment).openStream();
			return IOUtils.loadTextFile(stream);
		}
		finally
		{
			if(stream!=null)
				stream.close();
		}
	}
}
