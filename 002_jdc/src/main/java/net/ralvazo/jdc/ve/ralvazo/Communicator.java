package net.ralvazo.jdc.ve.ralvazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import net.ralvazo.jdc.ve.ralvazo.CommunicatorException.ErrorType;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.IOUtils;

/**
 * This class talks to RALVAZO, RALVAZO maintenance service, and SLAVISH. 
 */
public class Communicator {
    private int verbosity = 0;
    private String outputFile;
    private static final int TRIES = 4;
    
    /**
     * Prints only when the configured verbosity is at least the given level. Level 1 logs
     * connection steps, 2 echoes server lines and 3 dumps the output file.
     */
    private void v(String s, int verbosity)
    {
        if (this.verbosity >= verbosity) 
            System.out.println("[com]: " + s);
    }
    
    // private class containing socket, its input stream and OutputStreamWriter
    private class SocketInfo
    {
        /**
         * Filled by connect(String, int).
         */
        public Socket s;
        public BufferedReader in;
        public OutputStreamWriter out;
    }
    
    /**
     * Creates a connection to a server and OutputStreamWriter.
     *
     * @param addr Server IP (e.g. 127.0.0.1 for localhost)
     * @param port Server port
     * @return SocketInfo with connected socket and OutputStreamWriter
     */
    private SocketInfo connect(String addr, int port) throws CommunicatorException
    {
        try
        {
            v("connecting to " + addr + ":" + port + "...", 1);
            SocketInfo si = new SocketInfo();
            si.s = new Socket(InetAddress.getByName(addr), port);
            si.in = new BufferedReader(new InputStreamReader(si.s.getInputStream()));
            si.out = new OutputStreamWriter(si.s.getOutputStream());
            return si;
        }
        catch (Exception e)
        {
            // Any failure here, including an unknown host, becomes ErrorType.connect with only the
            // cause's message.
            throw new CommunicatorException(ErrorType.connect, e.getMessage());
        }
    }
    
    /**
     * Sends some data to the given writer.
     *
     * @param  w OutputStreamWriter
     * @param str string to send
     */
    private void send(Writer w, String str) throws CommunicatorException
    {
        try
        {
            w.write(str);
            // Flushes so the request reaches the server before the caller waits for a reply.
            w.flush();
        }
        catch (Exception e)
        {
            throw new CommunicatorException(ErrorType.send, e.getMessage());
        }
    }
    
    /**
     * Receives a single line.
     *
     * @param  r Reader
     * @return string which was read
     */
    private String receiveLine(BufferedReader r) throws CommunicatorException
    {
        try
        {
            // Returns the line without its terminator, or null at end of stream.
            return r.readLine();
        }
        catch (IOException e)
        {
            throw new CommunicatorException(ErrorType.send, e.getMessage());
        }
    }
    
    /**
     * Receives some data from the given reader.
     *
     * @param  r Reader
     * @param  size number of characters to read
     * @return string which was read
     */
    private String receive(Reader r, int size) throws CommunicatorException
    {
        try
        {
            // The buffer holds exactly size characters, decoded with the platform charset, so the
            // result is always that long.
            char array[] = new char[size];
            int offset = 0;
            do
            {
                // A read may return fewer characters than asked. The loop continues at offset with
                // the remainder; for example, 100 might arrive as 60 and then 40.
                int count = r.read(array, offset, size);
                // End of stream before size characters arrive is a failure, not a short result.
                if (count == -1) 
                    throw new CommunicatorException(ErrorType.send, "failed to read from socket");
                offset += count;
                size -= count;
            }
            while (size > 0);
            return new String(array);
        }
        catch (IOException e)
        {
            throw new CommunicatorException(ErrorType.send, e.getMessage());            
        } 
    }
    
