/*
 * Shows a feedback form built from an XML template, saves it as an XML report in the user's home
 * directory, or uploads it over HTTP. The constructor loads the template for the ReportType and
 * prefills it through fillForm. It also wires a debounced check that re-serializes the form after
 * each edit. That serialization, save(OutputStream), is also the validator: it highlights empty
 * required fields, shows the first error and enables Submit only when none remain.
 */
package org.jallerex.richDoc.gui.feedback;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.forms.RadioButton;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentChangeAdapter;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.UserStylesSection;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.SectionView;
import org.jallerex.richDoc.view.UserStylesSectionView;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.HttpUpload;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.NullOutputStream;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.Banner;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;

public class FeedbackFrame extends MyFrame
{
	/**
	 * Any value of the LOCAL system property sends submissions to a server on localhost port 8080.
	 * submitImpl appends the lower-cased report type to this path.
	 */
	private static final String URL = "http://"
			+ (System.getProperty("LOCAL") != null ? "localhost:8080"
					: "feedback.example") + "/jallerexWeb/feedback/submit";
    private RichViewRendererBase view;
    private ErrorLabel errorPanel;
    private AbstractAction bSubmit;
	/**
	 * Created on first use and then kept, so every save from one frame overwrites the same file,
	 * and the upload sends that file.
	 */
	private String reportID;
	private ReportType type;

