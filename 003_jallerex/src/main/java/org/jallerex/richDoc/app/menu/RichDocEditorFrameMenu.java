/*
 * Builds the menu bar of a rich-document editor window and ties each item to an action on the
 * frame's RichView, its Document or a dialog. The constructor only stores the frame, so a subclass
 * has to call build() before the bar holds any menus, and it supplies the document-specific
 * pieces: document access, import and export, printing, the open and save entries and the Document
 * menu. Most items are DocumentAction instances, whose enabled state is worked out on each query
 * rather than stored. Labels come from s or b using the bar's locale at build time, and some items
 * exist only when the frame is a BookEditorFrame.
 */
package org.jallerex.richDoc.app.menu;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.RichViewAccessories;
import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.app.RichDocEditorFrameBase;
import org.jallerex.richDoc.app.ScratchPadFrame;
import org.jallerex.richDoc.bibliography.IBibRecord;
import org.jallerex.richDoc.gui.BibReferencesDialog;
import org.jallerex.richDoc.gui.DocumentPropertiesDlg;
import org.jallerex.richDoc.gui.FindReplaceDialog;
import org.jallerex.richDoc.gui.IndexEditorDlg;
import org.jallerex.richDoc.gui.feedback.FeedbackFrame;
import org.jallerex.richDoc.gui.feedback.ReportType;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.io.export.html.HtmlExporter;
import org.jallerex.richDoc.io.export.latex.LatexExporter;
import org.jallerex.richDoc.io.export.movie.MovieExporter;
import org.jallerex.richDoc.io.export.pdf.PdfExporter;
import org.jallerex.richDoc.io.export.richdoc.RichdocExporter;
import org.jallerex.richDoc.io.export.scorm.ScormExporter;
import org.jallerex.richDoc.io.imPort.ImporterBase;
import org.jallerex.richDoc.io.imPort.docbook.DocbookImporter;
import org.jallerex.richDoc.io.imPort.html.HtmlImporter;
import org.jallerex.richDoc.io.imPort.latex.LatexImporter;
import org.jallerex.richDoc.model.BibPage;
import org.jallerex.richDoc.model.Bibliography;
import org.jallerex.richDoc.model.Cite;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IndexPage;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.TocPage;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.ActionControllerBase;
import org.jallerex.utils.gui.help.HelpFrame;
import org.jallerex.utils.gui.progress.PRunnable;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.splash.SplashScreenWithVersion;
import org.jallerex.utils.printing.PrintPreviewFrame;
import org.jallerex.utils.spell.SpellChecker;
import org.jallerex.utils.swing.KeyBoundMenuItem;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyMenu;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.lang.SelectLanguageDialog;

public abstract class RichDocEditorFrameMenu extends JMenuBar
{
	/**
	 * Owning window: it supplies the RichView, parents every dialog, and its runtime type decides
	 * which Book-only items are added.
	 */
	private RichDocEditorFrameBase frame;
	protected PrintPreviewFrame preview;
	/**
	 * The single open help window, or null; showManual creates it and its closing listener resets
	 * it.
	 */
	private HelpFrame helpFrame;

	public RichDocEditorFrameMenu(RichDocEditorFrameBase frame)
	{
		this.frame = frame;
	}

	/**
	 * Menus appear left to right in the order they are added here. buildDocumentMenu is the
	 * subclass's, and buildEditMenu reads the frame's RichView at once, so that view must already
	 * exist when this runs.
	 */
	protected void build()
    {
        // file
        add(buildFileMenu());

        // view
		add(buildViewMenu());
		
		// edit
        add(buildEditMenu());
        
        // insert
        add(buildInsertMenu());

        // document
        add(buildDocumentMenu());

        // tools
        add(buildToolsMenu());

        // help
        add(builHelpMenu());
    }

	/**
	 * Holds no enabled flag of its own: every call to isEnabled returns the current answer of
	 * isDocumentAvailable.
	 */
	public abstract class DocumentAction extends MyAbstractAction {

		public DocumentAction(String name, Icon icon) {
			super(name, icon);
		}

		public DocumentAction(String name) {
			super(name);
		}

		public DocumentAction(String name, KeyStroke keyStroke) {
			super(name, keyStroke);
		}

		@Override
		public boolean isEnabled() {
			return isDocumentAvailable();
		}
		
	}

