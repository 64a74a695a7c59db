/*
 * Converts one or more HTML pages into a rich document tree. run picks a source, goes through its
 * URLs that pass the include and exclude patterns, and can cut and rewrite each page's text with
 * regexes. It then tokenizes the page and sends each text, tag or entity token to a handler that
 * grows the tree. Several pieces of state decide where new content lands: pageStack holds the
 * innermost open container, sectionMap maps heading levels to open sections, and there are
 * separate stacks for tables, inline formats, pre blocks and divs; the current paragraph is only
 * created once content arrives. After every page is read, fixDocument strips section numbers,
 * trailing breaks and empty paragraphs, turns captioned images and tables into floatings, and
 * reshapes the root before saving.
 */
package org.jallerex.richDoc.io.imPort.html;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.imPort.ImporterBase;
import org.jallerex.richDoc.io.imPort.ImporterProfileBase;
import org.jallerex.richDoc.model.Break;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.InlineBitmap;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.MutableStyles;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.html.HtmlAttribute;
import org.jallerex.utils.html.HtmlEntity;
import org.jallerex.utils.html.HtmlReader;
import org.jallerex.utils.html.HtmlTag;
import org.jallerex.utils.html.HtmlText;
import org.jallerex.utils.html.HtmlToken;
import org.jallerex.utils.io.AbstractOutputStreamFactory;
import org.jallerex.utils.io.CountLinesReader;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.NormalizeEndlinesReader;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.PatternSet;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * Nothing here is reset between pages, so the stacks, the open section and the current paragraph
 * carry over from one URL to the next, and later pages continue the structure left open by earlier
 * ones.
 */
public class HtmlImporter extends ImporterBase {

	/**
	 * Created in run; the img branch resolves relative image sources against its root URL and
	 * loads them through it.
	 */
	private IHttpSource source;
	/**
	 * Filled by setTitle or by the first head's title text; once set, later head tags keep it.
	 * fixRootPage applies it to the root.
	 */
	private String title;
	/**
	 * Maps each heading level to the section most recently opened at that level; level 0 holds the
	 * root section. Opening hN drops every entry at level N or deeper.
	 */
	private TreeMap<Integer, Page> sectionMap = new TreeMap<Integer, Page>();
	private Paragraph currentParagraph;
	/**
	 * Top element is the container that receives new blocks. peek falls back to the root section
	 * when the stack is empty.
	 */
	private Stack<ICompoundContentElement> pageStack = new Stack<ICompoundContentElement>();

	/**
	 * Cursor for one HTML table. row stays 0 on the first tr and is only advanced by a later tr
	 * once something has been placed. occupiedCells collects every grid position already covered,
	 * span extensions included.
	 */
	private static class TableStruct {
		private Table table;
		private HashSet<IntPoint> occupiedCells = new HashSet<IntPoint>();
		int column;
		int row;
		public TableStruct(Table table) {
			this.table = table;
		}
	}
	/**
	 * One entry per open table element, so a nested table gets its own cursor and closes back to
	 * the outer one.
	 */
	private Stack<TableStruct> tableStack = new Stack<TableStruct>();

	private HtmlReader reader;
	/**
	 * Matched against each source URL in run; only matching pages are imported.
	 */
	private PatternSet patternSet = new PatternSet(true);
	private PatternSet urlPatternSet = new PatternSet(true);
	/**
	 * Used when reading pages and when building an online source, so it must be set before run.
	 */
	private Charset defCharset = StringUtils.UTF8;
	private HtmlImporterProfile profile;
	/**
	 * Tag names listed here are dropped before any other handling, both as start and end tags.
	 */
	private HashSet<String> ignoreTags = new HashSet<String>();
	/**
	 * Insertion-ordered so replacements run in the order the profile lists them, each applied to
	 * the output of the previous one.
	 */
	private LinkedHashMap<Pattern, String> replacePatterns= new LinkedHashMap<Pattern, String>();
	/**
	 * Line counter of the page being read; used to give a line position when reporting unknown
	 * tags.
	 */
	private CountLinesReader lines;
	/**
	 * When the profile names a filtered-output target, each preprocessed page is written there; it
	 * is closed in run after all pages.
	 */
	private IOutputStreamFactory outputFilteredFactory;
	
	public void setEncoding(Charset enc) {
		defCharset = enc;
	}
	
	public void addInclude(String pattern) {patternSet.addInclude(new String[]{pattern});}
	public void addExclude(String pattern) {patternSet.addExclude(new String[]{pattern});}
	
	/**
	 * this.profile is only assigned in createProfile, and the lines below read it straight after
	 * super returns.
	 */
	public HtmlImporter(Profile profile, Locale locale, IProfileLogger logger) throws IOException {
		super(profile, locale, logger);
		patternSet.addInclude(this.profile.getIncludeFile());
		patternSet.addExclude(this.profile.getExcludeFile());
		urlPatternSet.addInclude((String[])profile.getValue("includeUrl"));
		urlPatternSet.addExclude((String[])profile.getValue("excludeUrl"));
		for(String pattern:this.profile.getExcludePatterns()) {
			htmlCodeExcludePatterns.add(Pattern.compile(pattern, Pattern.DOTALL));
		}
		// replace patterns are stored as (pattern, replacement) pairs
		for(int i = 0; i < this.profile.getReplacePatterns().length; i += 2) {
			replacePatterns.put(Pattern.compile(this.profile.getReplacePatterns()[i], Pattern.DOTALL), this.profile.getReplacePatterns()[i + 1]);
		}
		// A size of 1.0 leaves printFontSize null, so no view style is created for the default
		// size.
		setPrintFontSize(this.profile.getPrintFontSize());
		// The root sits at the bottom of pageStack and at level 0 in sectionMap, so an opening h1
		// to h9 never removes it and first-level sections attach under it.
		pageStack.push(rootSection);
		sectionMap.put(new Integer(0), rootSection);
		ignoreTags.addAll(Arrays.asList(this.profile.getIgnoreTags()));
		File outputFiltered = this.profile.getOutputFiltered();
		if(outputFiltered != null)
			outputFilteredFactory = AbstractOutputStreamFactory.createFactory(outputFiltered.getAbsolutePath());
		language = this.profile.getLanguage();
	}
	
