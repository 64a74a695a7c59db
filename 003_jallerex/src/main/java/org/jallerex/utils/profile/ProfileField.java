/*
 * Describes one field of a profile template: its name, value type, parsed default, and required
 * and multiple flags. It also converts values between text and that type. The constructor maps a
 * type name to a Class and then parses the default text with valueFromString, which must come
 * after the type is set because every conversion depends on it.
 */
package org.jallerex.utils.profile;

import java.awt.Color;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Locale;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ClosedIntRange;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.cellEditors.REManager;
import org.jallerex.utils.swing.cellEditors.UserValueProvider;

/**
 * Internal class of {@link ProfileTemplate}. Handles a single profile field.
 * @see ProfileTemplate
 */

public class ProfileField
{
    private String name;
    private Object def;
    private boolean required;
    private boolean multiple;
    
    private Class<?> type;

    /**
     * Known names are String, Boolean, Charset, Integer, ClosedIntRange, Float, File and Color.
     * Enum#name and Class#name load the named class with Class.forName, and a missing class is
     * wrapped through Exceptions.wrap. A null type throws NullPointerException, and any other name
     * throws IllegalArgumentException.
     */
    ProfileField(String name, String type, String def, boolean required, boolean multiple)
    {
        this.name = name;
        this.required = required;
        this.multiple = multiple;
        if (type == null) 
        {
            throw new NullPointerException();
        }
        else if ("String".equals(type)) 
        {
            this.type = String.class;
        }
        else if ("Boolean".equals(type)) 
        {
            this.type = Boolean.class;
        }
        else if ("Charset".equals(type)) 
        {
            this.type = Charset.class;
        }
        else if ("Integer".equals(type)) 
        {
            this.type = Integer.class;
        }
        else if ("ClosedIntRange".equals(type)) 
        {
            this.type = ClosedIntRange.class;
        }
        else if ("Float".equals(type)) 
        {
            this.type = Float.class;
        }
        else if ("File".equals(type)) 
        {
            this.type = File.class;
        }
        else if ("Color".equals(type)) 
        {
            this.type = Color.class;
        }
        else if (type.startsWith("Enum#"))
        {
            try
            {
                this.type = Class.forName(StringUtils.removeHead(type, "Enum#"));
            }
            catch (ClassNotFoundException e)
            {
                throw Exceptions.wrap(e);
            }
        }
        else if (type.startsWith("Class#"))
        {
            try
            {
                this.type = Class.forName(StringUtils.removeHead(type, "Class#"));
            }
            catch (ClassNotFoundException e)
            {
                throw Exceptions.wrap(e);
            }
        }
        else 
        {
        	throw new IllegalArgumentException(type);
        }
        // A null default text stays null, so the field then has no default.
        this.def = valueFromString(def);
    }

    /**
     * Returns null for null text. Parse failures propagate: Integer.parseInt and Float.parseFloat
     * throw NumberFormatException, Charset.forName rejects unknown names, and Enum.valueOf needs
     * the exact constant name.
     */
    public Object valueFromString(String text)
    {
        if (text == null)
        {
        	return null;
        }
        else if (type == Boolean.class)
        {
            // Only the exact text true gives true; TRUE or yes give false.
            return text.equals("true");
        }
        else if (type == String.class)
        {
            return text;
        }
        else if (type == Charset.class)
        {
            return Charset.forName(text);
        }
        else if (type == File.class)
        {
            return new File(text);
        }
        else if (type == Integer.class)
        {    
            return Integer.parseInt(text);
        }
        else if (type == ClosedIntRange.class)
        {    
            return ClosedIntRange.parseRange(text);
        }
        else if (type == Float.class)
        {    
            return Float.parseFloat(text);
        }
        else if (type == Color.class)
        {    
            return ColorManager.colorFromString(text);
        }
        else if (type.isEnum())
        {
            return Enum.valueOf((Class) type, text);
        }
        else if (UserValueProvider.class.isAssignableFrom(type))
        {
            return REManager.createUserValueProvider(type).valueFromString(text);
        }
        else
        {
            return null;
        }
    }

    public Object getDefaultValue()
    {
        return def;
    }

    public boolean isRequired() 
    {
        return required;
    }
    
    public String getName()
    {
        return name;
    }

    /**
     * The title is looked up with MyLocalizable under the template's class, with the field name as
     * the key.
     */
    public String getTitle(Locale locale, ProfileTemplate template)
    {
        return MyLocalizable.s(template.getClazz(), locale, name);
    }

    public Class<?> getType()
    {
        return type;
    }

    /**
     * Returns null for null. Colors go through ColorManager and UserValueProvider types through
     * REManager. Everything else uses toString, so an enum reads back through valueFromString only
     * while its toString equals its constant name.
     */
    public String valueOf(Object value)
    {
        if (value == null) 
        {
        	return null;
        }
        else if (value instanceof Color) 
        {
            return ColorManager.toString((Color) value);
        }
        else if (UserValueProvider.class.isAssignableFrom(type))
        {
            return REManager.createUserValueProvider(type).valueOf(value);
        }
        else
        {
            return String.valueOf(value);
        }
    }

    public boolean isMultiple()
    {
        return multiple;
    }
        
}
