/*
 * Lists image format names as constants with no values of their own.
 */
package org.jallerex.windowsWia;

public enum DeviceFormat
{
    UNDEFINED, RAWRGB, MEMORYBMP, BMP, EMF, WMF, JPEG, PNG, GIF, TIFF, EXIF, PHOTOCD, FLASHPIX, ICO, CIFF, PICT, JPEG2K, JPEG2KX;
}
