/*
 * Converts between bytes or non-negative numbers and hexadecimal text. Encoding always writes
 * uppercase digits; decoding accepts either case by looking a character up in the uppercase table
 * first and the lowercase table second.
 */
package org.jallerex.utils.lang;

public class HexEncoder
{
    private static final String hexDigits = "0123456789ABCDEF";
    private static final String hexDigitsLc = "0123456789abcdef";

    public static String encode(byte[] bytes)
    {
        StringBuffer buffer = new StringBuffer();
        for(int i = 0;i < bytes.length;++i)
            encode(buffer, bytes[i]);
        return buffer.toString();
    }

    private static void encode(StringBuffer buffer, byte b)
    {
        // Shifts a negative byte into 0..255 first, so -1 becomes 255 and encodes as "FF".
        int x = b;
        if(x < 0) x += 256;
        buffer.append(hexDigits.charAt(x/16));
        buffer.append(hexDigits.charAt(x%16));
    }

    public static boolean isHexDigit(char c)
    {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
    }

    /**
     * Collects digits least significant first, reverses them and left-pads with zeros to pad
     * characters, so 255 with pad 4 gives "00FF"; zero yields no digits, leaving only the padding.
     */
    public static String toHex(long number, int pad)
    {
        if(number < 0)
             throw new IllegalArgumentException(String.valueOf(number));
        StringBuffer buf = new StringBuffer();
        while(number > 0)
        {
            buf.append(hexDigits.charAt((int) (number % 16)));
            number /= 16;
        }
        String str = ArrayUtils.reverse(buf.toString());
        return StringUtils.createString('0', Math.max(0, pad - str.length())) + str;
    }

    public static String toHex(byte b)
    {
        // Masks to 0..255 so negative bytes print as two digits; -16 gives "F0".
        return toHex(b & 0xff, 2);
    }

    /**
     * Reads two characters per byte, so an odd final character is ignored; values of 128 and above
     * map back into the signed byte range.
     */
    public static byte[] decode(String text)
    {
        byte[] bytes = new byte[text.length()/2];
        for(int i = 0;i < bytes.length;++i)
        {
            long b = fromHex(text, i * 2, 2);
            bytes[i] = (byte) (b >= 128 ? b - 256 : b);
        }
        return bytes;
    }

    public static int fromHex(char hex)
    {
        int x = hexDigits.indexOf(hex);
        if(x == -1)
            x = hexDigitsLc.indexOf(hex);
        if(x == -1)
             throw new IllegalArgumentException(String.valueOf(hex));
        return x;
    }

    public static long fromHex(String hex)
    {
        return fromHex(hex, 0, hex.length());
    }

    public static int iFromHex(String hex)
    {
        return (int) fromHex(hex, 0, hex.length());
    }

    /**
     * Accumulates digits most significant first, so "1F" gives 1*16+15 = 31; a non-hex character
     * throws IllegalArgumentException carrying the whole string.
     */
    public static long fromHex(String hex, int index, int length)
    {
        long r = 0;
        for(int i = index;i < index + length;++i)
        {
            r *= 16;
            int x = hexDigits.indexOf(hex.charAt(i));
            if(x == -1) x = hexDigitsLc.indexOf(hex.charAt(i));
            if(x == -1)
                 throw new IllegalArgumentException(hex);
            r += x;
        }
        return r;
    }
}
