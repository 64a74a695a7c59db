/*
 * Command-line entry point that picks one conversion class from IO_CLASSES by its short class
 * name, builds a profile for it and runs it. run parses flags into the mode, help and interactive
 * fields and into a table of other name/value pairs. It then gets a Profile either from a dialog
 * or from a named or new profile filled with those pairs. If the profile's check passes, the
 * chosen class is built reflectively with the profile, locale and a ConsoleProfileLogger, its run
 * method is invoked, and the JVM exits. Help output lists the modes, or the fields of the chosen
 * mode, wrapped and indented.
 */
package org.jallerex.richDoc.io;

import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.richDoc.io.export.html.HtmlExporter;
import org.jallerex.richDoc.io.export.latex.LatexExporter;
import org.jallerex.richDoc.io.export.movie.MovieExporter;
import org.jallerex.richDoc.io.export.pdf.PdfExporter;
import org.jallerex.richDoc.io.export.richdoc.RichdocExporter;
import org.jallerex.richDoc.io.imPort.docbook.DocbookImporter;
import org.jallerex.richDoc.io.imPort.html.HtmlImporter;
import org.jallerex.richDoc.io.imPort.latex.LatexImporter;
import org.jallerex.richDoc.model.Page;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.i18n.XmlI18nMgr;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileDefaultValues;
import org.jallerex.utils.profile.ProfileField;
import org.jallerex.utils.profile.ProfilePanel;
import org.jallerex.utils.profile.ProfileTemplate;
import org.jallerex.utils.swing.MySwingUtils;

