/*
 * Runs the solver client frame hidden against a local server whose solver program is a shell
 * script, and checks that the output file equals the model. The certificate written under the
 * temporary home and the server's users.properties hold the same address and password, so the
 * server accepts the request.
 */
package dyn.ralvazo.client.solver;

import static org.junit.Assert.assertEquals;

import dyn.ralvazo.data.RegistrationInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ralvazo.RalvazoServer;

public class SolverClientFrameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void modelIsSolvedRemotelyAndOutputWritten() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		new RegistrationInfo("Anna", "Novak", "anna@example.org", "Dr.", null, null, null, null, "Czechia", null, null, false,
				"s3cret", "wizard").writeCertificate();
		File data = tmp.newFolder("server");
		Files.write(new File(data, "users.properties").toPath(), "anna@example.org.password=s3cret\n".getBytes());
		// the solver program copies the model to the output it is asked for
		File solver = tmp.newFile("solver.sh");
		// The script is run through /bin/sh and needs execute permission, so the test depends on a
		// POSIX shell.
		Files.write(solver.toPath(), "#!/bin/sh\ncp \"$1\" \"$3\"\n".getBytes());
		solver.setExecutable(true);
		// large enough to come back in several chunks
		StringBuilder model = new StringBuilder();
		// The fixed seed makes the 5000 model lines identical on every run.
		Random random = new Random(1);
		for (int i = 0; i < 5000; i++)
			model.append("R").append(i).append(" = ").append(random.nextDouble()).append('\n');
		File input = tmp.newFile("rlc.prb");
		Files.write(input.toPath(), model.toString().getBytes());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RalvazoServer server = new RalvazoServer(data, solver.getPath());
		server.start(port);
		try {
			SolverClientFrame frame = new SolverClientFrame(new String[] { "--hidden", "-a", "localhost:" + port, input.getPath() });
			// isFinished is polled every 50 ms, and the test timeout bounds the wait.
			while (!frame.isFinished())
				Thread.sleep(50);
			// The output is expected next to the input, with the .prb extension replaced: rlc.prb
			// gives rlc.o.
			assertEquals(model.toString(), new String(Files.readAllBytes(new File(tmp.getRoot(), "rlc.o").toPath())));
		} finally {
			server.stop();
		}
	}
}
