/*
 * Resolves style values for view elements by checking the view's own custom style, then the
 * model's custom style, then a shared style located from an IStyles set. Next it tries the style
 * parent, when that parent marks the value inheritable, and finally a StyleTemplate default.
 * Static helpers walk the style-parent chain to find typed ancestors, the view fragments of a
 * style element, common parents and the read-only root. Font size is multiplied up the whole chain
 * and scales every margin, and fonts are cached in one static table keyed by FontInfo. updateStyle
 * re-locates the shared style, re-measures each fragment and then invalidates the nearest compound
 * ancestor's content.
 */
package org.jallerex.richDoc.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JComponent;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.style.StyleTemplateItem;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.FontFamily;

public class ViewStyleElement implements IViewStyleElement {

	@Override
	public IViewStyleElement getStyleParent() {
		return styleParent;
	}

	/**
	 * Parent in the style chain; null at the root, which ends every upward walk (inheritance,
	 * accumulation, ancestor searches).
	 */
	protected IViewStyleElement styleParent;
	private IStyleElement modelElement;

	/**
	 * Leaves styleParent and sharedStyle null until setStyleParent or locateStyle is called.
	 */
	ViewStyleElement(IStyleElement modelElement)
	{
		this.modelElement = modelElement;
	}
	
	public ViewStyleElement(IStyleElement modelElement, IViewStyleElement styleParent, 
			IStyles styles)
	{
		this(modelElement);
		this.styleParent = styleParent;
		// With null styles the shared level stays null, so lookups fall straight from the custom
		// styles to inheritance.
		if (styles != null)
			locateStyle(styles);
	}

	
	public void locateStyle(IStyles styles) {
		Style newSharedStyle = StyleElement.locateStyle(getModel(), styles);
		sharedStyle = newSharedStyle;
	}

	@Override
	public IStyleElement getModel() { 
		return modelElement;
	}



	private MutableStyle getModelCustomStyle() {
		return modelElement.getCustomStyle();
	}
	
	/**
	 * Tests if the named style value exists.
	 */
	@Override
	public boolean hasStyleValue(String name)
	{
		// Same level order as getStyleValue, so hasStyleValue is true exactly when some level
		// there could supply the value.
		if (customStyle != null && customStyle.hasValue(name))
			return true;
		if (getModelCustomStyle() != null && getModelCustomStyle().hasValue(name))
			return true;
		if (sharedStyle != null && sharedStyle.hasValue(name))
			return true;
		if (hasInheritedValue(name))
			return true;
		return false;
	}

	@SuppressWarnings("unused")
	protected boolean hasInheritedValue(String name)
	{
		// The parent's hasStyleValue recurses in turn, so a value set several levels up counts
		// only if each parent on the way reports it inheritable.
		if (getStyleParent() != null && getStyleParent().hasStyleValue(name) 
			&& getStyleParent().isStyleInheritable(name))
			return true;
		return false;
	}

	@Override
	public boolean isStyleInheritable(String name)
	{
		// The first level that defines the name decides, even when it says not inheritable; an
		// undefined name is inheritable only if an ancestor reports it so.
		if (customStyle != null && customStyle.hasValue(name))
			return customStyle.isInheritable(name);

		if (getModelCustomStyle() != null && getModelCustomStyle().hasValue(name))
			return getModelCustomStyle().isInheritable(name);

		if (sharedStyle != null && sharedStyle.hasValue(name))
			return sharedStyle.isInheritable(name);

		if (isInheritedStyleInheritable(name))
			return true;
		return false;
	}
	protected boolean isInheritedStyleInheritable(String name) {
		if (getStyleParent() != null && getStyleParent().isStyleInheritable(name))
			return true;
		return false;
	}
	
	public static <T> T getSafeStyleValue(IViewStyleElement view, 
			String name, IMeasureContext context, T def)
	{
		Object object = view.getStyleValue(name, context);
		// The cast is unchecked, so a stored value of another type fails with ClassCastException
		// at the caller's assignment, not here.
		return (object != null)? (T)object : def;
	}