	@Override
	protected ImporterProfileBase createProfile(Profile profile) {
		this.profile = new HtmlImporterProfile(profile);
		return this.profile;
	}
	
	/**
	 * inputUrl wins over inputPath. A directory or a plain zip is rejected. A zip holding
	 * index.xml is read as crawler output. Any other file is read as one page from its parent
	 * directory using the profile's encoding.
	 */
	private IHttpSource createSource() throws IOException {
		File file = profile.getInputPath();
		String url = (String)profile.getValue("inputUrl");
		if(url != null)
			return new OnlineHttpSource(new URL(url), defCharset);
		else if(file.isDirectory())
			throw new NotImplementedException("directories");
		else if(isCrawlerDatabase(file))
			return new CrawlerOutputHttpSource(file.toString());
		else if(IOUtils.isZipFile(file))
			throw new NotImplementedException("ZIPS");
		else
			return new DirectoryHttpSource(file.getParentFile().getPath(), file.getName(), profile.getEncoding());
	}

	/**
	 * Any file that cannot be opened as a zip yields false through the IOException path; the zip
	 * is closed in every case.
	 */
	private boolean isCrawlerDatabase(File file) {
		try {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(file);
				return zipFile.getEntry("index.xml") != null;
			} finally {
				if(zipFile != null)
					zipFile.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Order matters: each page's reader is closed even when parsing throws, and cleanup runs only
	 * once all pages are in. The view style and the closing of the filtered output both happen
	 * before the document is saved.
	 */
	@Override public void run() throws IOException {

		source = createSource();
		document.setDocumentClass(profile.getDocumentClass());
		for(String url:source.urls()) {
			if(patternSet.matches(url)) {
				System.out.println(url);
				reader = null;
				try {
					// The page is filtered and line-counted before tokenizing; readFile then reads
					// from this reader field.
					reader = new HtmlReader(preprocess(source.getReader(url, defCharset), url));
					readFile();
				} finally {
					if(reader != null)
						reader.close();
				}
			}
		}
		fixDocument();
		if(needsViewStyle())
			createViewStyle();
		if(outputFilteredFactory != null)
			outputFilteredFactory.close();
		saveDocument();

	}

	/**
	 * The whole page is loaded into a string only when some filtering is configured. Example: a
	 * content start of "<body>" with includeContentStart false keeps the text after the first
	 * "<body>". A content end keeps everything up to the start of its first match, or up to its
	 * end if included. Exclude patterns are removed before replacements run. In every case the
	 * reader is wrapped so line endings are normalized and lines are counted into the lines field.
	 */
	private Reader preprocess(Reader reader, String url) throws IOException {
		if(preprocessingNeeded()) {
			String data = IOUtils.loadTextFile(reader);
			if(profile.getContentStart() != null) {
				Matcher matcher = Pattern.compile(profile.getContentStart()).matcher(data);
				if(matcher.find())
					data = data.substring(profile.includeContentStart() ? matcher.start() : matcher.end());
			}
			if(profile.getContentEnd() != null) {
				Matcher matcher = Pattern.compile(profile.getContentEnd()).matcher(data);
				if(matcher.find())
					data = data.substring(0, profile.includeContentEnd() ? matcher.end() : matcher.start());
			}
			for(Pattern p:htmlCodeExcludePatterns)
				data = p.matcher(data).replaceAll("");
			for(Pattern p:replacePatterns.keySet())
				data = p.matcher(data).replaceAll(replacePatterns.get(p));
			reader = new StringReader(data);
			if(outputFilteredFactory != null)
				IOUtils.copyStream(outputFilteredFactory, PathUtils.getShortName(url, true), new StringReader(data));
		}
		return lines = new CountLinesReader(new NormalizeEndlinesReader(reader));
	}

	private boolean preprocessingNeeded() {
		return !htmlCodeExcludePatterns.isEmpty() || !replacePatterns.isEmpty() || profile.getContentStart() != null || profile.getContentEnd() != null;
	}

	/**
	 * Numbers are updated before section numbers are stripped. Any failure in those cleanup steps
	 * is only printed, and updateElement and fixRootPage still run.
	 */
	protected void fixDocument() {
		if(locale != null)
			document.setLocale(locale);
		try {
			document.updateNumbers();
			// Each cleanup step can be turned off in the profile and defaults to on.
			if(profile.getValue("removeOriginalSectionNumbers", true))
				removeSectionNumbers();
			if(profile.getValue("removeTrailingBreaks", true))
				removeTrailingBreaks();
			if(profile.getValue("removeEmptyParagraphs", true))
				removeEmptyParagraphs(document.getRootSection());
			if(profile.getValue("detectNumberedFigures", true))
				detectNumberedFigures(document.getRootSection());
			if(profile.getValue("detectNumberedTables", true))
				detectNumberedTables(document.getRootSection());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		for(IContentElement e:document.getRootSection().getChildrenClosure(true))
			updateElement(e);
		fixRootPage(document);
	}

	/**
	 * An image paragraph followed by a text paragraph starting with "Figure " becomes one figure
	 * floating. Removing index i twice takes the image first, then the caption, which has moved up
	 * into slot i. Example caption "Figure 3-2: Layout" becomes "3-2: Layout" and then "Layout".
	 * Paragraphs are skipped because their children are inline.
	 */
	private void detectNumberedFigures(ICompoundContentElement<? extends IContentElement> compound) {
		if(compound instanceof Paragraph)
			return;
		// After a replacement the child count shrinks by one and the loop goes on with the element
		// after the new floating.
		for(int i = 0; i < compound.getChildCount() - 1; i++) {
			if(isImageParagraph(compound.getChild(i)) && isFloatingTitle(compound.getChild(i + 1), "Figure")) {
				InlineBitmap image = ((Paragraph)compound.removeChild(i, false)).getFirstGrandchildOfType(InlineBitmap.class);
				String title = ((Paragraph)compound.removeChild(i, false)).getAsText();
				title = StringUtils.removeHead(title, "Figure ").trim();
				title = title.replaceAll("\\d+-\\d+\\s*:\\s*", "");
				Floating figure = Floating.createNewFigure(title, Drawing.createNew(BitmapBox.createNew(image.getImage().lock())));
				((ICompoundContentElement)compound).addChild(i, figure, false);
			}
		}
		for(IContentElement c:compound)
			if(c instanceof ICompoundContentElement)
				detectNumberedFigures((ICompoundContentElement)c);
	}

	/**
	 * Two passes. The first handles a "Table ..." paragraph directly before a table. The second
	 * looks at the paragraph just before each remaining table for a word that is exactly "Table".
	 * Each table found this way is wrapped in a table floating, and the method then recurses into
	 * the child containers.
	 */
	private void detectNumberedTables(ICompoundContentElement<? extends IContentElement> compound) {
		if(compound instanceof Paragraph)
			return;
		for(int i = 0; i < compound.getChildCount() - 1; i++) {
			// The caption comes before the table, so the first removal at i yields the caption and
			// the second yields the table.
			if(isTable(compound.getChild(i + 1)) && isFloatingTitle(compound.getChild(i), "Table")) {
				String title = ((Paragraph)compound.removeChild(i, false)).getAsText();
				Table table = (Table)compound.removeChild(i, false);
				title = StringUtils.removeHead(title, "Table ").trim();
				title = title.replaceAll("\\d+-\\d+\\s*:\\s*", "");
				Floating figure = Floating.createNewTable(title, table);
				((ICompoundContentElement)compound).addChild(i, figure, false);
			}
		}
		for(int i = 0; i < compound.getChildCount(); i++) {
			if(isTable(compound.getChild(i))) {
				IContentElement prev = ContentElement.getAncestorOfType(ContentElement.getPrevious(compound.getChild(i)), Paragraph.class);
				// A heading or a floating's title before the table is no caption.
				if(prev instanceof Paragraph && !Paragraph.isTitle(prev)) {
					Paragraph para = (Paragraph)prev;
					int x = 0;
					// Leading empty words are dropped so that a caption starting the paragraph is
					// found at x equal to 0.
					while(!para.isEmpty() && Word.isEmptyWord(para.getChild(0)))
						para.removeChild(0);
					for(x = 0; x < para.getChildCount() && !(Word.isContentWord(para.getChild(x)) && ((Word)para.getChild(x)).getText().equals("Table")); x++) {} 
					if(x < para.getChildCount()) {
						String title;
						// The caption starts mid-paragraph: words from "Table" on move into a
						// scratch paragraph for their text, and the earlier words stay in place.
						if(x > 0) {
							Paragraph newp = Paragraph.createEmptyParagraph(false);
							para.moveChildrenTo(newp, x, para.getChildCount() - x, 0);
							title = newp.getAsText();
						} else {
							title = para.getAsText();
							// The whole paragraph is the caption. If it is a sibling in this
							// container, it sits before the table, so removing it shifts the table
							// down one slot; the decrement keeps i on the table.
							if(para.getContentParent() == compound)
								i--;
							para.remove();
						}
						Table table = (Table)compound.removeChild(i, false);
						title = StringUtils.removeHead(title, "Table ").trim();
						title = title.replaceAll("\\d+-\\d+\\s*:\\s*", "");
						Floating figure = Floating.createNewTable(title, table);
						((ICompoundContentElement)compound).addChild(i, figure, false);
					}
				}
			}
		}
		for(IContentElement c:compound)
			if(c instanceof ICompoundContentElement)
				detectNumberedTables((ICompoundContentElement)c);
	}

	private boolean isTable(IContentElement child) {
		return child instanceof Table;
	}

	/**
	 * For example "Table 4" passes for "Table". isTextParagraph also demands more than one
	 * character of text.
	 */
	private boolean isFloatingTitle(IContentElement child, String floating) {
		return isTextParagraph(child) && ((Paragraph)child).getAsText().startsWith(floating + " ");
	}

	/**
	 * Decrementing i after a removal makes the element that slid into slot i get checked.
	 * Non-empty children that are containers are searched recursively.
	 */
	private void removeEmptyParagraphs(ICompoundContentElement<? extends IContentElement> compound) {
		if(compound instanceof Paragraph)
			return;
		for(int i = 0; i < compound.getChildCount(); i++) {
			IContentElement c = compound.getChild(i);
			if((c instanceof Paragraph) && ((Paragraph)c).isEmpty())
				compound.removeChild(i--, false);
			if(c instanceof ICompoundContentElement)
				removeEmptyParagraphs((ICompoundContentElement)c);
		}
	}

	private void removeTrailingBreaks() {
		for(IContentElement e:document.getRootSection().getChildrenClosure(false))
			if(e instanceof Paragraph)
				removeTrailingBreaks((Paragraph)e);
	}

	/**
	 * Empty words and breaks are removed from the end until the last child is something else, so a
	 * paragraph ending in text and a br loses the br.
	 */
	private void removeTrailingBreaks(Paragraph p) {
		while(WordBase.isEmptyWord(p.getLastChild()) || p.getLastChild() instanceof Break)
			p.removeChild(p.getChildCount() - 1);
	}

	private void removeSectionNumbers() {
		for(IContentElement c:document.getRootSection().getChildrenClosure(true)) {
			if(c instanceof Section)
				removeSectionNumber((Section)c);
		}
	}

	/**
	 * An appendix prefix is checked first and also marks the section with class "appendix".
	 * Otherwise a dotted numeric prefix is removed, for example "2.3" from "2.3 Results". With
	 * neither prefix, the section is marked unnumbered unless detectUnnumberedSections is off.
	 */
	private void removeSectionNumber(Section section) {
		Paragraph title = section.getTitleParagraph();
		if(title != null) {
			String prefix = getAppendixPrefix(title.getAsMarkup(false).trim());
			if(prefix != null) {
				removePrefix(title, prefix);
				section.setClazz("appendix");
			} else {
				prefix = isTitlePrefix(title.getAsMarkup(false).trim());
				if(prefix != null) {
					removePrefix(title, prefix);
				} else if(profile.getValue("detectUnnumberedSections", true))
					section.setHasNumber(false);
			}
		}
	}

	/**
	 * Consumes the prefix text against the inline children: each Word shortens it by its own
	 * length and each Space removes one leading blank. When a Word is reached with nothing left to
	 * consume, the children before it are removed.
	 */
	private void removePrefix(Paragraph title, String prefix) {
		title.deleteOldPrefix();
		for(int i = 0; i < title.getChildCount(); i++) {
			IInlineElement c = title.getChild(i);
			if(c instanceof Word) {
				if(prefix.length() == 0) {
					title.removeChildren(0, i);
					return;
				}
				prefix = prefix.substring(((Word)c).getText().length());
			} else if((c instanceof Space) && prefix.startsWith(" ")) {
				prefix = prefix.substring(1);
			}
		}
	}

	/**
	 * Returns an appendix prefix, or the text before the first space when every dot-separated part
	 * is an integer. Example "1.2 Intro" gives "1.2". "1.2. Intro" gives "1.2." because split
	 * drops trailing empty parts. A title without a space gives null.
	 */
	private String isTitlePrefix(String title) {
		String prefix = getAppendixPrefix(title);
		if(prefix != null)
			return prefix;
		prefix = StringUtils.getBefore(title, " ");
		if(prefix == null)
			return null;
		String[] tokens = prefix.split("\\.");
		for(int i = 0; i < tokens.length; i++) {
			if(i == 0) {
				if(!StringUtils.isInteger(tokens[0]))
					return null;
			} else {
				if(!StringUtils.isInteger(tokens[i]))
					return null;
			}
		}
		return prefix;
	}

	/**
	 * Example "Appendix B: Tables", if follows matches text at the given index: x moves 8, 9, 10,
	 * then 11 past the colon, returning "Appendix B:". A lowercase letter after the space gives
	 * null.
	 */
	private String getAppendixPrefix(String title) {
		if(!title.startsWith("Appendix"))
			return null;
		int x = "Appendix".length();
		if(!StringUtils.follows(title, x++, " "))
			return null;
		if(x < title.length() && Character.isUpperCase(title.charAt(x++))) {
			if(StringUtils.follows(title, x, ":"))
				++x;
			return title.substring(0, x);
		} else
			return null;
	}

	/**
	 * When the root holds exactly one section, that section replaces the root as the document's
	 * child and is tagged "note". Otherwise the root itself keeps its place. In both cases the
	 * page title, if any, becomes the title.
	 */
	private void fixRootPage(Document document) {
		rootSection = document.getRootSection();
		if(rootSection.getChildCount() == 1 && rootSection.getChild(0) instanceof Section) {
			document.removeChild(0, true);
			rootSection = (Section)rootSection.getChild(0);
			rootSection.setTagName("note");
			if(title != null)
				rootSection.setTitle(title);
			document.addChild(rootSection);
		} else {
			if(title != null)
				rootSection.setTitle(title);
		}
	}

	/**
	 * Called for every element after the cleanup steps; subclasses can extend the per-element
	 * rework.
	 */
	protected void updateElement(IContentElement element) {
		updateFigureEnvironment(element);
		updateSectionTitle(element);

	}

	/**
	 * The pattern is anchored with "^" in its setter, so only a match at the very start of the
	 * title is removed, once.
	 */
	private void updateSectionTitle(IContentElement element) {
		if(sectionPrefixExclusionPattern != null && element instanceof Section && ((Section)element).getTitle() != null) {
			Section section = (Section)element;
			section.setTitle(sectionPrefixExclusionPattern.matcher(section.getTitle()).replaceFirst(""));
		}
	}

	/**
	 * A floating whose only child is a paragraph that contains an image is rebuilt as a title
	 * paragraph from that paragraph's text plus a drawing. When there are several images, the loop
	 * keeps the last one.
	 */
	private void updateFigureEnvironment(IContentElement element) {
		if(element instanceof Floating) {
			Floating floating = (Floating)element;
			String title = null;
			InlineBitmap image = null;
			if(floating.getChildCount() == 1 && floating.getChild(0) instanceof Paragraph) {
				Paragraph para = (Paragraph)floating.getChild(0);
				title = para.getText();
				for(int i = 0; i < para.getChildCount(); i++)
					if(para.getChild(i) instanceof InlineBitmap)
						image = (InlineBitmap)para.getChild(i);
			}
			if(title != null && image != null) {
				floating.removeChild(0, false);
				Drawing drawing = Drawing.createNew();
				drawing.addChild(BitmapBox.createNew(image.getImage().lock()));
				floating.addChild(Paragraph.createTitleParagraph(title));
				floating.addChild(drawing);
			}
		}
	}

	private boolean isTextParagraph(IContentElement child) {
		if(!(child instanceof Paragraph))
			return false;
		return ((Paragraph)child).getText().length() > 1;
	}

	private boolean isImageParagraph(IContentElement child) {
		if(!(child instanceof Paragraph))
			return false;
		Paragraph para = (Paragraph)child;
		for(int i = 0; i < para.getChildCount(); i++) {
			if(para.getChild(i) instanceof InlineBitmap)
				return true;
		}
		return false;
	}

	private void readFile() throws IOException {
		HtmlToken token;
		while((token = reader.nextToken()) != null) {
			processToken(token);
		}
	}

	private void processToken(HtmlToken token) throws IOException {
		if(token instanceof HtmlText) {
			processText((HtmlText)token);
		} else if(token instanceof HtmlTag) {
			processTag((HtmlTag)token);
		} else if(token instanceof HtmlEntity) {
			processEntity((HtmlEntity)token);
		}
	}

	/**
	 * "nbsp" becomes a Space element. Other names are mapped to a character, where 0 means unknown
	 * and is only reported. Nothing is added when no paragraph can be obtained.
	 */
	private void processEntity(HtmlEntity entity) {
		if(entity.getText().equals("nbsp")) {
			if(getParagraph() != null)
				getParagraph().addChild(new Space(getFragment(), false));
		} else {
			char replacement = HtmlEntity.translateCharEntity(entity.getText());
			if(replacement != 0) {
				if(getParagraph() != null)
					getParagraph().parseLine(String.valueOf(replacement), getFragment());
			}
			else
				System.err.println("unknown entity reference " + entity);
		}
	}

	/**
	 * Scoped key/value pair on contextStack; a start tag pushes one and the matching end tag pops
	 * it.
	 */
	private static class Variable {
		private String key;
		private Object value;
		public Variable(String key, Object value) {
			this.key = key;
			this.value = value;
		}
		public final String getKey() {return key;}
		public final Object getValue() {return value;}
	}
	private Stack<Variable> contextStack = new Stack<Variable>();
	private Stack<HtmlTag> divStack = new Stack<HtmlTag>();
	/**
	 * Maps HTML inline tags to fragment format names: em, var and i all map to "i", while b and
	 * strong map to "b".
	 */
	private static final Hashtable<String, String> PARA_FORMAT_TAG;
	static {
		PARA_FORMAT_TAG = CollectionUtils.constructHashtable(
				new String[]{"em", "var", "i", "b", "strong", "tt", "code", "u"}, 
				new String[]{"i", "i", "i", "b", "b", "tt", "code", "u"});
	}
	/**
	 * Open inline formats, outermost first; anchors are stored as "a:" plus their href.
	 */
	private Stack<String> formatStack = new Stack<String>(); 
	/**
	 * Cached innermost fragment for the current formats; set to null whenever the format stack or
	 * the paragraph changes, so getFragment rebuilds it.
	 */
	private ParagraphFragment currentFragment;
	/**
	 * Ensures each unknown tag name is reported only once per importer.
	 */
	private HashSet<String> reportedTags = new HashSet<String>();
	private Locale locale;
	/**
	 * Alignment from a p tag, waiting to be applied when getParagraph creates the paragraph.
	 */
	private String paraAlignment;
	
	/**
	 * Searches from the top down, so the innermost binding of a key wins; returns null when the
	 * key is absent.
	 */
	public Object getVariable(String key) {
		for(int i = contextStack.size() - 1; i >= 0; i--) {
			Variable variable = contextStack.get(i);
			if(variable.getKey().equals(key))
				return variable.getValue();
		}
		return null;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	private boolean ignoreImages = false;
	
	public void setIgnoreImages(boolean ignoreImages) {
		this.ignoreImages = ignoreImages;
	}
	
	/**
	 * The ignore list is checked first, then the customProcessTag hook. After that the tag name
	 * picks a branch, and each branch handles both the start and the end tag through isEnding.
	 */
	private void processTag(HtmlTag tag) throws IOException {
		if(ignoreTags.contains(tag.getTagName()))
			return;
		if(customProcessTag(tag))
			return;
		// The head is consumed directly from the reader up to its end tag, and only text inside
		// title is kept; none of these tokens reach processToken.
		if(tag.getTagName().equals("head") && !tag.isEnding()) {
			boolean inTitle = false;
			StringBuffer title = new StringBuffer();
			HtmlToken token;
			while((token = reader.nextToken()) != null && !isHeadEnd(token)) {
				if(token instanceof HtmlTag && ((HtmlTag)token).getTagName().equals("title"))
					inTitle = !((HtmlTag)token).isEnding();
				else if((token instanceof HtmlText) && inTitle)
					title.append(((HtmlText)token).getText());
			}
			if(this.title == null)
				this.title = StringUtils.consolidateWhitespaces(title.toString(), true);
		} else if(isSectionBoundary(tag)) {
			// Example: after h1 A and h2 B, a new h2 removes B from both structures, adds C to the
			// container now on top and registers C at level 2. The section's first child becomes
			// the current paragraph, so the heading text fills the title.
			int level = Integer.parseInt(tag.getTagName().substring(1));
			if(!tag.isEnding()) {
				Section newSection = Section.createNewSection("");
				if(!profile.numberSections())
					newSection.setHasNumber(false);
				SortedMap<Integer, Page> tailMap = sectionMap.tailMap(new Integer(level));
				for(Page p:tailMap.values())
					pageStack.remove(p);
				tailMap.clear();
				Page parent = (Page)peek();
				parent.addChild(newSection);
				sectionMap.put(new Integer(level), newSection);
				pageStack.push(newSection);
				resetCurrentParagraph((Paragraph)newSection.getChild(0));
			} else {
				// Closing the heading ends the title paragraph, so following text starts a new
				// one.
				resetCurrentParagraph();
			}
		} else if(tag.getTagName().equals("p")) {
			if(!tag.isEnding()) {
				// The align value is only stored here and is applied when text first creates the
				// paragraph.
				resetCurrentParagraph(tag.getAttribute("align") != null ? tag.getAttribute("align").getValue().getValue() : null);
			} else {
				resetCurrentParagraph();
			}
		} else if(tag.getTagName().equals("br")) {
			if(getParagraph() != null)
				getParagraph().addChild(new Break());
		} else if(tag.getTagName().equals("img")) {
			// The source is made absolute against the source root and unescaped before loading.
			// Nothing is added when images are ignored, the stream is missing, the data cannot be
			// decoded or no paragraph is available. Load errors are printed and reading goes on.
			HtmlAttribute src = tag.getAttribute("src");
			if(src != null && !ignoreImages) {
				String url = UrlUtils.urlUnescape(UrlUtils.absolutizeUrl(source.getRootUrl(), src.getValue().getValue()));
				try {
					InputStream stream = source.getStream(url);
					if(stream != null) {
						try {
							BufferedImage image = null;
							image = readImage(src.getValue().getValue(), stream);
							if(image != null && getParagraph() != null) {
								getParagraph().addChild(InlineBitmap.createNew(image));
							}
						} finally {
							stream.close();
						}
					}
				} catch (IOException e) {
					System.err.println("error loading url " + url);
				}
			}
		} else if(tag.getTagName().equals("pre")) {
			if(!tag.isEnding()) {
				// While this is on the stack, text is parsed as preformatted and new paragraphs
				// are tagged "pre".
				contextStack.push(new Variable("pre", Boolean.TRUE));
				resetCurrentParagraph();
			} else {
				contextStack.pop();
				resetCurrentParagraph();
			}
		} else if(tag.getTagName().equals("div")) {		
			// Divs that reach here only end the paragraph; their nesting is tracked so
			// customProcessTag can pair end tags with their start tags.
			resetCurrentParagraph();
			if(!tag.isEnding()) {
				divStack.push(tag);
			} else {
				divStack.pop();
			}	
		} else if(tag.getTagName().equals("table")) {		
			// Pops every open cell and child down to the table, then the table itself; missing
			// grid cells are filled in afterwards.
			if(tag.isEnding()) {
				TableStruct table = tableStack.pop();
				while(peek() != table.table)
					pageStack.pop();
				pageStack.pop();
				table.table.addMissingCells();
			} else {
				Table table = new Table();
				// Any border value other than "0", including no attribute at all, gives the table
				// class "border".
				String border = tag.getValue("border");
				if(!"0".equals(border))
					table.setClazz("border");
				peek().addChild(table);
				pageStack.push(table);
				tableStack.push(new TableStruct(table));
			}	
		} else if(tag.getTagName().equals("tr")) {
			if(!tag.isEnding()) {
				TableStruct table = tableStack.peek();
				if(table.row > 0 || table.column > 0)
					table.row++;
				table.column = 0;
			}	
		} else if(tag.getTagName().equals("td") || tag.getTagName().equals("th")) {
			// Popping back to the table closes the previous cell even without a closing td.
			// Example: a rowspan-2 cell at column 0 covers row 1 as well, so the first td of the
			// next row is placed at column 1.
			if(!tag.isEnding()) {
				TableStruct table = tableStack.peek();
				while(peek() != table.table)
					pageStack.pop();
				// skip cells already covered by row or column spans
				while(table.occupiedCells.contains(new IntPoint(table.column, table.row)))
					table.column++;
				int column = table.column;
				Cell cell = Cell.createNew(false);
				String colspan = tag.getValue("colspan");
				if(colspan != null)
					cell.setColSpan(Integer.parseInt(colspan));
				String rowspan = tag.getValue("rowspan");
				if(rowspan != null)
					cell.setRowSpan(Integer.parseInt(rowspan));
				if(tag.getTagName().equals("th"))
					cell.setClazz("head");
				pageStack.push(cell);
				resetCurrentParagraph();
				// Uses the column found before the cursor is moved past this cell's colspan.
				table.table.addCell(column, table.row, cell);
				table.occupiedCells.addAll(cell.getOccupiedCells());
				table.column += cell.getColSpan();
			}
		// lists
		} else if(tag.getTagName().equals("ul") || tag.getTagName().equals("ol") || tag.getTagName().equals("menu")) {
			if(!tag.isEnding()) {
				List list;
				if(tag.getTagName().equals("ul") || tag.getTagName().equals("menu"))
					list = List.createNewItemize(false);
				else
					list = List.createNewEnumerate(false);
				peek().addChild(list);
				pageStack.push(list);
			} else {
				// Pops any open items or nested blocks, then the list itself.
				while(!(peek() instanceof List))
					pageStack.pop();
				pageStack.pop();
				resetCurrentParagraph();
			}
		} else if(tag.getTagName().equals("li")) {
			if(!tag.isEnding()) {
				// Closes an item whose li end tag was omitted, so the new item becomes a sibling.
				while(!pageStack.isEmpty() && !(peek() instanceof List))
					pageStack.pop();
				ListItem item = ListItem.createNewItem(false);
				addListItem(item);
				resetCurrentParagraph();
			} else {
				pageStack.pop();
			}
		// text formatting
		} else if(PARA_FORMAT_TAG.containsKey(tag.getTagName())) {
			processFormatTag(tag);
		} else if("a".equals(tag.getTagName())) {
			processAnchorTag(tag);
		} else if(tag.getTagName().equals("dl")) {
			if(!tag.isEnding()) {
				DescriptionList list = new DescriptionList();
				peek().addChild(list);
				pageStack.push(list);
			} else {
				while(!(peek() instanceof DescriptionList))
					pageStack.pop();
				pageStack.pop();
				resetCurrentParagraph();
			}
		} else if(tag.getTagName().equals("dt")) {
			// The term gets its own item holding a paragraph tagged "dt", set as current without a
			// reset so term text goes into it.
			if(!tag.isEnding()) {
				while(!(peek() instanceof DescriptionList))
					pageStack.pop();
				ListItem item = ListItem.createNewItem(false);
				addListItem(item);
				currentParagraph = Paragraph.createEmptyParagraph(false);
				currentParagraph.setTagName("dt");
				item.addChild(currentParagraph);
			}
		} else if(tag.getTagName().equals("dd")) {
			// Ends the term paragraph, so the description text starts a new paragraph in the same
			// item.
			resetCurrentParagraph();
		} else if(!reportedTags.contains(tag.getTagName())) {
			reportedTags.add(tag.getTagName());
			Paragraph para = getParagraph();
			System.err.println(lines.getLinesHr() + ": unknown tag " + tag + (para != null ? " near " + para.getChild(para.getChildCount() - 1).getFragment() : ""));
		}
	}

	/**
	 * A wrong parent is only reported; the item is still added and pushed.
	 */
	private void addListItem(ListItem item) {
		if(!(peek() instanceof List) && !(peek() instanceof DescriptionList))
			System.err.println("parent of list item must be a list");
		peek().addChild(item);
		pageStack.push(item);
	}

	private ICompoundContentElement peek() {
		return !pageStack.isEmpty() ? pageStack.peek() : (ICompoundContentElement)document.getRootSection();
	}

	/**
	 * Bytes are loaded in full so the same data can be tried again. ImageIO returning null for an
	 * unsupported format and any exception both lead to the external conversion fallback.
	 */
	private BufferedImage readImage(String url, InputStream stream) throws IOException {
		BufferedImage image = null;
		byte[] data = IOUtils.loadBinaryFile(stream);
		try {
			image = ImageIO.read(new ByteArrayInputStream(data));
			if(image == null)
				image = readImageEmergency(data);
		} catch(Throwable e) {
			image = readImageEmergency(data);
			if(image == null)
				System.err.println("error while reading image " + url + ": " + e);
		}
		return image;
	}

	/**
	 * Needs the IMAGEMAGICK environment variable to name a directory containing convert.exe. The
	 * data is written to one temp file, converted into a second, and read back after the process
	 * ends. Any failure gives null, and both temp files are deleted either way.
	 */
	private BufferedImage readImageEmergency(byte[] data) {
		String imageMagick = System.getenv("IMAGEMAGICK");
		if(imageMagick == null)
			return null;
		String path = imageMagick + File.separator + "convert.exe";
		if(!new File(path).isFile())
			return null;
		String temp1 = IOUtils.getTempFilePath();
		String temp2 = IOUtils.getTempFilePath();
		try {
			IOUtils.saveBinaryFile(temp1, data);
			Process p = Runtime.getRuntime().exec(new String[]{path, temp1, temp2});
			Concurrents.await(p);
			return ImageIO.read(new File(temp2));
		} catch(Throwable e) {
			return null;
		} finally {
			new File(temp1).delete();
			new File(temp2).delete();
		}
	}

	/**
	 * Clearing the cached fragment makes the next text rebuild the fragment chain from the updated
	 * stack.
	 */
	private void processFormatTag(HtmlTag tag) {
		currentFragment = null;
		String formatName = PARA_FORMAT_TAG.get(tag.getTagName());
		if(!tag.isEnding())
			formatStack.push(formatName);
		else
			pop(formatName);
	}

	/**
	 * Without href the entry is "a:null"; createFragment yields no link for it, while closing
	 * still pops it.
	 */
	private void processAnchorTag(HtmlTag tag) {
		currentFragment = null;
		if(!tag.isEnding())
			formatStack.push("a:" + tag.getValue("href"));
		else
			pop("a");
	}

	/**
	 * Pops until an entry whose name before ":" matches, dropping inner formats left unclosed.
	 * Example: with stack [b, i], closing b pops i and then b. With no match, the stack ends up
	 * empty and this is reported.
	 */
	private void pop(String format) {
		while(!formatStack.isEmpty()) {
			String fullTag = formatStack.pop();
			String top = StringUtils.getBefore(fullTag, ":", fullTag);
			if(top.equals(format))
				return;
		}
		System.err.println("empty format stack when processing " + format);
		if(currentParagraph != null)
			System.err.println("while parsing: " + currentParagraph.getText());
	}

	/**
	 * Returns true when the tag was fully handled. A div with class "figure" opens a floating that
	 * is pushed on both pageStack and divStack, and its end tag pops both.
	 */
	protected boolean customProcessTag(HtmlTag tag) {
		if(!tag.getTagName().equals("div"))
			return false;
		if(!tag.isEnding()) {
			HtmlAttribute cls = tag.getAttribute("class");
			if(cls != null && cls.getValue().getValue().equals("figure")) {
				Floating floating = new Floating("floating", "figure", null);
				peek().addChild(floating);
				pageStack.push(floating);
				divStack.push(tag);
				return true;
			}
			return false;
		} else if(!divStack.isEmpty()) {
			HtmlTag startTag = divStack.peek();
			HtmlAttribute cls = startTag.getAttribute("class");
			if(cls != null && cls.getValue().getValue().equals("figure")) {
				divStack.pop();
				pageStack.pop();
				resetCurrentParagraph();
				return true;
			}
			return false;
		}
		// A closing div with an empty divStack is consumed here, so processTag never pops an empty
		// divStack.
		return true;
	}

	private boolean isHeadEnd(HtmlToken token) {
		return token instanceof HtmlTag && ((HtmlTag)token).isEnding() && ((HtmlTag)token).getTagName().equals("head");
	}

	private void resetCurrentParagraph() {
		resetCurrentParagraph(null, null);
	}

	private void resetCurrentParagraph(String alignment) {
		resetCurrentParagraph(null, alignment);
	}

	private void resetCurrentParagraph(Paragraph paragraph) {
		resetCurrentParagraph(paragraph, null);
	}

	/**
	 * Formats never carry across paragraphs. A pre paragraph loses a trailing break that sits
	 * before a final empty word. Other paragraphs lose trailing spaces, skipping empty words. A
	 * null paragraph means the next content creates one lazily.
	 */
	private void resetCurrentParagraph(Paragraph paragraph, String alignment) {
		currentFragment = null;
		if(!formatStack.isEmpty())
			formatStack.clear();
		paraAlignment = alignment;
		if(currentParagraph != null) {
			if(currentParagraph.getTagName().equals("pre")) {
				if(currentParagraph.getChildCount() > 1 
						&& currentParagraph.getChild(currentParagraph.getChildCount() - 1) instanceof Word
						&& ((Word)currentParagraph.getChild(currentParagraph.getChildCount() - 1)).getText().length() == 0
						&& currentParagraph.getChild(currentParagraph.getChildCount() - 2) instanceof Break)
					currentParagraph.removeChild(currentParagraph.getChildCount() - 2); 
			} else {
				for(int i = currentParagraph.getChildCount() - 1; i >= 0; i--) {
					IContentElement child = currentParagraph.getChild(i);	
					if(child instanceof Space)
						currentParagraph.removeChild(i);
					else if(child instanceof Word) {
						Word word = (Word)child;
						if(word.getText().length() == 0)
							continue;
						else
							break;
					} else {
						break;
					}
				}
			}
		}
		currentParagraph = paragraph;
	}

	/**
	 * Matches "h" and one digit, such as "h3"; "hr" and "h10" do not match.
	 */
	private boolean isSectionBoundary(HtmlTag tag) {
		return tag.getTagName().length() == 2 && tag.getTagName().charAt(0) == 'h' && Character.isDigit(tag.getTagName().charAt(1));
	}

	/**
	 * Whitespace-only text with no open paragraph is ignored, so layout whitespace between block
	 * tags creates no empty paragraphs. Leading blanks are trimmed while the paragraph holds only
	 * empty words.
	 */
	private void processText(HtmlText text) {
		String textValue = text.getText();
		if(currentParagraph == null && StringUtils.consolidateWhitespaces(textValue).length() == 0)
			return;
		Paragraph paragraph = getParagraph();
		if(paragraph != null) {
			if(Boolean.TRUE.equals(getVariable("pre"))) {
				paragraph.parsePreformated(textValue, getFragment(), false);
			} else {
				if(isEmpty(paragraph))
					textValue = StringUtils.trimLeft(textValue);
				paragraph.parseLine(textValue, getFragment());
			}
		} else
			System.err.println("ignoring text, no paragraph");
	}

	/**
	 * True for no children or only empty words.
	 */
	private boolean isEmpty(Paragraph paragraph) {
		for(int i = 0; i < paragraph.getChildCount(); i++) {
			IContentElement child = paragraph.getChild(i);
			if(!(child instanceof Word) || ((Word)child).getText().length() > 0)
				return false;
		}
		return true;
	}

	/**
	 * Builds the chain once, outermost format first, each fragment inside the previous one, with
	 * the first one inside the paragraph. Example: [b, a:x.html] gives a "b" fragment holding a
	 * link. A null result, such as an anchor without href, is skipped.
	 */
	private ParagraphFragment getFragment() {
		if(!formatStack.isEmpty() && currentFragment == null) {
			for(int i = 0; i < formatStack.size(); i++) {
				ParagraphFragment createFragment = createFragment(currentFragment == null ? currentParagraph : currentFragment, formatStack.get(i));
				if(createFragment != null)
					currentFragment = createFragment;
			}
		}
		return currentFragment;
	}

	private ParagraphFragment createFragment(IStyleElement parent, String tag) {
		if(tag.startsWith("a:")) {
			String url = tag.substring(2);
			return url.equals("null") ? null : new UriRef(parent, url);
		} else
			return new ParagraphFragment(tag, parent);
	}

	/**
	 * Creates the paragraph in the current container on first need. It returns null when pageStack
	 * is empty, when the top is a table between cells, or when sectionMap is empty. Any pending
	 * alignment is applied once and then cleared.
	 */
	private Paragraph getParagraph() {
		if(currentParagraph == null) {
			if(pageStack.isEmpty() || !canContainParagraph(peek()))
				return null;
			if(sectionMap.isEmpty())
				return null;
			currentParagraph = Paragraph.createEmptyParagraph();
			if(paraAlignment != null) {
				currentParagraph.setCustomStyleValue(new StyleValue("horizontalAlignment", HorizontalAlignment.fromStringHtml(paraAlignment, null)));
				paraAlignment = null;
			}
			if(Boolean.TRUE.equals(getVariable("pre"))) {
				currentParagraph.setTagName("pre");
			}
			peek().addChild(currentParagraph);
		}
		return currentParagraph;
	}

	private boolean canContainParagraph(ICompoundContentElement element) {
		return !(element instanceof Table);
	}

	public Document getDocument() {
		return document;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	private ArrayList<Pattern> htmlCodeExcludePatterns = new ArrayList<Pattern>();
	private Pattern sectionPrefixExclusionPattern;
	private Float printFontSize;
	
	public void addHtmlCodeExcludePattern(String regex) {
		htmlCodeExcludePatterns.add(Pattern.compile(regex, Pattern.DOTALL));
	}
	public void setSectionPrefixExclusionPattern(String regex) {
		sectionPrefixExclusionPattern = Pattern.compile("^" + regex, Pattern.DOTALL);
	}
	/**
	 * 1.0 is ignored only while no size is set, so a later call with 1.0 does replace an earlier
	 * size.
	 */
	public void setPrintFontSize(float size) {
		if(printFontSize == null && size == 1.0f)
			return;
		else
			printFontSize = size;
	}
	
	/**
	 * Adds a "print" style set whose document style carries the print font size, attached as the
	 * document's view styles.
	 */
	private void createViewStyle() {
		StyleFile file = new StyleFile();
		MutableStyles styles = new MutableStyles("print", "common"); 
		file.putStyles(styles);
		MutableStyle doc = new MutableStyle("document", "documentBase");
		styles.put(doc);
		doc.putValue(new StyleValue("fontSize", printFontSize));
		document.getExternals().setViewStyles(file);
	}
	
	private boolean needsViewStyle() {
		return printFontSize != null;
	}
	
	/**
	 * Interactive entry point: asks for a profile, runs an import with console logging, and exits
	 * whether or not a profile was chosen.
	 */
	@SuppressWarnings("nls") public static void main(String[] args) throws IOException {
		MySwingUtils.initLookAndFeel();
		new OptionsCache(".test.xml");
		LoggerUtils.setConsoleOutput(Logger.getLogger(Section.class.getName()), Level.ALL);
		Profile profile = askForProfile(HtmlImporter.class, Locale.getDefault());
		if(profile != null) {
			HtmlImporter importer = new HtmlImporter(profile, Locale.getDefault(), new ConsoleProfileLogger());
			importer.run();
		}
		System.exit(0);
	}
}
