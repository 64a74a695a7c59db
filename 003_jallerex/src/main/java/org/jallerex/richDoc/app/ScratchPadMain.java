/*
 * Starts the scratch pad: shows a splash unless -nosplash is given, sets look and feel, console,
 * command-line logging and an options file under the user home, then opens the frame; the finally
 * block disposes the splash even when startup throws.
 */
package org.jallerex.richDoc.app;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.logging.CmdLineLogSpecs;
import org.jallerex.utils.misc.console.ConsoleDialog;
import org.jallerex.utils.misc.splash.SplashScreen;
import org.jallerex.utils.misc.splash.SplashScreenWithVersion;
import org.jallerex.utils.swing.MySwingUtils;

public class ScratchPadMain
{ public static void main(String[] args)
  { try
    { if (!ArrayUtils.contains("-nosplash", args))
        new SplashScreenWithVersion(ScratchPadMain.class, "scratchPad", "1.0.11 beta", "25 Jul, 2008");

      MySwingUtils.initLookAndFeel();
      ConsoleDialog.initialize();
      new CmdLineLogSpecs(args);
      new OptionsCache(IOUtils.getUserHome()+"/jallerex/.options/.scratchPad.xml");

      // The full argument list is passed, and the frame strips -nosplash itself.
      new ScratchPadFrame(args);
    }
    finally
    { SplashScreen.disposeLater();
    }
  }
}
