/*
 * Runs a Swing client that uploads files to a remote solver over HTTP and streams the compressed
 * result back into an output file. The constructor parses command-line flags and loads a
 * registration certificate. If there is none, or -r is given, it opens a registration wizard
 * instead of the progress window. Otherwise a background thread posts an XML header and the
 * compressed input files, then reads a session id line. After that it reads XML chunk lines, each
 * followed by a counted block of bytes that is piped to a decompressing thread. The Stop button
 * posts the stored session id to a separate endpoint.
 */
package dyn.ralvazo.client.solver;

import dyn.ralvazo.client.reg.RegistrationWizard;
import dyn.ralvazo.data.RegistrationInfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.io.CountingInputStream;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.InetUtils;
import org.jallerex.utils.io.LimitedInputStream;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MyProgressBar;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.rpc.ResponseParser;
import org.jallerex.utils.xml.rpc.ServerErrorException;
import org.xml.sax.Attributes;

public class SolverClientFrame extends MyFrame {
  private static final boolean DEBUG = false;

  private ArrayList<File> files = new ArrayList<File>();
  /**
   * Default server address; the -a flag replaces it through the same call with the same port
   * argument.
   */
  private InetSocketAddress address = InetUtils.inetSocketAddressByString("solver.example:80", 80);
  private OutputStream upstream;
  /**
   * Line reads and binary chunk reads both go through this one buffered stream, so bytes buffered
   * after a line are not lost before the following chunk.
   */
  private BufferedInputStream downstream;
  private MyProgressBar progress;
  private MyLabel message;
  private String id;
  private String version = "1.0";
  protected File outputFile;
  protected boolean wizard;
  protected String proxy;
  private RegistrationInfo cert;
  /**
   * Set by the client thread's finally block, including on failure, and read by isFinished.
   */
  protected boolean finished;
  protected boolean hidden;

  /**
   * Assigned by the decompression thread and read by the parser thread for the progress message,
   * which checks for null until that thread has set it.
   */
  private CountingInputStream counting;


  public SolverClientFrame(String[] args) {
    new OptionsCache(".rsClient.xml");

    parseCommandLine(args);

    // In wizard mode postCheck has already opened the wizard, so neither the window nor the
    // session thread is created.
    if (!wizard)
      showFrame();

    ResponseParser.register("registrationInfo", new RegistrationInfo.Factory());
  }


  private void showFrame() {
    setTitle("Solving file");

    startThread();

    getContentPane().setLayout(new GridBagLayout());
    GBContext c = new GBContext(1);

    c.setInsets(new Insets(5, 5, 5, 5));
    c.setFillBoth();
    // Only the first file's name is shown; postCheck guarantees the list is non-empty, because its
    // error handler exits.
    getContentPane().add(new MyLabel("Solving: " + files.get(0).getName()), c.next());
    getContentPane().add(progress = new MyProgressBar(), c.next());
    getContentPane().add(message = new MyLabel(" "), c.next());
    getContentPane().add(new JButton(new AbstractAction("Stop") {
      public void actionPerformed(ActionEvent e) {
        stopSession();
      }
    }), c.fill(GridBagConstraints.NONE).next());

    progress.setMinimum(0);
    progress.setMaximum(100);
    // Fixes the preferred width at 360 pixels and keeps the bar's natural height.
    progress.setPreferredSize(new Dimension(360, progress.getPreferredSize().height));

    makeMainWindow();
    restoreOrPack();

    // With --hidden the frame is built but never shown, and the session still runs.
    if (!hidden)
      setVisible(true);
  }