	/**
	 * Returns The named value, found by the follofing scheme:
	 * Returns the value specified in one of the cascading style sheets,
	 * or if no value is specified, the inherited value from the parent element,
	 * or if no value is specified, the default value found in the template, or null.
	 */
	@Override
	public Object getStyleValue(String name, IMeasureContext context)
	{
		// The template's default becomes the fallback; names unknown to the template fall back to
		// null.
		StyleTemplateItem tplValue = StyleTemplate.getInstance().getItem(name);
		
		return getStyleValue(name, context, 
				(tplValue != null)? tplValue.getDefValue() : null
			);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getStyleValue(String name, IMeasureContext context, T def)
	{
		// Custom styles hold StyleValue wrappers, hence getValue().getValue(), while the shared
		// Style's getValue returns the raw value.
		MutableStyle customStyle = getCustomStyle();
		if (customStyle != null && customStyle.hasValue(name))
			return (T)customStyle.getValue(name).getValue();
		else
		{
			customStyle = getModel().getCustomStyle();
			if (customStyle != null && customStyle.hasValue(name))
				return (T)customStyle.getValue(name).getValue();
		}
		Style sharedStyle = getSharedStyle();
		if (sharedStyle != null && sharedStyle.hasValue(name))
			return (T)sharedStyle.getValue(name);
		
		// A null inherited result falls through to def, so the template default still applies when
		// no ancestor supplies the value.
		Object inh = getInheritedStyleValue(name, context);
		if (inh != null)
			return (T)inh;

		return def;
	}

	@SuppressWarnings("static-method")
	protected Object getInheritedStyleValue(String name, IMeasureContext context) {
		if (getStyleParent() != null && getStyleParent().isStyleInheritable(name))
			return getStyleParent().getStyleValue(name, context);
		else
			return null;
	}
	
	/**
	 * Some values accumulate through similar nodes. 
	 * This method combines them by following up the tree reading the values and multiplying them.
	 */
	@Override
	public Float getAccumulatedFloatStyleValue(String name, IMeasureContext context)
	{
		// Starts at 1 so levels without the value leave the product unchanged, and every level
		// that defines it multiplies in rather than the first one winning. The parent's product is
		// used regardless of inheritability. Example: shared fontSize 0.8 here and a parent chain
		// accumulating 15 give 12. Non-Float values throw ClassCastException.
		Float value = new Float(1);

		if (customStyle != null && customStyle.hasValue(name))
			value = new Float(value * ((Float)customStyle.getValue(name).getValue()));

		if (getModelCustomStyle() != null && getModelCustomStyle().hasValue(name))
			value = new Float(value * ((Float)getModelCustomStyle().getValue(name).getValue()));

		if (sharedStyle != null && sharedStyle.hasValue(name))
			value = new Float(value * ((Float)sharedStyle.getValue(name)));
		if (getStyleParent() != null)
		{
			Float parentValue = getStyleParent().getAccumulatedFloatStyleValue(name, context);
			if (parentValue != null)
			{
				if (value ==null)
					value = parentValue;
				else
					value =	new Float(value * parentValue);
			}
		}
		return value;
	}
	
	@Override
	public void setCustomStyle(MutableStyle style) {
		customStyle = style;
	}
	
	public void setCustomStyleValue(StyleValue value)
	{
		setCustomStyleValue(this, value);
	}

	/**
	 * A StyleValue whose inner value is null removes that name; a style left with no keys is
	 * replaced by null so later hasValue checks skip the level.
	 */
	public static void setCustomStyleValue(IViewStyleElement element, StyleValue value)
	{
		MutableStyle style = element.getCustomStyle();
		if (style == null)
		{
			if (value == null)
				return ;
			style = new MutableStyle();
		}
		if (value.getValue() == null)
			style.removeValue(value.getName());
		else
			style.putValue(value);
		if (style.keys().size() == 0)
			style = null;
		element.setCustomStyle(style);
	}
	
	@Override
	public MutableStyle getCustomStyle() {
		return customStyle;
	}
	

	private MutableStyle customStyle;

	@Override
	public String getTooltipText() {
		return getModel().getTooltipText();		
	}
	

	/**
	 * Only the root decides; with no parent a view is printable.
	 */
	@Override
	public boolean isPrintable(IMeasureContext context) {
		IViewStyleElement parent = getStyleParent();
		return (parent != null)? parent.isPrintable(context) : true;
	}

	@Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
		return new JComponent[0];
	}
	
	
	public <T extends IViewElement> T getStyleAncestorOfType(Class<T> type)
	{
		return getStyleAncestorOfType(this, type);
	}
	/**
	 * The element itself is tested first, so a match on it is returned before any parent.
	 */
	public static <T extends IViewElement> T getStyleAncestorOfType(IViewStyleElement element, Class<T> type)
	{
		if (type.isInstance(element))
			return type.cast(element);
		IViewStyleElement parent = element.getStyleParent();
		if (parent == null)
			return null;
		else
			return getStyleAncestorOfType(parent, type);
	}

