/*
 * Models a drawing: a compound content element whose children are drawing elements, plus fill
 * patterns, an optional animation and an optional link target. XML loading goes through the nested
 * handler, which builds the element and the animation child, and saving writes the animation, the
 * patterns and then the children. HTML export wraps the content in a div and an optional link,
 * then writes either a static image or an animation. The animation is written either as a Flash
 * movie with a still fallback image or as a movie file from the exporter. File writes are queued
 * on the context's pending jobs, so they run after the markup is written. Static helpers round,
 * format and parse the coordinates used by the drawing elements, and an id lookup cache speeds up
 * references between elements.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.io.export.swf.SwfAnimationExporter;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.ValueSink;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Drawing extends CompoundContentElement<IDrawingElement>
{
    /**
     * Fill patterns owned by this drawing; they are serialized before the children and deep-copied
     * on clone.
     */
    private ArrayList<DrawingPattern> patterns = new ArrayList<DrawingPattern>();
    /**
     * Null until an animation is read from XML or requested through getAnimation; it is exported
     * only when it has at least one rule.
     */
    private Animation animation;
    /**
     * Optional link target; when set, the HTML output is wrapped in an anchor pointing to it.
     */
    private String uriRef;

    protected Drawing() { super("drawing"); }
    protected Drawing(String tagName) { super(tagName); }
    public Drawing(String tagName, String clazz, String id, String userId, Locale locale)
    { super(tagName, clazz, id, userId, locale); }

    /*
     *
     * XmlHandler
     *
     */

    public static class XmlHandler extends CompoundContentElement.XmlHandlerBase
    {
        /**
         * Used when the drawing is nested in a parent element; it reads the optional uriRef
         * attribute once the base handler has created the element.
         */
        public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
        {
            super(context, tagName, attributes, (ICompoundContentElement) parent);

            ((Drawing)element).uriRef = attributes.getValue("uriRef");
        }

        /**
         * Used for a drawing with no parent element; like the other constructor, it reads uriRef
         * after the base constructor has built the element.
         */
        public XmlHandler(DocumentBuildContext context, String tagName, Attributes attributes)
        {
            super(context, tagName, attributes);

            ((Drawing)element).uriRef = attributes.getValue("uriRef");
        }

        @Override
        protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
        { return new Drawing(tagName, clazz, id, userId, locale); }

        /**
         * Besides the child tags the base accepts, it allows an animation child, which
         * createObjectHandler handles.
         */
        @Override
        protected boolean acceptsObject(String tagName)
        { return super.acceptsObject(tagName) || "animation".equals(tagName); }

        /**
         * For an animation tag, it creates the Animation, registers it with the owning document
         * when there is one, attaches it to the drawing and returns the animation's own handler to
         * parse the rest. Any other tag goes to the base handler.
         */
        @Override
        protected IElementHandler createObjectHandler(String tagName, Attributes attributes)
        {
            if ("animation".equals(tagName))
            {
                Animation animation = new Animation((Drawing) element);
                Document document = ContentElement.getDocument(element);
                if (document != null)
                { document.registerAnimation(animation); }

                ((Drawing) element).animation = animation;
                return animation.new XmlHandler();
            }
            else { return super.createObjectHandler(tagName, attributes); }
        }
    }

    /**
     * Adds uriRef to the attributes the base writes, so the link survives a save and reload
     * through the XmlHandler.
     */
    protected void writeStartElementAttributes(WriteXmlContext context)
    {
        super.writeStartElementAttributes(context);
        context.getWriter().writeAttributeString("uriRef", this.uriRef);
    }

    /*
     *
     * writeHtml
     *
     */

    @Override
    public void writeHtml(WriteHtmlContext context) throws IOException
    {
        // Elements whose class the context hides produce no markup at all, not even the
        // surrounding div.
        if (context.isHiddenClass(getClazz())) { return; }

        HorizontalAlignment ha = getCustomStyleValue("horizontalAlignment", HorizontalAlignment.left);
        context.getWriter().writeStartElement("div", XmlContentType.VERBOSE_SYNTAX, new String[] { "class", "drawing" });

        // The align attribute is written only for non-default alignment, because left is the
        // default used above.
        if (ha != HorizontalAlignment.left)
        { context.getWriter().writeAttributeString("align", ha.toString()); }

        if (uriRef != null)
        { context.getWriter().writeStartElement("a", new String[] { "href", uriRef }); }

        // The same test as hasAnimation: an animation with no rules is exported as a plain still
        // image.
        if (animation != null && !animation.getRules().isEmpty())
        { writeAnimation(context); }
        else
        { writeHtmlImage(context, this); }

        if (uriRef != null)
        { context.getWriter().writeEndElement("a"); }

        context.getWriter().writeEndElement("div");
    }

    /**
     * Reads the export settings from the drawing's view styles, with defaults of 25 frames per
     * second, bit rate 200, Flash output and a duration of 1 second. The duration is in seconds,
     * and the non-Flash exporter takes milliseconds, so 1f becomes 1000.
     */
    private void writeAnimation(final WriteHtmlContext context) throws IOException
    {
        DrawingView view = (DrawingView) context.getRichView().locateView(this);

        final int frameRate = view.getStyleValue("frameRate", null, 25);
        int bitRate = view.getStyleValue("bitRate", null, 200);
        final AnimationOutputFormat format =  view.getStyleValue("outputFormat", null, AnimationOutputFormat.swf);
        float duration = view.getStyleValue("duration", null, 1f);

        try
        {
            if (format == AnimationOutputFormat.swf)
            { writeSwfAnimation(context, view, frameRate, duration); }
            else
            { new DrawingAnimationExporter(context, Math.round(duration * 1000), frameRate, bitRate, format, this).export(); }
        }
        catch (Throwable e)
        {
            // Any failure is unwrapped, logged with its stack trace and rethrown as an
            // IOException, so callers see a single exception type.
            e = Exceptions.unwrap(e);
            LoggerUtils.severe(this.getClass(), StringUtils.getStackTrace(e));
            throw Exceptions.wrap(e, IOException.class);
        }
    }

    /**
     * Renders the movie into a temporary file, then queues the copy of that file into the output.
     * The temp file is deleted only after that queued copy, so it must live until the pending jobs
     * run.
     */
    private void writeSwfAnimation(final WriteHtmlContext context, DrawingView view, int frameRate, float duration) throws IOException
    {
        final File tmp = IOUtils.getTempFile();

        SwfAnimationExporter exporter =
            new SwfAnimationExporter(
                tmp,
                Math.round(duration * 1000),
                this,
                context.getBackColor(),
                context.getRichView().getStylesChain(),
                view.getStyleValue("showButtons", null, true).booleanValue(),
                context.isNoninteractiveFlashMode() || view.getStyleValue("loop", null, false).booleanValue()
            );
        exporter.setTimeScale(view.getStyleValue("timeScale", null, 1f).floatValue());
        exporter.export();

        final String imageName = StringUtils.createUniqueToken() + ".swf";

        // The AC_OETags.js helper script is copied at most once per export: the user value marks
        // it as queued. Simple Flash mode does not need it, so it is skipped there.
        if (!context.isSimpleFlashMode() && context.getUserValue("AC_OETags.js") == null)
        {
            context.putUserValue("AC_OETags.js", true);
            context.getPendingJobs().add(new Runnable() { public void run()
            {
                try
                {
                    IOUtils.copyStream(
                        context.getFactory(),
                        "AC_OETags.js",
                        ResourceManager.getReader("AC_OETags.js", Drawing.class)
                    );
                }
                catch (IOException e) { throw new RuntimeException(e); }
            } });
        }

        context.getPendingJobs().add(new Runnable() { public void run()
        {
            try
            {
                IOUtils.copyStream(context.getFactory(), imageName, tmp);
                tmp.delete();
            }
            catch (IOException e) { throw new RuntimeException(e); }
        } });

        writeSwfFallbackImage(context, duration, imageName);
    }

    /**
     * Builds a still preview of the animation by rendering six phases and stacking them into one
     * image. Each phase lasts at most 0.15 seconds, e.g. a duration of 1 second gives min(0.15,
     * 0.1667) = 0.15, so frames are taken at 0, 150, 300, 450, 600 and 750 ms.
     */
    private void writeSwfFallbackImage(final WriteHtmlContext context, float duration, String flashName) throws IOException
    {
        int count = 6;
        double phaseLen = Math.min(0.15, duration / count);
        int width = 0, height = 0;

        BufferedImage image = null;
        Color bgColor = context.getBackColor();
        // With no page background colour, white is used for blending and for indexing the image.
        if (bgColor == null) { bgColor = Color.WHITE; }

        for (int x=0; x<count; x++)
        {
            // The animation state is moved to this phase's time in milliseconds before rendering,
            // so renderImage draws that moment.
            animation.update(MathUtils.round(x * phaseLen * 1000));
            RenderImageContext rContext =
                new RenderImageContext(
                    context.getRichView(),
                    1,
                    this,
                    context.getRichView().getStyles(RichView.StyleCategory.HTML),
                    2,
                    bgColor,
                    false,
                    false
                ).setFillBackground(false);

            BufferedImage phaseImage = ContentElement.renderImage(rContext);

            // Every frame but the last is blended toward the background with weight 0.8 * (x +
            // 0.5) / 6, e.g. 0.067 for the first frame and 0.6 for the fifth. Only the final frame
            // is drawn unblended.
            if (x != (count - 1))
            { BitmapUtils.blend(phaseImage, (0.8f * (x + 0.5f) / count), bgColor); }

            // Later phases are appended onto the first image at the origin; the width and height
            // used in the markup are read from this combined image.
            if (image == null) { image = phaseImage; }
            else { BitmapUtils.appendImage(image, phaseImage, 0, 0); }

            width = image.getWidth();
            height = image.getHeight();
        }

        // The combined image is flattened onto the background and converted to an indexed image
        // before it is encoded as PNG.
        image = BitmapUtils.rgbCopy(image, bgColor);
        image = BitmapUtils.toIndexedImage(image, bgColor);

        // The PNG takes the movie's unique name with a png extension, so the preview and the movie
        // share a base name.
        final String imageName = PathUtils.changeExtension(flashName, "png");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", stream);
        // The PNG is encoded now and kept in memory; only writing it to the output is deferred to
        // the pending job.
        final byte[] data = stream.toByteArray();

        context.getPendingJobs().add(new Runnable() { public void run()
        {
            try
            {
                OutputStream stream = context.getFactory().createFile(imageName);
                try { stream.write(data); }
                finally { context.getFactory().closeStream(stream); }
            }
            catch (IOException e) { throw new RuntimeException(e); }
        } });

        // Simple Flash mode writes a plain object element that points at the movie. Otherwise the
        // markup comes from the script template, with the PNG as the alternative content.
        if (context.isSimpleFlashMode())
        {
            XmlWriter writer = context.getWriter();
            writer.writeStartElement(
                "object",
                new String[] { "width", String.valueOf(width), "height", String.valueOf(height), "type", "application/x-shockwave-flash", "data", PathUtils.changeExtension(imageName, "swf") }
            );
            writer.writeElement("param", new String[] { "name", "movie", "value", PathUtils.changeExtension(imageName, "swf") });
            Color bg = context.getBackColor();
            // Without a context background, the document style's backColor is used, giving two hex
            // digits per RGB channel in the bgcolor parameter.
            if (bg == null)
            { bg = (Color) context.getRichView().getStyles(RichView.StyleCategory.HTML).get("document").getValue("backColor"); }
            writer.writeElement("param", new String[] { "name", "bgcolor", "value", "#" + HexEncoder.toHex(bg.getRed(), 2) + HexEncoder.toHex(bg.getGreen(), 2) + HexEncoder.toHex(bg.getBlue(), 2) });
            writer.writeEndElement("object");
        }
        else
        {
            writeFlashMarkup(context, flashName, imageName, width, height, "To see animations,<br/>please get <a href=\"http://www.adobe.com/go/getflashplayer\">Adobe Flash</a>");
        }
    }

    /**
     * Fills the flashJavaComment.txt template and writes it as a comment inside a script element.
     * The ${src} placeholder gets the movie name without its extension, ${alt} gets an img tag for
     * the still image plus the alt text, and ${bgcolor} gets the background as a #RRGGBB hex
     * value. A noscript element that shows the still image follows.
     */
    private void writeFlashMarkup(WriteHtmlContext context, String imageName, String gifName, int width, int height, String altText) throws IOException
    {
        XmlWriter writer = context.getWriter();

        writer.writeStartElement("script", new String[] { "language", "Javascript", "type", "text/javascript" });

        String comment = ResourceManager.loadTextFile("flashJavaComment.txt", Drawing.class);
        comment = StringUtils.simpleReplace(comment, "${src}", PathUtils.removeExtension(imageName));
        comment = StringUtils.simpleReplace(comment, "${width}", String.valueOf(width));
        comment = StringUtils.simpleReplace(comment, "${height}", String.valueOf(height));
        comment = StringUtils.simpleReplace(comment, "${alt}", "<img src=\"" + gifName + "\" /><p style=\"font-size: 0.7em\">" + altText + "</p>.");
        Color bg = context.getBackColor();
        if (bg == null)
        { bg = (Color) context.getRichView().getStyles(RichView.StyleCategory.HTML).get("document").getValue("backColor"); }
        comment = StringUtils.simpleReplace(comment, "${bgcolor}", "#" + HexEncoder.toHex(bg.getRed(), 2) + HexEncoder.toHex(bg.getGreen(), 2) + HexEncoder.toHex(bg.getBlue(), 2));
        writer.writeComment(comment);
        writer.writeEndElement("script");

        writer.writeStartElement("noscript", new String[0]);

        context.getWriter().writeElement("img", new String[] { "src", gifName });

        writer.writeEndElement("noscript");
    }

    /**
     * Notifies the owning document of a content change; it does nothing while the drawing is not
     * attached to a document.
     */
    public void fireChange()
    { Document doc = getDocument(); if (doc != null) { doc.fireContentChanged(this); } }

    /**
     * A snap point, when given, wins over the raw point. Otherwise each coordinate is rounded
     * through truncate.
     */
    public static Point truncate(Point point, boolean smooth, SnapPoint snapPoint)
    { return snapPoint != null ? snapPoint.getPosition() : new Point(truncate(point.getX(), smooth), truncate(point.getY(), smooth)); }

    public static Size truncate(Size size, boolean smooth)
    { return new Size(truncate(size.getWidth(), smooth), truncate(size.getHeight(), smooth)); }

    /**
     * Passes a step of 0.01 in smooth mode and 0.5 otherwise; truncatePercent below uses 0.01 and
     * 0.1.
     */
    public static double truncate(double x, boolean smooth)
    { return MathUtils.truncate(x, smooth ? 0.01 : 0.5); }

    public static double truncatePercent(double x, boolean smooth)
    { return MathUtils.truncate(x, smooth ? 0.01 : 0.1); }

    /**
     * The English symbols force '.' as the decimal separator whatever the default locale is, so
     * the XML stays parseable by Double.parseDouble.
     */
    private final static DecimalFormat FORMAT = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ENGLISH));

    /**
     * Formats to four decimals, then strips trailing zeros and a bare trailing point, e.g. 1.5
     * becomes "1.5000" and then "1.5", and 2.0 becomes "2". A tiny negative such as -0.00001
     * formats to "-0.0000", is stripped to "-0" and is returned as "0".
     */
    public static String format(double x)
    {
        String f = FORMAT.format(x);
        while (f.endsWith("0")) { f = f.substring(0, f.length() - 1); }
        if (f.endsWith(".")) { f = f.substring(0, f.length() - 1); }
        return "-0".equals(f) ? "0" : f;
    }

    public static Drawing createNew(IDrawingElement... elements)
    {
        Drawing drawing = new Drawing();
        for (IDrawingElement e : elements)
        { drawing.addChild(e); }

        return drawing;
    }

    /**
     * The point and rectangle writers use format for compact attributes, and the matching parse
     * methods read them back with Double.parseDouble. A missing attribute makes parsing fail.
     */
    public static void writePoint(XmlWriter writer, String tagName, Point point)
    { writer.writeElement(tagName, new String[] { "x", "y" }, new String[] { format(point.getX()), format(point.getY()) }); }

    public static void writeRectangle(XmlWriter writer, String tagName, Rectangle rect)
    { writer.writeElement(tagName, new String[] { "x", "y", "w", "h" },new String[] { format(rect.getTopLeft().getX()), format(rect.getTopLeft().getY()), format(rect.getWidth()), format(rect.getHeight()) }); }

    public static Point parsePoint(Attributes attributes)
    { return new Point(Double.parseDouble(attributes.getValue("x")), Double.parseDouble(attributes.getValue("y"))); }

    public static Rectangle parseRectangle(Attributes attributes)
    { return new Rectangle(Double.parseDouble(attributes.getValue("x")), Double.parseDouble(attributes.getValue("y")), Double.parseDouble(attributes.getValue("w")), Double.parseDouble(attributes.getValue("h"))); }
    
    public static Size parseSize(Attributes attributes)
    { return new Size(Double.parseDouble(attributes.getValue("w")), Double.parseDouble(attributes.getValue("h"))); }

    /**
     * Collects the snap points of every child in child order; children that return null contribute
     * nothing.
     */
    public SnapPoint[] getSnapPoints()
    {
        ArrayList<SnapPoint> list = new ArrayList<SnapPoint>();
        for (IDrawingElement element : children)
        {
            SnapPoint[] points = element.getSnapPoints();
            if (points != null) { list.addAll(Arrays.asList(points)); }
        }
        return list.toArray(new SnapPoint[list.size()]);
    }

    @Override
    public DrawingView createView(ICompoundViewElement parent, IStyles styles)
    { return new DrawingView(this, parent, styles); }

    @Override
    public Icon getIcon()
    { return ResourceManager.getIcon("drawing.png", Paragraph.class); }

    /**
     * Writes the text of each Paragraph found anywhere under the drawing, one per line, between
     * picture markers.
     */
    public void copySelectionAsText(StringBuilder buffer, int width)
    {
        buffer.append("[picture]");
        for (IContentElement e : getChildrenClosure(false))
        {
            if (e instanceof Paragraph)
            { buffer.append('\n').append(((Paragraph) e).getText()); }
        }
        buffer.append("\n[end of picture]\n");
    }

    public void addPattern(DrawingPattern pattern)
    { patterns.add(pattern); }

    /**
     * The animation goes first and only when it has rules, then the patterns, then the children
     * written by the base class.
     */
    protected void writeXmlBody(WriteXmlContext context)
    {
        if (animation != null && !animation.getRules().isEmpty())
        { animation.writeXml(context.getWriter()); }

        for (DrawingPattern pattern : patterns)
        { pattern.writeXml(context); }

        super.writeXmlBody(context);
    }

    public void register(Serializer serializer)
    {
        super.register(serializer);

        for (DrawingPattern pattern : patterns)
        { pattern.register(serializer); }
    }

    /**
     * Patterns are deep-copied through the clone context, and the animation is cloned against the
     * new drawing so it belongs to the clone. The clone gets its own empty id cache, so its
     * lookups are resolved among its own elements.
     */
    public Drawing clone(CloneContext context)
    {
        ArrayList<DrawingPattern> patternsClone = new ArrayList<DrawingPattern>(patterns.size());
        for (DrawingPattern pattern : patterns)
        { patternsClone.add((DrawingPattern) pattern.clone(context)); }

        Drawing clone = (Drawing) super.clone(context);
        clone.patterns = patternsClone;
        if (animation != null) { clone.animation = animation.clone(clone); }
        clone.idToElementCache = new HashMap<String, IContentElement>();
        return clone;
    }

    public boolean hasAnimation()
    { return animation != null && !animation.getRules().isEmpty(); }

    /**
     * Creates and registers an empty animation on first use; getDocument must be non-null at that
     * point.
     */
    public Animation getAnimation()
    { if (animation == null) { animation = new Animation(this); getDocument().registerAnimation(animation); } return animation; }

    public void setAnimation(Animation animation)
    { this.animation = animation; }

    /**
     * A property is relevant when the style template defines it for the animation or drawing
     * categories.
     */
    public boolean relevantProperty(String propertyName)
    { return StyleTemplate.getInstance().hasProperty(propertyName, "animation", "drawing"); }

    public void setUriRef(String uriRef) { this.uriRef = uriRef; fireContentChanged(); }
    public String getUriRef() { return uriRef; }

    public float getUserScale() { return getCustomStyleValue("userScale", 1f); }
    public boolean isUserFlipY() { return getCustomStyleValue("userFlipY", false); }

    /**
     * Maps ids to elements, including ids that resolved to null, so repeated misses skip the
     * search.
     */
    private HashMap<String, IContentElement> idToElementCache = new HashMap<String, IContentElement>();

    public IContentElement getContentElementById(String key)
    {
        // The containsKey check separates "cached as null" from "not looked up yet". Only the
        // second case triggers a search, whose result (even null) is stored.
        IContentElement object = idToElementCache.get(key);
        if (object == null && !idToElementCache.containsKey(key))
        { object = findContentElementById(key); idToElementCache.put(key, object); }

        return object;
    }

    /**
     * Searches every element under the drawing, matching the user id before the element id. When
     * neither matches, it falls back to a document-wide lookup. A null key returns null without
     * searching.
     */
    private IContentElement findContentElementById(String key)
    {
        if (key == null) { return null; }
        for (IContentElement e : getChildrenClosure(true))
        {
            if (key.equals(e.getUserId()))
            { return e; }

            if (e.hasID() && key.equals(e.getID()))
            { return e; }
        }

        return getDocument().getContentElementById(key);
    }

    public void removeSwfButtons()
    {
        // Removes through the iterator so that SwfButton children can be dropped while the child
        // list is being traversed.
        Iterator<IDrawingElement> it = children.iterator();
        while (it.hasNext())
        { IDrawingElement e = it.next(); if (e instanceof SwfButton) { it.remove(); } }
    }

    /**
     * The listener is held in a one-element array so the anonymous class can refer to itself and
     * unregister after the first pick, which makes each activation pick one point.
     */
    public AbstractAction createPickAction(final RichView view, final ValueSink<Point> sink)
    {
        final DrawingView.PickPointListener[] listener = new DrawingView.PickPointListener[1];

        listener[0] =
            new DrawingView.PickPointListener()
            { public void pointPicked(Point point) {
                ((DrawingView) view.locateView(Drawing.this)).removePickPointLisnerer(listener[0]);
                // The picked point is converted from logical to user coordinates before it is
                // handed to the sink.
                sink.setValue(new Point(logToUserTransformX(point.getX()), logToUserTransformY(point.getY()))); 
            } };

        // Each action run registers the listener on the drawing's current view and fires a change
        // notification.
        return new AbstractAction("Pick Point") { public void actionPerformed(ActionEvent e)
        { ((DrawingView) view.locateView(Drawing.this)).addPickPointLisnerer(listener[0]); fireChange(); } };
    }
}
