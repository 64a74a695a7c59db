/*
 * Holds the directory that custom-box code may read, used once when CustomBox builds its
 * restricted domain.
 */
package org.jallerex.richDoc.drawing.model;

public class CustomBoxProtectionDir
{
  public static String dir;
}