public class RichDocIoManager extends MyLocalizable
    {
    /**
     * Stays null until a -mode value matches an entry of IO_CLASSES; printHelp uses it to choose
     * between the basic and the per-mode help.
     */
    private Class<IPorter> mode;
    private boolean help;
    private boolean interactive;

    public RichDocIoManager()
        {
        super(Locale.getDefault());
        }

    /**
     * The array order is the order of the basic help listing. Each class needs a constructor
     * taking (Profile, Locale, IProfileLogger) and a public no-argument run, because run looks
     * both up by reflection.
     */
    public static final Class<IPorter>[] IO_CLASSES = new Class[]
        {
        LatexExporter.class,
        LatexImporter.class,
        HtmlExporter.class,
        HtmlImporter.class,
        PdfExporter.class,
	DocbookImporter.class,
	RichdocExporter.class,
	MovieExporter.class
        };

    public static void main(String[] args) throws IOException
        {
        new RichDocIoManager().run(args);
        }
    
    private void printHelp()
        {
        if (mode == null)
            printBasicHelp(); 
        else
            printModeHelp();
        }

    private void printModeHelp()
        {
        String modeString = ClassUtils.getShortClassName(mode);
        println(modeString);
        // The title text is localized under the key short class name + "-title", then wrapped and
        // indented.
        println(format(MyLocalizable.s(mode, getLocale(), modeString + "-title")));

        ProfileTemplate template = ProfileTemplate.getTemplate(mode);
        processGroup(template.getRootGroup(), template);

        }

    void println()
        {
        System.out.println();
        }
    void println(String text)
        {
        System.out.println(text);
        }

    /**
     * Walks the template recursively: each subgroup prints an upper-cased title and its own
     * contents before the fields of the current group, so nested fields appear ahead of the
     * parent's fields.
     */
    private void processGroup(ProfileTemplate.Group group, ProfileTemplate template)
        {
        for (ProfileTemplate.Group g : group.getSubGroups())
            {
            println();
            println(g.getTitle(getLocale(), template).toUpperCase());
            processGroup(g, template);
            }

        for (ProfileField f : group.getFields())
            {
            println();
            println("-" + f.getName() + " <" + b("value") + ">");
            // The field description is looked up by field name for the template's class, parsed as
            // page markup and reduced to plain text before indenting.
            String comment = XmlI18nMgr.s(f.getName(), template.getClazz(), getLocale());

            println(pad(Page.fromMarkup(comment).getAsText().trim()));
            }
        }

    private void printBasicHelp()
        {
        //Help text

        PrintStream w = System.out;

        w.println(s("usage"));
        w.println();
        w.println(s("availableModes"));
        w.println();

        for (Class c : IO_CLASSES)
            {
            w.println(ClassUtils.getShortClassName(c));
            String text = MyLocalizable.s(c, getLocale(), ClassUtils.getShortClassName(c) + "-title");
            w.println(format(text));
            w.println();
            }
        }

    private String format(String text)
        {
        // Wraps at 60 columns and then indents every resulting line.
        return pad(Paragraph.format(text, 60, "\n"));
        }

    private String pad(String text)
        {
        String pad = "  ";
        // Indents each line by two spaces, e.g. "a\nb" becomes "  a\n  b".
        return pad + text.replaceAll("\\n", "\n" + pad);
        }

    private void run(String[] args) throws IOException
        {
        final Hashtable<String, String> values = new Hashtable<String, String>();

        MySwingUtils.initLookAndFeel();
        new OptionsCache(".options.xml");

        //Process command line arguments
        new CmdLineProcessor(args)
            {
            @Override
            protected void processFlag()
                {
                // The -mode value is matched exactly against the short class names; the first
                // match sets mode and leaves processFlag.
                if (equals("-mode") || equals("-m"))
                    {
                    String modeString = next();
                    for (Class<IPorter> c : IO_CLASSES)
                        {
                        if (ClassUtils.getShortClassName(c).equals(modeString))
                            {
                            RichDocIoManager.this.mode = c;
                            return;
                            }
                        }
                    error(RichDocIoManager.this.s("invalidModeX"), new Object[]{modeString});
                    }
                else if (equals("-interactive") || equals("-i"))
                    {
                    RichDocIoManager.this.interactive = true;
                    }
                else if (equals("-help") || equals("-h"))
                    {
                    RichDocIoManager.this.help = true;
                    }
                else
                    {
                    // Any other flag stores a pair in values. Java evaluates arguments left to
                    // right, so the first next() gives the key, with its leading dash removed, and
                    // the second gives the value.
                    values.put(StringUtils.removeHead(next(), "-"), next());
                    }
                }

            protected void postCheck()
                {
                if (RichDocIoManager.this.help)
                    {
                    RichDocIoManager.this.printHelp();
                    interrupt();
                    }

                // Without a mode, the list of modes is printed before the error is raised.
                if (RichDocIoManager.this.mode == null)
                    {
                    RichDocIoManager.this.printBasicHelp();
                    error(s("noModeSpecified"));
                    }
                }
            };

        String profileName = values.get("profile");
        // "profile" names which stored profile to use; it is removed so it is not copied into the
        // profile as a field.
        values.remove("profile");

        ProfileTemplate template = ProfileTemplate.getTemplate(mode);
        Profile profile;
        if (interactive)
            {
            if (profileName != null)
                ProfilePanel.setLastProfileName(template, profileName); 

            // The remaining command-line pairs become default values in the profile dialog.
            profile = ProfilePanel.askForProfile(mode, new ProfileDefaultValues(template, values), getLocale());
            }
        else
            {
            if (profileName != null)
                {
		profile = template.getProfile(profileName);
                values.remove(profile);
                } else
                {
                profile = template.newProfile();
                }

            // Copies the command-line pairs into the profile, whether it is a stored or a fresh
            // one.
            profile.putAll(values);
            }

        // A null profile from the dialog ends run here, before System.exit is reached.
        if (profile == null)
            return;

        // A non-null result is reported by its name as a required field that was not given, and
        // nothing is run.
        if (profile.check() != null)
            System.err.println(MessageFormat.format(s("requiredFieldXNotSpecified"), profile.check().getName()));
        else
            {
            try
                {
                // The argument order must match the constructor signature looked up just before
                // it.
                IPorter instance = mode.getConstructor(Profile.class, 
					Locale.class, IProfileLogger.class).newInstance(profile, getLocale(), new ConsoleProfileLogger());
                mode.getMethod("run").invoke(instance);
                }
            catch (java.lang.Exception e)
                {
                // Reflection and job exceptions are passed through Exceptions.wrap and rethrown,
                // so System.exit is not reached on this path.
                throw Exceptions.wrap(e);
                }
            }

        // Exit status is 0 both after the check message and after a finished job.
        System.exit(0);
        }

    private String b(String key)
        {
        // Localizes a key through I18nBundle; it is used for the "<value>" placeholder in the
        // field help.
        return I18nBundle.localize(key, getLocale());
        }
    }
