/*
 * Decodes a BMP stream into a BufferedImage of type TYPE_INT_RGB. load reads the 14-byte file
 * header and then the info header into fields, skips to the pixel-data offset, turns a negative
 * height into the topDown flag, and picks a decoder by bitCount: 24, 8 or 1 bits per pixel,
 * uncompressed only. Each decoder reads the whole padded pixel block in one go, then walks its
 * rows and uses getY to place each one. Any other compression or bit depth throws
 * UnsupportedOperationException.
 */
package org.jallerex.windowsWia;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jallerex.utils.io.CountingInputStream;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.math.MathUtils;

public class BmpLoader
{

    private static final int UNCOMPRESSED = 0;

    private int type;
    private long length;
    /**
     * Start of the pixel data, counted from the start of the stream; load skips forward to it
     * after both headers are read.
     */
    private int offset;

    /**
     * Wraps the caller's stream so its position shows how many header bytes were consumed.
     */
    private CountingInputStream stream;

    /**
     * These header fields are overwritten on every load call, so one instance decodes one stream
     * at a time.
     */
    private int width;
    private int height;
    private int planes;
    private int bitCount;
    private int compression;
    private int sizeImage;
    private int XpelsPerMeter;
    private int YpelsPerMeter;
    private int clrUsed;
    private int clrImportant;

    private boolean topDown;

    /**
     * The finally block closes the file stream even when decoding throws.
     */
    public BufferedImage load(File f) throws IOException
    {
        BufferedInputStream stream = null;
        try
        {
            stream = new BufferedInputStream(new FileInputStream(f));

            return load(stream);
        }
        finally
        {
            if (stream != null)
                stream.close();
        }
    }

    public BufferedImage load(BufferedInputStream stream) throws IOException
    {
        this.stream = new CountingInputStream(stream);

        loadFileHeader();
        loadInfoHeader();

        // The pixel data may not follow the headers directly, so the gap between the bytes read so
        // far and offset is skipped.
        stream.skip(offset - this.stream.getPosition());

        topDown = false;
        // A negative height marks rows stored top to bottom; the sign is dropped so the dimension
        // check and row loops see a positive count.
        if (height < 0)
        {
            height = -height;
            topDown = true;
        }

        if (width <= 0 || height <= 0)
            throw new IOException("Invalid bitmap dimensions " + width + "x" + height);

        if (compression == UNCOMPRESSED)
            return loadRaw();

        throw new UnsupportedOperationException("unsupported compression type " + compression);
    }

    private BufferedImage loadRaw() throws IOException
    {
        if (bitCount == 24)
            return loadRaw24();

        if (bitCount == 8)
            return loadRaw8();

        if (bitCount == 1)
            return loadRaw1();

        throw new UnsupportedOperationException("unsupported bit count " + bitCount);
    }

    private BufferedImage loadRaw24() throws IOException
    {
        // Keeps width * 3 plus up to 3 bytes of row padding within int range.
        if (width > (Integer.MAX_VALUE - 3) / 3)
            throw new IOException("Bitmap too large");

        // Each stored row is padded to a 4-byte boundary, e.g. width 5 gives 15 pixel bytes but a
        // 16-byte row.
        int scanLine = MathUtils.modCeil(width * 3, 4);
        byte[] data = new byte[checkedSize((long) scanLine * height)];

        IOUtils.readFully(stream, data);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        for (int j = 0; j < height; j++)
        {
            int c = scanLine * j;
            int y = getY(j);

            for (int i = 0; i < width; i++)
            {
                // Pixels are stored blue, green, red, so the byte at c + 2 is red.
                image.setRGB(i, y, new Color(
                        data[c + 2] & 0xff,
                        data[c + 1] & 0xff,
                        data[c] & 0xff).getRGB());

                c += 3;
            }
        }

        return image;
    }

    private BufferedImage loadRaw8() throws IOException
    {
        // Keeps width plus up to 3 padding bytes within int range.
        if (width > Integer.MAX_VALUE - 3)
            throw new IOException("Bitmap too large");

        int width4 = MathUtils.modCeil(width, 4);
        byte[] data = new byte[checkedSize((long) width4 * height)];

        IOUtils.readFully(stream, data);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        for (int j = 0; j < height; j++)
        {
            int c = width4 * j;
            int y = getY(j);

            for (int i = 0; i < width; i++)
            {
                // The byte is used directly as a gray level for all three channels.
                int g = (data[c]) & 0xff;

                image.setRGB(i, y, new Color(g, g, g).getRGB());

                c += 1;
            }
        }

        return image;
    }

    private BufferedImage loadRaw1() throws IOException
    {
        // Keeps width rounded up to a multiple of 32 within int range.
        if (width > Integer.MAX_VALUE - 31)
            throw new IOException("Bitmap too large");

        // Rows are padded to 32 bits, e.g. width 40 gives width32 64, so 8 bytes per row.
        int width32 = MathUtils.modCeil(width, 32);
        byte[] data = new byte[checkedSize((long) width32 * height / 8)];

        IOUtils.readFully(stream, data);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        for (int j = 0; j < height; j++)
        {
            int b = (width32 / 8) * j;
            int c = 0;
            int y = getY(j);

            for (int i = 0; i < width; i++)
            {
                int d = data[b + c / 8] & 0xff;
                // Bits run from the high bit down: pixel 9 reads byte 1 with mask 0x40; a set bit
                // gives white, a clear bit black.
                int g = ((d & (1 << (7 - (c % 8)))) == 0) ? 0 : 255;

                image.setRGB(i, y, new Color(g, g, g).getRGB());

                c += 1;
            }
        }

        return image;
    }

    /**
     * Rejects a pixel block larger than an int can index, so the array size is never a truncated
     * long.
     */
    private static int checkedSize(long size) throws IOException
    {
        if (size > Integer.MAX_VALUE)
            throw new IOException("Bitmap too large");

        return (int) size;
    }

    /**
     * Bottom-up rows are flipped: with height 10, stored row 0 becomes image row 9.
     */
    private int getY(int j)
    {
        if (topDown)
            return j;

        return height - j - 1;
    }

    /**
     * Reads 40 bytes in a fixed order, the first being the header size, which is discarded.
     */
    private void loadInfoHeader() throws IOException
    {
        // header size, not used
        IOUtils.readInt(stream);

        width = IOUtils.readIntB(stream);
        height = IOUtils.readIntB(stream);
        planes = IOUtils.readShortB(stream) & 0xffff;
        bitCount = IOUtils.readShortB(stream) & 0xffff;
        compression = IOUtils.readIntB(stream) & 0xffff;
        sizeImage = IOUtils.readIntB(stream) & 0xffff;
        XpelsPerMeter = IOUtils.readIntB(stream) & 0xffff;
        YpelsPerMeter = IOUtils.readIntB(stream) & 0xffff;
        clrUsed = IOUtils.readIntB(stream);
        clrImportant = IOUtils.readIntB(stream);
    }

    /**
     * Reads the 14-byte file header: signature, file length, two skipped 16-bit fields and the
     * pixel-data offset.
     */
    private void loadFileHeader() throws IOException
    {
        type = IOUtils.readShort(stream) & 0xffff;

        // The high byte must be 0x42 and the low byte 0x4d, otherwise the stream is rejected.
        if ((type >> 8) != 0x42 || ((type & 0xff) != 0x4d))
            throw new IOException("Not a bitmap");

        length = IOUtils.readIntB(stream) & 0xffffffffL;
        IOUtils.readShort(stream);
        IOUtils.readShort(stream);
        offset = IOUtils.readIntB(stream);
    }
}