    /**
     * This is a wrapper around connectToSolver method. Runs maintenance service and 
     * then SLAVISH.
     *
     * @param address URL of the maintenance service
     * @param port port of the maintenance service
     * @param file RALVAZO input file
     */
    public void connect(String address, int port, String file) throws CommunicatorException
    {
        // how this works? RALVAZO maintenance service is running on fixed port
        // we pass it some RALVAZO input file and it starts SLAVISH, allocates port for SLAVISH
        // and passes the port number back. so it is normal 2-phase connection
        
        SocketInfo s = connect(address, port);
        try
        {
        String line;
        // The service greeting is only logged.
        line = receiveLine(s.in);
        v(line, 2);
        // Zero means no "port" line was seen. This is checked after the reply loop.
        int comport = 0;
        // The whole request goes as one script ending in "commit". "put in:<n>:" announces the
        // file length in characters, and the body itself is sent only after the reply.
        send(s.out, "client VRML proxy-applet\n" 
                + "service solver\n"
                + "put in:" + Integer.toString(file.length()) + ":\n"
                + "allocate port!\n" 
                + "run solver in -o out -c -p _PORT0_\n" 
                + "get out:\n"
                + "commit\n");
        // Reads until "commit" or "abort <reason>". Only "port <n>" lines are parsed; if several
        // arrive, the last one wins.
        do
        {
            line = receiveLine(s.in);
            v(line, 2);
            if (line == null)
                throw new CommunicatorException(ErrorType.send, "failed to read from socket");
            if (line.startsWith("port "))
            {
            	try
            	{
            	    // Integer.decode also accepts hex ("0x", "#") and a leading-zero octal form.
            	    // Nothing may follow the number.
            	    comport = Integer.decode(line.substring(5));
            	}
            	catch (NumberFormatException e)
            	{
            		throw new CommunicatorException(ErrorType.malformedResponse, 
                            "port <xxx> number format error");
            	}
            }
        }
        while (!line.equals("commit") && !line.startsWith("abort "));
        if (line.startsWith("abort "))
            throw new CommunicatorException(ErrorType.malformedResponse, 
            		"server aborted with " + line.substring(6));
        if (comport == 0)
            throw new CommunicatorException(ErrorType.malformedResponse, 
                    "server did not allocate port");
        v("allocated port is " + comport, 1);
        // give file
        send(s.out, file);
        // connect to port for simulation
        if (connectToSolver(address, comport)) { service = s; return; }
        // solver failed, so get the output file
        v("connection to solver failed", 1);
        String output = null;
        int size = 0;
        // When the solver is not reachable, the service announces "file <name>:<size>" and then
        // "commit", after which size characters of content follow.
        do
        {
            line = receiveLine(s.in);
            v(line, 2);
            if (line == null)
                throw new CommunicatorException(ErrorType.send, "failed to read from socket");
            if (line.startsWith("file "))
            {
                output = line.substring(5);
                int colon = output.indexOf(':');
                if (colon == -1)
                    throw new CommunicatorException(ErrorType.malformedResponse, 
                            "file <name>:<size> expected");
        		try {
                    size = Integer.decode(output.substring(colon+1));
        		} catch (NumberFormatException e) {
                    throw new CommunicatorException(ErrorType.malformedResponse, 
                            "file <name>:<size> number format error");
        		}
                // For example, "file out:1234" gives the name "out" and the size 1234.
                output = output.substring(0, colon);
            }
        }
        while (!line.equals("commit") && !line.startsWith("abort "));
        if (line.startsWith("abort "))
            throw new CommunicatorException(ErrorType.malformedResponse, 
                    "server aborted with " + line.substring(6));
        if (output == null)
            throw new CommunicatorException(ErrorType.malformedResponse, 
                    "no output file available");
        v("downloading file " + output + " of size " + size, 1);
        // The content is read through the same reader as the header lines, so characters it has
        // already buffered are not lost.
        outputFile = receive(s.in, size);
        v("output file follows", 3);
        v(outputFile, 3);
        // puts an exception since model was simulated but with errors
        throw new CommunicatorException.ErrorsInInput();
        }
        finally
        {
            if (service != s) closeSocket(s);
        }
    }
    
