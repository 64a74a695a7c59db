/*
 * Builds socket addresses from "host:port" strings or from URLs, and downloads a URL's content
 * into a file through IOUtils.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

public class InetUtils {

	public static InetSocketAddress inetSocketAddressByString(String hostAndPort, int defaultPort) {
		// Splits at the first colon, so "host:8080" gives host "host" and port 8080, while "host"
		// alone gets defaultPort.
		int x = hostAndPort.indexOf(':');
		if (x == -1)
			return new InetSocketAddress(hostAndPort, defaultPort);
		return new InetSocketAddress(hostAndPort.substring(0, x), Integer.parseInt(hostAndPort.substring(x+1)));
	}

	public static void download(URL url, File file) throws IOException {
		IOUtils.saveBinaryFile(file, url.openStream());
	}

	public static InetSocketAddress inetSocketAddress(URL url) {
		// URL.getPort returns -1 when no port is written, and then the protocol's default is used,
		// such as 80 for http.
		return new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
	}
}
