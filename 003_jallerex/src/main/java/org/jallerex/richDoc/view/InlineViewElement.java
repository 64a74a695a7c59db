/*
 * Base view for inline content inside a paragraph: it caches the font resolved from styles, keeps
 * the index of the line it sits on, and routes mouse input up its chain of style parents. Hover
 * and click look for the nearest enclosing HyperLinkView. In an editable view, links react only
 * while Ctrl is held. Without Ctrl, a click on read-only content selects the whole read-only root,
 * and a click on a non-editable link selects every fragment of that link in the paragraph. The
 * nested ContextMenuController adds hyperlink, URI reference and index sections for whichever of
 * those style parents enclose this element.
 */
package org.jallerex.richDoc.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import org.jallerex.richDoc.gui.IndexEditorDlg;
import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.Capitalization;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IHyperlinkTarget;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.MenuTitle;

public abstract class InlineViewElement extends ViewElement implements IInlineViewElement {

  /**
   * Changed only through setLineIndex and returned as-is by getLineIndex; this class never
   * computes it.
   */
  private int lineIndex;
  /**
   * Lazy cache filled by getFont from the superclass and reset to null by invalidateStyleCache, so
   * a style change makes the next getFont resolve the font again.
   */
  protected Font font;
  /**
   * Never assigned in this class, so getBaselineAscent returns 0 unless a subclass stores a value
   * here.
   */
  protected int baselineAscent;

  public InlineViewElement(IContentElement contentElement, ICompoundViewElement parent) { this(contentElement, parent, null); }

  public InlineViewElement(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
    super(contentElement, parent, styles);
  }

  @Override
  public IInlineElement getModel() { return (IInlineElement) super.getModel(); }

  @Override
  public void preLayout(IMeasureContext context) {}

  @Override
  public void setLineIndex(int value) {
    this.lineIndex = value;
  }

  @Override
  public int getLineIndex() { return lineIndex; }

  @Override
  public boolean isPrintable(IMeasureContext context) {
    // Both conditions must hold: an element that is invisible in this context is never printable,
    // whatever the superclass says.
    return isVisible(context) && super.isPrintable(context);
  }

  public boolean hasDifferentBack(IMeasureContext context) {
    Color backColor = getBackColor(context);
    // True only when this element has a background colour of its own that differs from its
    // parent's; a null colour means no distinct background, even if the parent has one.
    return backColor != null && !backColor.equals(getBackColor(getParent(), context));
  }

  @Override
  public Font getFont(IMeasureContext context) {
    if (font == null) {
      font = super.getFont(context);
    }
    return font;
  }

  @Override
  public double getBaselineAscent() {
   return baselineAscent;
  }

  @Override
  public void invalidateStyleCache(IStyles styles) {
    // Superclass caches are cleared first, then the cached font is dropped so getFont cannot
    // return a font built from old styles.
    super.invalidateStyleCache(styles);
    this.font = null;
  }

  /**
   * Returns the link's action if it has one, otherwise its target, and marks the link as hovered;
   * null means no enclosing link, or edit mode without Ctrl.
   */
  @Override
  public Object processMouseHover(Point p, MouseEvent event, ActionContext context) {
    HyperLink link = null;

    // in edit mode links are only active while Ctrl is held
    if (context.getRichView().isEditable() && !event.isControlDown()) {
      return null;
    }

    HyperLinkView linkView = getHyperlink(this);
    if (linkView == null) {
      return null;
    }
    link = linkView.getModel();

    // Only reached once a link is found, so the hover highlight is never set for plain text.
    context.getRichView().setHoverLink(linkView);

    return link.getAction() != null ? link.getAction() : link.getTarget();
  }

  @Override
  public void processMouseExited(ActionContext context) {
  }

