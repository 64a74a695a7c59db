/*
 * Loads the windowsWia native library and exposes two native calls: listing devices and acquiring
 * an image to a file with given parameters. getInstance creates one shared instance on first use.
 */
package org.jallerex.windowsWia;

import java.io.File;

public class WindowsWiaInterface
{
   private static WindowsWiaInterface instance;

   public WindowsWiaInterface()
   {
      // Every new instance calls loadLibrary; a library that cannot be found throws
      // UnsatisfiedLinkError here.
      System.loadLibrary("windowsWia");
   }

   public static WindowsWiaInterface getInstance()
   {
      if (instance == null)
      {
         instance = new WindowsWiaInterface();
      }

      return instance;
   }

   public native WiaDevice[] enumerateDevices();

   public native void acquireImage(WiaDevice device, File f, DeviceParameters deviceParameters);
}
