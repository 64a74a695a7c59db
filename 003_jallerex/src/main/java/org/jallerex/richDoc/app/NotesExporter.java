/*
 * Command-line tool taking a group ID and a zip name: it loads the scratch pad index, finds that
 * node, copies the raw file of the node and each descendant that has a file into the zip as ID +
 * ".xml" with its modification time, then writes the node's subtree. An unknown group ID ends
 * without creating a zip.
 */
package org.jallerex.richDoc.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.docStructure.SectionProxyTreeModel;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;

public class NotesExporter
{
  private String groupId;
  private String zipName;
  public NotesExporter(String[] args)
  {
    new CmdLineProcessor(args)
    {

      @Override
      protected void processArg(
      )
      {
        // The first argument becomes groupId, the second zipName, and any third is an error;
        // postCheck rejects fewer than two.
        if (groupId==null)
          groupId=next();
        else if (zipName==null)
          zipName=next();
        else
          error("too many arguments");
      }

      @Override
      protected void postCheck(
      )
      {
        if (groupId==null || zipName==null)
          error("usage: <groupId> <zipName>");
      }};
      
  }


  public static void main(String[] args)
  {
    try
    {
      // Failures are printed, not rethrown, so the tool still ends normally.
      new NotesExporter(args).exportNodes();
    }
    catch (java.lang.Exception e)
    {
      e.printStackTrace();
    }
  }

  private void exportNodes(
  ) throws IOException
  {
    SectionProxy root = SectionProxyTreeModel.load(ScratchPadFrame.INDEX_NAME);
    SectionProxy group=root.locateNode(groupId);
    if (group==null)
      return;
    ZipOutputStreamFactory factory=new ZipOutputStreamFactory(zipName);
    try
    {
      exportGroup(factory,group);
      group.write(factory);
    }
    finally
    {
      factory.close();
    }
    System.out.println("... done");
  }
  
  private void exportGroup(ZipOutputStreamFactory factory, SectionProxy group) throws IOException
  {
    if (group.hasFile())
      exportFileNote(factory, group);
    for (SectionProxy child : group)
      exportGroup(factory,child);                    
  }
  private void exportFileNote(ZipOutputStreamFactory factory, SectionProxy node) throws IOException
  {
    // The source file is looked up in ScratchPadFrame.DIR by the node's short name.
    String filePath=ScratchPadFrame.DIR+"/"+node.getShortName(); //$NON-NLS-1$
    FileInputStream inputStream=null;
    OutputStream outputStream=null;
    try
    {
      inputStream=new FileInputStream(filePath);
      outputStream=factory.createFile(node.getID()+".xml", new File(filePath).lastModified());
      IOUtils.copyStream(outputStream, inputStream);    
    }
    finally
    {
      if (inputStream!=null)
        inputStream.close();
      // The entry stream is closed through the factory rather than directly.
      if (outputStream!=null)
        factory.closeStream(outputStream);
    }
  }

}