  /**
   * Returns true when the click was consumed; false lets the caller go on with default handling
   * such as placing the caret.
   */
  @Override
  public boolean processMouseClick(Point point, MouseEvent event, ActionContext context) {
    // let the inline style parents handle the click first
    IViewStyleElement styleParent = this.getStyleParent();
    // Only style wrappers below the first style parent that is itself an IViewElement get the
    // click, innermost first, and the first one that returns true consumes it.
    while (styleParent != null && !(styleParent instanceof IViewElement)) {
      {
        boolean process = styleParent.processMouseClick(point, event, context);
        if (process) { return true; }
      }

      styleParent = styleParent.getStyleParent();
    }

    // nearest enclosing hyperlink, if any
    HyperLinkView linkView = getHyperlink(this);
    HyperLink link = linkView != null ? linkView.getModel() : null;

    // in edit mode links are only active while Ctrl is held
    if (context.getRichView().isEditable() && !event.isControlDown()) {
      {
        // A read-only model swallows the click even when no read-only root is found, so no caret
        // can be placed inside it.
        if (!getModel().areChildrenEditable()) {
          // read-only model: select the whole read-only root, if exists.
          IViewStyleElement root = getReadOnlyRoot();
          if (root != null) {
            // Selects the complete content under the read-only root, so the user edits or deletes
            // it as one unit.
            context.getRichView().setSelectedElements(ViewStyleElement.getContent(root));
          }
          return true;
        }

        // now we are an editable model. Check for hyperlink.
        if (link != null) {
          // if link text is editable, then do as we are editable element:
          if (link.areChildrenEditable()) { return false; }

          // hyperlink is processed like a read-only element:
          // select all child inline elements in case of nested elements.
          ArrayList<IViewElement> elements = new ArrayList<IViewElement>();

          // select only from current paragraph.
          ParagraphView para = (ParagraphView) getParent();
          // The parent is cast to ParagraphView, so this branch needs a paragraph parent. Siblings
          // are matched by identity with the same HyperLinkView, so a link split over several
          // inline elements (for example a bold part and a plain part) is selected as a whole.
          for (int i = 0; i < para.getChildCount(); i++) {
            IInlineViewElement element = para.getChild(i);
            if (getHyperlink(element) == linkView) {
              elements.add(element);
            }
          }
          context.getRichView().setSelectedElements(elements.toArray(new IViewElement[elements.size()]));
          return true;
        }
      }

    } else if (link != null) {
      // check for hyperlink action field.
      if (link.getAction() != null) {
        // The link's own action takes precedence; navigation is fired only when no action is set.
        link.getAction().run();
      } else {
        context.getRichView().fireHyperlinkNavigated(link.getTarget());
      }
    }

    // Also reached after a link has been followed, so in that case the caller still receives
    // false.
    return false;
  }

  /**
   * Walks recursively from element itself, through its style parents, and returns the first
   * instance of type. It returns null at the first compound element, so the search never leaves
   * the enclosing block.
   */
  @SuppressWarnings("unchecked")
  private <T extends ParagraphFragmentView> T getStyleParent(IViewStyleElement element, Class<T> type) {
    if (element instanceof ICompoundViewElement) { return null; }
    if (type.isInstance(element)) { return (T) element; }
    return getStyleParent(element.getStyleParent(), type);
  }

  private HyperLinkView getHyperlink(IViewStyleElement element) {
    return getStyleParent(element, HyperLinkView.class);
  }

  private UriRefView getUriRef(IViewStyleElement element) {
    return getStyleParent(element, UriRefView.class);
  }

  /**
   * Returns the nearest element, this one included, whose model carries index entries. Unlike
   * getStyleParent it does not stop at compound elements, only at the end of the chain.
   */
  private IViewStyleElement getIndexView(IViewStyleElement element) {
    if (element == null) { return null; }

    if (element.getModel().getIndexEntries() != null) { return element; }

    return getIndexView(element.getStyleParent());
  }

  /**
   * Inline elements offer no caret at this level, so callers reach this only on subclasses that
   * override it; otherwise the call throws.
   */
  @Override
  public Caret firstCaret() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Caret lastCaret() {
    throw new UnsupportedOperationException();
  }

  // ---------------------------------
  protected class ContextMenuController extends ContextMenuControllerBase {
    /**
     * Builds the context menu for the enclosing InlineViewElement. Every helper reads its style
     * parents through InlineViewElement.this.
     */
    public ContextMenuController(ActionContext context) { super(context); };

    /**
     * Sections are added in a fixed order: hyperlink, URI reference, index. Each one adds its own
     * separator and is skipped when no matching style parent exists.
     */
    @Override
    protected void createMenu() {
      addHyperlinkMenu();
      addUriRefMenu();
      addIndexMenu();
    }

    private void addIndexMenu() {
      final IViewStyleElement indexView = getIndexView(InlineViewElement.this);
      if (indexView == null) { return; }

      menu.add(new JSeparator());

      menu.add(new JMenuItem(new AbstractAction(s("editIndex") + "...") {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Only the first index entry is opened for editing, even when the model holds several.
          IndexEditorDlg.createDialog(getRichView(), indexView.getModel().getIndexEntries()[0]);
        }
      }));

    }

    // =============================================================
    private void addUriRefMenu() {
      UriRefView uriRef = getUriRef(InlineViewElement.this);
      if (uriRef == null) { return; }

      final UriRef model = uriRef.getModel();

      menu.add(new JSeparator());
      menu.add(new MenuTitle(s("uriLink")));

      menu.add(new JMenuItem(new AbstractAction(s("setUri")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          UriRefView.editUri(getRichView(), model);
        }
      }));

