/*
 * Builds the Swing panel and dialog that edit a document's animation rules, each a text definition
 * of the form "left=right". The top list holds the rules, and two tabs pair a tree of
 * drawing-element properties with a list of simulation values: tab 0 (plot vectors) makes
 * simulation-to-picture rules and tab 1 (system parameters) makes picture-to-simulation rules,
 * beside a read-only preview. Selecting a rule parses its definition back into tree and list
 * selections, and double-clicking a tree or list builds a definition from those selections. The
 * shared selectionLock flag stops the rule list, trees and preview from re-triggering each other.
 * showDialog edits a clone and copies assigned user IDs and the edited animation back to the main
 * document only on OK.
 */
package net.ralvazo.jdc.animTool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import net.ralvazo.jdc.RalvazoDatabase;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.plot.IVector;
import org.jallerex.plot.Plot;
import org.jallerex.plot.Plots;
import org.jallerex.richDoc.IActiveElementsChangeListener;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.ComplexDrawingTransform;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.InteractiveTransform;
import org.jallerex.richDoc.io.export.movie.MovieExporter;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.icons.CompoundIcon;
import org.jallerex.utils.icons.IconAltLeft;
import org.jallerex.utils.icons.IconAltRight;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.Pair;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.DragDropList;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleTreeCellRenderer;
import org.jallerex.utils.swing.TitledPanel;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;

public class RulesPanel extends BLPanel {
	private JTree inputTree;
	private JList ralvazoOutputList;
	private RichView preview;
	/**
	 * Per-component keys and default sizes handed to MyDialog.launchOkCancelDialog in showDialog.
	 */
	private MyDialog.LayoutInfo[] layout;
	/**
	 * Guard set at the start and cleared at the end of selectedRuleChanged, updateRule and
	 * updateTreeSelectionByPreview; while it is set, selection changes those methods cause
	 * programmatically return early instead of running their own sync logic.
	 */
	private boolean selectionLock;
	private Plots plots;
	private DragDropList rulesList;
	private MyComboBox comboAngles;
	private JTabbedPane tabbed;
	private JList ralvazoInputList;
	/**
	 * Null when the database has no entry for the file; the output list then keeps an empty model
	 * and tryOutputRule always returns false.
	 */
	private RalvazoDatabase.SystemInfo systemInfo;
	
