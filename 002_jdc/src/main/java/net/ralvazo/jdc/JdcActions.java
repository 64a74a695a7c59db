/*
 * Builds the Swing actions that add content to the editor's document or open the frame's viewers,
 * and keeps each action in a field with a getter. Each insertion action first checks the frame's
 * document mode. In wysiwyg mode it builds model objects, such as sections or floating figures,
 * and inserts them near the caret through addSection or addFloating. In any other mode it passes a
 * keyword line to the frame through addLatexDocLine. The caret decides where new content lands;
 * when there is none, the code falls back to the last leaf section or to the document's first
 * word.
 */
package net.ralvazo.jdc;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JOptionPane;

import net.ralvazo.jdc.model.RalvazoData;
import net.ralvazo.jdc.model.RalvazoFormalEntities;
import net.ralvazo.jdc.model.RalvazoFormalParameters;
import net.ralvazo.jdc.model.RalvazoSection;
import net.ralvazo.jdc.model.RalvazoSystemParameters;
import net.ralvazo.jdc.model.SitesOfInteraction;
import net.ralvazo.jdc.model.TitleParagraph;
import net.ralvazo.jdc.port.RalvazoPlotBox;
import net.ralvazo.jdc.port.diagram.DiagramBox;
import net.ralvazo.jdc.port.docSystem.DocSystemImporter;
import net.ralvazo.jdc.port.symbol.Symbol;
import net.ralvazo.jdc.port.symbol.SymbolBox;

import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.io.export.html.HtmlExporter;
import org.jallerex.richDoc.io.export.movie.MovieExporter;
import org.jallerex.richDoc.io.export.pdf.PdfExporter;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * The actions of this application.
 * 
 * 
 */
public class JdcActions {

	/**
	 * Editor whose document and caret every wysiwyg insertion reads and changes; getFrame also
	 * starts its search from it.
	 */
	private JdcEditor editor;
	private MyAbstractAction actionDiagram;
	private MyAbstractAction actionSymbol;
	private MyAbstractAction actionPlot;
	private MyAbstractAction actionSites;
	private MyAbstractAction actionSystemParameters;
	private MyAbstractAction actionData;
	private MyAbstractAction actionFormalEntities;
	private MyAbstractAction actionFormalParameters;
	private MyAbstractAction actionViewPdf;
	private MyAbstractAction[] titleActions;

	/**
	 * @return the frame
	 */
	public JdcManagerFrame getFrame() {
		// Found by walking up the component hierarchy from the editor, so it can differ from the
		// frame field that the actions call.
		return MySwingUtils.getAncestorOfClass(editor, JdcManagerFrame.class);
	}

	/**
	 * Frame given to the constructor; the actions use it for the mode check, the viewers and
	 * text-mode line insertion.
	 */
	private JdcManagerFrame frame;
	private MyAbstractAction actionViewAnimation;
	private MyAbstractAction actionView3DAnimation;
	private MyAbstractAction actionViewHtml;