      JCheckBoxMenuItem openInBlank = new JCheckBoxMenuItem(new AbstractAction("Open target in blank window") {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The checkbox has already toggled when the action runs, so its new selection state is
          // written straight to the model.
          model.setOpenInBlank(((AbstractButton) e.getSource()).isSelected());
        }
      });
      // Initial tick state comes from the model each time the menu is built.
      openInBlank.setSelected(model.getOpenInBlank());
      menu.add(openInBlank);

    }

    // =============================================================
    private void addHyperlinkMenu() {
      HyperLinkView linkView = getHyperlink(InlineViewElement.this);
      if (linkView == null) { return; }

      final HyperLink link = linkView.getModel();

      menu.add(new JSeparator());
      menu.add(new MenuTitle(s("hyperlink")));

      JCheckBoxMenuItem isEditable = new JCheckBoxMenuItem(new AbstractAction(s("editable")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Toggles from the model's current state rather than from the checkbox, so the model
          // stays the source of truth.
          link.setContentEditable(!link.areChildrenEditable());
        }
      });
      isEditable.setSelected(link.areChildrenEditable());
      menu.add(isEditable);

      JCheckBoxMenuItem includeTargetName = new JCheckBoxMenuItem(new AbstractAction(s("includeTargetName")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          link.setIncludeTargetName(!link.isIncludeTargetName());
        }
      });
      includeTargetName.setSelected(link.isIncludeTargetName());
      menu.add(includeTargetName);

      JComponent morphologyMenu = createMorphologyMenu(link);
      // The morphology submenu is left out when the link target has no usable name.
      if (morphologyMenu != null) {
        menu.add(morphologyMenu);
      }

      menu.add(createCapitalizationMenu(link));
    }

    private JComponent createMorphologyMenu(final HyperLink link) {
      JMenu menu = new JMenu(s("morphology"));

      final IHyperlinkTarget target = link.getTarget();
      String name = getTargetName(target);
      if (name == null) { return null; }

      // Produces 2 × 5 = 10 radio items, combining number (null or "pl") with case (null or one of
      // four codes). Example: "pl" with "gen" gives buffer ".pl.gen" and key "pl.gen"; both null
      // give an empty buffer and a null key.
      for (String number : new String[] { null, "pl" }) {
        for (String theCase : new String[] { null, "gen", "dat", "acc", "loc" }) {
          StringBuilder buffer = new StringBuilder();
          if (number != null || theCase != null) {
            if (number != null) {
              buffer.append("." + number);
            }
            if (theCase != null) {
              buffer.append("." + theCase);
            }
          }

          // Strips the leading dot so the key has no separator at its start; an empty key is then
          // turned into null, which stands for the base form.
          String key = StringUtils.removeHead(buffer.toString(), ".");
          if (key.length() == 0) {
            key = null;
          }
          final String fkey = key;

          // The label joins the target name's form, looked up in the Document resources in the
          // link's locale under name plus the suffix (e.g. name + ".pl.gen"), with the localized
          // description of that morph.
          JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(MyLocalizable.s(Document.class, link.getLocale(),  name + buffer) + ": " + s("morph" + (key != null ? ("." + key) : ""))) {
            @Override
            public void actionPerformed(ActionEvent e) {
              link.setMorph(fkey);
            }
          });

          // The item whose key equals the link's current morph starts selected; a null key matches
          // a null morph.
          if (DefaultComparator.equal(key, link.getMorph())) {
            item.setSelected(true);
          }

          menu.add(item);

        }
      }

      return menu;
    }

    /**
     * Uses the proxy's own name for an ElementProxy, or the "name" style value of a content
     * element with its surrounding braces removed; any other target yields null.
     */
    private String getTargetName(IHyperlinkTarget target) {
      String name = null;

      if (target instanceof ElementProxy) {
        name = ((ElementProxy) target).getName();

      } else if (target instanceof IContentElement) {
        IContentElement element = (IContentElement) target;
        Style style = element.getStyle();

        name = (String) style.getValue("name");

        if (name != null) {
          name = StringUtils.removeQuotes(name, "{", "}");
        }
      }

      return name;
    }

    /**
     * One radio item per Capitalization value. Each label previews the link's auto text with that
     * capitalization applied, and the current value starts selected.
     */
    private JComponent createCapitalizationMenu(final HyperLink link) {
      JMenu menu = new JMenu(s("capitalization"));

      final String name = link.getAutoText();

      for (final Capitalization cap : Capitalization.values()) {

        JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(
            cap.apply(name) + ": " + cap.getTitle(getLocale())) {
          @Override
          public void actionPerformed(ActionEvent e) {
            link.setCapitalization(cap);
          }
        });

        if (cap.equals(link.getCapitalization())) {
          item.setSelected(true);
        }

        menu.add(item);
      }

      return menu;
    }

  }

  // ===========================================

  @Override
  public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
    // A new controller is built for each request, so the menu always reflects the current model
    // state.
    return new ContextMenuController(context).getContextMenu();
  }

}