    /**
     * This is a connect method when the simulation engine is already 
     * running. Goes directly to port on which it's listening and 
     * tries to download the results.
     *
     * @param port port number of simulation engine
     * @param outputFile output file
     */
    public void connect(int port, File outputFile) throws IOException
    {
        // The solver runs on the local host only. On failure, the output file is read from disk
        // and ErrorsInInput is thrown, as in the two-phase connect.
        if (connectToSolver("localhost", port)) return;
        // get file
        this.outputFile = IOUtils.loadTextFile(outputFile);
        v("output file follows", 3);
        v(this.outputFile, 3);
        throw new CommunicatorException.ErrorsInInput();
    }
    
    /**
     * Set by connectToSolver and used by getVariable, setVariable, run and close.
     */
    private SocketInfo channel;
    
    /**
     * Maintenance service connection kept open while the solver runs; released by close.
     */
    private SocketInfo service;
    
    /**
     * Connects to simulation engine
     *
     * @param address URL of the engine
     * @param port port of the engine
     */
    private boolean connectToSolver(String address, int port) throws CommunicatorException
    {
        // Up to TRIES attempts. A failed connect sleeps 300 ms, so at most 1.2 s is spent
        // sleeping. A reply other than "ok" is retried immediately.
        for (int i = 0; i < TRIES; i++)
        {
            try
            {
                channel = connect(address, port);
            }
            catch (Exception e)
            {
                Concurrents.sleep(300);
                continue;
            }
            String line = receiveLine(channel.in);
            if ("ok".equals(line))
            {
                v("connection with simulation engine established", 1);
                return true;
            }
            closeSocket(channel);
            channel = null;
        }
        return false;
    }
    
    /**
     * Gets current value of given variable
     *
     * @param name variable name
     * @return variable value
     */
    public double getVariable(String name) throws CommunicatorException
    {
        // One request line and one reply line: either "error" or a number parsed by
        // Double.valueOf.
        send(channel.out, "get " + name + "\n");
        String line = receiveLine(channel.in);
        if (line.equals("error"))
            throw new CommunicatorException(ErrorType.protocolError, 
                    "get " + name + " failed");
        try
        {
            return Double.valueOf(line);
        }
        catch (NumberFormatException e)
        {
            throw new CommunicatorException(ErrorType.malformedResponse, 
                    "get number format error");
        }
    }
    
    /**
     * Sets new value to the given variable.
     *
     * @param name variable name
     * @param value value to be set
     */
    public void setVariable(String name, double value) throws CommunicatorException
    {
        // Double.toString gives forms such as "1.5" or "1.0E-5". Any reply other than "error"
        // counts as success.
        send(channel.out, "set " + name + " " + Double.toString(value) + "\n");
        String line = receiveLine(channel.in);
        if (line.equals("error"))
            throw new CommunicatorException(ErrorType.protocolError, 
                    "set " + name + "=" + value + "failed");
    }
    
    /**
     * Sets verbosity
     *
     * @param verbosity verbosity level
     */
    public void setVerbosity(int verbosity)
    {
        this.verbosity = verbosity;
    }
    
    /**
     * Returns output file
     *
     * @return output file
     */
    public String getOutputFile()
    {
        return outputFile;
    }
    
    /**
     * Runs simulation up to given simulation time
     *
     * @param time simulation time
     */
    public void run(double time) throws CommunicatorException
    {
        // Blocks until the engine answers. Any reply other than "error" counts as success.
        send(channel.out, "run " + Double.toString(time) + "\n");
        String line = receiveLine(channel.in);
        if (line.equals("error"))
            throw new CommunicatorException(ErrorType.protocolError, 
                    "run " + time + " failed");
    }
    
    /**
     * Closes connection to simulation engine
     */    
    public void close() throws CommunicatorException
    {
        // TODO freeing of ports
        try
        {
            if (channel != null && channel.out != null) send(channel.out, "exit\n");
        }
        finally
        {
            if (channel != null) closeSocket(channel);
            channel = null;
            if (service != null) closeSocket(service);
            service = null;
        }
    }
    
    private void closeSocket(SocketInfo si)
    {
        try
        {
            if (si.s != null) si.s.close();
        }
        catch (IOException e)
        {
        }
    }
}
