/*
 * Turns a drawing's animation into a movie file for HTML export: it renders still frames at the
 * given frame rate, passes them to the base exporter, then writes an image reference to the
 * result. Frames come from createStillImages; once the movie exists in the temp directory,
 * postProcess writes the markup at once and queues the file copy on the context's pending jobs.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;

public class DrawingAnimationExporter extends AnimationExporterBase
{
    private WriteHtmlContext context;
    private Animation animation;
    /**
     * Length of the animation in milliseconds, as converted by the caller.
     */
    private int duration;
    private int frameRate;
    private Drawing drawing;

    public DrawingAnimationExporter(WriteHtmlContext context, int duration, int frameRate, int bitRate, AnimationOutputFormat format, Drawing drawing) 
    {
        super(frameRate, bitRate);
        this.motionPictureFormat = format.toString();
        this.context = context;
        this.duration = duration;
        this.frameRate = frameRate;
        this.drawing = drawing;
        // The ImageMagick convert executable is taken from the context's user values and may be
        // absent.
        this.imageMagickConvert = (File) context.getUserValue("imageMagickConvert");
    }

    /**
     * The whole movie is loaded into memory now, because the pending job that writes it runs
     * later.
     */
    protected void postProcess() throws IOException
    {
        final String imageName = StringUtils.createUniqueToken() + "." + this.motionPictureFormat;
        final byte[] data = IOUtils.loadBinaryFile(tempDir + File.separator + "movie");
        writeHtml(imageName);
        context.getPendingJobs().add(new Runnable() { public void run()
        {
            try
            {
                OutputStream stream = context.getFactory().createFile(imageName);
                try { stream.write(data); }
                finally { context.getFactory().closeStream(stream); }
            }
            catch (IOException e) { throw new RuntimeException(e); }
        } });
    }

    /**
     * GIF output uses a standard src attribute. Other formats use dynsrc with a loop count of
     * 1000.
     */
    protected void writeHtml(String imageName) throws IOException
    { context.getWriter().writeElement("img", new String[] { isGif ? "src" : "dynsrc", imageName, "loop", isGif ? null : "1000" }); }

    private void writeMarkupOld(String imageName)
    {
        context.getWriter().writeStartElement("object", new String[] { "classid", "clsid:6BF52A52-394A-11D3-B153-00C04F79FAA6", "height", String.valueOf(height), "width", String.valueOf(width) });
        context.getWriter().writeElement("param", new String[] { "name", "URL", "value", imageName });
        context.getWriter().writeElement("param", new String[] { "name", "playCount", "value", "1000" });
        context.getWriter().writeElement("param", new String[] { "name", "uiMode", "value", "none" });
        context.getWriter().writeEndElement("object");
    }

    /**
     * Steps time by the integer 1000 / frameRate ms, e.g. 25 fps gives 40 ms steps and 25 frames
     * (0 to 960) for a 1000 ms animation. Width and height keep the size of the last frame
     * rendered.
     */
    protected void createStillImages() throws IOException
    {
        animation = drawing.getAnimation();

        for (int time=0; time<duration; time += 1000 / frameRate)
        {
            animation.update(time);
            ContentElement.RenderImageContext rContext =
                new ContentElement.RenderImageContext(
                    context.getRichView(),
                    1,
                    drawing,
                    context.getRichView().getStyles(RichView.StyleCategory.HTML),
                    1,
                    context.getBackColor(),
                    false,
                    false
                )
                {
                    // Passes each rendered dimension through MathUtils.modCeil with 4 before the
                    // frame is drawn.
                    protected void fixDimension()
                    { dimension = new Dimension(MathUtils.modCeil(dimension.width, 4), MathUtils.modCeil(dimension.height, 4)); }
                };

            BufferedImage image = ContentElement.renderImage(rContext);
            width = image.getWidth();
            height = image.getHeight();

            addImage(image); ++count;
        }
    }

    /**
     * The same temp path postProcess reads the finished movie from.
     */
    public File getOutputFile() { return new File(tempDir + File.separator + "movie"); }
}
