/*
 * Maps XML tag names to the constructors of element handler classes, so that a document parser can
 * build a handler for each tag it meets. The constructor fills the table with document, inline,
 * list, table, drawing, math and page tags, and then adds DocBook tags, including the tag sets
 * that DocbookImporter exposes. Lookups go through createHandler, which calls a stored constructor
 * by reflection with the build context, the parent element, the tag name and the SAX attributes. A
 * separate key/value table holds registry-wide values that are read through getValue. A clone gets
 * its own tag table, so tags registered on a clone do not change its source.
 */
package org.jallerex.richDoc.model;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.richDoc.drawing.model.Anim3DBox;
import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.ComplexDrawingTransform;
import org.jallerex.richDoc.drawing.model.CustomBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.DrawingClip;
import org.jallerex.richDoc.drawing.model.DrawingPattern;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.drawing.model.InteractiveRotation;
import org.jallerex.richDoc.drawing.model.InteractiveTouch;
import org.jallerex.richDoc.drawing.model.InteractiveTranslation;
import org.jallerex.richDoc.drawing.model.LinearDimension;
import org.jallerex.richDoc.drawing.model.Link;
import org.jallerex.richDoc.drawing.model.MetafileBox;
import org.jallerex.richDoc.drawing.model.SwfButton;
import org.jallerex.richDoc.drawing.sshape.SmartShape;
import org.jallerex.richDoc.forms.RadioButton;
import org.jallerex.richDoc.io.imPort.docbook.DocbookImporter;
import org.jallerex.richDoc.math.model.Array;
import org.jallerex.richDoc.math.model.CompBox;
import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.richDoc.math.model.FenceBox;
import org.jallerex.richDoc.math.model.FractionBox;
import org.jallerex.richDoc.math.model.HSpace;
import org.jallerex.richDoc.math.model.HorizontalFenceBox;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.math.model.NotBox;
import org.jallerex.richDoc.math.model.OperatorBox;
import org.jallerex.richDoc.math.model.OverBox;
import org.jallerex.richDoc.math.model.PageBox;
import org.jallerex.richDoc.math.model.ParaBox;
import org.jallerex.richDoc.math.model.ScriptBox;
import org.jallerex.richDoc.math.model.SqrtBox;
import org.jallerex.richDoc.math.model.StackrelBox;
import org.jallerex.richDoc.math.model.SymbolBox;
import org.jallerex.richDoc.ontology.ConceptReference;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class DefaultObjectRegistry implements IObjectRegistry, Cloneable
{
	/**
	 * Each value is a handler class's public constructor taking (DocumentBuildContext,
	 * IStyleElement, String, Attributes). Several tags may share one constructor, and a tag that
	 * is registered again replaces its earlier entry.
	 */
	private Hashtable<String, Constructor<? extends IElementHandler>> tagToCreatorMethod;

	/**
	 * clone copies only the tag table, so a clone and its source share this table. As a Hashtable,
	 * it throws NullPointerException on a null key or a null value.
	 */
	private Hashtable<Object, Object> values; // global attributes

	/**
	 * Font-size tag names, each of which the constructor maps to the paragraph-fragment handler.
	 * The set is public and mutable, and changes made to it later do not reach registries that are
	 * already built.
	 */
	public static final HashSet<String> SIZE_STYLE_MACROS = CollectionUtils.constructHashSet(new String[] {
		"tiny", "scriptsize", "footnotesize", "small", "large", "Large", "LARGE", "huge", "Huge"
	});

	public DefaultObjectRegistry()
	{
		tagToCreatorMethod = new Hashtable<String, Constructor<? extends IElementHandler>>();
		values = new Hashtable<Object, Object>();

		registerObject("page", Page.XmlHandler.class);
		registerObject("sideways", Sideways.XmlHandler.class);
		registerObject("group", Group.XmlHandler.class);
		registerObject("mathGroup", Group.XmlHandler.class);
		// The "note" tag gets the section handler here. createHandler also sends "note" under a
		// Document to whatever constructor is registered for "section".
		registerObject("note", Section.XmlHandler.class);
		registerObject("section", Section.XmlHandler.class);
		registerObject("theorem", Theorem.XmlHandler.class);
		registerObject("p", Paragraph.XmlHandler.class);
		registerObject("pre", Paragraph.XmlHandler.class);
		registerObject("title", Paragraph.XmlHandler.class);
		registerObject("hr", HorizontalRule.XmlHandler.class);
		registerObject("conceptRef", ConceptReference.XmlHandler.class);

		// HashSet iteration order is unspecified, which does not matter here because every size
		// tag gets the same handler.
		for (String style : SIZE_STYLE_MACROS)
			registerObject(style, ParagraphFragment.XmlHandler.class);

		registerObject("rm", ParagraphFragment.XmlHandler.class);
		registerObject("b", ParagraphFragment.XmlHandler.class);
		registerObject("i", ParagraphFragment.XmlHandler.class);
		registerObject("u", ParagraphFragment.XmlHandler.class);
		registerObject("strike", ParagraphFragment.XmlHandler.class);
		registerObject("sl", ParagraphFragment.XmlHandler.class);
		registerObject("sf", ParagraphFragment.XmlHandler.class);
		registerObject("sc", ParagraphFragment.XmlHandler.class);
		registerObject("code", ParagraphFragment.XmlHandler.class);
		registerObject("tt", ParagraphFragment.XmlHandler.class);
		registerObject("span", ParagraphFragment.XmlHandler.class);
		// These three tags are also in SIZE_STYLE_MACROS. Registering them again with the same
		// handler leaves the table as it was.
		registerObject("Huge", ParagraphFragment.XmlHandler.class);
		registerObject("Large", ParagraphFragment.XmlHandler.class);
		registerObject("large", ParagraphFragment.XmlHandler.class);

		registerObject("fill", InlineFill.XmlHandler.class);
		registerObject("radioButton", RadioButton.XmlHandler.class);

		registerObject("hyperLink", HyperLink.XmlHandler.class);
		registerObject("string", StringFragment.XmlHandler.class);
		registerObject("posTag", PosTag.XmlHandler.class);
		registerObject("glossaryRef", GlossaryRef.XmlHandler.class);
		registerObject("uriRef", UriRef.XmlHandler.class);
		registerObject("inlineBitmap", InlineBitmap.XmlHandler.class);
		registerObject("br", Break.XmlHandler.class);
		registerObject("info", InfoMessage.XmlHandler.class);
		registerObject("icon", SystemIcon.XmlHandler.class);

		registerObject("ul", List.XmlHandler.class);
		registerObject("ol", List.XmlHandler.class);
		registerObject("dl", DescriptionList.XmlHandler.class);
		registerObject("todo", List.XmlHandler.class);
		registerObject("li", ListItem.XmlHandler.class);
		registerObject("dt", Paragraph.XmlHandler.class);
		registerObject("dd", ListItem.XmlHandler.class);

		registerObject("table", Table.XmlHandler.class);
		registerObject("tabbing", Table.XmlHandler.class);
		registerObject("floating", Floating.XmlHandler.class);

		registerObject("drawing", Drawing.XmlHandler.class);
		registerObject("transform", ComplexDrawingTransform.XmlHandler.class);
		registerObject("clip", DrawingClip.XmlHandler.class);
		registerObject("interactiveTranslation", InteractiveTranslation.XmlHandler.class);
		registerObject("interactiveRotation", InteractiveRotation.XmlHandler.class);
		registerObject("interactiveTouch", InteractiveTouch.XmlHandler.class);
		registerObject("drawingPattern", DrawingPattern.XmlHandler.class);
		registerObject("shape", DrawingShape.XmlHandler.class);
		registerObject("smartShape", SmartShape.XmlHandler.class);
		registerObject("swfButton", SwfButton.XmlHandler.class);

		registerObject("box", DrawingBox.XmlHandler.class);
		registerObject("tabBox", DrawingBox.XmlHandler.class);
		registerObject("customBox", CustomBox.XmlHandler.class);

		registerObject("link", Link.XmlHandler.class);
		registerObject("linDim", LinearDimension.XmlHandler.class);

		registerObject("bitmap", BitmapBox.XmlHandler.class);
		registerObject("metafileBox", MetafileBox.XmlHandler.class);

		registerObject("math", InlineMath.XmlHandler.class);
		registerObject("displayedMath", DisplayedMath.XmlHandler.class);
		registerObject("op", OperatorBox.XmlHandler.class);
		registerObject("sym", SymbolBox.XmlHandler.class);
		registerObject("var", MathWord.XmlHandler.class);
		registerObject("vec", MathWord.XmlHandler.class);
		registerObject("dim", MathWord.XmlHandler.class);
		registerObject("mat", MathWord.XmlHandler.class);
		registerObject("dom", MathWord.XmlHandler.class);
		registerObject("const", MathWord.XmlHandler.class);
		registerObject("num", MathWord.XmlHandler.class);
		registerObject("fun", MathWord.XmlHandler.class);
		registerObject("textbb", MathWord.XmlHandler.class);
		registerObject("textBold", MathWord.XmlHandler.class);
		registerObject("textop", MathWord.XmlHandler.class);
		registerObject("bvar", MathWord.XmlHandler.class);
		registerObject("punct", MathWord.XmlHandler.class);
		registerObject("mtext", MathWord.XmlHandler.class);
		registerObject("mathSf", MathWord.XmlHandler.class);
		registerObject("mpar", ParaBox.XmlHandler.class);
		registerObject("mpage", PageBox.XmlHandler.class);
		registerObject("fence", FenceBox.XmlHandler.class);
		registerObject("verticalFence", HorizontalFenceBox.XmlHandler.class);
		registerObject("horizFence", HorizontalFenceBox.XmlHandler.class);
		registerObject("over", OverBox.XmlHandler.class);
		registerObject("frac", FractionBox.XmlHandler.class);
		registerObject("stackrel", StackrelBox.XmlHandler.class);
		registerObject("script", ScriptBox.XmlHandler.class);
		registerObject("not", NotBox.XmlHandler.class);
		registerObject("comp", CompBox.XmlHandler.class);
		registerObject("hspace", HSpace.XmlHandler.class);
		registerObject("sum", CompBox.XmlHandler.class);
		registerObject("sqrt", SqrtBox.XmlHandler.class);
		registerObject("array", Array.XmlHandler.class);

		registerObject("toc", TocPage.XmlHandler.class);
		registerObject("miniToc", TocPage.XmlHandler.class);
		registerObject("indexPage", IndexPage.XmlHandler.class);
		registerObject("glossaryPage", GlossaryPage.XmlHandler.class);
		registerObject("bibPage", BibPage.XmlHandler.class);

		registerObject("cite", Cite.XmlHandler.class);

		registerObject("anim3d", Anim3DBox.XmlHandler.class);

		// This runs last, so a DocBook tag whose name equals a tag registered above takes over
		// that tag's entry.
		registerDocbookObjects();
	}

	/**
	 * Reuses the paragraph and section handlers for a few named DocBook tags and gives footnote
	 * its own handler. Then each DocBook block tag is mapped to the Page handler and each inline
	 * tag to the paragraph-fragment handler.
	 */
	private void registerDocbookObjects()
	{
		registerObject("subtitle", Paragraph.XmlHandler.class);
		registerObject("screen", Paragraph.XmlHandler.class);
		registerObject("programlisting", Paragraph.XmlHandler.class);
		registerObject("sidebar", Section.XmlHandler.class);
		registerObject("example", Section.XmlHandler.class);
		registerObject("footnote", Footnote.XmlHandler.class);

		for (String tag : DocbookImporter.BLOCK_TAGS) {
			registerObject(tag, Page.XmlHandler.class);
		}
		for (String tag : DocbookImporter.PARA_FRAGMENT_TAGS) {
			registerObject(tag, ParagraphFragment.XmlHandler.class);
		}
	}

	/**
	 * Looks up the handler's public constructor with the four parameter types that createHandler
	 * passes, in the same order. If the class has no such constructor, the exception is printed
	 * and the tag is left unregistered, or keeps its earlier entry. The failure then only shows
	 * later, as an unexpected-tag error from createHandler.
	 */
	public void registerObject(String tagName, Class<? extends IElementHandler> clazz)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Constructor<? extends IElementHandler> ctor = clazz.getConstructor(DocumentBuildContext.class, IStyleElement.class,
					String.class, Attributes.class);
			tagToCreatorMethod.put(tagName, ctor);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	@Override
	public boolean isRegisteredObjectTag(String tag)
	{
		return tagToCreatorMethod.containsKey(tag);
	}

	/**
	 * tagName must be non-null, since Hashtable.get throws NullPointerException for a null key.
	 */
	@Override
	public IElementHandler createHandler(DocumentBuildContext context, String tagName, Attributes attributes, IStyleElement parent)
	{
		Constructor<? extends IElementHandler> ctor = tagToCreatorMethod.get(tagName);
		// Under a Document parent, "note" is built with the constructor registered for "section",
		// while the tag name passed on stays "note". With the default table both map to
		// Section.XmlHandler, but registering "section" again changes how top-level notes are
		// built.
		if (parent instanceof Document && tagName.equals("note"))
			ctor = tagToCreatorMethod.get("section");
		// An unknown tag ends the parse with the exception from
		// ElementHandlerAdapter.unexpectedTag instead of being skipped.
		if (ctor == null)
			throw ElementHandlerAdapter.unexpectedTag(tagName);
		try
		{
			// The argument order must match the parameter types fetched in registerObject. Any
			// reflection failure is rethrown as an unchecked exception, including an exception
			// thrown by the handler constructor itself, which arrives wrapped in
			// InvocationTargetException.
			return ctor.newInstance(context, parent, tagName, attributes);
		}
		catch (Exception x)
		{
			throw new RuntimeException(x);
		}
	}

	/**
	 * super.clone copies field references only, so the tag table is cloned explicitly to let each
	 * copy register tags on its own. The Constructor objects and the values table stay shared.
	 */
	@Override
	public synchronized DefaultObjectRegistry clone()
	{
		try
		{
			DefaultObjectRegistry clone = (DefaultObjectRegistry) super.clone();
			@SuppressWarnings("unchecked")
			Hashtable<String, Constructor<? extends IElementHandler>> ht = (Hashtable<String, Constructor<? extends IElementHandler>>) this.tagToCreatorMethod
					.clone();
			clone.tagToCreatorMethod = ht;
			return clone;
		}
		catch (CloneNotSupportedException x)
		{
			// This cannot be reached while the class implements Cloneable.
			throw new InternalError(); // should not happen
		}
	}

	@Override
	public Object getValue(Object key)
	{
		// Returns null when no value was stored under the key.
		return values.get(key);
	}

	public Object putValue(Object key, Object value)
	{
		// Returns the value that was stored under the key before, or null if there was none.
		return values.put(key, value);
	}
}
