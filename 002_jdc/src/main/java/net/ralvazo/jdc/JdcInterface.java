/*
 * Bridges the Java side to a native library and to per-user registry settings under the shell's
 * key, from which it finds viewer programs, installation paths and the selected solver. Registry
 * reads go through the shared WindowsRegistry instance, and File-based wrappers pass absolute
 * paths on to native methods. solveFile uses getSolverType to pick the path: an in-process client
 * window that is polled until done, or an external solver executable launched from its own folder.
 * The external path calls getSolverType again inside getSolverFile, so the registry is read twice.
 */
package net.ralvazo.jdc;

import dyn.ralvazo.client.solver.SolverClientFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UserException;
import org.jallerex.windowsUtils.WindowsRegistry;

public class JdcInterface {
	static {
		// The native library must load before any native method in this class is called, so it is
		// loaded when the class initialises.
		System.loadLibrary("jdc");
	}

	private static final WindowsRegistry WR =  WindowsRegistry.getInstance();

	private static final JdcInterface instance = new JdcInterface();

	public static JdcInterface getInstance() {
		return instance;
	}

	/**
	 * Only html and pdf are checked against a viewer the user set in the registry; any other
	 * extension, or a missing setting, falls through to the system default.
	 */
	public File getDefaultApplication(String ext) {
		File r = null;
		if ("html".equals(ext)) {
			r = registered(ext, "HTMLViewer");
		}
		if (r != null) {
			return r;
		}
		if ("pdf".equals(ext)) {
			r = registered(ext, "PDFViewer");
		}
		if (r != null) {
			return r;
		}
		return WR.getDefaultApplication(ext);
	}

	// -2147483647 is the HKEY_CURRENT_USER root key handle
	private File registered(String ext, String key) {
		String value = WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Settings\\Run", key, "");
		// A value naming a missing file or a directory yields null, so the caller falls back to
		// the system default instead of returning an unusable path.
		if (value != null && value.length() > 0 && new File(value).isFile()) {
			return new File(value);
		}
		return null;
	}

	public String getRegString(String section, String entry) {
		return WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\" + section, entry);
	}

	public int getRegInt(String section, String entry) {
		return WR.getRegInt(-2147483647, "Software\\DYN\\dynshell\\" + section, entry);
	}
	
	public String getAppDir() {
		return getRegString("Runtime", "Path");
	}

	public static final String DynshellRegKey = "Software\\DYN\\dynshell";

	native String buildProblemInfo0(String fileName);

    native String buildSubmodelInfo0(String fileName, String submodelName);

	public native void reloadFile(String fileName);

	public native void openFile(String fileName);

	public String getDataWithEmbeddedSubmodels(File file) {
		return getDataWithEmbeddedSubmodels(file.getAbsolutePath());
	}

	native String getDataWithEmbeddedSubmodels(String fileName);

	public String getDataWithoutDocumentation(File file) {
		return getDataWithoutDocumentation(file.getAbsolutePath());
	}

	native String getDataWithoutDocumentation(String fileName);

	public String getUsedSubmodels(File file) {
		return getUsedSubmodels(file.getAbsolutePath());
	}

	native String getUsedSubmodels(String fileName);

	public void solveFile(File input) throws IOException {
		// The model roots are passed to the solver as one ';'-separated string after -m.
		String models = StringUtils.join(JdcManager.getModelRoots(), ";");

		SolverType type = getSolverType();
		if (type == SolverType.RemoteSolverClient) {
			runJavaClient(input);
		}
		else {
			File file = getSolverFile();
			ArrayList<String> args = new ArrayList<String>();
			args.add(file.getAbsolutePath());
			args.add(input.getAbsolutePath());
			args.add("-m");
			args.add(models);
			args.add("-o");
			args.add(PathUtils.changeExtension(input, "o").getAbsolutePath());
			if (type == SolverType.SolverRemote) {
				args.add("-a");
				args.add(WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Settings\\Solver", "Address", "solver.example:3000"));
				args.add("-u");
				args.add(WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Settings\\Register", "Name", ""));
				args.add("-e");
				args.add(WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Settings\\Register", "Email", ""));
			}

			// The working directory is the solver's own folder; the child's output streams are
			// handed to echoStreams.
			Process p = Runtime.getRuntime().exec(args.toArray(new String[args.size()]), null, file.getParentFile());
			Concurrents.echoStreams(p, true);
		}
	}

	@SuppressWarnings("deprecation")
	private void runJavaClient(File input) {
		ArrayList<String> args = new ArrayList<String>();
		args.add("-o");
		args.add(PathUtils.changeExtension(input, "o").getAbsolutePath());
		args.add("--hidden");
		args.add("-a");
		args.add(WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Settings\\Solver", "Address2", "solver.example:80"));
		args.add("-v");
		args.add(WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Runtime", "Version", "0"));
		String proxy = WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Settings\\Solver\\Proxy", "Uri", "");
		// The -p option is added only when a proxy URI is set; the input path is always the last
		// argument.
		if (proxy.length() > 0) {
			args.add("-p");
			args.add(proxy);
		}
		args.add(input.getAbsolutePath());
		SolverClientFrame frame = new SolverClientFrame(args.toArray(new String[args.size()]));
		// Blocks the calling thread, checking every 50 ms until the client window reports it is
		// finished.
		while (!frame.isFinished()) {
			Concurrents.sleep(50);
		}
	}

	public enum SolverType { SolverRemote, RemoteSolverClient, SolverFree, SolverStudent, SolverPro };

	public SolverType getSolverType() throws IOException {
		String path = WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Runtime", "Path", "");
		int solvertype = WR.getRegInt(-2147483647, "Software\\DYN\\dynshell\\Settings\\Solver", "Type", -1);
		// A missing Type value reads as -1 and fails here, before the install path is checked. For
		// example, Type 3 maps to SolverStudent.
		if (solvertype < 0 || solvertype >= SolverType.values().length) {
			throw new UserException("No solver is selected in the RALVAZO environment.\nPlease select local solver");
		}
		if (path.length() == 0) {
			throw new IOException("failed to find installation of RALVAZO for Windows");
		}
		File f = new File(path, SolverType.values()[solvertype] + ".exe");
		// RemoteSolverClient runs in-process, so it is the only type that needs no executable on
		// disk.
		if (solvertype != SolverType.RemoteSolverClient.ordinal() && !f.isFile()) {
			throw new FileNotFoundException("Solver " + f + " does not exist");
		}
		return SolverType.values()[solvertype];
	}

	public File getSolverFile() throws IOException {
		SolverType type = getSolverType();
		if (type == SolverType.RemoteSolverClient) {
			// The remote client has no executable, so callers must take the client path before
			// asking for a solver file.
			throw new IllegalArgumentException();
		}
		String path = WR.getRegString(-2147483647, "Software\\DYN\\dynshell\\Runtime", "Path", "");
		// The executable is named after the enum constant, for example SolverPro.exe in the
		// Runtime Path folder.
		File f = new File(path, type + ".exe");
		if (!f.isFile()) {
			throw new FileNotFoundException("Solver " + f + " does not exist");
		}
		return f;
	}

	public void changeTitle(File file, String newTitle) {
		changeTitle(file.getAbsolutePath(), newTitle);
	}

	native void changeTitle(String fileName, String newTitle);
	
}
