package norvivo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Permanence manager: provides access to persistent 
 * configuration storage, and Html output file creation.
 */
public class PermanenceManager implements Language
{
  // Application standard extensions:

  /** Extension for Nursery Rhymes configuration files */
  private static final String FILE_EXT = ".nrm";

  /** Extension for pure Html output files */
  private static final String HTML_EXT = ".html";

  // Local working environment:

  /** Default library directory */
  private static final String LIBRARY = "./norvivo_library";

  /** Default hypertext directory */
  private static final String HTML_LIB = LIBRARY + "/..";

  // Application standard file types (filters):

  /** 
   * Configuration files filter.
   */
  private static final NorviVoFilter OPN_FILTER = new NorviVoFilter();

  /** Filter name string: basic default name */
  private static final String FILTER_KIND = "Nursery Rhymes";

  /** Output Html files filter. */
  private static final HtmlFilter HTML_FILTER = new HtmlFilter();

  /** HTML filter name string: basic default name */
  private static final String HTML_KIND = "HTML";

  // Permanent data:

  /** Reference to the application basic frame */
  private final JFrame frame;

  /** Reference to the Save-Restore configuration file chooser */
  private final JFileChooser fileChooser;

  /** Reference to the Save Html file chooser */
  private final JFileChooser htmlFileChooser;

  /** Default directory for local file storage */
  private final File libraryDir, htmlDir;

  // Configuration elements:

  /** Text section: nursery rhyme title */
  private JTextField title;
  
  /** 
   * Text section: prologue writing sheet: text carriers 
   */
  private WritingSheet prologue;

  /** 
   * Text section: main writing sheet: text carriers 
   */
  private WritingSheet play;

  /** 
   * Text section: epilogue writing sheet: text carriers 
   */
  private WritingSheet epilogue;

  /** Control panel used to communicate with the working panes */
  private ControlPanel controls;

  /** Reference to the reading sheet */
  private ReadingSheet reading;

  /** 
   * A "fragment" is a piece of text that can be seen either as a real
   * text portion of the compounded Nursery Rhymes repeated structure,
   * either as a "word game" variable reference.
   */
  public static class Fragment implements java.io.Serializable
  {
    /** Text string */
    public final String txt;

    /** In case of text that is a variable, refers to the corresponding key */
    public final WordManager.VariableKey key;

    /** In case of text that is a variable, stores the variable index */
    public final int idf;

    /**
     * Fragment builder.
     */
    public Fragment (String txt, WordManager.VariableKey key, int idf)
    {
      this.txt = txt;
      this.key = key;
      this.idf = idf;
    }

    /**
     * Fragment that is not a variable builder.
     */
    public Fragment (String txt)
    {
      this(txt, null, WritingSheet.VARS);
    }

    /**
     * Returns true if this structure is a variable.
     */
    public boolean varFragment ()
    {
      return key != null;
    }
  } // class Fragment

  /**
   * This structure carries all the configuration data.
   */
  public static class Configuration implements java.io.Serializable
  {
    /** Nursery rhymes title */
    public final String title;

    /** In case, prologue text section */
    public final String[] prologue;

    /** A nursery rhyme structure */
    public final Fragment[][] play;

    /** In case, epilogue text section */
    public final String[] epilogue;

    /** Word managers */
    public final WordManager[] words;

    /** Variables ownerships */
    public final int[] vars;

    /** 
     * Next free structure variable identifier.
     */
    public final int newVar;

    /** Constructor */
    public Configuration (String title,
			  String[] prologue,
			  Fragment[][] play,
			  String[] epilogue,
			  WordManager[] words,
			  int[] vars,
			  int newVar)
    {
      this.title = title;
      this.prologue = prologue;
      this.play = play;
      this.epilogue = epilogue;
      this.words = words;
      this.vars = vars;
      this.newVar = newVar;
    }
  } // class Configuration

