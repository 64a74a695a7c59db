/*
 * Turns a PDF image, given as its dictionary plus stream bytes, into an ARGB BufferedImage.
 * createImage picks a path by filter: DCT data goes through the JPEG codec, CCITT fax data through
 * TiffDecoder into a one-bit image, and anything else is read as raw samples according to the
 * color space from getColorSpace. Each raw path first has createBuffer check that the bytes cover
 * the stated size, then undoes a PNG predictor where one is set and converts the samples pixel by
 * pixel. createImageByMask calls createImage and paints one color wherever the result is fully
 * opaque.
 */
package org.jallerex.pdfReader;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.jallerex.pdfReader.colorSpace.CmykColorSpace;
import org.jallerex.pdfReader.colorSpace.GrayColorSpace;
import org.jallerex.pdfReader.colorSpace.IColorSpace;
import org.jallerex.pdfReader.colorSpace.IndexedColorSpace;
import org.jallerex.pdfReader.colorSpace.MonoColorSpace;
import org.jallerex.pdfReader.colorSpace.RgbColorSpace;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.math.MathUtils;

/**
 * Image built from a stream dictionary and its decoded bytes. Each lookup tries the abbreviated
 * key first (/W, /H, /CS, /BPC, /IM, /F, /D, /DP), then the full name.
 */