	/**
	 * Order matters: the preview gets the document first because the tree models read their
	 * drawing from it, and the tabs create comboAngles, the trees and both value lists before any
	 * of them is used below.
	 */
	public RulesPanel(File prbFile, Document mainDoc, Plots plots, Animation.AnimationRule rule) {
		this.plots = plots;
		this.preview = new RichView();
		this.preview.setEditable(false);
		this.preview.setAnimationEnabled(false);
		this.preview.setDocument(mainDoc);
		tabbed = new JTabbedPane();
		// Tab index 0 must stay the simulation-to-picture tab and index 1 the
		// picture-to-simulation tab, because inputRulesSelected and every side or tree choice test
		// only for index 0.
		tabbed.addTab(null, createCompoundIcon(new IconAltRight()),
				new MySplitPane(JSplitPane.VERTICAL_SPLIT, 
						new CompactTitlePanel(s("visualComponents"), createInputVisualComponentsPanel()),
						new CompactTitlePanel(s("ralvazoVariables"), new JScrollPane(ralvazoInputList = new JList()))),
				"Create Simulation-to-Picture Rules");
		tabbed.addTab(null, createCompoundIcon(new IconAltLeft()),
				new MySplitPane(JSplitPane.VERTICAL_SPLIT, 
						new CompactTitlePanel(s("visualComponents"), createOutputVisualComponentsPanel()), 
						new CompactTitlePanel(s("ralvazoVariables"), new JScrollPane(ralvazoOutputList = new JList()))),
				"Create Picture-to-Simulation Rules");
		MySplitPane bottom = new MySplitPane(JSplitPane.HORIZONTAL_SPLIT, tabbed,
				new TitledPanel(s("preview"), createPreviewPanel()));
		add(new MySplitPane(JSplitPane.VERTICAL_SPLIT, new TitledPanel(s("rules"), createRulesPanel()),
				bottom));
		// Built only here because rulesList, the trees and the value lists exist only after the
		// create* calls above.
		layout = new MyDialog.LayoutInfo[] {
			new MyDialog.LayoutInfo(rulesList, "rules", 200, 100),
			new MyDialog.LayoutInfo(inputTree, "inputTree", 200, 100),
			new MyDialog.LayoutInfo(outputTree, "inputTree", 200, 100),
			new MyDialog.LayoutInfo(preview, "preview", 400, 300),
			new MyDialog.LayoutInfo(ralvazoInputList, "ralvazoInputList", 200, 100),
			new MyDialog.LayoutInfo(ralvazoOutputList, "ralvazoOutputList", 200, 100)
		};
		this.preview.addActiveElementsChangeListener(new IActiveElementsChangeListener() {					
			public void activeElementsChanged() {
				updateTreeSelectionByPreview();	
			}
		});
		// Only the vectors of the first plot are offered; with no plots the input list stays
		// empty.
		if (plots != null) {
			ralvazoInputList.setModel(new ListListModel(plots.get(0).getVectors()));
		}
		systemInfo = RalvazoDatabase.getInstance().getFileSystemInfo(PathUtils.changeExtension(prbFile, "prb"));
		if (systemInfo != null) {
			ralvazoOutputList.setModel(new ListListModel(systemInfo.getSystemParameters().values()));
		}
		buildInputTreeModel();
		// One renderer serves both trees; element nodes show the drawing element's own icon, and
		// property nodes use the default icon.
		SimpleTreeCellRenderer tr = new SimpleTreeCellRenderer() {
			@Override
			protected Icon getCellIcon(JTree table, int row, boolean expanded, Object value) {
				if (value instanceof ElementNode) {
					return ((ElementNode)value).element.getIcon();					
				} else {
					return super.getCellIcon(table, row, expanded, value);
				}
			}
		};
		inputTree.setCellRenderer(tr);
		outputTree.setCellRenderer(tr);
		TreeSelectionListener tss = new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				updatePreviewSelectionByTree(false);
			}
		};
		inputTree.addTreeSelectionListener(tss);
		outputTree.addTreeSelectionListener(tss);
		rulesList.setModel(new ListListModel(getDrawing().getAnimation().getRules()));
		// The initial rule is selected before the selection listener is added, so opening with a
		// rule does not run selectedRuleChanged.
		if (rule != null) {
			rulesList.setSelectedValue(rule, true);
		}
		rulesList.addListSelectionListener(new ListSelectionListener() {			
			public void valueChanged(ListSelectionEvent e) {
				selectedRuleChanged();
			}
		});						
		rulesList.setCellRenderer(new SimpleListCellRenderer() {
			@Override
			protected Icon getCellIcon(Object value) {
				// badRules is filled by checkRule; valid rules have no entry, so they get the
				// empty icon and a null tooltip.
				if (badRules.containsKey(value)) {
					return ErrorLabel.getErrorIcon();
				} else {
					return MySwingUtils.EMPTY_ICON_12;
				}
			}
			@Override
			protected String getCellTooltipText(Object value) {
				return badRules.get(value);
			}
		});
		// One handler shared by both value lists and both trees; a double click composes or
		// updates a rule through processDoubleClick.
		MouseAdapter dbClk = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					processDoubleClick();					
				}
			}
		};
		ralvazoInputList.addMouseListener(dbClk);
		ralvazoOutputList.addMouseListener(dbClk);
		inputTree.addMouseListener(dbClk);
		// The root is a synthetic node over the whole drawing, so only its element children are
		// shown.
		inputTree.setRootVisible(false);
		inputTree.setShowsRootHandles(true);
		outputTree.addMouseListener(dbClk);
		outputTree.setRootVisible(false);
		outputTree.setShowsRootHandles(true);
		// Every existing rule is validated once, so broken ones show the error icon as soon as the
		// dialog opens.
		for (Animation.AnimationRule r : getDrawing().getAnimation().getRules()) {
			checkRule(r);
		}
	}
	
	/**
	 * Tab icon made of the tool icon, the direction arrow passed in and the movie exporter's icon.
	 */
	private CompoundIcon createCompoundIcon(Icon icon) {
		return new CompoundIcon(4,
				new Icon[] { 
				ResourceManager.getIcon("ralvazo16.png", getClass()), icon, 
				ResourceManager.getIcon("icon16.png", MovieExporter.class),
		});
	}

	/**
	 * Validates a rule by applying it at time 0 to the preview's drawing (a clone when opened
	 * through showDialog); success clears any earlier error, and any exception records its
	 * message, or its toString when the message is null, because a Hashtable cannot store a null
	 * value.
	 */
	private void checkRule(Animation.AnimationRule r) {
		try {
			r.applyImpl(getDrawing(), 0);
			badRules.remove(r);
		} catch (Exception e) {
			badRules.put(r, (e.getMessage() != null) ? e.getMessage() : e.toString());
		}
	}
	
	/**
	 * Rule to error text for rules whose last check threw; read by the rule list renderer for icon
	 * and tooltip.
	 */
	private Hashtable<Animation.AnimationRule, String> badRules = new Hashtable<Animation.AnimationRule, String>();
	private JTree outputTree;
	
	/**
	 * Chooses how a transform operation's "theta" sub-key appears in the trees: as "radTheta", as
	 * "theta", or as both nodes; the title is localized by constant name.
	 */
	private static enum AngleUnits implements TitleProvider {
		radians,
		degrees,
		both;
		public String getTitle(Locale locale) {
			return MyLocalizable.s(getClass(), locale, toString());
		}		
	}
	
	/**
	 * Changing the angle unit rebuilds only the input tree; the output tree never keeps transform
	 * operation nodes because pruning removes every CompNode.
	 */
	private BLPanel createInputVisualComponentsPanel() {
		BLPanel panel = new BLPanel(1)
			.center(new JScrollPane(inputTree = new JTree()))
			.top(new BLPanel()
				.left(new MyLabel(s("showAnglesIn")))
				.center(comboAngles = new MyComboBox(AngleUnits.values())));
		comboAngles.setCacheKey(getClass().getName() + ".comboAngle");
		comboAngles.addSelectionListener(new MyComboBox.SelectionListener() {			
			public void selectionChanged(Object oldValue, Object newValue) {
				buildInputTreeModel();
			}
		});
		return panel;
	}
	
	private JComponent createOutputVisualComponentsPanel() {
		JComponent comp = new JScrollPane(outputTree = new JTree());
		// Runs while the constructor builds the second tab, after comboAngles already exists,
		// which ElementNode needs when it meets a "theta" sub-key.
		buildOutputTreeModel();
		return comp;
	}
	
	/**
	 * The toolbar's upper time is in milliseconds: the animation range end of the document's value
	 * provider times 1000, rounded, or 1000 when there is none; a range ending at 2.5 gives 2500.
	 */
	private BLPanel createPreviewPanel() {
		BLPanel panel = new BLPanel()
			.top(new AnimationToolbar(new AnimationToolbar.ToolbarInterface() {
				public Plots getPlots() {
					return plots;
				}
				public int getUpperTime() {
					RalvazoPlotValueProvider valueProvider = preview.getDocument().getRootSection().getFirstGrandchildOfType(RalvazoPlotValueProvider.class);
					return MathUtils.round(1000 * ((valueProvider != null) ? valueProvider.getAnimationRange().getTo() : 1.0));
				}
			}, preview, false))			
			.center(new JScrollPane(preview));
		return panel;
	}
		
	/**
	 * Only definitions with exactly one "=" are parsed; for example "R1.radius=ralvazo.v1[time]"
	 * goes to tryInputRule and switches to tab 0. The preview sync is forced because this method
	 * already holds the lock.
	 */
	@SuppressWarnings("unchecked")
	private void selectedRuleChanged() {
		if (selectionLock) {
			return;
		}
		selectionLock = true;

		Animation.AnimationRule rule = (Animation.AnimationRule) rulesList.getSelectedValue();
		if (rule != null) {			
			String[] sides = rule.getDefinition().split("=");
			if (sides.length == 2) {
				// The right side is tested first, so a definition with "ralvazo." on both sides is
				// treated as simulation-to-picture.
				if (sides[1].contains("ralvazo.")) { // Guess SimToPic rule
					if (tryInputRule(sides)) {
						tabbed.setSelectedIndex(0);
					}
				} else if (sides[0].contains("ralvazo.")) { // Guess PicToSim rule
					if (tryOutputRule(sides)) {
						tabbed.setSelectedIndex(1);
					}
				}				
			}
			updatePreviewSelectionByTree(true);
		}
		selectionLock = false;
	}

	/**
	 * For "ralvazo.x=T1.angle", selects the system parameter found for "x", then selects the
	 * "angle" node under element "T1" in the output tree; returns true only when an element with
	 * that ID exists in the preview document.
	 */
	private boolean tryOutputRule(String[] sides) {
		String dynVar = StringUtils.getAfter(sides[0], "ralvazo.", "");
		if (systemInfo == null) {
			return false;
		}
		RalvazoDatabase.Secondary sec = systemInfo.getSystemParameters().get(new StringNC(dynVar));
		ralvazoOutputList.setSelectedValue(sec, true);
		Pair<String, String> visual = parseVisualPair(sides[1]);
		if (visual == null) {
			return false;
		}
		if (preview.getDocument().getContentElementById(visual.getFirst()) != null) {
			selectVisual(outputTree, visual);
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private boolean tryInputRule(String[] sides) {
		// The left side names the visual property; it must split into an element ID and a property
		// part, or the rule is not treated as an input rule.
		Pair<String, String> visual = parseVisualPair(sides[0]);
		if (visual == null) {
			return false;
		}
		// Accepts only the form ralvazo.<name>[time]; e.g. " ralvazo.v1[time]" gives the variable
		// "v1". It returns true even when no vector has that name.
		String expression = sides[1].trim();
		if (preview.getDocument().getContentElementById(visual.getFirst()) != null &&
				expression.startsWith("ralvazo.") && expression.endsWith("[time]")) {
			String ralvazoVar = StringUtils.removeQuotes(expression, "ralvazo.", "[time]").trim();			
			if (plots != null) {
				for (IVector v : plots.get(0).getVectors()) {
					if (ralvazoVar.equals(v.getBareName())) {
						ralvazoInputList.setSelectedValue(v, true);
					}
				}
			}
			selectVisual(inputTree, visual);
			return true;
		} else {
			return false;			
		}
	}
	
	/**
	 * Finds the tree node for the element with the pair's ID through its preview view, then
	 * selects each direct child whose label equals the property part, for example "radius" for a
	 * KeyNode or "[0].theta" for a transform operation node; nothing happens when no node matches.
	 */
	private void selectVisual(JTree tree, Pair<String, String> visualPair) {
		IContentElement visualObject = preview.getDocument().getContentElementById(visualPair.getFirst());
		Node node = locateNode((Node) tree.getModel().getRoot(), preview.locateView(visualObject));
		if (node == null) {
			return;
		}
		for (Node child : node.getChildren()) {
			if (child instanceof CompNode) {
				CompNode pn = (CompNode) child;
				if (visualPair.getSecond().equals(pn.toString())) {
					TreeUtils.scrollToAndSelect(tree, pn);
				}
			} else if (child instanceof KeyNode) {
				KeyNode kn = (KeyNode) child;
				if (visualPair.getSecond().equals(kn.toString())) {
					TreeUtils.scrollToAndSelect(tree, kn);
				}
			}			
		}
	}

	/**
	 * Splits at whichever of '.' or '[' comes first: "R1.center.x" gives ("R1", "center.x") and
	 * "T1[0].theta" gives ("T1", "[0].theta"); the '[' is kept so the second part equals a
	 * transform operation node's label. Returns null when neither character occurs.
	 */
	private Pair<String, String> parseVisualPair(String visual) {
		int x = StringUtils.indexOfAny(visual, ".[");
		if (x == -1) {
			return null;
		} else {
			if (visual.charAt(x) == '.') {
				return new Pair<String, String>(
						StringUtils.getBefore(visual, ".", visual).trim(),
						StringUtils.getAfter(visual, ".", "").trim());			
			} else {
				return new Pair<String, String>(
						StringUtils.getBefore(visual, "[", visual).trim(),
						"[" + StringUtils.getAfter(visual, "[", "").trim());
			}
		}					
	}

	/**
	 * Overwrites the selected rule's definition from the current tab's tree and list selections,
	 * with "?" for a missing side, then revalidates it and refreshes its row.
	 */
	public void updateRule() {
		if (selectionLock) {
			return;
		}
		selectionLock = true;
		Animation.AnimationRule rule = (Animation.AnimationRule) rulesList.getSelectedValue();
		if (rule != null) {
			rule.setDefinition(getLeftSide() + "=" + getRightSide());
			@SuppressWarnings("unchecked")
			ListListModel<Animation.AnimationRule> model = (ListListModel<Animation.AnimationRule>) rulesList.getModel();
			checkRule(rule);
			model.fireItemChanged(rule);
		}
		selectionLock = false;		
	}
		
	/**
	 * In tab 0 the visual property is on the left and the simulation value on the right; tab 1
	 * reverses this, which matches how selectedRuleChanged guesses the rule type.
	 */
	private String getLeftSide() {
		return inputRulesSelected() ? getTreePart() : getListPart();
	}

	private String getRightSide() {
		return inputRulesSelected() ? getListPart() : getTreePart();
	}

	/**
	 * A CompNode label starting with "[" is appended directly ("T1[0].theta"), others after a dot
	 * ("P1.center.x"); a KeyNode gives "R1.radius". No selection or a selected element node gives
	 * "?". Writing a part may assign the element a new user ID.
	 */
	private String getTreePart() {		
		TreePath path = getCurrentTree().getSelectionPath();
		if (path == null) {
			return "?";
		} else {
			Node node = (Node) path.getLastPathComponent();
			if (node instanceof CompNode) {
				String suffix = node.toString();
				if (!suffix.startsWith("[")) {
					suffix = "." + suffix;
				}
				return getSafeElementUserId((ElementNode) node.getParent()) + suffix;
			} else if (node instanceof KeyNode) {
				return getSafeElementUserId((ElementNode) node.getParent()) + "." + node;
			} else {
				return "?";
			}
		}
	}
	
	/**
	 * Input rules read the vector at the current time ("ralvazo.v1[time]"); output rules name a
	 * system parameter ("ralvazo.k").
	 */
	private String getListPart() {
		if (inputRulesSelected()) {
			IVector v = (IVector) ralvazoInputList.getSelectedValue();
			return (v != null) ? "ralvazo." + v.getBareName() + "[time]" : "?";
		} else {
			RalvazoDatabase.Secondary s = (RalvazoDatabase.Secondary) ralvazoOutputList.getSelectedValue();
			return (s != null) ? "ralvazo." + s.getName() : "?";
		}
	}

	private boolean inputRulesSelected() {
		return tabbed.getSelectedIndex() == 0;
	}
	
	/**
	 * Document path of each element that received an ID here, mapped to that ID, so showDialog can
	 * give the same IDs to the elements at those paths in the main document.
	 */
	private Hashtable<int[], String> assignedIds = new Hashtable<int[], String>();
	/**
	 * An element without a user ID gets the first character of its toString plus the lowest
	 * counter from 1 not yet used in the document: with "R1" taken, an element whose text starts
	 * with "R" becomes "R2". The node is then refreshed because its label includes the ID.
	 */
	private String getSafeElementUserId(ElementNode node) {
		IDrawingElement element = node.element;
		if (element.getUserId() == null) {
			Set<String> used =  preview.getDocument().getUserIDs();
			String bare = element.toString().substring(0, 1);
			String name = bare;
			for (int i = 1; ; i++) {
			  name = bare + i;
				if (!used.contains(name)) {
					element.setUserID(name);
					assignedIds.put(ContentElement.getDocumentPath(element), element.getUserId());
					((TreeModelBase)getCurrentTree().getModel()).fireNodeChanged(node);					
					break;
				}
			}
		}
		return element.getUserId();
	}

	/**
	 * The rule list has a New button that appends, selects and scrolls to a rule, and a Modify
	 * button; double-clicking a rule also edits its text.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createRulesPanel() {
		rulesList = new DragDropList();
		rulesList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					modifyRule();
				}
			}
		});
		return rulesList.createCompoundPanel(new JButton[] {
				new JButton(new AbstractAction(b("new")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						addRule();
						int last = rulesList.getModel().getSize() -1;
						rulesList.setSelectedIndex(last);
						rulesList.ensureIndexIsVisible(last);
					}
				}),
				rulesList.createItemButton(new AbstractAction(b("modify")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						modifyRule();
					}
				})
		});
	}

	/**
	 * Lets the user edit the definition text directly; cancelling leaves the rule unchanged, and
	 * otherwise it is revalidated so the error icon and tooltip follow the new text.
	 */
	@SuppressWarnings("unchecked")
	private void modifyRule() {
		Animation.AnimationRule rule = (Animation.AnimationRule) rulesList.getSelectedValue();
		if (rule == null) {
			return;
		}
		String newValue = MySwingUtils.askForString(RulesPanel.this, s("modifyRule"), rule.getDefinition());
		if (newValue != null) {
			rule.setDefinition(newValue);
			ListListModel<Animation.AnimationRule> model = (ListListModel<Animation.AnimationRule>) rulesList.getModel();
			checkRule(rule);
			model.fireItemChanged(rule);
		}
	}
	
	/**
	 * Each selected tree path is walked up to its nearest element node, so selecting a property
	 * selects its element in the preview; the LinkedHashSet drops an element selected through
	 * several properties and keeps order. With force the caller already holds the lock, so it is
	 * neither checked nor released here.
	 */
	@SuppressWarnings("unchecked")
	protected void updatePreviewSelectionByTree(boolean force) {
		JTree tree = getCurrentTree();
		if (selectionLock && !force) {
			return;
		}
		if (!force) {
			selectionLock = true;
		}
		LinkedHashSet<IViewElement> elements = new LinkedHashSet<IViewElement>();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (TreePath p : paths) {
				Node node = (Node) p.getLastPathComponent();
				while (node != null && !(node instanceof ElementNode)) {
					node = node.getParent();
				}
				if (node instanceof ElementNode) {
					elements.add(preview.locateView(((ElementNode)node).element));
				}
			}
		}
		preview.setSelectedElements(elements.toArray(new IViewElement[elements.size()]));
		if (!force) {
			selectionLock = false;
		}
	}

	private JTree getCurrentTree() {
		return inputRulesSelected() ? inputTree : outputTree;
	}

	/**
	 * Maps the preview's selection onto element nodes of the input tree only, whichever tab is
	 * showing, and selects all found paths.
	 */
	@SuppressWarnings("unchecked")
	protected void updateTreeSelectionByPreview() {
		if (selectionLock) {
			return;
		}
		selectionLock = true;
		ArrayList<TreePath> list = new ArrayList<TreePath>();
		for (IViewElement e : preview.getSelectedElements()) {
			Node node = locateNode((Node) inputTree.getModel().getRoot(), e);
			if (node != null) {
				list.add(TreeUtils.makePath(node));
			}
		}
		TreeUtils.scrollToAndSelect(inputTree, true, list.toArray(new TreePath[list.size()]));
		selectionLock = false;
	}
	
	/**
	 * Depth-first, pre-order search that returns the first matching element node, or null.
	 */
	private Node locateNode(Node node, IViewElement e) {
		if (node instanceof ElementNode && matches((ElementNode) node, e)) {
			return node;
		}
		for (Node c : node.getChildren()) {
			Node f = locateNode(c, e);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
	
	/**
	 * Also matches when the view's model is a direct content child of the node's element; since
	 * parents are visited first, selecting a shape inside a group shown in the tree returns the
	 * group's node.
	 */
	private boolean matches(ElementNode node, IViewElement e) {
		return (node.element == e.getModel()) || (node.element == e.getModel().getContentParent());
	}

	/**
	 * Base tree node; the subclasses supply their children through createChildrenList.
	 */
	private class Node extends CompoundTreeNode<Node> {
		public Node() {}
		public Node(Node node) {
			super(node);
		}
	}
	
	/**
	 * Tree node for one drawing element; its label is the short class name plus " - " and the user
	 * ID when there is one.
	 */
	private class ElementNode extends Node {
		private IDrawingElement element;
		public ElementNode(IDrawingElement element) {
			super();
			this.element = element;
		}
		@Override
		public String toString() {
			String type = ClassUtils.getShortClassName(element.getClass());
			if (element.getUserId() != null) {
				type += " - " + element.getUserId();
			}
			return type;
		}
		@SuppressWarnings("unchecked")
		@Override
		protected List<Node> createChildrenList() {
			List<Node> list = createListImpl();
			for (String key : element.getKeys()) {
				if (element instanceof ComplexDrawingTransform) {
					Object op = element.getObject(key);
					for (String subKey : ((ComplexDrawingTransform.TransformOperation)op).getKeys()) {
						if (subKey.equals("theta")) {
							switch ((AngleUnits) comboAngles.getSelectedItem()) {
								case radians:
									list.add(new TransformOperationNode(this, key, "radTheta"));
									break;
								case degrees:
									list.add(new TransformOperationNode(this, key, "theta"));
									break;
								case both:
									list.add(new TransformOperationNode(this, key, "theta"));
									list.add(new TransformOperationNode(this, key, "radTheta"));
									break;
							}
						} else {
							list.add(new TransformOperationNode(this, key, subKey));
						}
					}
				} else if ((element.getValue(key) instanceof Double) || (element.getValue(key) instanceof String)) {
					list.add(new KeyNode(this, key));
				} else if (element.getValue(key) instanceof Point) {
					list.add(new PointNode(this, key, "x"));
					list.add(new PointNode(this, key, "y"));
				}
			}
			if (element instanceof ICompoundContentElement) {
				for (IContentElement e : (ICompoundContentElement<?>) element) {
					if (e instanceof IDrawingElement) {
						ElementNode c = new ElementNode((IDrawingElement) e);
						if (!c.getChildren().isEmpty()) {
							list.add(c);
						}
					}
				}
			}
			return list;
		}
	}
	
	/**
	 * Label "key.comp", for example "center.x"; this text is what getTreePart writes into rules
	 * and what selectVisual compares, so changing it changes the rule format.
	 */
	private class CompNode extends Node {
		protected String key, comp;
		public CompNode(ElementNode node, String key, String comp) {
			super(node);
			this.key = key;
			this.comp = comp;
		}
		@Override
		public String toString() {
			return key + "." + comp;
		}
	}
	
	private class PointNode extends CompNode {
		public PointNode(ElementNode node, String key, String comp) {
			super(node, key, comp);
		}
	}
	
	/**
	 * Label "[key].comp", for example "[0].theta", which getTreePart appends without a dot.
	 */
	private class TransformOperationNode extends CompNode {
		public TransformOperationNode(ElementNode node, String key,
				String comp) {
			super(node, key, comp);
		}
		@Override
		public String toString() {
			return "[" + key + "]." + comp;
		}
	}
	
	/**
	 * Label is the bare key, for example "radius", written as "R1.radius" by getTreePart.
	 */
	private class KeyNode extends Node {
		private String key;
		public KeyNode(ElementNode node, String key) {
			super(node);
			this.key = key;
		}
		@Override
		public String toString() {
			return key;
		}
	}
		
	private void buildInputTreeModel() {
		inputTree.setModel(createTreeModel());
	}

	/**
	 * Same model as the input tree, then pruned to what picture-to-simulation rules can read.
	 */
	private void buildOutputTreeModel() {
		TreeModelBase<Node> model = createTreeModel();
		pruneNonOutputElements(model.getRoot());
		outputTree.setModel(model);
	}

	/**
	 * Returns true when the node should be removed: every CompNode goes, KeyNodes stay only under
	 * an InteractiveTransform, and other nodes go once all their children are pruned. The root's
	 * own result is ignored, so an empty tree still keeps its root.
	 */
	private boolean pruneNonOutputElements(Node node) {
		if (node instanceof KeyNode) {
			if (!(((ElementNode)node.getParent()).element instanceof InteractiveTransform)) {
				return true;
			} else {
				return false;
			}
		} else if (node instanceof CompNode) {
			return true;
		} else {
			return pruneChildren(node);
		}
	}

	/**
	 * Removes pruned children through the children iterator and reports whether none remain.
	 */
	private boolean pruneChildren(Node node) {
		for (Iterator<? extends Node> it = node.getChildren().iterator(); it.hasNext(); ) {
			Node n = it.next();
			if (pruneNonOutputElements(n)) {
				it.remove();
			}
		}
		return node.getChildren().isEmpty();
	}

	/**
	 * The hidden root lists the drawing's top-level elements that have at least one child node.
	 */
	private TreeModelBase<Node> createTreeModel() {
		return new TreeModelBase<Node>(new Node() {
			@Override
			protected List<Node> createChildrenList() {
				List<Node> list = createListImpl();
				Drawing d = getDrawing();
				for (IDrawingElement e : d) {
					ElementNode c = new ElementNode(e);
					if (!c.getChildren().isEmpty()) {
						list.add(c);
					}
				}				
				return list;
			}
		});
	}

	/**
	 * The first Drawing under the preview document's root section; rules, validation and both
	 * trees all use it.
	 */
	protected Drawing getDrawing() {
		return getDrawing(preview.getDocument());
	}
	
	protected static Drawing getDrawing(Document doc) {
		return doc.getRootSection().getFirstGrandchildOfType(Drawing.class);
	}
		
	/**
	 * Appends a rule whose text is the localized "newRule" string, selects it and validates it, so
	 * it is marked as an error until it gets a valid definition.
	 */
	@SuppressWarnings("unchecked")
	private void addRule() {
		Animation.AnimationRule rule = new Animation.AnimationRule(s("newRule"));
		((ListListModel<Animation.AnimationRule>)rulesList.getModel()).addItem(rule);
		rulesList.setSelectedIndex(rulesList.getModel().getSize()-1);
		checkRule(rule);
	}
	
	/**
	 * Works on a clone so edits leave the main document alone until OK; on OK the assigned IDs are
	 * applied by path, the edited animation is cloned onto the main drawing, and animations are
	 * rebuilt. Cancel discards everything.
	 */
	public static void showDialog(Component parent, File prbFile, Document mainDoc, Plots plots, Animation.AnimationRule rule) {
		RulesPanel comp = new RulesPanel(prbFile, mainDoc.clone(new CloneContext(false, new IStyleElement[0])), plots, rule);
		if (MyDialog.launchOkCancelDialog(parent, comp.s("animationRules"), comp, comp.layout)) {
			for (int[] path : comp.assignedIds.keySet()) {
				mainDoc.getObjectByPath(path).setUserID(comp.assignedIds.get(path));
			}			
			Drawing docDrawing = getDrawing(mainDoc);
			docDrawing.setAnimation(comp.getDrawing().getAnimation().clone(docDrawing));
			mainDoc.rebuildAnimations();
		}
	}
	
	/**
	 * Localizes button texts with the panel's locale.
	 */
	private String b(String key) {
		return I18nBundle.localize(key, getLocale());
	}

	/**
	 * A side of one character is the "?" placeholder, so both sides must be chosen. With exactly
	 * one rule selected it is overwritten; otherwise a new rule is added and filled, then the
	 * selection is cleared so the next double click creates another rule instead of overwriting
	 * this one.
	 */
	@SuppressWarnings("unchecked")
	private void processDoubleClick() {
		String left = getLeftSide();
		String right = getRightSide();
		if (left.length() > 1 && right.length() > 1) {
			if (rulesList.getSelectedIndices().length == 1) {
				updateRule();
			} else {
				addRule();
				updateRule();
				rulesList.setSelectedIndices(new int[0]);
			}
		}		
	}
	
}
