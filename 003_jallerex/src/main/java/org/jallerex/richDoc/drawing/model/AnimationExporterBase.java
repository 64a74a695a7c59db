/*
 * Exports an animation by writing each frame as a numbered still image into a fresh temporary
 * directory, then running an external command-line tool that joins the frames into one
 * motion-picture file. export() fixes the order: it picks GIF mode from motionPictureFormat,
 * creates the temp dir, lets the subclass add frames through addImage, transcodes, runs the
 * postProcess hook, and erases the temp dir in a finally block. GIFs go through ImageMagick
 * convert; everything else goes through ffmpeg, once or in two passes. Each tool writes to the
 * output path plus a format extension, and that file is then renamed to getOutputFile(). A failure
 * is logged and rethrown unchecked.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.imageio.ImageIO;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.math.MathUtils;

public abstract class AnimationExporterBase
{
  /**
   * Set by createTempDir. Both transcoders start their process with this as the working directory,
   * so ffmpeg's relative frame pattern resolves here.
   */
  protected File                  tempDir;

  private int                     frameRate;
  private int                     bitRate;
  protected int                   width;
  protected int                   height;
  /**
   * Passed to convert in list order. ffmpeg ignores this list and finds the frames by their
   * numbered names.
   */
  protected ArrayList<File>       stillImageFiles = new ArrayList<File>();
  protected boolean               mpgOutput;
  /**
   * addImage uses this as the frame's file number but never changes it, so subclasses must advance
   * it between frames; otherwise each frame overwrites the same file.
   */
  protected int                   count;
  private boolean                 twoPass;
  protected boolean               isGif;
  protected File                  imageMagickConvert;

  public AnimationExporterBase(int frameRate, int bitRate)
  {
    this.frameRate = frameRate;
    this.bitRate = bitRate;
  }

  public void createTempDir()
  {
    // Path is system temp dir / jallerex / unique token, so concurrent exports never share frame
    // files.
    tempDir = new File(IOUtils.getTempDir() + File.separator + "jallerex"
        + File.separator + StringUtils.createStrictUniqueToken());
    tempDir.mkdirs();
  }

  public void export() throws IOException
  {
    // Decided when export starts, so a subclass must set motionPictureFormat before export is
    // called.
    isGif = motionPictureFormat.equals("gif");

    createTempDir();
    try
    {
      createStillImages();
      transcode();
      postProcess();
    }
    finally
    {
      // Runs even when a step throws, after postProcess has had its chance to use the frames.
      IOUtils.eraseDirectory(tempDir, true);
    }
  }

  public void transcode()
  {
    // A GIF goes to convert. In two-pass mode ffmpeg runs pass 1 and then pass 2. Otherwise pass 0
    // runs, which adds no -pass option.
    if (isGif)
      transcodeVideoImageMagick();
    else if (twoPass)
    {
      transcodeVideoFfmpeg(1);
      transcodeVideoFfmpeg(2);
    }
    else
      transcodeVideoFfmpeg(0);
  }

  public void setTwoPass(boolean twoPass)
  {
    this.twoPass = twoPass;
  }

  protected void postProcess() throws IOException
  {

  }

  protected abstract void createStillImages() throws IOException;

  public abstract File getOutputFile();

  /**
   * Pattern "0" prints the counter as a bare integer with no grouping or decimals, e.g. 12 gives
   * "12", which matches ffmpeg's %d input pattern.
   */
  private static final DecimalFormat FORMAT = new DecimalFormat("0");

  protected void addImage(BufferedImage image) throws IOException
  {
    // For example, count 3 with the default format gives tempDir/3.png.
    File file = new File(tempDir + "/" + FORMAT.format(count) + "."
        + stillImageFormat);
    ImageIO.write(image, stillImageFormat, file);
    stillImageFiles.add(file);
  }

  public File getTempDir()
  {
    return tempDir;
  }

  private String stillImageFormat = "png";
  protected String motionPictureFormat = "mpg";

  public boolean transcodeVideoImageMagick()
  {
    try
    {
      fine("transcoding video using imagemagick");
      ArrayList<String> args = new ArrayList<String>();
      // Uses the configured convert binary if one is set, else relies on "convert" being on the
      // PATH.
      args.add(imageMagickConvert != null ? imageMagickConvert.getPath()
          : "convert");

      for (File f : stillImageFiles)
        args.add(f.getPath());

      File gifFile = new File(getOutputFile().getPath() + "."
          + motionPictureFormat);
      args.add("-delay");
      // ImageMagick reads -delay in hundredths of a second, so 100 divided by the frame rate gives
      // the per-frame delay, e.g. 4 at 25 fps.
      args.add(String.valueOf(MathUtils.div(100, frameRate)));
      args.add(gifFile.getPath());

      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      Process p = Runtime.getRuntime().exec(
          args.toArray(new String[args.size()]), null, tempDir);
      // Tool output is copied into the stream by helper threads. Awaiting the process and then
      // joining every thread makes the stream complete before it is checked or logged.
      Thread[] ts = Concurrents.echoStreams(p, stream);
      Concurrents.await(p);
      for (Thread t : ts)
        Concurrents.join(t);

      // Success is judged by a non-empty output file, not by the exit code; on failure the
      // captured tool output becomes the exception message.
      if (!gifFile.isFile() || (gifFile.length() == 0))
        throw new IOException("imagemagick failed:\r\n" + stream);

      if (!IOUtils.rename(gifFile, getOutputFile()))
        throw new IOException("failed to rename gif file");

      fine(stream.toString());

      // Set on success for GIF output as well as ffmpeg output.
      mpgOutput = true;
      return true;
    }
    catch (IOException e)
    {
      fine("transcoding video using imagemagick failed");
      e.printStackTrace();
      // Rethrown as an unchecked exception, since this method declares none.
      throw Exceptions.wrap(e);
    }
  }

  /**
   * A pass of 0 omits -pass; 1 and 2 are handed to ffmpeg's two-pass mode.
   */
  public boolean transcodeVideoFfmpeg(int pass)
  {
    try
    {
      fine("transcoding video using ffmpeg");
      ArrayList<String> args = new ArrayList<String>();
      args.add("ffmpeg");
      if (pass > 0)
      {
        args.add("-pass");
        args.add(String.valueOf(pass));
      }
      args.add("-i");
      // A relative pattern, resolved in tempDir, that matches the names addImage writes.
      args.add("%d." + stillImageFormat);
      args.add("-b");
      args.add(String.valueOf(bitRate));
      args.add("-r");
      args.add(String.valueOf(frameRate));
      args.add("-s");
      args.add(width + "x" + height);
      // ffmpeg picks its container from this extension before the file is renamed to the output
      // file.
      File mpegFile = new File(getOutputFile().getPath() + "."
          + motionPictureFormat);
      args.add(mpegFile.getPath());

      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      Process p = Runtime.getRuntime().exec(
          args.toArray(new String[args.size()]), null, tempDir);
      Thread[] ts = Concurrents.echoStreams(p, stream);
      Concurrents.await(p);
      for (Thread t : ts)
        Concurrents.join(t);

      if (!mpegFile.isFile() || (mpegFile.length() == 0))
        throw new IOException("ffmpeg failed:\r\n" + stream);

      if (!IOUtils.rename(mpegFile, getOutputFile()))
        throw new IOException("failed to rename .mpg file");

      fine(stream.toString());

      mpgOutput = true;
      return true;
    }
    catch (IOException e)
    {
      fine("transcoding video using ffmpeg failed");
      e.printStackTrace();
      throw Exceptions.wrap(e);
    }
  }

  public void addFiles(Collection<File> col)
  {
    // Appended files only affect convert, which reads this list; ffmpeg does not.
    stillImageFiles.addAll(col);
  }

  /**
   * Needs createTempDir to have run, because tempDir is dereferenced. Clears the list and deletes
   * every file in tempDir with the still-image extension.
   */
  public void resetFiles()
  {
    stillImageFiles.clear();
    File[] files = tempDir.listFiles(new FileFilter("*." + stillImageFormat));
    if (files != null)
      for (File f : files)
        f.delete();
  }

  protected void fine(String msg)
  {
    LoggerUtils.fine(getClass(), msg);
  }
}