	/**
	 * Constructor.
	 * 
	 * @param editor
	 */
	public JdcActions(final JdcEditor editor, final JdcManagerFrame frame) {
		this.editor = editor;
		this.frame = frame;

		// This and the next three view actions only delegate to the frame, with their icons loaded
		// relative to the exporter classes or to JdcManager.
		actionViewPdf = new MyAbstractAction("View PDF", ResourceManager.getIcon("icon16.png", PdfExporter.class),
				"View PDF") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JdcActions.this.frame.viewPdf();
			}
		};
		actionViewHtml = new MyAbstractAction("View HTML", ResourceManager.getIcon("icon16.png", HtmlExporter.class),
				"View HTML") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JdcActions.this.frame.viewHtml();
			}
		};

		actionViewAnimation = new MyAbstractAction("View Animation", ResourceManager.getIcon("icon16.png",
				MovieExporter.class), "View Animation") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JdcActions.this.frame.viewAnimation();
			}
		};
		actionView3DAnimation = new MyAbstractAction("View 3D Animation", ResourceManager.getIcon("anim3d.png",
				JdcManager.class), "View 3D Animation") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JdcActions.this.frame.view3DAnimation();
			}
		};

		actionDiagram = new MyAbstractAction("Diagram", ResourceManager.getIcon("dia.png", getClass()), "Add Diagram") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// In wysiwyg mode the diagram becomes a figure placed right after the current
				// paragraph; otherwise a DIAGRAM keyword line is added.
				if (isWysiwyg()) {
					addFloating(new DiagramBox(), "Diagram");
				} else {
					addLatexDocLine("DIAGRAM");
				}
			}
		};
		actionSymbol = new MyAbstractAction("Symbol", ResourceManager.getIcon("lbr.png", getClass()), "Add Symbol") {
			@Override
			public void actionPerformed(ActionEvent e) {
				SymbolBrowser browser = new SymbolBrowser();
				// The selection and return code are read right after setVisible returns, and the
				// action stops without changes unless OK was chosen and a symbol is set.
				browser.setVisible(true);
				Symbol symbol = browser.getSelectedSymbol();
				if (browser.getReturnCode() != JOptionPane.OK_OPTION || symbol == null) {
					return;
				}
				if (isWysiwyg()) {
					// Unlike diagrams and plots, a symbol gets its own section that holds the
					// figure, inserted through the same section placement rules.
					Section sec = new RalvazoSection("symbol", "Symbol");
					sec.addChild(createFloating(SymbolBox.createNew(symbol), "Symbol"));
					addSection(sec);
				} else {
					// For a symbol named X in a library named L, the line is SYMBOL{L}{X}.
					addLatexDocLine("SYMBOL{" + symbol.getLibrary().getName() + "}{" + symbol.getName() + "}");
				}
			}
		};
		actionPlot = new MyAbstractAction("Plot", ResourceManager.getIcon("plt.png", getClass()), "Add Plot Figure") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isWysiwyg()) {
					addFloating(new RalvazoPlotBox(), "Plot");
				} else {
					addLatexDocLine("PLOT[]");
				}
			}
		};

		actionSites = new MyAbstractAction("Sites of Interaction", ResourceManager.getIcon("sites.png",
				SitesOfInteraction.class), "Add Sites of Interaction") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isWysiwyg()) {
					addSection(SitesOfInteraction.createSitesSection());
				} else {
					// The text-mode template spans two lines joined by a CR LF pair.
					addLatexDocLine("SITE\r\n:::A ... ");
				}
			}
		};
		actionSystemParameters = new MyAbstractAction("System Parameters", "Add System Parameters Section") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isWysiwyg()) {
					RalvazoSystemParameters sec = RalvazoSystemParameters.createSystemParametersSection();
					addSection(sec);
					// update is called only after the section is in the document, so it runs on
					// the section in its final place; keep this order when adding similar
					// sections.
					sec.update();
				} else {
					addLatexDocLine("PARA");
				}
			}
		};
		actionFormalEntities = new MyAbstractAction("Interface", "Add Interface Section") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isWysiwyg()) {
					RalvazoFormalEntities sec = RalvazoFormalEntities.createRalvazoFormalEntitiesSection();
					addSection(sec);
					sec.update();
				} else {
					addLatexDocLine("INTER");
				}
			}
		};
		actionFormalParameters = new MyAbstractAction("External Parameters", "Add External Parameters Section") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isWysiwyg()) {
					RalvazoFormalParameters sec = RalvazoFormalParameters.createRalvazoFormalParametersSection();
					addSection(sec);
					sec.update();
				} else {
					addLatexDocLine("EXTP");
				}
			}
		};
		actionData = new MyAbstractAction("Data", "Add Data Section") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isWysiwyg()) {
					// The data child is attached before the section is inserted and updated after
					// insertion, the same order as the other parameter sections.
					RalvazoSection sec = new RalvazoSection("data", "Data");
					RalvazoData data = new RalvazoData();
					sec.addChild(data);
					addSection(sec);
					data.update();
				} else {
					addLatexDocLine("DATA");
				}
			}
		};
		// Map from section keyword to the display title used for both the action name and the new
		// section's title.
		final Map<String, String> titles = DocSystemImporter.getSectionTitles();
		// Builds one action per key of the section title map. The key is used, lower-cased as the
		// importer makes it, as the section id and, upper-cased, as the text keyword. The array
		// order follows the map's key iteration order.
		titleActions = CollectionUtils.transform(titles.keySet(), new CollectionUtils.Transformer<String, MyAbstractAction>() {
			@Override
			public MyAbstractAction transform(final String value) {
				final String title = titles.get(value);
				return new MyAbstractAction(title, "Add " + title + " Section") {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (isWysiwyg()) {
							addSection(new RalvazoSection(value.toLowerCase(), title));
						} else {
							addLatexDocLine(value.toUpperCase());
						}
					}
				};
			}
		}).toArray(new MyAbstractAction[titles.size()]);
	}

	/**
	 * Text-mode insertions all pass through here, so the frame decides where the line goes.
	 */
	protected void addLatexDocLine(final String line) {
		this.frame.addLatexDocLine(line);
	}

	/**
	 * @return the titleActions
	 */
	public MyAbstractAction[] getTitleActions() {
		return titleActions;
	}

	/**
	 * @return the actionFormalEntities
	 */
	public MyAbstractAction getActionFormalEntities() {
		return actionFormalEntities;
	}

	/**
	 * @return the actionFormalParameters
	 */
	public MyAbstractAction getActionFormalParameters() {
		return actionFormalParameters;
	}

	/**
	 * Places a new section next to the caret's section and then moves the caret into it.
	 */
	private void addSection(Section sec) {
		Section current = this.getCurrentSection();
		// When the caret is directly in the root, the new section goes before the first subsection
		// so it lands at the top; it becomes the root's only child when there are no subsections.
		if (current == this.editor.getDocument().getRootSection()) {
			Section first = current.getFirstSubsection();
			if (first != null) {
				first.addSiblingBefore(sec);
			} else {
				current.addChild(sec);
			}
		} else {
			// Inside any other section, the new section becomes that section's next sibling rather
			// than a subsection.
			current.addSiblingAfter(sec);
		}
		// Puts the caret on the first word of the new section's view, which assumes that view
		// contains at least one word.
		this.editor.setCaret(ViewElement.findFirstWord(this.editor.locateView(sec)).firstCaret());
	}

	/**
	 * @return the actionData
	 */
	public MyAbstractAction getActionData() {
		return actionData;
	}

	/**
	 * @return the actionSystemParameters
	 */
	public MyAbstractAction getActionSystemParameters() {
		return actionSystemParameters;
	}

	/**
	 * @return the actionDiagram
	 */
	public MyAbstractAction getActionDiagram() {
		return actionDiagram;
	}

	/**
	 * @return the actionPlot
	 */
	public MyAbstractAction getActionPlot() {
		return actionPlot;
	}

	/**
	 * @return the actionViewPdf
	 */
	public MyAbstractAction getActionViewPdf() {
		return actionViewPdf;
	}

	/**
	 * @return the actionViewHtml
	 */
	public MyAbstractAction getActionViewHtml() {
		return actionViewHtml;
	}

	/**
	 * @return the actionViewAnimation
	 */
	public MyAbstractAction getActionViewAnimation() {
		return actionViewAnimation;
	}

	/**
	 * @return the actionView3DAnimation
	 */
	public MyAbstractAction getActionView3DAnimation() {
		return actionView3DAnimation;
	}

	/**
	 * @return the actionSites
	 */
	public MyAbstractAction getActionSites() {
		return actionSites;
	}

	/**
	 * @return the actionSymbol
	 */
	public MyAbstractAction getActionSymbol() {
		return actionSymbol;
	}

	protected void addFloating(IDrawingElement box, String title) {
		Floating fl = createFloating(box, title);
		// The figure becomes the next sibling of the paragraph holding the caret, or of the
		// document's first paragraph when there is no caret.
		getCurrentPara().addSiblingAfter(fl);
	}

	/**
	 * Creates a new {@link Floating}.
	 * 
	 * @return the Floating
	 */
	public static Floating createFloating(IDrawingElement box, String title) {
		// Replaces the figure's default title paragraph with a TitleParagraph, keeping its content
		// by moving its children over, then adds the box to the figure content.
		Floating fl = Floating.createNewFigure(title);
		TitleParagraph titlePara = new TitleParagraph("title", null, null, null);
		// Moving the children before setTitle keeps the default title text that createNewFigure
		// put in place.
		fl.getTitleParagraph().moveChildrenTo(titlePara);
		fl.setTitle(titlePara);
		fl.getContent().addChild(box);
		return fl;
	}

	/**
	 * Without a caret this returns the root's last leaf section; otherwise it returns the nearest
	 * Section ancestor of the caret's word.
	 */
	private Section getCurrentSection() {
		Caret caret = editor.getCaret();
		if (caret == null) {
			return editor.getDocument().getRootSection().getLastLeafSection();
		}
		return caret.getWord().getWord().getAncestorOfType(Section.class);
	}

	private Paragraph getCurrentPara() {
		Caret caret = editor.getCaret();
		// This fallback caret is only used to find a paragraph and is never set on the editor.
		if (caret == null) {
			caret = ViewElement.findFirstWord(editor.locateView(editor.getDocument().getRootSection()))
					.firstCaret();
		}
		// The cast throws ClassCastException if the word's content parent is not a Paragraph.
		Paragraph para = (Paragraph) caret.getWord().getModel().getContentParent();
		return para;
	}

	/**
	 * Every mode other than wysiwyg takes the text-line path in the actions.
	 */
	private boolean isWysiwyg() {
		return this.frame.getDocMode() == DocMode.wysiwyg;
	}
}
