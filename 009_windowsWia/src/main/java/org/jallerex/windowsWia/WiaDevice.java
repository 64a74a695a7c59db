/*
 * Describes one imaging device by id, name and type, and supplies the name as its title. The icon
 * is chosen from the type's high word.
 */
package org.jallerex.windowsWia;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;

public class WiaDevice implements TitleProvider, IconProvider
{
   private static final int SCANNER = 1;
   private static final int CAMERA = 2;

   private String id;
   private String name;
   /**
    * Holds the device kind in its high word; the class has no setters.
    */
   private int type;

   public int getType()
   {
      return type;
   }

   public String getId()
   {
      return id;
   }

   public String getName()
   {
      return name;
   }

   @Override
   public String toString()
   {
      return id + ": " + name + " (" + type + ")";
   }

   public String getTitle(Locale locale)
   {
      return name;
   }

   public Icon getIcon()
   {
      // the device kind is kept in the high word of the type
      switch (type / 0x10000)
      {
      // E.g. type 0x20001 gives 2, the camera icon; any other kind, scanners included, falls
      // through to the scanner icon.
      case CAMERA:
         return ResourceManager.getIcon("camera.png", getClass());

      default:
         return ResourceManager.getIcon("scanner.png", getClass());
      }
   }
}
