package org.jallerex.richDoc.io.imPort.docbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.Table;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileTemplate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocbookImporterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A DocBook folder imported with the template's defaults; its chapters, list, table and cross
	 * reference load back as a book.
	 */
	@Test
	public void chaptersListTableAndXrefLoadBackAsBook() throws Exception {
		File dir = folder.newFolder("pond");
		IOUtils.saveTextFile(new File(dir, "book.xml"), "<book><title>Pond Guide</title>"
				+ "<chapter id=\"c1\"><title>Frogs</title><para>Frogs croak, see <xref linkend=\"c2\"/>.</para>"
				+ "<itemizedlist><listitem><para>eggs</para></listitem></itemizedlist>"
				+ "<table><title>Sizes</title><tgroup cols=\"2\"><thead><row><entry>Kind</entry><entry>Length</entry></row></thead>"
				+ "<tbody><row><entry>Frog</entry><entry>8 cm</entry></row></tbody></tgroup></table></chapter>"
				+ "<chapter id=\"c2\"><title>Newts</title><para>Newts are quiet.</para></chapter></book>");
		Profile profile = new Profile(ProfileTemplate.getTemplate(DocbookImporter.class), "test");
		profile.setValue("inputPath", dir);
		profile.setValue("mainFile", "book.xml");
		new DocbookImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();

		File book = new File(folder.getRoot(), "pond.zip");
		SectionProxy toc = SectionProxy.load(book);
		assertEquals("Newts", toc.getChildren().get(1).getTitle());
		BookManager manager = new BookManager(new RichView(), null, book, Locale.ENGLISH);
		Document frogs = manager.loadDocument(toc.getChildren().get(0).getID());
		manager.close();
		assertTrue(ContentElement.getAsText(frogs.getRootSection().getFirstGrandchildOfType(List.class)).trim().endsWith("eggs"));
		String table = ContentElement.getAsText(frogs.getRootSection().getFirstGrandchildOfType(Table.class));
		assertTrue(table, table.matches("(?s).*Kind.*Length.*Frog.*8 cm.*"));
		HyperLink link = null;
		for (IStyleElement element : frogs.getRootSection().getStyleElements())
			if (element instanceof HyperLink)
				link = (HyperLink) element;
		assertTrue(link.getTarget().toString(), link.getTarget().toString().contains(toc.getChildren().get(1).getID()));
	}

	/**
	 * A book whose XML declaration names ISO-8859-1 is read in that encoding.
	 */
	@Test
	public void declaredEncodingIsRead() throws Exception {
		File dir = folder.newFolder("cafe");
		IOUtils.saveBinaryFile(new File(dir, "book.xml"), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
				+ "<book><title>Menu</title><chapter id=\"c1\"><title>Caf\u00e9</title><para>Cr\u00e8me.</para></chapter></book>")
				.getBytes(StandardCharsets.ISO_8859_1));
		Profile profile = new Profile(ProfileTemplate.getTemplate(DocbookImporter.class), "test");
		profile.setValue("inputPath", dir);
		profile.setValue("mainFile", "book.xml");
		new DocbookImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();

		assertEquals("Caf\u00e9", SectionProxy.load(new File(folder.getRoot(), "cafe.zip")).getChildren().get(0).getTitle());
	}

	/**
	 * A book whose DOCTYPE names a DTD in its folder gets the character entities that the DTD
	 * declares through an entity file beside it.
	 */
	@Test
	public void dtdInBookFolderDeclaresEntities() throws Exception {
		File dir = folder.newFolder("pond");
		new File(dir, "dtd").mkdir();
		IOUtils.saveTextFile(new File(dir, "dtd/book.dtd"), "<!ENTITY % chars SYSTEM \"chars.ent\"> %chars;");
		IOUtils.saveTextFile(new File(dir, "dtd/chars.ent"), "<!ENTITY mdash \"&#x2014;\">");
		IOUtils.saveTextFile(new File(dir, "book.xml"), "<!DOCTYPE book SYSTEM \"dtd/book.dtd\"><book><title>Pond</title>"
				+ "<chapter id=\"c1\"><title>Frogs&mdash;Newts</title><para>Both swim.</para></chapter></book>");
		Profile profile = new Profile(ProfileTemplate.getTemplate(DocbookImporter.class), "test");
		profile.setValue("inputPath", dir);
		profile.setValue("mainFile", "book.xml");
		new DocbookImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();

		assertEquals("Frogs\u2014Newts", SectionProxy.load(new File(folder.getRoot(), "pond.zip")).getChildren().get(0).getTitle());
	}
}
