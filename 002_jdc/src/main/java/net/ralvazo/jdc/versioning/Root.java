/*
 * Wraps one Mercurial working folder, which counts as a repository when it holds a .hg subfolder,
 * and runs hg commands in it through Hg. initialize creates the repository, adds the files that
 * match the bundled patterns and makes a first commit. It does this on a worker thread while a
 * modal console shows the output. getStatus returns the raw status lines that the status view
 * parses. The share name lives in a .shareName file in the folder and is cached in memory after
 * the first read.
 */
package net.ralvazo.jdc.versioning;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;

public class Root
{
   private File file;
   private boolean submodel;

   public Root(File file, boolean submodel)
   {
      this.file = file;
      this.submodel = submodel;
   }

   @Override
   public String toString()
   {
      return file.toString();
   }

   public boolean isInitialized()
   {
      return new File(file, ".hg").isDirectory();
   }

   public boolean isSubmodel()
   {
      return submodel;
   }
   
   public File getFile()
   {
      return file;
   }

   public void initialize(final String user, final String message)
   {
      final HgConsole console = new HgConsole("Initializing versioning repository");
      // A one-element array carries an IOException out of the anonymous thread, because locals it
      // captures must be final; after the join it is rethrown wrapped.
      final IOException[] failure = new IOException[1];
      Thread thread = new Thread("Initializing")
      {
         @Override
         public void run()
         {
            try
            {
               console.waitForVisible();
               new Hg(file).setConsole(console).run("init");
               String[] array = ResourceManager.loadTextFile("hgPattern.txt", getClass()).split(" ");
               ArrayList<String> pattern = new ArrayList<String>();
               for (String s : array)
               {
                  if (s.startsWith("*"))
                  {
                     pattern.add("-I");
                     pattern.add("*" + s);
                  }
                  else
                  {
                     pattern.add("-I");
                     pattern.add("**/" + s);
                     pattern.add("-I");
                     pattern.add(s);
                  }
               }
               new Hg(file).setConsole(console).run(ArrayUtils.array("add", pattern));
               console.appendLine("Committing changes...\n");
               new Hg(file).setConsole(console).run("commit", "-v", "-u", user, "-m", message);
               console.appendLine("Done.\n");
            }
            catch (IOException e)
            {
               failure[0] = e;
            }
            finally
            {
               // Called in finally so the console is finished on every path, including when an hg
               // call fails.
               console.finish();
            }
         }
      };
      thread.start();
      // launchModal runs on the calling thread while the worker proceeds, and the join then waits
      // for the worker to end.
      console.launchModal();
      Concurrents.join(thread);
      if (failure[0] != null)
         throw Exceptions.wrap(failure[0]);
   }

   public String getStatus()
   {
      try
      {
         ByteBuilder builder = new ByteBuilder();
         // The flags ask for clean, unknown, modified, added, removed and deleted files. Each is
         // printed as one line: a code letter, a space and the path.
         new Hg(file).setByteBuilder(builder).run("status", "-c", "-u", "-m", "-a", "-r", "-d");
         return builder.toString();
      }
      catch (IOException e)
      {
         throw Exceptions.wrap(e);
      }
   }
   
   private String shareName;
   public String getShareName()
   {
      // null means not yet read. A missing or unreadable file caches the empty string, so later
      // calls return the cached value without touching the disk.
      if (shareName==null)
      {
         File file = new File(this.file,".shareName");
         if (!file.isFile())
            shareName = "";
         else
            try
            {
               shareName = IOUtils.loadTextFile(file);
            }
            catch (IOException e)
            {
               shareName = "";
            }
      }
      return shareName;
   }
   
   public void setShareName(String shareName)
   {
      this.shareName = shareName;
      File file = new File(this.file,".shareName");
      try
      {
         // An empty name deletes the file instead of saving an empty one. A save failure is only
         // printed, and the cached value keeps the new name either way.
         if (shareName.length()==0)
            file.delete();
         else
            IOUtils.saveTextFile(file, shareName);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }
}