  /** 
   * Filter: accepts only "norvivo" configuration files 
   * (files with the extension ".nrm").
   */
  public static class NorviVoFilter 
    extends javax.swing.filechooser.FileFilter 
    implements java.io.FileFilter
  {
    /** Accepts only ".nrm" files */
    public boolean accept (File file)
    {
      return file.getName().endsWith(FILE_EXT);
    }

    public String getDescription ()
    {
      return FILTER_KIND + " (" + FILE_EXT + ")";
    }
  } // class NorviVoFilter

  /** 
   * Accepts only ".html" files used to store the current output Html file
   */
  public static class HtmlFilter
    extends javax.swing.filechooser.FileFilter 
    implements java.io.FileFilter
  {
    /** Accepts only Html files */
    public boolean accept (File file)
    {
      return file.getName().endsWith(HTML_EXT);
    }

    public String getDescription ()
    {
      return HTML_KIND + " (" + HTML_EXT + ")";
    }
  } // class HtmlFilter

  /**
   * Constructor.
   */
  public PermanenceManager (JFrame frame)
  {
    this.frame = frame;

    // Configuration files filter:
    libraryDir = new File(LIBRARY);
    // new File never returns null, so the chooser is always created and the else branch never
    // runs; the same holds for htmlDir below.
    if (libraryDir != null)
    {
      fileChooser = new JFileChooser(libraryDir);
      fileChooser.addChoosableFileFilter(OPN_FILTER);
    }
    else
    {
      fileChooser = null;
    }

    // Html output files filter:
    htmlDir = new File(HTML_LIB);
    if (htmlDir != null)
    {
      htmlFileChooser = new JFileChooser(htmlDir);
      htmlFileChooser.addChoosableFileFilter(HTML_FILTER);
    }
    else
    {
      htmlFileChooser = null;
    }
  } // Constr

  /**
   * Configures the permanence manager with the working elements.
   */
  public void setConfiguration (JTextField title,
				WritingSheet prologue,
				WritingSheet play,
				WritingSheet epilogue,
				ControlPanel controls,
				ReadingSheet reading)
  {
    this.title = title;
    this.prologue = prologue;
    this.play = play;
    this.epilogue = epilogue;
    this.controls = controls;
    this.reading = reading;
  } // setConfiguration

  /**
   * Saves the current configuration to a ".nrm" file.
   */
  public void save ()
  {
    if (fileChooser != null)
    {
      // Choosing output file:
      // A cancelled dialog gives no file, whatever was selected before:
      File file = (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) ?
	fileChooser.getSelectedFile() : null;
      if (file != null)
      {
	// Forming a Configuration entity:
	Configuration conf = new Configuration(title.getText(),
					       prologue.getTextLines(),
					       play.getFragmentedLines(),
					       epilogue.getTextLines(),
					       controls.wordManagers(),
					       controls.varOccurrences(),
					       controls.newVarIdf());

	// Forming a valid file name:
	String filename = file.getPath();
	// Only the extension is checked, so "rhyme.NRM" gets a second suffix and becomes
	// "rhyme.NRM.nrm".
	if (!filename.endsWith(FILE_EXT))
	{
	  filename += FILE_EXT;
	}
	// Any failure while writing, including a non-serializable object inside a WordManager, only
	// shows the dialog and leaves a partial file behind.
	// Opening output stream and saving elements; the stream is closed even when writing fails:
	try (ObjectOutputStream out = new ObjectOutputStream(
	       new FileOutputStream(filename)))
	{
	  // The whole object graph is written, WordManager state and the VariableKey identities shared
	  // between Fragments and word maps included, so the keys keep matching each other after
	  // restore.
	  out.writeObject(conf);
	}
	catch (Exception e)
	{
	  WorkingPanes.messageDialog(
	    SAVE_WARNING,
	    IO_WARN_HEAD);
	}
      } // if file to be saved
    } // if file chooser
  } // save