  /**
   * Only when -p was given, installs a process-wide selector that routes every URI through that
   * HTTP proxy; connection failures reported to it are ignored.
   */
  private void maybeConfigureProxy() {
    if (proxy != null) {
      ProxySelector.setDefault(new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
          return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetUtils.inetSocketAddressByString(proxy, 80)));
        }


        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
      });
    }
  }


  /**
   * Posts the current session id and prints the server's boolean reply to standard output, which
   * setupConsole redirects to out.txt.
   */
  protected void stopSession() {
    try {
      URL url = new URL("http", address.getHostName(), address.getPort(), "/ralvazo/stopSolver");
      HttpURLConnection con = (HttpURLConnection)url.openConnection();
      con.setRequestMethod("POST");
      con.addRequestProperty("Content-Type", "text/xml");
      con.setDoOutput(true);

      writeln(con.getOutputStream(), new XmlBuffer().writeElement("stopSolver", "id", id).toString());

      boolean stop = ResponseParser.getBoolean(readLine(con.getInputStream()));
      System.out.println(stop);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  public void setMessage(String message) {
    this.message.setText(message);
  }


  /**
   * Runs the whole session off the event thread. Failures are unwrapped and reported by kind: an
   * unopenable file, a user-facing server error as a plain message, any other server error in a
   * scrollable read-only pane, and everything else through ProgressDialog.
   */
  private void startThread() {
    new LowPriorityThread("Client") {
      public void run() {
        try {
          runClient();
        } catch (Throwable e) {
          Throwable e1 = Exceptions.unwrap(e);

          if (e1 instanceof FileNotFoundException) {
            MySwingUtils.showError(SolverClientFrame.this, "Cannot open file\n" + e1.getMessage());
          } else if (e1 instanceof ServerErrorException && ((ServerErrorException)e1).isUser())
            MySwingUtils.showError(SolverClientFrame.this, e1.getMessage());
          else if (e1 instanceof ServerErrorException) {
            JTextPane w = new JTextPane();
            w.setEditable(false);
            w.setText(e1.getMessage());
            w.setOpaque(false);

            JScrollPane s = new JScrollPane(w);
            Dimension p = w.getPreferredSize();
            // The pane grows with the text but is capped; a 1000x200 message gives a 800x205
            // viewport.
            s.setPreferredSize(new Dimension(Math.min(p.width + 20, 800), Math.min(p.height + 5, 600)));

            MySwingUtils.showError(SolverClientFrame.this, s);
          } else
            ProgressDialog.reportException(SolverClientFrame.this, e1);
        } finally {
          finished = true;
          // A hidden frame is left undisposed.
          if (!hidden)
            dispose();
        }
      }
    }.start();
  }


  public boolean isFinished() {
    return finished;
  }


  private void parseCommandLine(String[] args) {
    new CmdLineProcessor(args) {
      @Override
      protected void processFlag() {
        if (equals("-r"))
          wizard = true;
        else if (equals("--hidden"))
          hidden = true;
        else if (equals("-a"))
          address = InetUtils.inetSocketAddressByString(next(), 80);
        else if (equals("-v"))
          version = next();
        else if (equals("-o"))
          outputFile = new File(next());
        else if (equals("-p"))
          proxy = StringUtils.removeHead(next(), "http://");
        else
          super.processFlag();
      }

      @Override
      protected void processArg() {
        files.add(new File(next()));
      }

      @Override
      protected void postCheck() {
        // The proxy is installed before the wizard or the session opens any connection.
        maybeConfigureProxy();

        cert = RegistrationInfo.loadCertificate();
        // A missing certificate forces wizard mode, so the constructor skips showFrame.
        if (cert == null) wizard = true;

        if (wizard)
          new RegistrationWizard(address).setVisible(true);
        else if (files.isEmpty())
          error("No files specified.");
      }

      // Shows the message and exits with status 1, so the return is never reached.
      @Override
      protected Exception error(String message) {
        MySwingUtils.showError(null, message);
        System.exit(1);
        return null;
      }
    };
  }


  /**
   * The request is one UTF-8 XML line listing each file's name and compressed length, followed by
   * the compressed bytes in the same order. For example, a.txt compressing to 1200 bytes is
   * announced with length 1200, and then exactly 1200 bytes follow.
   */
  private void runClient() throws IOException {
    URL url = new URL("http", address.getHostName(), address.getPort(), "/ralvazo/solver");
    HttpURLConnection con = (HttpURLConnection)url.openConnection();
    con.setRequestMethod("POST");
    con.addRequestProperty("Content-Type", "text/xml");
    con.setDoOutput(true);

    upstream = con.getOutputStream();

    XmlBuffer writer = new XmlBuffer();
    writer.writeStartElement("solverSession", "compress", "true");
    writer.writeElement("authentication", "email", cert.getEmail(), "password", cert.getPassword());
    writer.writeElement("client", "type", "Dynshell Java Client", "version", version);
    writer.writeStartElement("input");

    // A uniquely named temp directory holds the compressed copies; the finally block erases it
    // even if compression or upload fails.
    File tmp = new File(IOUtils.getTempDir() + "/" + StringUtils.createUniqueToken());
    tmp.mkdirs();
    try {
      for (File f : files) {
        File compressed = new File(tmp + "/" + f.getName());
        IOUtils.compressFile(f, compressed);

        writer.writeElement("file", "name", f.getName(), "length", String.valueOf(compressed.length()));
      }
      writer.writeEndElement("input");
      writer.writeEndElement("solverSession");

      writeln(writer.toString());

      for (File f : files) {
        IOUtils.saveBinaryFile(upstream, new File(tmp + "/" + f.getName()));
      }
    } finally {
      IOUtils.eraseDirectory(tmp, true);
    }

    // The response is read only after the whole body has been written; its first line carries the
    // session id.
    downstream = new BufferedInputStream(con.getInputStream());

    id = ResponseParser.getString(readLine());

    waitForSolver();
  }


  /**
   * A pipe links this thread, which parses chunk lines and writes their data, to a thread that
   * inflates the data into the output file. The loop stops after a chunk marked finished, and the
   * join then waits for the decompressor to finish writing.
   */
  private void waitForSolver() throws IOException {
    // A one-element array lets the anonymous handler set the flag.
    final boolean[] finished = new boolean[1];
    PipedInputStream in = new PipedInputStream();
    final PipedOutputStream out = new PipedOutputStream(in);

    // Inflates the piped chunks into the output file
    Thread decompThread = new Thread() {
      public void run() {
        try {
          counting = new CountingInputStream(new InflaterInputStream(in));
          if (outputFile == null)
            outputFile = PathUtils.changeExtension(files.get(0), "o");
          IOUtils.saveBinaryFile(outputFile, counting);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    };
    decompThread.start();

    String line;
    while ((line = readLine()) != null && !finished[0]) {
      RecursiveDescentSaxHandler.parse(new StringReader(line), new ElementHandlerAdapter() {
        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes) {
          if ("chunk".equals(tagName)) {
            finished[0] = "true".equals(attributes.getValue("finished"));
            // The progress attribute is applied directly to the bar, whose range is 0 to 100.
            progress.setValue(Integer.valueOf(attributes.getValue("progress")));

            long length = Long.valueOf(attributes.getValue("length"));
            // While queuePosition is present it takes priority over the byte count in the message.
            String qp = attributes.getValue("queuePosition");
            if (qp != null)
              setMessage("Queued at position: " + qp);
            else if (counting != null)
              setMessage("Solving, received: " + Format.formatBytes(counting.getPosition()));
            if (length > 0) {
              try {
                // The limit copies exactly the announced length, so the next readLine begins at
                // the next chunk line; a length of 4096 copies 4096 bytes.
                IOUtils.copyStream(out, new LimitedInputStream(downstream, length));
              } catch (IOException e) {
                // The callback cannot throw checked exceptions, so the IOException is wrapped; the
                // client thread unwraps it for reporting.
                throw Exceptions.wrap(e);
              }
            }

            return NOP;
          } else
            throw unexpectedTag(tagName);
        }
      });
    }
    Concurrents.join(decompThread);
  }


  private String readLine() throws IOException {
    return readLine(downstream);
  }


  /**
   * Collects bytes up to a newline or the end of the stream and decodes them as UTF-8. The newline
   * is dropped, and an empty string is returned if nothing was read.
   */
  private String readLine(InputStream stream) throws IOException {
    ByteBuilder buffer = new ByteBuilder();
    int b;
    while ((b = stream.read()) != -1 && b != '\n')
      buffer.appendByte(b);
    return StringUtils.UTF8.decode(buffer.asByteBuffer()).toString();
  }


  private void writeln(String text) throws IOException {
    writeln(upstream, text);
  }


  private void writeln(OutputStream stream, String text) throws IOException {
    stream.write(ArrayUtils.getBytes(StringUtils.UTF8.encode(text + "\n")));
    // The flush makes each line reach the server immediately instead of waiting in a buffer.
    stream.flush();
  }


  public static void main(String[] args) {
    try {
      // The console is redirected first, so all later output and stack traces go to the log files.
      setupConsole();
      MySwingUtils.initLookAndFeel();
      new SolverClientFrame(args);
    } catch (Throwable e) {
      ProgressDialog.reportException(null, e);
    }
  }


  /**
   * Replaces out.txt and error.txt in the working directory and sends standard output and error
   * there; it exits with status 1 if either file cannot be created.
   */
  private static void setupConsole() {
    try {
      File out = new File("out.txt");
      out.delete();
      System.setOut(new PrintStream(out));
      File err = new File("error.txt");
      err.delete();
      System.setErr(new PrintStream(err));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