    private MyMenu buildEditMenu() {
    	MyMenu menu = new MyMenu("Edit");
    	menu.add(new KeyBoundMenuItem(new DocumentAction("Undo", KeyStroke.getKeyStroke("control Z")) {

			public void actionPerformed(ActionEvent e) {
				getDocument().undo();
			}

			public boolean isEnabled() {
				// The checks run left to right, so the undo manager is only dereferenced once the
				// document and the manager are known to be non-null.
				boolean enabled = super.isEnabled()
						&& getDocument() != null
						&& getDocument().getUndoManager() != null
						&& getDocument().getUndoManager().canUndo();
				// As a side effect the label is rewritten on every query: a display name X gives
				// "Undo X", and when disabled the label falls back to plain "Undo".
				String display = enabled ? getDocument().getUndoManager().getUndoDisplayName(getLocale()) : null;
				putValue(AbstractAction.NAME, "Undo" + (display != null ? " " + display : ""));
				return enabled;
			}
    		
		}));

    	menu.add(new KeyBoundMenuItem(new DocumentAction("Redo", KeyStroke.getKeyStroke("control Y")) {

			public void actionPerformed(ActionEvent e) {
				getDocument().redo();
			}

			public boolean isEnabled() {
				// Mirrors Undo, using canRedo and the redo display name, so the label reads "Redo
				// X" or plain "Redo".
				boolean enabled = super.isEnabled()
						&& getDocument() != null
						&& getDocument().getUndoManager() != null
						&& getDocument().getUndoManager().canRedo();
				String display = enabled ? getDocument().getUndoManager().getRedoDisplayName(getLocale()) : null;
				putValue(AbstractAction.NAME, "Redo" + (display != null ? " " + display : ""));
				return enabled;
			}
    		
		}));
    	menu.addSeparator();
    	// Both copy entries call RichView.copySelection and differ only in the flag they pass:
    	// true here, false for "Copy Identical".
    	menu.add(createCopyAction("Copy", KeyStroke.getKeyStroke("control insert"), true));
    	menu.add(createCopyAction("Copy Identical", null, false));
    	menu.addSeparator();
    	// Clicking flips the view's animation flag, while the checkbox flips its own selection, so
    	// both stay in step starting from the state read below.
    	JCheckBoxMenuItem mAnimation = new JCheckBoxMenuItem(new DocumentAction("Animate", KeyStroke.getKeyStroke("control alt A")) {

			public void actionPerformed(ActionEvent e) {
				RichView richView = getRichView();
				richView.setAnimationEnabled(!richView.isAnimationEnabled());
			}
    		
    	});
    	menu.add(mAnimation);
    	// The initial tick is read once from the RichView at build time, not on each opening of
    	// the menu.
    	mAnimation.setSelected(getRichView().isAnimationEnabled());
    	return menu;
    }

    /**
     * This isEnabled replaces the DocumentAction check: the item is enabled exactly while the
     * RichView reports a selection, and changeIds is captured for copySelection.
     */
    private KeyBoundMenuItem createCopyAction(String name, KeyStroke stroke, final boolean changeIds) {
		return new KeyBoundMenuItem(new DocumentAction(name, stroke) {

			public void actionPerformed(ActionEvent e) {
				getRichView().copySelection(changeIds);
			}
			
			public boolean isEnabled() {
				return getRichView().hasSelection();
			}
			
		});
	}

	/**
	 * Undo and Redo null-check its result before use.
	 */
	protected abstract Document getDocument();

	/**
	 * Asks the frame on every call instead of caching, so callers always get the view the frame
	 * currently holds.
	 */
	protected RichView getRichView() {
		return frame.getRichView();
	}

	private MyMenu buildViewMenu()
    {
        MyMenu menu = new MyMenu(b("view"));
        // Find and Replace open the same dialog factory; the boolean argument is false for find
        // and true for replace.
        menu.add(new JMenuItem(new DocumentAction(b("find") + "...", KeyStroke.getKeyStroke("control F")) {
        	public void actionPerformed(ActionEvent e) {
        		FindReplaceDialog.createDialog(frame.getRichView(), false);
        	}
		}));
        
        menu.add(new JMenuItem(new DocumentAction(b("replace") + "...", KeyStroke.getKeyStroke("control H")) {
        	public void actionPerformed(ActionEvent e) {
        		FindReplaceDialog.createDialog(frame.getRichView(), true);
        	}
		}));
        menu.add(new JMenuItem(new DocumentAction("Raw View...") {
        	public void actionPerformed(ActionEvent e) {
        		// A new RichViewAccessories is built around the current view on each invocation.
        		RichViewAccessories acc = new RichViewAccessories(frame.getRichView());
        		acc.rawView();
        	}
		}));
        return menu;
    }

