/*
 * Drives the Batch Processor tab of the shared Documentation Manager through PDF, HTML, Test and
 * Import runs over the sample roots made by TestModels, checking each run's output files and log.
 * The helper go sets a tab's profile, clicks Go on the event thread and polls the new log tab's
 * title until the run ends. It then copies the log's paragraphs and closes that tab. Each call
 * expects the previous log tab to be gone, which go asserts before returning. The frame field is
 * set once at the start of the test and read by go.
 */
package net.ralvazo.jdc.batch;

import static net.ralvazo.jdc.TestModels.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.TestModels;
import net.ralvazo.jdc.model.SitesOfInteraction;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfilePanel;
import org.junit.Test;

/**
 * The Batch Processor tab: the PDF, HTML and Test batches over all files of the test's
 * roots, each started with its Go button and logged in a tab of its own.
 */
public class BatchProcessorTest {
	/**
	 * Read by go; the test sets it before the first call to go.
	 */
	private static JdcManagerFrame frame;

	@Test(timeout = 120000)
	public void batchesRunFromTheirTabsIntoLogTabs() throws Exception {
		// One frame per JVM that stays open, since closing it would end the JVM.
		frame = TestModels.getFrame();
		// Output goes into a fresh subfolder of the settings folder, outside the roots that the
		// batches scan.
		File out = Files.createTempDirectory(TestModels.get().toPath(), "batch").toFile();

		// The collection PDF gathers the files of both roots into all.pdf.
		assertTrue(go("PDF", p -> {
			p.setValue("createCollectionPdf", true);
			p.setValue("collectionPdfPath", new File(out, "all.pdf"));
		}).startsWith("Finished: Export to PDF\nInitializing...\nFound "));
		try (PDDocument pdf = Loader.loadPDF(new File(out, "all.pdf"))) {
			// White space is dropped because the extracted text spaces words by position, hence
			// the run-together phrases below.
			String text = new PDFTextStripper().getText(pdf).replaceAll("\\s", "");
			assertTrue(text, text.contains("Example:PUMP") && text.contains("Submodel:MOTOR") && text.contains("Apumpdrivenbyamotor."));
			// the bookmarks: the roots, then their files
			List<String> files = new ArrayList<String>();
			// The outline holds one item per root with that root's files as its children, so
			// titles are collected two levels down.
			for (PDOutlineItem root : pdf.getDocumentCatalog().getDocumentOutline().children())
				for (PDOutlineItem file : root.children())
					files.add(file.getTitle());
			assertTrue(files.toString(), files.contains("Pump") && files.contains("Motor"));
		}

		assertTrue(go("HTML", p -> {
			p.setValue("createCollectionWeb", true);
			p.setValue("collectionWebPath", new File(out, "web"));
		}).startsWith("Finished: Export to HTML"));
		// Besides the collection, the HTML batch leaves a .html.zip beside each source file.
		assertTrue(new File(TestModels.getProblemRoot(), "pump.prb.html.zip").isFile());
		File web = new File(out, "web");
		assertTrue(read(new File(web, "index.html")).contains("toc.html") && new File(web, "problem.css").isFile());
		try (Stream<Path> pages = Files.walk(web.toPath())) {
			// Exactly one page of the web collection carries the pump's text, and its stylesheet
			// link climbs two folders to the collection's problem.css.
			List<String> pump = pages.filter(p -> p.endsWith("index.html") && read(p.toFile()).contains("A pump driven by a motor."))
					.map(p -> read(p.toFile())).collect(Collectors.toList());
			assertEquals(1, pump.size());
			assertTrue(pump.get(0).contains("href=\"../../problem.css\""));
		}

		String log = go("Test", p -> {});
		// The file is compared by its canonical path, the form in which the log prints it.
		assertTrue(log, log.contains("Syntax errors in " + new File(TestModels.getProblemRoot(), "pump.prb").getCanonicalFile())
				&& log.contains("No duplicate submodels found\nNo problems with library symbols detected\nErrors were detected"));

		// Import over a file made in WYSIWYG mode, one imported before whose HTML is newer, and
		// one with old documentation: each keeps or gets its documentation
		File root = TestModels.getProblemRoot();
		File made = new File(root, "made.prb"), imported = new File(root, "imported.prb"), old = new File(root, "old.prb");
		TestModels.write(made, "*: Made\r\n*SYSTEM;\r\nR 1-0, 1;\r\n");
		TestModels.write(imported, "*: Imported\r\n::: An old text.\r\n*SYSTEM;\r\nR 1-0, 1;\r\n");
		TestModels.write(old, "*: Old\r\n::: Older text.\r\n*SYSTEM;\r\nR 1-0, 1;\r\n");
		JdcEditor editor = new JdcEditor();
		// made gets a document with a sites-of-interaction section and is saved, so it already has
		// documentation of its own before the Import run.
		editor.setDocument(made, false, true);
		editor.getDocument().getRootSection().addChild(SitesOfInteraction.createSitesSection());
		editor.save();
		editor.setDocument(imported, false, true);
		File html = new File(imported + ".html.zip");
		html.createNewFile();
		// Dates the HTML zip 1000 ms after the source file, giving the case where the HTML is
		// newer.
		html.setLastModified(imported.lastModified() + 1000);
		// Refreshing on the event thread lets the frame see the three new files before Import
		// runs.
		SwingUtilities.invokeAndWait(frame::refresh);
		List<String> files = new ArrayList<String>();
		// Import runs twice, and the texts after the second run must equal those after the first.
		for (int run = 0; run < 2; run++) {
			assertTrue(go("Import", p -> {}).startsWith("Finished: Import"));
			List<String> texts = Stream.of(made, imported, old).map(BatchProcessorTest::read).collect(Collectors.toList());
			// a second run changes nothing
			if (run == 1)
				assertEquals(files, texts);
			files = texts;
		}
		// made still holds its sites section after both Import runs.
		assertNotNull(JdcEditor.loadDocument(JdcEditor.extractDocData(made, false), made).getRootSection()
				.getFirstGrandchildOfType(SitesOfInteraction.class));
		// Both older files lose their ::: lines, yet their text is still found in the
		// documentation extracted from the file.
		assertTrue(!read(imported).contains(":::") && JdcEditor.extractDocDataAsText(imported, false).contains("An old text."));
		assertTrue(!read(old).contains(":::") && JdcEditor.extractDocDataAsText(old, false).contains("Older text."));
	}