  /**
   * Restores a configuration from a ".nrm" file
   */
  public Configuration restore ()
  {
    // Stays null if there are no ".nrm" files, if the dialog is cancelled, or if reading fails, so
    // callers must handle null.
    Configuration conf = null;

    // If some file is present in the default directory:
    if ((fileChooser != null) &&
	(libraryDir.listFiles(OPN_FILTER) != null) &&
	(libraryDir.listFiles(OPN_FILTER).length > 0))
    {
      // A cancelled dialog gives no file, whatever was selected before:
      File file = (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) ?
	fileChooser.getSelectedFile() : null;
      if (file != null)
      {
	// Open stream and reading a Configuration element; the stream is closed even when reading
	// fails:
	try (ObjectInputStream in = new ObjectInputStream(
	       new FileInputStream(file))
	  {
	    // Each class in the stream is checked by name before it is loaded, so a file can only
	    // instantiate the types a Configuration is built from.
	    protected Class resolveClass (ObjectStreamClass desc)
	      throws IOException, ClassNotFoundException
	    {
	      if (!restorableClass(desc.getName()))
	      {
		throw new InvalidClassException(desc.getName(),
		  "not part of a configuration");
	      }
	      return super.resolveClass(desc);
	    }

	    // Dynamic proxies are always refused, because they are never part of a configuration.
	    protected Class resolveProxyClass (String[] interfaces)
	      throws IOException, ClassNotFoundException
	    {
	      throw new InvalidClassException("proxy",
		"not part of a configuration");
	    }
	  })
	{
	  // The cast runs after the whole graph is read, so an allowed but different top-level type
	  // (for example a String) fails here with a ClassCastException.
	  conf = (Configuration) in.readObject();
	}
	catch (Exception e)
	{
	  System.out.println("exception: " + e);
	  WorkingPanes.messageDialog(
	    REST_WARNING,
	    IO_WARN_HEAD);
	}
      } // if file to be opened
    } // if file

    return conf;
  } // restore

  /**
   * Tells whether a class name read from a configuration file belongs
   * to the classes a Configuration is made of.
   */
  private static boolean restorableClass (String name)
  {
    // Counts the leading '[' of a JVM array name; "[[Lnorvivo.PermanenceManager$Fragment;" gives
    // dims 2 and base "Lnorvivo.PermanenceManager$Fragment;".
    int dims = 0;
    while ((dims < name.length()) && (name.charAt(dims) == '['))
    {
      dims++;
    }
    String base = name.substring(dims);
    if (dims > 0)
    {
      // A one-letter base after '[' is a primitive array such as "[I" for the int[] vars field, so
      // it is accepted with no further check.
      if (base.length() == 1)
      {
	return true;
      }
      if (!base.startsWith("L") || !base.endsWith(";"))
      {
	return false;
      }
      // Strips the "L" and ";" around an object array element type, so it is checked against the
      // same list as a plain class.
      base = base.substring(1, base.length() - 1);
    }
    // Any class in the norvivo package passes, plus the JDK containers WordManager keeps in its
    // fields; adding a new field type to any serialized class needs a matching entry here, or
    // restore will fail.
    return base.startsWith("norvivo.") ||
      base.equals("java.lang.String") ||
      base.equals("java.lang.Object") ||
      base.equals("java.util.HashMap") ||
      base.equals("java.util.HashSet") ||
      base.equals("java.util.Vector");
  } // restorableClass

  /**
   * Saves the current reading section into a pure
   * HTML readable file. 
   */
  public void saveHtml ()
  {
    if (htmlFileChooser != null)
    {
      // Choosing output file:
      // A cancelled dialog gives no file, whatever was selected before:
      File file = (htmlFileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) ?
	htmlFileChooser.getSelectedFile() : null;
      if (file != null)
      {
	// Forming a valid output file name:
	String filename = file.getPath();
	// As in save, the suffix test is case-sensitive.
	if (!filename.endsWith(HTML_EXT))
	{
	  filename += HTML_EXT;
	}
	// Output stream opening; the stream is closed even when writing fails:
	try (BufferedWriter out = new BufferedWriter(
	       new OutputStreamWriter(new FileOutputStream(filename))))
	{
	  // Writing the whole Nursery Rhyme:
	  out.write(reading.getHtml());
	  out.newLine();
	}
	catch (Exception e)
	{
	  WorkingPanes.messageDialog(
	    SAVE_WARNING,
	    IO_WARN_HEAD);
	}
      } // if file to be saved
    } // if html file chooser
  } // saveHtml
} // class PermanenceManager