	/**
	 * Drives the enabled state of every DocumentAction in this bar.
	 */
	protected abstract boolean isDocumentAvailable();

	private MyMenu buildInsertMenu()
    {
        MyMenu menu = new MyMenu(b("insert"));
		// One controller is shared by all three insert actions. Its context is built with nulls
		// but overrides getRichView to resolve the frame's view when an action runs.
		final ActionControllerBase controller = new ActionControllerBase(new ActionContext(null, null) {
			@Override
			public RichView getRichView() {
				return frame.getRichView(); 
			}
		});
		// Each generated page is inserted through the controller first and rebuilt afterwards, so
		// rebuild runs on an element already placed in the document.
		menu.add(new DocumentAction(s("tableOfContents")) {
			public void actionPerformed(ActionEvent e) {
				TocPage toc = new TocPage();
				controller.insertBlockElement(toc);
				toc.rebuild();
			}
		});
		
		menu.add(new DocumentAction(s("index")) {
			public void actionPerformed(ActionEvent e) {
				IndexPage index = new IndexPage();
				controller.insertBlockElement(index);
				index.rebuild();
			}
		});
		
        menu.add(new DocumentAction("Bibliography") {
			public void actionPerformed(ActionEvent e) {
				BibPage bib = new BibPage();
				controller.insertBlockElement(bib);
				bib.rebuild();
			}
		});
		return menu;
    }

	private MyMenu builHelpMenu()
    {
        MyMenu menu = new MyMenu(b("help"));
        // The help entries are plain AbstractActions, so they stay enabled with no document open.
        menu.add(new AbstractAction(b("about") + "...") {
          public void actionPerformed(ActionEvent e) {
            showAboutDlg();
          }
        });
        
        menu.add(new AbstractAction(s("helpContents") + "...") {
            public void actionPerformed(ActionEvent e) {
              showManual();
            }
          });
        
        menu.add(createFeedbackMenu());
        
        return menu;
    }

	/**
	 * A submenu whose two items open a FeedbackFrame with the matching ReportType; neither needs a
	 * document.
	 */
	private JMenuItem createFeedbackMenu() {
		JMenu menu = new JMenu("Feedback");
		menu.add(new AbstractAction("Report a Bug...") {
			public void actionPerformed(ActionEvent e) {
				FeedbackFrame.launch(ReportType.BUG);
			}
		});

        menu.add(new AbstractAction("Request an Enhancement...") {
			public void actionPerformed(ActionEvent e) {
				FeedbackFrame.launch(ReportType.RFE);
			}
		});
        
        return menu;
	}

