/*
 * Loads a named color table from the XML resource colorTableLong.xml into a lazily built, softly
 * referenced singleton, and offers static helpers to parse, format, mix, compare and adjust
 * java.awt.Color values. The name lookups and color lists go through getInstance, which runs load
 * again whenever the soft reference has been cleared. colorFromString picks a format from the
 * number of comma-separated tokens: RGB or RGBA, hex, a table name, a name with alpha, or a
 * ColorMask when any token is "*". Formatting works the other way, using a table name when one
 * exists and otherwise writing "r,g,b" with alpha only when it is not 255.
 */
package org.jallerex.utils.colors;

import java.awt.Color;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.jallerex.utils.bitmap.ColorVector;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class ColorManager
{
    /**
     * Held softly so the table can be garbage-collected under memory pressure; getInstance
     * rebuilds it when needed.
     */
    private static SoftReference<ColorManager> instanceRef;
    /**
     * Holds both the primary name and any altName of each entry, so a later entry that reuses a
     * name replaces the earlier mapping.
     */
    private Hashtable<String, Color> nameToColor = new Hashtable<String, Color>();
    /**
     * Insertion-ordered, so getAllColors follows the XML order. A color listed twice keeps its
     * first position but takes the name of its last entry.
     */
    private LinkedHashMap<Color, String> colorToName = new LinkedHashMap<Color, String>();
    /**
     * Holds the colors whose entry has priority="high"; it decides which colors go to the standard
     * list and which to the non-standard list.
     */
    private LinkedHashSet<Color> priorityColors = new LinkedHashSet<Color>();

    public static ColorManager getInstance()
    {
        // The reference is read into a local first, so a cleared referent shows up as null and is
        // replaced before the method returns.
        ColorManager instance = null;

        if (instanceRef != null)
            instance = instanceRef.get();

        if (instance == null) {
            instance = load();
            instanceRef = new SoftReference<ColorManager>(instance);
        }

        return instance;
    }

    private static ColorManager load()
    {
        ColorManager instance = new ColorManager();

        // The handler is created as an inner instance of the new manager, so the XML callbacks
        // fill that instance's maps directly.
        RecursiveDescentSaxHandler.parse(ResourceManager.getInputStream("colorTableLong.xml", ColorManager.class),
                instance.new XmlHandler());

        return instance;
    }

    /**
     * Accepts only a colorTable root element whose children are color elements; any other tag
     * raises the exception that unexpectedTag builds.
     */
    private class XmlHandler extends ElementHandlerAdapter
    {
        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes)
        {
            if ("colorTable".equals(tagName)) {
                return new ElementHandlerAdapter() {
                    @Override
                    public IElementHandler startChildElement(String tagName, Attributes attributes)
                    {
                        if ("color".equals(tagName)) {
                            String name = attributes.getValue("name");
                            String altName = attributes.getValue("altName");
                            // The value attribute goes through the hex parser, so it must have 3,
                            // 6 or 8 digits, optionally after a '#'.
                            Color color = (Color) colorFromHexString(attributes.getValue("value"));

                            nameToColor.put(name, color);

                            if (altName != null)
                                nameToColor.put(altName, color);

                            // Only the primary name goes into this map, so getNameOfColor never
                            // returns an altName.
                            colorToName.put(color, name);

                            if ("high".equals(attributes.getValue("priority")))
	                            priorityColors.add(color);

                            return NOP;
                        }
                        else
                            throw unexpectedTag(tagName);
                    }
                };
            }
            else
                throw unexpectedTag(tagName);
        }
    }

    /**
     * A partial color: a component of -1 (written "*") is taken from the base color when combine
     * is called.
     */
    public static class ColorMask
    {
        private int red;
        private int green;
        private int blue;
        private int alpha;

        public ColorMask(int red, int green, int blue, int alpha)
        {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        /**
         * Alpha stays -1 here, so combine keeps the base color's alpha.
         */
        public ColorMask(int red, int green, int blue)
        {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = -1;
        }

        /**
         * Needs 3 or 4 tokens. A null or "*" token becomes -1, and any other token goes through
         * Integer.parseInt, which throws NumberFormatException on bad text.
         */
        public ColorMask(String[] tokens)
        {
            if (tokens.length != 3 && tokens.length != 4)
                throw new IllegalArgumentException();

            red = parseToken(tokens[0]);
            green = parseToken(tokens[1]);
            blue = parseToken(tokens[2]);

            alpha = tokens.length == 4 ? parseToken(tokens[3]) : -1;
        }

        /**
         * Always writes four components, e.g. (255,-1,0,-1) gives "255,*,0,*".
         */
        public String toString()
        {
            return toString(red) + ',' + toString(green) + ',' + toString(blue) + ',' +
                toString(alpha);
        }

        private String toString(int comp)
        {
            return comp == -1 ? "*" : String.valueOf(comp);
        }

        private int parseToken(String token)
        {
            return token == null || token.equals("*") ? -1 : Integer.parseInt(token);
        }

        /**
         * Example: the mask "*,0,*" on base (10,20,30,255) gives (10,0,30,255). A fixed component
         * outside 0..255 makes the Color constructor throw IllegalArgumentException.
         */
        public Color combine(Color base)
        {
        	return new Color(red == -1 ? base.getRed() : red, green == -1 ? base.getGreen() :
        		green, blue == -1 ? base.getBlue() : blue, alpha == -1 ? base.getAlpha() :
        		alpha);
        }
    }

    public static Color modifyColor(Color color, double brightness, double saturation)
    {
        return new Color(modifyComponent(color.getRed(), brightness, saturation),
                modifyComponent(color.getGreen(), brightness, saturation),
                modifyComponent(color.getBlue(), brightness, saturation),
                color.getAlpha());
    }

    /**
     * Computes 256*saturation + component*brightness*(1-saturation), then rounds and clamps it to
     * 0..255. Example: component 100, brightness 0.8, saturation 0.25 gives 64 + 60 = 124. At
     * saturation 1 the result is always 255.
     */
    private static int modifyComponent(int component, double brightness, double saturation)
    {
        return (int) Math.max(Math.min(255, Math.round(256 * saturation + component * brightness *
            (1 - saturation))), 0);
    }

    /**
     * Treats hues as points on a 0..1 circle. When the two hues are half a turn or more apart, the
     * smaller one is raised by 1 so the average crosses the 0/1 seam, and the result is then
     * wrapped back. Example: 0.9 and 0.2 with equal weights give 0.45 + 0.6 = 1.05, which becomes
     * 0.05.
     */
    private static float combineHue(float h1, float h2, float weight1, float weight2)
    {
        if (Math.abs(h1 - h2) < 0.5)
            return weight1 * h1 + weight2 * h2;

        float h = h1 < h2 ? weight1 * (h1 + 1) + weight2 * h2 : weight1 * h1 + weight2 * (h2 + 1);

        if (h > 1)
            h -= 1;

        return h;
    }

    public static Color mixColors(Color c1, Color c2)
    {
        return mixColors(c1, c2, 0.5f);
    }
    
    public static Color mixColors(Color c1, Color c2, float weight1)
    {
    	// weight1 is the share of c1, and c2 gets the rest.
    	float weight2 = 1 - weight1;
        float[] comp1 = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), null);
        float[] comp2 = Color.RGBtoHSB(c2.getRed(), c2.getGreen(), c2.getBlue(), null);

        float hue;
        // A color with zero saturation (gray, black or white) has no meaningful hue, so the other
        // color's hue is used unchanged.
        if (comp1[1] == 0)
            hue = comp2[0];
        else if (comp2[1] == 0)
            hue = comp1[0];
        else
            hue = combineHue(comp1[0], comp2[0], weight1, weight2);

        // Color(int) ignores alpha bits, so the mix is always opaque.
        return new Color(Color.HSBtoRGB(hue, weight1 * comp1[1] + weight2 * comp2[1], weight1 * comp1[2]
                + weight2 * comp2[2]));
    }

    public static Color mixColorsRgb(Color c1, Color c2, float weight1)
    {
        return new ColorVector(c1).combine(new ColorVector(c2), weight1).getAsColor();
    }

    /**
     * Returns the shorter way around the hue circle, at most 0.5. Example: 0.95 and 0.05 are 0.1
     * apart, not 0.9.
     */
    private static double hueDistance(float h1, float h2)
    {
        if (Math.abs(h1 - h2) > 0.5)
            return Math.min(h1, h2) + 1 - Math.max(h1, h2);
        else
            return Math.abs(h1 - h2);
    }

    /**
     * Euclidean distance over hue distance, saturation difference and brightness difference. Each
     * part lies in 0..1, so the result is at most about 1.5.
     */
    public static double distance(Color c1, Color c2)
    {
        float[] comp1 = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), null);
        float[] comp2 = Color.RGBtoHSB(c2.getRed(), c2.getGreen(), c2.getBlue(), null);

        return Math.sqrt(MathUtils.sqr(hueDistance(comp1[0], comp2[0])) +
            MathUtils.sqr(comp1[1] - comp2[1]) + MathUtils.sqr(comp1[2] - comp2[2]));
    }

    /**
     * Example: transparency 0.25 gives 191.25 before MathUtils.round. Values outside 0..1 give an
     * alpha that the Color constructor rejects.
     */
    public static Color transparent(Color color, double transparency)
    {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                MathUtils.round((1 - transparency) * 255));
    }

    public static String toString(Color color, Locale locale)
    {
        String name = getNameOfColor(color);

        // The table name is used as the localization key under ColorManager.
        if (name != null)
            return MyLocalizable.s(ColorManager.class, locale, name);
        else
            return toString(color, false);
    }

    /**
     * Example: (0,128,255,128) gives "0,128,255,128", and an opaque color gives "0,128,255". This
     * form parses back through colorFromString.
     */
    public static String toString(Color color, boolean allowKeyword)
    {
        String name = allowKeyword ? getNameOfColor(color) : null;

        if (name != null)
            return name;
        else {
            StringBuffer buf = new StringBuffer();
            buf.append(color.getRed()).append(',');
            buf.append(color.getGreen()).append(',');
            buf.append(color.getBlue());
            if (color.getAlpha() != 255)
                buf.append(',').append(color.getAlpha());

            return buf.toString();
        }
    }

    public static String toString(Color color)
    {
        return toString(color, true);
    }

    private static ColorMask colorMaskFromString(String[] tokens)
    {
        return new ColorMask(tokens);
    }

    /**
     * Any Throwable, such as a NullPointerException on a null value or a bad number, yields def. A
     * null result from an unknown name is returned as null, not as def.
     */
    public static Object colorFromString(String value, Object def)
    {
        try {
            return colorFromString(value);
        } catch (Throwable e) {
            return def;
        }
    }

    public static Object colorFromString(String value)
    {
        // The split also trims spaces around commas, so "1 , 2 , 3" gives three tokens.
        String[] tokens = value.split("\\s*,\\s*");

        // "*" is checked first, so "255,*,0" becomes a mask before the token count is looked at.
        if (Arrays.asList(tokens).contains("*"))
            return colorMaskFromString(tokens);
        else if (tokens.length == 3)
            return new Color(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]),
                Integer.parseInt(tokens[2]));
        else if (tokens.length == 4)
            return new Color(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]),
                Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
        else if (tokens.length == 1) {
            // Only a leading '#' or digit selects hex. "ff8000" without '#' is looked up as a
            // name, while "80ff00" is parsed as hex.
            if (value.charAt(0) == '#' || Character.isDigit(value.charAt(0)))
                return colorFromHexString(value);
            else
                return getColorOfName(value);
        }
        else if (tokens.length == 2) {
        	// Form "name,alpha": keeps the named color's RGB and applies the given alpha. An
        	// unknown name yields null.
        	Color color = getColorOfName(tokens[0]);
        	
        	if (color == null)
        		return null;
        	
        	return new Color(color.getRed(), color.getGreen(), color.getBlue(),
        		Integer.parseInt(tokens[1]));
        }
        else
            return null;
    }

    private static Object colorFromHexString(String value)
    {
        value = StringUtils.removeHead(value, "#");

        // The 3-digit form multiplies each digit value by 17, so 15 becomes 255 and 8 becomes 136.
        // The 8-digit form takes alpha from the last pair, and the 6-digit form is opaque.
        if (value.length() != 3 && value.length() != 6 && value.length() != 8)
            throw new IllegalArgumentException(value);

        if (value.length() == 3)
            return new Color(HexEncoder.iFromHex(value.substring(0, 1)) * 17,
                HexEncoder.iFromHex(value.substring(1, 2)) * 17,
                HexEncoder.iFromHex(value.substring(2, 3)) * 17);
        else
            return new Color(HexEncoder.iFromHex(value.substring(0, 2)),
                HexEncoder.iFromHex(value.substring(2, 4)),
                HexEncoder.iFromHex(value.substring(4, 6)),
                value.length() == 8 ? HexEncoder.iFromHex(value.substring(6, 8)) : 255);
    }

    public static Iterable<Color> getStandardColors()
    {
	    // Keeps the table colors that are marked high priority.
	    return CollectionUtils.filter(getInstance().colorToName.keySet(),
		    new CollectionUtils.Filter<Color>() {
		        public boolean matches(Color value)
		        {
			        return getInstance().priorityColors.contains(value);
		        }
		    });
    }

	public static Iterable<Color> getNonStandardColors()
	{
		return CollectionUtils.filter(getInstance().colorToName.keySet(),
			new CollectionUtils.Filter<Color>() {
				public boolean matches(Color value)
				{
					return !getInstance().priorityColors.contains(value);
				}
			});
	}

    public static Collection<Color> getAllColors()
    {
	    // Returns the map's live key set, not a copy, so removing from it removes entries from the
	    // table.
	    return getInstance().colorToName.keySet();
    }

    public static Color getColorOfName(String name)
    {
        // Hashtable rejects a null key with NullPointerException. Names must match exactly,
        // including case.
        return getInstance().nameToColor.get(name);
    }

    public static String getNameOfColor(Color color)
    {
        // Color equality includes alpha, so a semi-transparent version of a table color has no
        // name.
        return getInstance().colorToName.get(color);
    }

    public static Color scaleColor(Color color, double scale)
    {
    	// The scale must keep every channel within 0..255. For example, 2.0 on a channel of 200
    	// gives 400, and the constructor throws.
    	return new Color(MathUtils.round(color.getRed() * scale), MathUtils.round(color.getGreen() * scale),
    		MathUtils.round(color.getBlue() * scale), color.getAlpha());
    }
    
    public static void main(String[] args)
    {
        // Prints lines of the form "name=r,g,b".
        for (Color color : getStandardColors())
            System.out.println(getNameOfColor(color) + '=' + toString(color, false));
    }

	public static String getNameOfColorCss(Color color)
	{
		// A color that is not opaque puts its alpha inside the parentheses as a fourth value.
		return "rgb("+toString(color, false)+")";
	}

	public static float getBrightness(Color color)
	{
		// 765 is 3*255, so white gives 1.0 and (255,0,0) gives about 0.333. Alpha is ignored.
		return (color.getRed() + color.getGreen() + color.getBlue()) / 765f;
	}
}