	/**
	 * Sets the tab's profile, presses Go, waits for the run's log tab to finish, closes it and
	 * gives its title and lines.
	 */
	private static String go(String tab, Consumer<Profile> settings) throws Exception {
		// The Batch Processor panel is searched for anywhere in the content pane, and each tab
		// title (PDF, HTML, Test, Import) selects one panel.
		BatchProcessorFrame batches = find(frame.getContentPane(), BatchProcessorFrame.class).get(0);
		Container panel = (Container) batches.getComponentAt(batches.indexOfTab(tab));
		settings.accept(find(panel, ProfilePanel.ProfileAccessory.class).get(0).getProfile());
		JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, batches);
		// The log tab is appended after the existing tabs, so its index is the tab count before
		// the click.
		int index = tabs.getTabCount();
		// Clicked on the event thread; the run goes on while this thread polls the title.
		SwingUtilities.invokeAndWait(() -> button(panel, "Go").doClick());
		// the log tab's title gets the result in front when the run ends
		while (!tabs.getTitleAt(index).contains(": "))
			Thread.sleep(100);
		// The returned log starts with the finished title, followed by one line per paragraph.
		StringBuilder log = new StringBuilder(tabs.getTitleAt(index));
		Container logTab = (Container) tabs.getComponentAt(index);
		SwingUtilities.invokeAndWait(() -> {
			// Every child of the log's root section is cast to Paragraph.
			for (IContentElement e : find(logTab, RichViewRendererBase.class).get(0).getDocument().getRootSection().getChildren())
				log.append('\n').append(((Paragraph) e).getText());
			button(logTab, "Close").doClick();
			// back to the Editor tab, for the other tests of the shared frame
			tabs.setSelectedIndex(0);
		});
		// Closing must remove the log tab, or the next call would poll the wrong index.
		assertEquals(index, tabs.getTabCount());
		return log.toString();
	}

	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		// A missing button fails the test, with its text as the message.
		throw new AssertionError(text);
	}


	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Rethrown unchecked so that read can be used inside the stream lambdas above.
			throw new RuntimeException(e);
		}
	}
}