	/**
	 * With no help archive found, shows an error. The first call builds a HelpFrame over the zip
	 * and shows it, and later calls only request focus. An IOException from reading the archive
	 * goes to ProgressDialog.reportException.
	 */
	protected void showManual() {
		File helpFile = getHelpFile();
		if(helpFile == null)
			MySwingUtils.showError(frame, s("helpFileNotFound"));
		else
			try {
				if(helpFrame == null) {
					helpFrame = new HelpFrame(new ZipInputStreamFactory(helpFile));
					helpFrame.setVisible(true);
					// Clearing the field when the window closes lets the next call build a fresh
					// help window instead of focusing a closed one.
					helpFrame.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							helpFrame = null;
						}
					});
				}
				else
					helpFrame.requestFocusInWindow();
			} catch (IOException e) {
				ProgressDialog.reportException(frame, e);
			}
	}

	/**
	 * Looks under "doc" two getDir steps above the launchPath system property. It walks the locale
	 * chain from getLocale: if getParentLocale maps de_CH to de and de to null, it tries
	 * richDoc_de_CH.zip, then richDoc_de.zip, then the plain richDoc.zip.
	 */
	private File getHelpFile() {
		File helpDir = new File(PathUtils.getDir(PathUtils.getDir(System.getProperty("launchPath"))) + "/doc");
		for(Locale locale = getLocale(); locale != null; locale = StringUtils.getParentLocale(locale))
		{
			File helpFile = new File(helpDir + "/richDoc_" + locale + ".zip");
			if(helpFile.isFile())
				return helpFile;
		}
		File helpFile = new File(helpDir + "/richDoc.zip");
		if(helpFile.isFile())
			return helpFile;
		// Reached when no candidate is a regular file; showManual turns this into an error
		// message.
		return null;
	}

	private MyMenu buildToolsMenu() {
        MyMenu menu = new MyMenu(b("tools"));
        // Added only for book editors. The last chosen locale is kept in OptionsCache under
        // "slaveLocale" and offered as the dialog's default.
        if(frame instanceof BookEditorFrame)
	        menu.add(new DocumentAction(s("createLocalizedDocument") + "...") {

				public void actionPerformed(ActionEvent e) {
					Locale loc = SelectLanguageDialog.askForLanguage(frame, 
							StringUtils.getLocale(OptionsCache.get(RichDocEditorFrameMenu.class, "slaveLocale")));
					// A null result means the dialog was cancelled, so nothing is stored or
					// created. The choice is saved before creation, so it is remembered even if
					// creation then throws.
					if(loc != null) {
						OptionsCache.put(RichDocEditorFrameMenu.class, "slaveLocale", loc.toString());
						try {
							((BookEditorFrame)frame).getManager().createLanguageSlave(loc);
						} catch (IOException e1) {
	        				ProgressDialog.reportException(frame, e1);
						}
					}
				}
        		
        	});
		menu.add(new DocumentAction(s("index") + "...") {
			public void actionPerformed(ActionEvent e) {
				IndexEditorDlg.createDialog(frame.getRichView());
			}
		});
        menu.add(new DocumentAction(s("bibliografy") + "...") {
			public void actionPerformed(ActionEvent e) {
				RichView richView = frame.getRichView();
				Bibliography bibliography = richView.getDocument().getBibliography();
				// A document without a bibliography gets a new empty one attached through its
				// externals before the dialog opens, so the dialog always has a Bibliography to
				// edit.
				if(bibliography == null) {
					bibliography = new Bibliography();
					richView.getDocument().getExternals().setBibliography(bibliography);
				}
					
				BibReferencesDialog dlg = new BibReferencesDialog(bibliography);
				dlg.setVisible(true);
				// Only a return code of OK applies changes, and the citation is inserted only if a
				// record was selected.
				if(dlg.getReturnCode() == MyDialog.OK) {
					if(dlg.getSelectedValue() != null) {
						IBibRecord bibItem = dlg.getSelectedValue();
						// The caret's word is split via breakWord, and the citation's text is
						// parsed into the enclosing paragraph at the index of the returned word.
						WordBase word = richView.getCaret().breakWord();
						Paragraph para = (Paragraph) word.getContentParent();
						Cite cite = Cite.createNew(bibItem.getId(), bibItem.getUserId(), para);
						para.parseLine(cite.getCiteText(), cite, para.indexOf(word));
					}
					// Runs after any OK, even with no record selected, so every BibPage under the
					// root section is rebuilt to reflect edits made in the dialog.
					for(IContentElement element : richView.getDocument().getRootSection().getChildrenClosure(false)) {
						if(element instanceof BibPage)
							((BibPage)element).rebuild();
					}
				}
			}
        	
        });
        // A plain AbstractAction, so exporting the user dictionary needs no open document.
        menu.add(new JMenuItem(new AbstractAction(s("exportUserDictionary") + "...") {

			public void actionPerformed(ActionEvent e) {
				SpellChecker.exportUserDictionary();
			}
        	
        }));

        // The constructor's label is a placeholder. getValue builds NAME on every request from the
        // view's translate-to locale, shown in the bar's locale, so a French target reads
        // "Translate to: French" with an English bar.
        menu.add(new JMenuItem(new AbstractAction(" ") {

        	public Object getValue(String key) {
        		if(key.equals(NAME)) {
        			return "Translate to: " + getRichView().getTranslateToLocale().getDisplayName(getLocale());
        		}
        		return super.getValue(key);
        	}

			public void actionPerformed(ActionEvent e) {
				// The current target is offered as the default, and a null (cancelled) result
				// leaves it unchanged.
				Locale loc = SelectLanguageDialog.askForLanguage(frame, getRichView().getTranslateToLocale());
				if(loc != null)
					getRichView().setTranslateToLocale(loc);
			}
        	
        }));

        return menu;
    }

	private MyMenu buildFileMenu()
    {
        MyMenu menu = new MyMenu(b("file"));
        // The subclass adds its open and save entries straight into this menu first, ahead of
        // Import and Export.
        buildOpenSaveMenu(menu);
        menu.add(buildImportMenu());
        menu.add(buildExportMenu());
        menu.add(new DocumentAction("Properties...") {
			public void actionPerformed(ActionEvent e) {
				new DocumentPropertiesDlg(frame).launchModal();
			}
		});
        menu.addSeparator();
        menu.add(new DocumentAction(b("print") + "...") {
        	public void actionPerformed(ActionEvent e) {
        		print();
        	}
		});
        menu.add(new DocumentAction(b("printPreview") + "...") {
        	public void actionPerformed(ActionEvent e) {
        		printPreview();
        	}
		});
        menu.addSeparator();
        // A MyAbstractAction rather than a DocumentAction, so Exit is available with no document;
        // it disposes the frame.
        menu.add(new MyAbstractAction(b("exit"), KeyStroke.getKeyStroke("alt F4")) {
          public void actionPerformed(ActionEvent e) {
            frame.dispose();
          }
        });
        return menu;
    }

	/**
	 * Lets subclasses report I/O failures the same way as the rest of the bar, with the frame as
	 * parent.
	 */
	protected void error(IOException ex) {
		ProgressDialog.reportException(frame, ex);
	}

	/**
	 * Import entries are plain AbstractActions, enabled without a document, and each passes its
	 * importer class to importFrom. The scratchpad and book imports exist only for book editors
	 * and run inside ProgressDialog.doLengthyOperation.
	 */
	private MyMenu buildImportMenu()
    {
		MyMenu menu = new MyMenu(b("import"));
		
        menu.add(new AbstractAction(s("latex") + "...", ResourceManager.safeGetIcon("icon16.png", LatexImporter.class)) {
        	public void actionPerformed(ActionEvent e) {
        		importFrom(LatexImporter.class);
        	}
		});

        menu.add(new AbstractAction(s("html") + "...", ResourceManager.safeGetIcon("icon16.png", HtmlImporter.class)) {
        	public void actionPerformed(ActionEvent e) {
        		importFrom(HtmlImporter.class);
        	}
		});
        
        menu.add(new AbstractAction(s("docbook") + "...", ResourceManager.safeGetIcon("icon16.png", DocbookImporter.class)) {
        	public void actionPerformed(ActionEvent e) {
        		importFrom(DocbookImporter.class);
        	}
		});
        
        if(frame instanceof BookEditorFrame) {
	        menu.add(new AbstractAction(s("scratchpad") + "...", ResourceManager.safeGetIcon("scratchPadIcon16.png", ScratchPadFrame.class)) {
	        	public void actionPerformed(ActionEvent e) {
	        		ProgressDialog.doLengthyOperation(frame, "Importing Document...",
	        				new PRunnable(frame) {
	        					public void innerRun() throws Throwable {
	        						((BookEditorFrame)frame).importFromScratchPad();
	        					}
	        				});
	        	}
			});
	        menu.add(new AbstractAction("Book...", ResourceManager.safeGetIcon("bookEditorIcon16.png", BookEditorFrame.class)) {
	        	public void actionPerformed(ActionEvent e) {
	        		ProgressDialog.doLengthyOperation(frame, "Importing Document...",
	        				new PRunnable(frame) {
	        					public void innerRun() throws Throwable {
	        						((BookEditorFrame)frame).importFromBook();
	        					}
	        				});
	        	}
			});
        }
        return menu;
    }

	/**
	 * Receives the importer class chosen in the Import menu.
	 */
	protected abstract void importFrom(Class<? extends ImporterBase> importerClass);

	/**
	 * Unlike imports, export entries are DocumentActions, so they need an available document. Each
	 * passes its exporter class to exportTo, and icons are loaded relative to that class.
	 */
	private MyMenu buildExportMenu()
    {
		MyMenu menu = new MyMenu(b("export"));
        menu.add(new DocumentAction(s("latex") + "...", ResourceManager.safeGetIcon("icon16.png", LatexExporter.class)) {
        	public void actionPerformed(ActionEvent e) {
        		exportTo(LatexExporter.class);
        	}
		});
        
        menu.add(new DocumentAction(s("html") + "...", ResourceManager.safeGetIcon("icon16.png", HtmlExporter.class)) {
        	public void actionPerformed(ActionEvent e) {
        		exportTo(HtmlExporter.class);
        	}
		});

        menu.add(new DocumentAction(s("pdf") + "...", ResourceManager.safeGetIcon("icon16.png", PdfExporter.class)) {
        	public void actionPerformed(ActionEvent e) {
				exportTo(PdfExporter.class);
        	}
		});
        
        menu.add(new DocumentAction(s("richdoc") + "...", ResourceManager.safeGetIcon("icon16.png", RichdocExporter.class)) {
        	public void actionPerformed(ActionEvent e) {
        		exportTo(RichdocExporter.class);
        	}
		});
        
        menu.add(new DocumentAction("SCORM...", ResourceManager.safeGetIcon("icon16.png", ScormExporter.class)) {
        	public void actionPerformed(ActionEvent e) {
        		exportTo(ScormExporter.class);
        	}
		});

        menu.add(new DocumentAction(s("movie") + "...", ResourceManager.safeGetIcon("icon16.png", MovieExporter.class)) {
        	public void actionPerformed(ActionEvent e) {
        		exportTo(MovieExporter.class);
        	}
		});

        return menu;
    }

	/**
	 * Receives the exporter class chosen in the Export menu.
	 */
	protected abstract void exportTo(Class<? extends ExporterBase> exporterClass);
	/**
	 * Called from build(); the returned menu sits between Insert and Tools.
	 */
	protected abstract MyMenu buildDocumentMenu();

	/**
	 * Looks the key up in strings scoped to this class, using the bar's locale at call time.
	 * Labels built in build() are fixed then, apart from Undo, Redo and Translate, which recompute
	 * theirs.
	 */
	private String s(String name)
    {
      return MyLocalizable.s(RichDocEditorFrameMenu.class, getLocale(), name);
    }

    /**
     * Localizes through the shared I18nBundle rather than the class-scoped strings used by s.
     */
    protected String b(String name)
    {
    	return I18nBundle.localize(name, getLocale());
    }

    /**
     * Shows a modal, undecorated dialog sized exactly to the splash icon. Its close button is
     * pinned to the bottom-right corner with a 10-pixel gap: a 400x300 icon and an 80x24 button
     * put the button at (310, 266).
     */
    private void showAboutDlg()
    {
      final MyDialog dlg = new MyDialog(frame);
      dlg.setModal(true);

      dlg.getContentPane().setLayout(null);

      // The splash variant depends on whether the frame is a book editor or a scratch pad.
      Icon icon = SplashScreenWithVersion.getIcon(BookEditorFrame.class, 
    		  frame instanceof BookEditorFrame ? "bookEditor" : "scratchPad", 
    				  "1.0.11 beta", "25 Jul, 2008");
      JLabel label = new JLabel(icon);
      Dimension size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
      label.setSize(size);
      dlg.setSize(size);

      JButton button = new LowButton(new AbstractAction(b("close")) {
        public void actionPerformed(ActionEvent e) {
          dlg.dispose();
        }
      });
      // With a null layout, the component added first paints on top, so adding the button before
      // the label keeps it visible over the image.
      dlg.getContentPane().add(button);
      button.setSize(button.getPreferredSize());
      button.setFocusable(false);
      button.setOpaque(false);
      final int gap = 10;
      button.setLocation(size.width - button.getWidth() - gap, 
    		  size.height - button.getHeight() - gap);

      dlg.getContentPane().add(label);
      // Set before setVisible, while the dialog is not yet displayable; because the dialog is
      // modal, setVisible then blocks until Close disposes it.
      dlg.setUndecorated(true);
      dlg.setVisible(true);
    }

    protected abstract void print();
    protected abstract void printPreview();
    /**
     * Receives the File menu itself and adds its items directly, before the Import submenu is
     * appended.
     */
    protected abstract void buildOpenSaveMenu(MyMenu menu);
}
