package org.jallerex.utils.bench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.jallerex.utils.lang.ClassUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch runners over a class folder holding one benchmark of each kind: results go into the
 * HTML table and are kept beside the class files for the next run.
 */
public class BenchmarkBatchRunnerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static int runs;

	public static class SumBenchmark extends Benchmark {
		long sum;

		protected void runOne(int repeats) {
			runs++;
			for (int i = 0; i < repeats; i++)
				sum += i;
		}

		public int getOuterRepeats() {
			return 3;
		}
	}

	public static class ArrayMemoryBenchmark extends MemoryBenchmark {
		protected Object createObject() {
			return new long[1000];
		}
	}

	/**
	 * The classes' files copied under a folder of their own, older than any result.
	 */
	private File classes(Class<?>... types) throws Exception {
		File dir = folder.newFolder("classes");
		for (Class<?> type : types) {
			String name = ClassUtils.getClassFileName(type);
			File file = new File(dir, name);
			file.getParentFile().mkdirs();
			Files.copy(type.getResourceAsStream("/" + name), file.toPath());
			file.setLastModified(System.currentTimeMillis() - 60000);
		}
		return dir;
	}

	private String html(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
	}

	@Test
	public void timedBenchmarksAreTabledAndTheirResultsReused() throws Exception {
		String[] args = { "-dir", classes(SumBenchmark.class).getPath(), "-o", folder.getRoot().getPath() };
		new BenchmarkBatchRunner(args).run();
		// a warm-up and a timed run for each of the three repeats
		assertEquals(6, runs);
		assertTrue(html("benchmarks.html"), html("benchmarks.html").contains("<td>Sum</td>"));

		new BenchmarkBatchRunner(args).run();
		assertEquals(6, runs);
		assertTrue(html("benchmarks.html").contains("<td>Sum</td>"));
		new BenchmarkBatchRunner(new String[] { args[0], args[1], args[2], args[3], "-force" }).run();
		assertEquals(12, runs);
	}

	@Test
	public void memoryBenchmarksAreTabledInBytes() throws Exception {
		File dir = classes(ArrayMemoryBenchmark.class);
		new MemoryBenchmarkBatchRunner(new String[] { "-dir", dir.getPath(), "-o", folder.getRoot().getPath() }).run();
		String html = html("memBenchmarks.html");
		assertTrue(html, html.contains("<td>ArrayMemory</td>"));
		assertTrue(new File(dir, ClassUtils.getClassFileName(ArrayMemoryBenchmark.class).replace(".class", ".xml")).isFile());
	}
}