	public FeedbackFrame(ReportType type)
	{
		this.type = type;
		setTitle("Feedback - " + type.getTitle(getLocale()));
		view = new RichViewRendererBase() {
			protected SectionView createSectionView(
					UserStylesSection section,
					ICompoundViewElement parent,
					IStyles styles)
			{
                return new UserStylesSectionView(section, parent, styles) {
        			public boolean childrenAreFullWidth()
					{
						return true;
					}

					public boolean isFullWidth(
							IMeasureContext context)
					{
						return true;
					}
                };
			}
		};
		view.initFormStyles();
		// The template is filled before its children move into the view's document, so fillForm
		// works on elements that are not yet displayed.
		Document doc = Document.load(new DocumentBuildContext(ResourceManager
				.getReader(type.getTemplateName(), getClass())));
		fillForm(doc);
		doc.getRootSection().moveChildrenTo(view.getDocument().getRootSection());
		view.setEditable(true);
        getContentPane().setLayout(new GridBagLayout());
        GBContext c = new GBContext(1);
        c.setWeightX(1);
        c.setFillBoth();
		getContentPane().add(new Banner(new Banner.BannerSpec(type.getTitle(getLocale())
						+ " Form",
				"Please fill in the following form carefuly.", ResourceManager
						.getIcon("bookEditorIcon48.png", BookEditorFrame.class))),
				c.next());
        getContentPane().add(new JScrollPane(view), c.weighty(1.0).next());
		getContentPane().add(errorPanel = new ErrorLabel(), c.next());
        // The document as a whole is read-only. fillForm made only the elements of class input
        // editable, so the user can type only in those fields.
        view.getDocument().setEditable(false);
		getContentPane().add(
				MyDialog.createButtonPanel(new AbstractButton[] {
						new JButton(new AbstractAction("Save") {
							public void actionPerformed(ActionEvent e)
							{
								FeedbackFrame.this.save();
							}
						}),
						new JButton(bSubmit = new AbstractAction("Submit") {
							public void actionPerformed(ActionEvent e)
							{
								FeedbackFrame.this.submit();
							}
					}),
						new JButton(new AbstractAction("Print") {
							public void actionPerformed(ActionEvent e)
							{
								view.print();
							}
						}),
						new JButton(new AbstractAction("Print Preview") {
							public void actionPerformed(ActionEvent e)
							{
								view.printPreview();
							}
						}),
						new JButton(new AbstractAction("Close") {
							public void actionPerformed(ActionEvent e)
							{
								dispose();
							}
				}) }), c.next());
		view.setCaret(view.getRootPage());
		// Each content change restarts a single-shot 500 ms timer, so check runs once after the
		// user pauses rather than on every keystroke.
		final Timer timer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				check();
			}
		});
		timer.setRepeats(false);
        view.getDocument().addChangeListener(new DocumentChangeAdapter() {
							public void contentChanged(
									IContentElement element)
							{
								timer.restart();
							}
				});
        // The view's parent is the viewport, and its parent is the JScrollPane, which gets the 600
        // by 400 preferred size.
        view.getParent().getParent().setPreferredSize(new Dimension(600, 400));
		// Validates once at start, so Submit begins disabled while required fields are empty.
		check();
	}

	public static File getFeedbackDir()
	{
		return new File(IOUtils.getUserHome() + File.separator + "jallerex"
				+ File.separator + "feedback");
	}

	/**
	 * Both the file write and the upload go through invokeLater, and the event queue runs them in
	 * order, so the file is written and closed before submitImpl reads it.
	 */
	protected void submit()
	{
		save();
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try
				{
					submitImpl();
				} catch (IOException e)
				{
					ProgressDialog.reportException(FeedbackFrame.this, e);
				}
			}
		});
	}

	/**
	 * Any status other than 200 shows the code and message and leaves the frame open for another
	 * try. Success confirms and closes the frame.
	 */
	protected void submitImpl() throws IOException
	{
		HttpUpload upload = new HttpUpload(
				new URL(URL + "/" + type.toString().toLowerCase()), "text/xml");
		upload.upload(getReportFile());
		if (upload.getResponseCode() != HttpURLConnection.HTTP_OK)
			MySwingUtils.showError(this, "Report NOT submitted:\n{0}", upload
					.getResponseCode()
					+ ": " + upload.getResponseMessage());
		else
		{
			MySwingUtils.showMessage(this,
					"Report has been successfully submitted.");
			dispose();
		}
	}

	protected void save()
	{
		File file = getReportFile();
		IOUtils.mkdirs(file);
		save(file);
	}

	private File getReportFile()
	{
		return new File(getFeedbackDir() + File.separator + getReportId()
				+ ".xml");
	}

	/**
	 * Queued on the event thread because save(OutputStream) reads the view's document and updates
	 * Swing components. An IOException is shown in a dialog instead of being thrown.
	 */
	private void save(final File file)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try
				{
					OutputStream stream = null;
					try
					{
						stream = new FileOutputStream(file);
						save(stream);
					} finally
					{
						if (stream != null)
							stream.close();
					}
				} catch (IOException e)
				{
					ProgressDialog.reportException(FeedbackFrame.this, e);
				}
			}
		});
	}

	/**
	 * Writes to a stream that discards its output, only for the side effects of
	 * save(OutputStream): highlighting, the error label, the Submit state and the remembered name
	 * and email.
	 */
	private void check()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				save(new NullOutputStream());
			}
		});
	}

	/**
	 * Writes each form field as a field element inside bugReport and validates the form in the
	 * same pass. The caller chooses whether the XML goes to a file or is discarded.
	 */
	private void save(OutputStream stream)
	{
		XmlWriter writer = new XmlWriter(new PrintWriter(
				new OutputStreamWriter(stream, StringUtils.UTF8)));

		writer.writeStartElement("bugReport");
		
		// Keeps only the first missing-field message, so the label names the earliest empty
		// required field.
		String error = null;

		writer.writeElement("field", "name", "subject", "RichDoc Framework");
		writer.writeElement("field", "name", "type", type.toString());
		for (IStyleElement styleElement : view.getDocument().getRootSection()
				.getStyleElements())
		{
			// An element gets required-field handling only if it has class input or the ID id.
			// Among the other elements, only a selected RadioButton is written, as its name and
			// value.
			if (!"input".equals(styleElement.getClazz())
					&& (!styleElement.hasID()
							|| !"id".equals(styleElement.getID())))
			{
				if (styleElement instanceof RadioButton
						&& ((RadioButton) styleElement).isSelected())
					writer.writeElement("field", XmlContentType.MIXED,
							"name", ((RadioButton) styleElement).getName(),
							((RadioButton) styleElement).getValue());
				continue;
			}
			// A blank required field turns pink. Any other field has its custom background
			// cleared, which removes an earlier highlight once the field is filled.
			if (type.isRequired(styleElement.getID())
					&& isEmpty((IContentElement) styleElement))
			{
				StyleElement.setCustomStyleValue(styleElement, new StyleValue(
						"backColor", new Color(255, 200, 200)));
				if (error == null)
					error = s("requiredFieldNotSpecified", s(styleElement
							.getID()));
			} else
				StyleElement.setCustomStyleValue(styleElement, new StyleValue(
						"backColor", null));
			writer.writeStartElement("field", XmlContentType.MIXED, "name",
					styleElement.getID());
			String text;
			// Markup is written only when the background resolves to white, the default passed
			// here. A highlighted field gives null text.
			if (StyleElement.getCustomStyleValue(styleElement, "backColor",
					Color.WHITE).equals(Color.WHITE))
				text = ContentElement.getAsMarkup(
						(IContentElement) styleElement, false, true);
			else
				text = null;
			// Remembered on every pass, so fillForm can prefill them in the next form.
			if (styleElement.getID().equals("name"))
				OptionsCache.put(getClass(), "name", text);
			else if (styleElement.getID().equals("email"))
				OptionsCache.put(getClass(), "email", text);
			writer.writeRaw(text);
			writer.writeEndElement("field");
		}
		writer.writeEndElement("bugReport");
		errorPanel.setErrorText(error);
		bSubmit.setEnabled(error == null);
		writer.flush();
	}

	private boolean isEmpty(IContentElement element)
	{
		return element.isWhite();
	}

    /**
     * Walks every template element. The IDs id, os, java and richDoc get the report ID and
     * environment details. The name and email fields get remembered values when they exist. Every
     * element of class input is made editable.
     */
    private void fillForm(Document doc)
	{
        String name = OptionsCache.get(getClass(), "name");
        String email = OptionsCache.get(getClass(), "email");
		for (IContentElement e : doc.getRootSection().getChildrenClosure(false))
		{
            if (e.hasID())
            {
				if (e.getID().equals("id"))
					((Paragraph) e).parseLine(getReportId(), null);
				else if (e.getID().equals("os"))
                    ((Paragraph) e).parseLine(System.getProperty("os.name")
                            + " " + System.getProperty("os.version"), null);
                else if (e.getID().equals("java"))
				((Paragraph) e).parseLine(System
						.getProperty("java.runtime.name")
						+ " " + System.getProperty("java.version"), null);
                else if (e.getID().equals("richDoc"))
            ((Paragraph) e).parseLine("25 Jul, 2008 14:25:04".equals("$relDate$")
                                ? Format.formatDateSec(new Date())
                                : "1.0.11 beta 25 Jul, 2008 14:25:04", null);
                else if (e.getID().equals("name") && name != null)
                    ((Paragraph) e).parseLine(name, null);
                else if (e.getID().equals("email") && email != null)
                    ((Paragraph) e).parseLine(email, null);
			}
			if ("input".equals(e.getClazz()))
				((CompoundContentElement) e).setEditable(true);
		}
	}

	private String getReportId()
	{
		if (reportID == null)
			reportID = synthesizeId();
		return reportID;
	}

	/**
	 * Joins a date-based token and a unique token with a hyphen. The result names the report file
	 * and fills the id field.
	 */
	private String synthesizeId()
	{
		return StringUtils.createTokenByDate() + "-"
				+ StringUtils.createUniqueToken();
	}

	public static FeedbackFrame launch(ReportType type)
	{
		FeedbackFrame frame = new FeedbackFrame(type);
		frame.restoreOrPack();
		frame.setVisible(true);
		frame.makeSaveState();
		return frame;
	}

	public static void main(String[] args)
	{
		MySwingUtils.initLookAndFeel();
		new OptionsCache(".test.xml");
		FeedbackFrame frame = launch(ReportType.RFE);
		frame.makeMainWindow(true);
	}
}