	protected Style sharedStyle;
	
	@Override
	public Style getSharedStyle() {
		return sharedStyle;
	}

	
	
	/**
	 * Returns the first word in lexical order.
	 */
	public static WordViewBase findFirstWord(IViewStyleElement element)
	{
		// View elements delegate to ViewElement; pure style elements are resolved through the word
		// children of their compound ancestor.
		if (element instanceof IViewElement)
			return ViewElement.findFirstWord((IViewElement)element);
		
		// Scans the compound ancestor's children in order and returns the first WordView whose
		// style chain passes through element.
		ICompoundViewElement<?> parent = getStyleAncestorOfType(element, ICompoundViewElement.class);
		for (IViewElement child : parent)
			if (child instanceof WordView && isStyleAncestorOf(element, child))
				return (WordViewBase)child;
		return null;
	}
	
	/**
	 * Strict and by identity: an element is never its own ancestor here, and the walk starts at
	 * child's parent.
	 */
	public static boolean isStyleAncestorOf(IViewStyleElement ancestor, 
			IViewStyleElement child)
	{
		IViewStyleElement parent = child.getStyleParent();
		if (parent == null)
			return false;
		if (parent == ancestor)
			return true;
		return isStyleAncestorOf(ancestor, parent);
	}
	
	/**
	 * Closure from root over compound children plus each distinct style parent that is not a
	 * content element. The styleParents set ensures a parent shared by many children is enqueued
	 * once.
	 */
	public static Iterable<IViewStyleElement> getStyleElements(ICompoundViewElement<?> root)
	{
		final HashSet<IViewStyleElement> styleParents = new HashSet<IViewStyleElement>();
		return CollectionUtils.closureIterable(root, 
			new CollectionUtils.Transformer<IViewStyleElement,Iterable<IViewStyleElement>>() {
				@Override
				public Iterable<IViewStyleElement> transform(IViewStyleElement value)
				{
					boolean hasChildren = value instanceof ICompoundViewElement<?>;
					IViewStyleElement styleParent = value.getStyleParent();					
					boolean hasParent = styleParent != null 
							&& !(styleParent instanceof IContentElement)
							&& !styleParents.contains(styleParent);
					if (hasParent)
						styleParents.add(styleParent);
					if (hasChildren && hasParent)
						return CollectionUtils.concatenatedCollectionIterable(new Iterable[] {
								(ICompoundViewElement<?>)value, Collections.singleton(styleParent)});
					else if (hasChildren)
						return (ICompoundViewElement)value;
					else if (hasParent)
						return Collections.singleton(styleParent);
					else
						return Collections.emptyList();
				}
		}, true);
	}
	/**
	 * Clears the cache of the style information and completes a fresh load.
	 */
	public void invalidateStyleCache(IStyles styles) {
		// With null styles the existing shared style is kept.
		if (styles != null)
		{
			locateStyle(styles);
		}
	}

