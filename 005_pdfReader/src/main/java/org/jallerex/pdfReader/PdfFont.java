/*
 * Builds a font description from a PDF font dictionary, resolving nested entries through a
 * PdfReader, and maps it onto an AWT font. The constructor sets each field only when its key is
 * present, so the getters for widths, matrix, descriptor, box, range and encoding may return null.
 * getJavaFont resolves the base font through FontMap once and caches the result; createFont,
 * isSymbol, getModifier and isMetricless all parse that cached string, whose text after '/' holds
 * style letters. getCharProc(char) turns a character into a glyph name through the encoding, then
 * looks up that name's procedure.
 */
package org.jallerex.pdfReader;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Map;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;

public class PdfFont
    {
    private AffineTransform transform;

    private Rectangle boundingBox;

    private IntRange charRange;

    private double[] widths;

    private IPdfEncoding encoding;

    private PdfFontDescriptor descriptor;

    private Map<String,Object> charprocs;

    private String name;

    private String baseFont;

    private String javaFont;

    public PdfFont(Map<String,Object> dict, PdfReader reader) throws IOException
        {
        this.name=(String)dict.get("/Name");
        this.baseFont=(String)dict.get("/BaseFont");
        if (dict.containsKey("/Widths"))
            this.widths=reader.resolveArray(dict, "/Widths").getDoubles();
        if (dict.containsKey("/FontMatrix"))
            this.transform=new AffineTransform(((PdfArray)dict.get("/FontMatrix")).getDoubles());
        if (dict.containsKey("/FontDescriptor"))
            this.descriptor=new PdfFontDescriptor(reader.resolveDict(dict, "/FontDescriptor"), reader);
        if (dict.containsKey("/FontBBox"))
            {
            double[] bbox=reader.resolveArray(dict, "/FontBBox").getDoubles();
            // The four numbers are the lower-left x and y, then the upper-right x and y.
            this.boundingBox=new Rectangle(new Point(bbox[0], bbox[1]), new Point(bbox[2], bbox[3]));
            }
        if (dict.containsKey("/FirstChar"))
            this.charRange=new IntRange((Integer)dict.get("/FirstChar"), ((Integer)dict.get("/LastChar"))+1);
        if (dict.containsKey("/Encoding"))
            {
            Object value=reader.resolve(dict, "/Encoding");
            this.encoding=resolveEncoding(value);
            }
        this.charprocs=reader.resolveDict(dict, "/CharProcs");
        }

    /**
     * Tries an exact FontMap match first, then any key the base name ends with, so a name carrying
     * a prefix before a known key still maps; if several keys match, the map's iteration order
     * decides. Otherwise Dialog is cached, so the warning prints once per font.
     */
    public String getJavaFont()
        {
        if (this.javaFont!=null)
            return this.javaFont;
        this.javaFont=(this.baseFont!=null)?FontMap.getInstance().get(this.baseFont):null;
        if (this.javaFont!=null)
            return this.javaFont;
        for (String key:FontMap.getInstance().keySet())
            if (this.baseFont!=null&&this.baseFont.endsWith(key))
                return this.javaFont=FontMap.getInstance().get(key);
        this.javaFont="Dialog";
        System.err.println("Unknown Font "+this.baseFont);
        return this.javaFont;
        }

    /**
     * Text after '/' sets the style: 'i' adds Font.ITALIC and 'b' increments the style, which adds
     * Font.BOLD because it equals 1, so Arial/bi gives Arial with style 3. The rounded size builds
     * the font, and deriveFont then applies the exact size, such as 10.5.
     */
    public Font createFont(double fontSize)
        {
        int style=Font.PLAIN;
        String javaFont=getJavaFont();
        int x=javaFont.indexOf('/');
        if (x!=-1)
            {
            String sstyle=javaFont.substring(x+1);
            javaFont=javaFont.substring(0,x);
            if (sstyle.indexOf('i')!=-1)
                style+=Font.ITALIC;
            if (sstyle.indexOf('b')!=-1)
                style++;
            }
        if ("Symbol".equals(javaFont))
            javaFont="Times New Roman";
        return new Font(javaFont, style, MathUtils.round(fontSize)).deriveFont((float)fontSize);
        }

    /**
     * Only an exact key counts here, unlike the suffix match in getJavaFont.
     */
    public boolean isBasicFont()
        {
        return this.baseFont!=null&&FontMap.getInstance().containsKey(this.baseFont);
        }

    private IPdfEncoding resolveEncoding(Object value)
        {
        if (value instanceof IDictionary)
            return new PdfEncoding((IDictionary)value);
        else if ("/WinAnsiEncoding".equals(value))
            return new WinAnsiEncoding();
        throw new IllegalArgumentException("encoding "+value);
        }

    public Rectangle getBoundingBox()
        {
        return this.boundingBox;
        }

    public IntRange getCharRange()
        {
        return this.charRange;
        }

    public AffineTransform getTransform()
        {
        return this.transform;
        }

    public double[] getWidths()
        {
        return this.widths;
        }

    public String getName()
        {
        return this.name;
        }

    public IndirectObject getCharProc(String key, PdfReader reader) throws IOException
        {
        return (IndirectObject)reader.resolve(this.charprocs, key);
        }

    public IndirectObject getCharProc(char c, PdfReader parser) throws IOException
        {
        // The font needs an /Encoding entry, or this.encoding is null and this call throws.
        String key=this.encoding.getNameForChar(c);
        return getCharProc(key, parser);
        }

    public PdfFontDescriptor getDescriptor()
        {
        return this.descriptor;
        }

    public PdfDictionary getFontFile()
        {
        return (this.descriptor!=null)?this.descriptor.getFontFile():null;
        }

    public boolean hasCharProcs()
        {
        return this.charprocs!=null&&!this.charprocs.isEmpty();
        }

    public boolean isSymbol()
        {
        String javaFont=getJavaFont();
        return "Symbol".equals(javaFont)||javaFont.startsWith("Symbol/");
        }

    public String getModifier()
        {
        return StringUtils.getAfter(getJavaFont(), "/", "");
        }

    public boolean isMetricless()
        {
        // With no '/' the modifier is empty, so the font counts as metricless only when a '*'
        // follows the '/'.
        return getModifier().indexOf('*')!=-1;
        }

    }
