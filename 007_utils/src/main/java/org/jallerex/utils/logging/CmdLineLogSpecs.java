/*
 * Reads logging options from the command line and then configures java.util.logging to match.
 * processFlag handles -logPackage, -logOutput and -logLevel as each flag is met, and postCheck
 * then calls setupLogging. That method attaches a file or console handler to the logger named by
 * the package prefix.
 */
package org.jallerex.utils.logging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;

public class CmdLineLogSpecs extends CmdLineProcessor
{
    /** Where log messages are output */
    protected Logging loggingOutput = Logging.file;
    /** Minimum level of log messages that are output */
    protected Level loggingLevel = Level.INFO;

    private String pkg = "org.jallerex.";

    public CmdLineLogSpecs(String[] args)
    {
        super(args);
    }

    protected void processFlag()
    {
        if (equals("-logPackage")) {
            pkg = next();
        }
        else if (equals("-logOutput")) {
            String arg = next();
            try {
                // valueOf is case-sensitive, so the argument must be exactly none, file or
                // console.
                loggingOutput = Logging.valueOf(arg);
            } catch (Throwable e) {
                throw error("unknown logOutput: " + arg);
            }
        }
        else if (equals("-logLevel")) {
            String arg = next();
            try {
                // Upper-casing lets "fine" or "Info" parse; any name Level.parse rejects becomes
                // an error.
                loggingLevel = Level.parse(arg.toUpperCase());
            } catch (Throwable e) {
                throw error("unknown logLevel: " + arg);
            }
        }
        else {
            // Any other flag has the argument after it taken and dropped.
            next();
        }
    }

    protected void postCheck()
    {
        setupLogging();
    }

    protected void setupLogging()
    {
        // Fields that are null fall back to the same defaults as their initializers.
        if (loggingOutput == null) {
            loggingOutput = Logging.file;
        }
        if (loggingLevel == null) {
            loggingLevel = Level.INFO;
        }
        if (pkg == null) {
            pkg = "org.jallerex.";
        }

        if (loggingOutput == Logging.file) {
            try {
                // Output goes to richDoc.log in the working directory, truncated on each run. If
                // it cannot be opened, the trace is printed and no handler is attached. With none,
                // neither branch attaches a handler.
                FileOutputStream stream = new FileOutputStream("richDoc.log");
                LoggerUtils.setStreamOutput(Logger.getLogger(getPackage()), stream, loggingLevel);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else if (loggingOutput == Logging.console) {
            LoggerUtils.setConsoleOutput(Logger.getLogger(getPackage()), loggingLevel);
        }
        LoggerUtils.fine(getClass(), "logging set up: " + loggingLevel + ", " + loggingOutput);
    }

    protected String getPackage()
    {
        return pkg;
    }

    public Logging getLoggingOutput()
    {
        return loggingOutput;
    }

    public Level getLoggingLevel()
    {
        return loggingLevel;
    }

}