	/**
	 * Updates the style chache of this element and all subordinated children.
	 */
	@Override
	public void updateStyle(IStyles styles, DrawContext context) {
		if (styles == null)
			return ;
		invalidateStyleCache(styles);
		// For a view element this is just itself; for a pure style element it is every child
		// fragment styled through it.
		IViewElement[] content = getContent(this);
		if (content != null)
			for (IViewElement v : content)
			{
				v.invalidateStyleCache(styles);
				// force to recalc styles for elements in which the sharedStyle 
				// field was set directly
				v.invalidateLayout();
				// Layout must be invalidated before measure so the new style values replace stale
				// measurements.
				v.measure(context);
			}
		// The nearest compound ancestor, possibly this element itself, rebuilds its content after
		// all fragments are re-measured.
		getStyleAncestorOfType(ICompoundViewElement.class)
			.invalidateContent(context, false);
	}

	
	public IViewElement[] getViews()
	{
		return getContent(this);
	}
	
	/**
	 * Returns the array of view elements which represent the
	 * given style element within its compound ancestor.
	 */
	public static IViewElement[] getContent(IViewStyleElement element) {
		// Example: for a style span between a paragraph and its words, the result is each child of
		// the paragraph whose style chain reaches the span before any view element. Null means no
		// compound ancestor exists.
		if (element instanceof IViewElement)
			return new IViewElement[] {(IViewElement)element};
		
		ICompoundViewElement<?> parent = getStyleAncestorOfType(element, ICompoundViewElement.class);
		if (parent == null)
			return null;
		ArrayList<IViewElement> list = new ArrayList<IViewElement>();
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			IViewElement e = parent.getChild(i);
			if (isFragmentFor(element, e.getStyleParent()))
				list.add(e);
		}
		return list.toArray(new IViewElement[list.size()]);
	}
	
	/**
	 * The walk stops at the first view element, so children styled through another view do not
	 * count as fragments of parent.
	 */
	private static boolean isFragmentFor(IViewStyleElement parent, IViewStyleElement e) {
		if (e == null || e instanceof IViewElement)
			return false;
		if (e == parent)
			return true;
		return isFragmentFor(parent, e.getStyleParent());
	}
	
	public IViewStyleElement commonParent(IViewStyleElement a, IViewStyleElement b)
	{
		return commonParent(a, b, this);
	}

	/**
	 * Collects e and its ancestors up to top inclusive. If top is not on the chain, the walk runs
	 * to the root and adds a null entry.
	 */
	private static void parents(Set<IViewStyleElement> s, IViewStyleElement e, IViewStyleElement top)
	{
		s.add(e);
		if (e == top || e == null)
			return ;
		parents(s, e.getStyleParent(), top);
	}
	
	private static Set<IViewStyleElement> parents(IViewStyleElement e, IViewStyleElement top)
	{
		Set<IViewStyleElement> s = new HashSet<IViewStyleElement>();
		parents(s, e, top);
		return s;
	}
	
	/**
	 * Intersects the two chains, then removes each element that is the parent of another shared
	 * element, leaving the lowest shared one. Example: a→p→q→top and b→p give intersection
	 * {p,q,top}; parents {q,top,…} are removed, leaving p.
	 */
	public static IViewStyleElement commonParent(IViewStyleElement a, IViewStyleElement b, IViewStyleElement top)
	{
		Set<IViewStyleElement> sa = parents(a, top);
		Set<IViewStyleElement> sb = parents(b, top);
		Set<IViewStyleElement> g = new HashSet<IViewStyleElement>();
		Set<IViewStyleElement> isect = CollectionUtils.intersect(sa, sb);
		for (IViewStyleElement e : isect)
			if (e.getStyleParent() != null)
				g.add(e.getStyleParent());
		isect = CollectionUtils.substract(isect, g);
		return isect.isEmpty()? null : isect.iterator().next();
	}

	@Override
	public void setStyleParent(IViewStyleElement styleParent) {
		this.styleParent = styleParent;
	}

	public Object getAutoStyleValue(String styleName, IMeasureContext context) {
		return getAutoStyleValue(this, styleName, context);
	}
	/**
	 * Returns the "automatical" value for the element, which is searched 
	 * upwards through the given view hierarchy and is not part of the 
	 * permanent style defined by the document.
	 */
	public static Object getAutoStyleValue(IViewStyleElement view,
			String styleName, IMeasureContext context) {
		// Only the shared style is read here, not the custom styles; otherwise the parent's full
		// lookup is used regardless of inheritability.
		Object value = (view.getSharedStyle() != null) ?
				view.getSharedStyle().getValue(styleName) : null;
		if (value == null && view.getStyleParent() != null)
			value = view.getStyleParent().getStyleValue(styleName, context);
		return value;
	}

	
	/**
	 * Same as getMarginsTop, but depending on the fontSize
	 */
	public static float getMarginTop(IViewElement view, IMeasureContext context) {
		// Margins are in font-size units: marginTop 0.5 with accumulated font size 12 gives 6; a
		// missing or non-Float margin gives 0.
		return getFontSize(view, context) 
				* getSafeFloatStyleValue(view, "marginTop", context, 0);
	}
	
	/**
	 * Same as getMarginsBottom, but depending on the fontSize
	 */
	public static float getMarginBottom(IViewElement view, IMeasureContext context) {
		return getFontSize(view, context) 
				* getSafeFloatStyleValue(view, "marginBottom", context, 0);
	}
	
	/**
	 * Same as getMarginsLeft, but dending on the fontSize
	 */
	public static float getMarginLeft(IViewElement view, IMeasureContext context) {
		return getFontSize(view, context) 
				* getSafeFloatStyleValue(view, "marginLeft", context, 0);
	}
	
	/**
	 * Same as getMarginsRight, but dending on the fontSize
	 */
	public static float getMarginRight(IViewElement view, IMeasureContext context) {
		return getFontSize(view, context) 
				* getSafeFloatStyleValue(view, "marginRight", context, 0);
	}
	/**
	 * Same as getMarginsTop, but depending on the fontSize
	 */
	public float getMarginTop(IMeasureContext context) {
		return getFontSize(context) 
				* getSafeFloatStyleValue("marginTop", context, 0);
	}
	
	/**
	 * Same as getMarginsBottom, but depending on the fontSize
	 */
	public float getMarginBottom(IMeasureContext context) {
		return getFontSize(context) 
				* getSafeFloatStyleValue("marginBottom", context, 0);
	}
	
	/**
	 * Same as getMarginsLeft, but dending on the fontSize
	 */
	public float getMarginLeft(IMeasureContext context) {
		return getFontSize(context) 
				* getSafeFloatStyleValue("marginLeft", context, 0);
	}
	
	/**
	 * Same as getMarginsRight, but dending on the fontSize
	 */
	public float getMarginRight(IMeasureContext context) {
		return getFontSize(context) 
				* getSafeFloatStyleValue("marginRight", context, 0);
	}

	public Insets getMarginInsets(IMeasureContext context) {
		return getMarginInsets(this, context);
	}
	/**
	 * Combines all margins to an insets object (in the order left, top, right, bottom)
	 */
	public static Insets getMarginInsets(IViewStyleElement view, IMeasureContext context) {
		// Font size is computed once and applied to all four sides.
		float fontSize = getFontSize(view, context);
		return new Insets(
				// order: left, top, right, bottom 
				fontSize * getSafeFloatStyleValue(view, "marginLeft", context, 0),
				fontSize * getSafeFloatStyleValue(view, "marginTop", context, 0),
				fontSize * getSafeFloatStyleValue(view, "marginRight", context, 0),
				fontSize * getSafeFloatStyleValue(view, "marginBottom", context, 0)
				);
	}

	public static float getFontSize(IViewStyleElement view, IMeasureContext context) {
		// Unboxes the accumulated product, which starts at 1, so a chain with no fontSize yields
		// 1.
		return view.getAccumulatedFloatStyleValue("fontSize", context);
	}
	
	public float getFontSize(IMeasureContext context) {
		return getFontSize(this, context);
	}

	@Override
	public Font getFont(IMeasureContext context)
	{
		// fontName must resolve to a FontFamily. All six properties form the cache key, so two
		// views share a Font only when every one of them matches.
		FontInfo info = new FontInfo(
				((FontFamily)getStyleValue("fontName", context)).getName(), 
				getSafeStyleValue("bold", context, false), 
				getSafeStyleValue("italic", context, false),
				getFontSize(context),
				getSafeStyleValue("fontAspect", context, 1f),
				getSafeStyleValue("fontAngle", context, 0f));
		Font font = fontCache.get(info);
		if (font == null)
		{
			font = info.createFont();
			float aspect = getSafeStyleValue("fontAspect", context, 1f);
			// The aspect is applied after creation as a horizontal scale; for example 0.8 narrows
			// glyph widths to 80% while height stays.
			if (aspect != 1f)
				font = font.deriveFont(AffineTransform.getScaleInstance(aspect, 1.0));
			fontCache.put(info, font);
		}
		
		return font;
	}

	protected float getSafeFloatStyleValue(String name, IMeasureContext context, float def) {
		return getSafeFloatStyleValue(this, name, context, def);
	}
	public static float getSafeFloatStyleValue(IViewStyleElement view, 
			String name, IMeasureContext context, float def)
	{
		Object object = view.getStyleValue(name, context);
		// Null and non-Float values, such as a Double, both yield def.
		return (object instanceof Float)? (Float)object : def;
	}

	protected <T> T getSafeStyleValue(String name, IMeasureContext context, T def) {
		return getSafeStyleValue(this, name, context, def);
	}
	protected static Color getBackColor(IViewStyleElement element, IMeasureContext context) {
		Object backColor = element.getStyleValue("backColor", context);

		// A ColorMask has no color of its own and is combined with the color resolved from the
		// style parent, recursively.
		if (backColor == null)
			return null;
		else if (backColor instanceof ColorManager.ColorMask)
			return ((ColorManager.ColorMask)backColor).combine(getBackColor(element.getStyleParent(), context));
		else
			return (Color)backColor;
	}

	public static Color getForeColor(IViewStyleElement element,IMeasureContext context) {
		// Invisible elements are drawn in light gray whatever foreColor says.
		if (!element.isVisible(context))
			return Color.LIGHT_GRAY;
		
		return (Color)element.getStyleValue("foreColor", context);
	}
	
	protected Color getBackColor(IMeasureContext context) {
		return getBackColor(this, context);
	}
	protected Color getForeColor(IMeasureContext context) {
		return getForeColor(this, context);
	}


	@Override
	public boolean isVisible(IMeasureContext context) {
		return getSafeStyleValue(this, "visible", context, true);
	}
	
	/**
	 * One static cache shared by every view, keyed by FontInfo equality.
	 */
	private static Hashtable<FontInfo, Font> fontCache = new Hashtable<FontInfo, Font>();

	
	/**
	 * Returns the first ancestor which is not read-only. This element can differ
	 * from a content parent
	 */
	public IViewStyleElement getReadOnlyRoot()
	{
		return getReadOnlyRoot(this);
	}
	
	/**
	 * Returns the element just below the first ancestor whose model allows editable children, or
	 * null if none does. Example: a word inside a read-only span inside an editable paragraph
	 * returns the span.
	 */
	public static IViewStyleElement getReadOnlyRoot(IViewStyleElement element)
	{
		IViewStyleElement parent = element.getStyleParent();
		if (parent == null)
			return null;
		if (parent.getModel().areChildrenEditable())
			return element;
		else
			return getReadOnlyRoot(parent);
	}

	@Override
	public boolean processMouseClick(Point point, MouseEvent event,
			ActionContext context) {
		return false; // mouse event not processed. Let someone else process it.
	}

}
