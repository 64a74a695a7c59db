/*
 * Keeps the parts of a PDF font descriptor dictionary that the font code reads: its name, bounding
 * box and embedded font file. Only /FontFile3 is picked up; finding it sets fileType to 3,
 * otherwise fileType stays 0 and getFontFile returns null.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.util.Map;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;

public class PdfFontDescriptor
    {
    private Rectangle boundingBox;

    private String name;

    private PdfDictionary fontFile;

    private int fileType;

    public PdfFontDescriptor(Map<String,Object> dict, PdfReader reader) throws IOException
        {
        this.name=(String)dict.get("/Name");
        if (dict.containsKey("/FontBBox"))
            {
            // Unlike PdfFont, the box must be an inline array here, since it is cast without
            // resolving through the reader.
            double[] bbox=((PdfArray)dict.get("/FontBBox")).getDoubles();
            this.boundingBox=new Rectangle(new Point(bbox[0], bbox[1]), new Point(bbox[2], bbox[3]));
            }
        if (dict.containsKey("/FontFile3"))
            {
            this.fileType=3;
            this.fontFile=reader.resolveDict(dict, "/FontFile3");
            }
        }

    public String getName()
        {
        return this.name;
        }

    public Rectangle getBoundingBox()
        {
        return this.boundingBox;
        }

    public PdfDictionary getFontFile()
        {
        return this.fontFile;
        }

    public int getFileType()
        {
        return this.fileType;
        }

    }
