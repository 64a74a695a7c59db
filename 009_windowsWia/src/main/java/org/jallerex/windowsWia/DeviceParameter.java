/*
 * Names the settings DeviceParameters stores, keyed by each constant's toString.
 */
package org.jallerex.windowsWia;

public enum DeviceParameter
{
    IPA_FORMAT, IPA_TYMED, IPS_XRES, IPS_YRES, IPS_XEXTENT, IPS_YEXTENT, IPS_XPOS, IPS_YPOS, IPA_DEPTH;
}
