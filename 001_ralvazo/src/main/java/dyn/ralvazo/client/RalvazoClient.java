/*
 * Fetches the page at a fixed local server URL and copies the response body to standard output, so
 * a running server can be checked from the command line.
 */
package dyn.ralvazo.client;

import java.io.IOException;
import java.net.URL;

import org.jallerex.utils.io.IOUtils;

public class RalvazoClient
    {
    public static void main(String[] args) throws IOException
        {
        URL url = new URL("http://localhost:8080/ralvazo/dyn");
        IOUtils.copyStream(System.out, url.openStream());
        }
    }
