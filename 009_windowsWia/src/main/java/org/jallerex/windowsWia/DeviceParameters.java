/*
 * Holds device settings keyed by DeviceParameter names, in an ordered map that setters return for
 * chaining. put keeps a list of keys in the order they were first set, so a caller can walk every
 * entry with size, getKey and getValue. The convenience setters write paired keys, such as X and Y
 * resolution or position and extent, through put.
 */
package org.jallerex.windowsWia;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Hashtable;

public class DeviceParameters
{
    private Hashtable<String, Object> values = new Hashtable<String, Object>();
    private ArrayList<String> keys = new ArrayList<String>();

    /**
     * Setting a key again replaces its value but keeps its first position in keys.
     */
    public DeviceParameters put(DeviceParameter key, Object value)
    {
        String keyName = key.toString();

        if (!values.containsKey(keyName))
            keys.add(keyName);

        values.put(keyName, value);
        return this;
    }

    /**
     * Takes the constant's name as a string, e.g. "IPS_XRES".
     */
    public Object getValue(String key)
    {
        return values.get(key);
    }

    public String getKey(int index)
    {
        return keys.get(index);
    }

    public int size()
    {
        return values.size();
    }

    public DeviceParameters setResolution(int res)
    {
        put(DeviceParameter.IPS_XRES, res);
        put(DeviceParameter.IPS_YRES, res);
        return this;
    }

    public DeviceParameters setExtent(Dimension dim)
    {
        return setExtent(dim.width, dim.height);
    }

    /**
     * Writes the position keys first and then the extent keys.
     */
    public DeviceParameters setFocus(Rectangle rect)
    {
        setOrigin(rect.x, rect.y);
        return setExtent(rect.width, rect.height);
    }

    public DeviceParameters setExtent(int width, int height)
    {
        put(DeviceParameter.IPS_XEXTENT, width);
        put(DeviceParameter.IPS_YEXTENT, height);
        return this;
    }

    public DeviceParameters setOrigin(int x, int y)
    {
        put(DeviceParameter.IPS_XPOS, x);
        put(DeviceParameter.IPS_YPOS, y);
        return this;
    }

    /**
     * Stores the medium's integer code, not the enum constant.
     */
    public DeviceParameters setTymed(Tymed tymed)
    {
        put(DeviceParameter.IPA_TYMED, tymed.getValue());
        return this;
    }
}