public class PdfImage implements IStreamObject
    {
    private byte[] data;

    private Map<String,Object> dictionary;

    /**
     * Used to resolve a color space given by reference and, on the JPEG path, the color space
     * value.
     */
    private PdfReader reader;

    public PdfImage(PdfReader reader, Map<String,Object> dictionary, byte[] data)
        {
        this.reader=reader;
        this.dictionary=dictionary;
        this.data=data;
        }

    public PdfImage(PdfReader reader, IStreamObject object) throws IOException
        {
        this.reader=reader;
        this.dictionary=object.getDictionary();
        this.data=object.getDataDecoded();
        }

    @Override
    public byte[] getData()
        {
        // getData and getDataDecoded both hand out this same array.
        return this.data;
        }

    @Override
    public Map<String,Object> getDictionary()
        {
        return this.dictionary;
        }

    public int getWidth()
        {
        // A missing width is 0, which createBuffer rejects; the same holds for the height.
        return getValue(0, "/W", "/Width");
        }

    public int getHeight()
        {
        return getValue(0, "/H", "/Height");
        }

    public IColorSpace getColorSpace()
        {
        try
            {
            // A reference is resolved once; the result may be a name, an array or an
            // IndirectObject.
            Object value=getValue(null, "/CS", "/ColorSpace");
            if (value instanceof PdfReference)
                value=this.reader.getObject((PdfReference)value);
            if (value==null)
                {
                // With no color space entry, 1 bit per component means a mono image and any other
                // depth a gray one.
                if (getBitsPerComponent()==1)
                    return new MonoColorSpace();
                else
                    return new GrayColorSpace();
                }
            if (value instanceof IndirectObject)
                return customColorSpace((IndirectObject)value);
            else if (value instanceof PdfArray&&"/Indexed".equals(((PdfArray)value).getElements()[0]))
                return new IndexedColorSpace(((PdfArray)value).getElements());
            else if ("/DeviceCMYK".equals(value)||"/CMYK".equals(value))
                return new CmykColorSpace();
            else if ("/DeviceGray".equals(value)||"/G".equals(value))
                return new GrayColorSpace();
            else if ("/DeviceRGB".equals(value)||"/RGB".equals(value))
                return new RgbColorSpace();
            throw new IllegalArgumentException("color space "+value);
            }
        catch (IOException e)
            {
            // The IOException from resolving is rethrown unchecked, so callers such as toString
            // need no throws clause.
            throw Exceptions.wrap(e);
            }
        }

    private IColorSpace customColorSpace(IndirectObject dict)
        {
        // The wrapped object must be an array whose first element is /Indexed; any other custom
        // space throws.
        PdfArray object=(PdfArray)dict.getInner();
        Object first=object.getElements()[0];
        if ("/Indexed".equals(first))
            return new IndexedColorSpace(object.getElements());
        throw new IllegalArgumentException("array color space "+object);
        }

    @SuppressWarnings("unchecked")
    private <T> T getValue(T def, String... keys)
        {
        // The first key present wins, so /W is used over /Width when both exist. The cast is
        // unchecked, so a value of another type fails with ClassCastException where the caller
        // assigns it.
        for (String key:keys)
            if (this.dictionary.containsKey(key))
                return (T)this.dictionary.get(key);
        return def;
        }

    public BufferedImage createImageByMask(Color color)
        {
        BufferedImage mask=createImage();
        BufferedImage image=new BufferedImage(mask.getWidth(), mask.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int c=color.getRGB();
        for (int j=0;j<image.getHeight();j++)
            for (int i=0;i<image.getWidth();i++)
                {
                // Only fully opaque mask pixels are painted; the rest keep the new image's
                // transparent zero. Under image-mask decoding a 0 bit has alpha 255, so 0 bits
                // take the color.
                if (new Color(mask.getRGB(i, j), true).getAlpha()==255)
                    image.setRGB(i, j, c);
                }
        return image;
        }

    public BufferedImage createImage()
        {
        // The filter must be a single name here, since it is read as a String.
        String filter=getValue("", "/F", "/Filter");
        PdfArray decode=getValue(new PdfArray(null), "/D", "/Decode");
        // The default PdfArray has null elements, which selects the identity decode range 0 to 1.
        double[] decodeArray=(decode.getElements()!=null)?decode.getDoubles():new double[]{0, 1};
        if ("/DCTDecode".equals(filter))
            try
                {
                JPEGImageDecoder jpegimagedecoder=JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(this.data));
                Object space=this.reader.resolveValue(this.dictionary, this.dictionary.containsKey("/CS")?"/CS":"/ColorSpace");
                // CMYK JPEGs are read as a raw four-band raster and converted by decodeCmykRaster;
                // other JPEGs decode straight to an image. Any failure prints the trace and
                // returns null.
                if ("/CMYK".equals(space)||"/DeviceCMYK".equals(space))
                    return decodeCmykRaster(jpegimagedecoder.decodeAsRaster());
                return jpegimagedecoder.decodeAsBufferedImage();
                }
            catch (Exception e)
                {
                e.printStackTrace();
                return null;
                }
        boolean imageMask=isImageMask();
        int w=getWidth();
        int h=getHeight();
        int bpc=getBitsPerComponent();
        if ("/CCITTFaxDecode".equals(filter)||"/CCF".equals(filter))
            try
                {
                // This path looks up /DecodeParms before /DP. If decoding throws, the trace is
                // printed and control falls through to the raw color space path with the undecoded
                // bytes.
                byte[] data=new TiffDecoder().ccittDecode(this.data, getValue(null, "/DecodeParms", "/DP"), w, h);
                return decodeMonoImage(data, createBuffer(w, h, monoSize(w, h), data.length), bpc, imageMask, decodeArray);
                }
            catch (Exception e)
                {
                e.printStackTrace();
                }
        IColorSpace cs=getColorSpace();
        // Only a PNG predictor (10 and up) starts each row with a filter tag byte.
        Map<String,Object> parms=getValue(new PdfDictionary(), "/DP", "/DecodeParms");
        // For example, /Predictor 15 gives one tag byte per row, while 2 or no predictor gives
        // none.
        int tags=parms.get("/Predictor") instanceof Integer&&(Integer)parms.get("/Predictor")>=10?1:0;
        // Sizes are computed in long so a large w*h cannot overflow; an RGB image 10 wide and 2
        // high with tags needs 2*(30+1)=62 bytes.
        if (cs instanceof CmykColorSpace)
            return decodeCmykImage(createBuffer(w, h, (long)h*((long)w*4+tags), this.data.length), bpc, tags);
        else if (cs instanceof RgbColorSpace)
            return decodeRgbImage(createBuffer(w, h, (long)h*((long)w*3+tags), this.data.length), bpc, tags);
        else if (cs instanceof GrayColorSpace)
            return decodeGrayImage(createBuffer(w, h, (long)h*((long)w+tags), this.data.length), bpc, tags);
        else if (cs instanceof MonoColorSpace)
            return decodeMonoImage(this.data, createBuffer(w, h, monoSize(w, h), this.data.length), bpc, imageMask, decodeArray);
        else if (cs instanceof IndexedColorSpace)
            return decodeIndexedImage(this.data, createBuffer(w, h, (long)w*h, this.data.length), bpc, (IndexedColorSpace)cs);
        BufferedImage image=new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int j=0;j<image.getHeight();j++)
            for (int i=0;i<image.getWidth();i++)
                image.setRGB(i, j, Color.GREEN.getRGB()); // unsupported color space
        return image;
        }

    private static BufferedImage createBuffer(int w, int h, long required, int available)
        {
        // Width and height must be positive, and the data must hold at least the required byte
        // count, or the image is refused before any pixel is read.
        if (w<=0||h<=0||required>available)
            throw new IllegalArgumentException("image data "+available+" for "+w+"x"+h);
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

    private static long monoSize(int w, int h)
        {
        // Counts bits up to the last pixel of the last row with the same padded row stride
        // decodeMonoImage uses, then rounds up to bytes; with w=10, h=3 and a 16-bit stride,
        // (2*16+10-1)/8+1 gives 6 bytes, since the last row needs no padding.
        return (((long)h-1)*MathUtils.modCeil(w, 8)+w-1)/8+1;
        }

    private BufferedImage decodeCmykRaster(Raster raster)
        {
        BufferedImage buffer=new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int[] pdata=new int[4];
        for (int j=0;j<raster.getHeight();j++)
            for (int i=0;i<raster.getWidth();i++)
                {
                raster.getPixel(i, j, pdata);
                int c=pdata[0];
                int m=pdata[1];
                int y=pdata[2];
                int k=pdata[3];
                // Each component is scaled by (255-k)/255 and has k added, then inverted to RGB;
                // k=255 gives 255 for all three and so black, while c=255 with k=0 gives red 0,
                // green and blue 255.
                c=MathUtils.div(c*(0xff-k), 0xff)+k;
                m=MathUtils.div(m*(0xff-k), 0xff)+k;
                y=MathUtils.div(y*(0xff-k), 0xff)+k;
                Color col=new Color(0xff-c, 0xff-m, 0xff-y);
                buffer.setRGB(i, j, col.getRGB());
                }
        return buffer;
        }

    private BufferedImage decodeIndexedImage(byte[] data, BufferedImage image, int bpc, IndexedColorSpace cs)
        {
        int h=image.getHeight();
        int w=image.getWidth();
        for (int j=0;j<h;j++)
            {
            // Indexed samples are one byte per pixel with a stride of exactly w and no row tag.
            int ix=j*w;
            for (int i=0;i<w;i++)
                {
                image.setRGB(i, j, cs.getColor(data[ix]).getRGB());
                ix++;
                }
            }
        return image;
        }

    private Integer getBitsPerComponent()
        {
        return getValue(0, "/BPC", "/BitsPerComponent");
        }

    public boolean isImageMask()
        {
        return "true".equals(getValue("false", "/IM", "/ImageMask"));
        }

    private BufferedImage decodeCmykImage(BufferedImage image, int bpc, int tags)
        {
        int h=image.getHeight();
        int w=image.getWidth();
        // unpredict keeps the tag bytes in place, so the same row offsets below address both the
        // raw and the unpredicted copy.
        byte[] data=tags==1?unpredict(w*4+1, 4, h):this.data;
        for (int j=0;j<h;j++)
            {
            // Row layout is a tag byte (under a PNG predictor only) followed by w*4 bytes.
            int ix=j*(w*4+tags);
            byte tag=this.data[ix];
            if (tag!=1)
                System.out.println();
            ix+=tags;
            for (int i=0;i<w;i++)
                {
                // Each byte holds the component value with the row filter already undone.
                int c=data[ix+0]&0xff;
                int m=data[ix+1]&0xff;
                int y=data[ix+2]&0xff;
                int k=data[ix+3]&0xff;
                c=MathUtils.div(c*(0xff-k), 0xff)+k;
                m=MathUtils.div(m*(0xff-k), 0xff)+k;
                y=MathUtils.div(y*(0xff-k), 0xff)+k;
                image.setRGB(i, j, new Color(0xff-c, 0xff-m, 0xff-y).getRGB());
                ix+=4;
                }
            }
        return image;
        }

    private BufferedImage decodeMonoImage(byte[] data, BufferedImage image, int bpc, boolean imageMask, double[] decode)
        {
        int h=image.getHeight();
        int w=image.getWidth();
        // An identity decode range lets the per-pixel call to transform be skipped.
        boolean identity=decode[0]==0&&decode[1]==1;
        for (int j=0;j<h;j++)
            {
            // ix counts bits, and each row starts at a padded stride rather than at j*w.
            int ix=j*MathUtils.modCeil(w, 8);
            for (int i=0;i<w;i++)
                {
                // Bits are read most significant first: for ix=10 the byte is data[1] and the mask
                // 1<<5; a set bit gives 255 (white) and a clear bit 0.
                int v=(data[ix/8]&0xff&1<<7-ix%8)!=0?0xff:0;
                if (!identity)
                    v=transform(v, decode);
                Color c;
                if (imageMask)
                    c=new Color(0, 0, 0, 0xff-v);
                else
                    c=new Color(v, v, v);
                image.setRGB(i, j, c.getRGB());
                ix++;
                }
            }
        return image;
        }

    private int transform(int value, double[] decode)
        {
        // Maps v from 0..255 into the decode range and clamps to 0..255; with decode [1 0], v=255
        // gives 0 and v=0 gives 255.
        return MathUtils.fix(MathUtils.round((decode[0]+value/255.0*(decode[1]-decode[0]))*0xff), 0, 0xff);
        }

    /**
     * Undoes the PNG row filter named by each row's tag byte (0 None, 1 Sub, 2 Up, 3 Average,
     * 4 Paeth) and returns a copy holding absolute sample values, with the tag bytes kept.
     */
    private byte[] unpredict(int rowLen, int bpp, int h)
        {
        // The output has the input's length; bytes past the h rows stay zero.
        byte[] out=new byte[this.data.length];
        for (int j=0;j<h;j++)
            {
            int row=j*rowLen;
            int tag=this.data[row];
            out[row]=this.data[row];
            for (int i=1;i<rowLen;i++)
                {
                int x=row+i;
                // i counts from 1, the first sample after the tag, so the left neighbour exists
                // only when i>bpp; for bpp 3 and i=4 it is the byte at i=1.
                int a=i>bpp?out[x-bpp]&0xff:0;
                int b=j>0?out[x-rowLen]&0xff:0;
                int c=(i>bpp&&j>0)?out[x-rowLen-bpp]&0xff:0;
                // Neighbours come from out, the already reconstructed values, as the filters
                // require; any tag other than 0, 2, 3 or 4 is undone as Sub.
                int p=tag==0?0:tag==2?b:tag==3?(a+b)/2:tag==4?paeth(a, b, c):a;
                // The byte cast keeps the sum modulo 256, so 200+100 stores 44.
                out[x]=(byte)((this.data[x]&0xff)+p);
                }
            }
        return out;
        }

    private static int paeth(int a, int b, int c)
        {
        // With p=a+b-c these are the distances |p-a|, |p-b| and |p-c|; ties prefer a, then b, then
        // c. For a=10, b=20, c=15, p is 15 and c is returned.
        int pa=Math.abs(b-c);
        int pb=Math.abs(a-c);
        int pc=Math.abs(a+b-2*c);
        return (pa<=pb&&pa<=pc)?a:(pb<=pc)?b:c;
        }

    private BufferedImage decodeRgbImage(BufferedImage image, int bpc, int tags)
        {
        int h=image.getHeight();
        int w=image.getWidth();
        byte[] data=tags==1?unpredict(w*3+1, 3, h):this.data;
        for (int j=0;j<h;j++)
            {
            // Row layout is a tag byte (under a PNG predictor only) followed by w*3 bytes. The row
            // filter named by the tag is undone first.
            int ix=j*(w*3+tags);
            ix+=tags;
            for (int i=0;i<w;i++)
                {
                // Each sample takes one byte, so the stride is three bytes per pixel.
                int r=data[ix+0]&0xff;
                int g=data[ix+1]&0xff;
                int b=data[ix+2]&0xff;
                image.setRGB(i, j, new Color(r, g, b).getRGB());
                ix+=3;
                }
            }
        return image;
        }

    private BufferedImage decodeGrayImage(BufferedImage image, int bpc, int tags)
        {
        int h=image.getHeight();
        int w=image.getWidth();
        byte[] data=tags==1?unpredict(w+1, 1, h):this.data;
        for (int j=0;j<h;j++)
            {
            // Row layout is a tag byte (under a PNG predictor only) followed by w bytes. The row
            // filter named by the tag is undone first.
            int ix=j*(w+tags);
            ix+=tags;
            for (int i=0;i<w;i++)
                {
                int g=data[ix+0]&0xff;
                image.setRGB(i, j, new Color(g, g, g).getRGB());
                ix++;
                }
            }
        return image;
        }

    @Override
    public String toString()
        {
        // Resolves the color space anew, so an unsupported one makes this throw.
        return getColorSpace()+"/"+getWidth()+"x"+getHeight();
        }

    @Override
    public byte[] getDataDecoded() throws IOException
        {
        return this.data;
        }

    }
