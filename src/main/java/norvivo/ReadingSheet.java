package norvivo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JTextField;

/**
 * The reading section: it shows the current Nursery Rhyme in 
 * its reading form, composed of the title and the
 * prologue, play and epilogue sections.
 */
public class ReadingSheet extends JEditorPane implements Language
{
  /** The basic text type for this section */
  private static final String TYPE = "text/html";

  /** Empty Html page: */
  private static final String EMPTY_SHEET = "<html>" +
					    " <head></head>" +
					    " <body></body>" +
					    " </html>\n";

  /** Number of sections of the template file */
  private static final int HTML_SECTIONS = 3;

  // Local basic elements:

  /** Writing section being read: prologue */
  private final WritingSheet prologue;

  /** Writing section being read: text flow */
  private final WritingSheet play;

  /** Writing section being read: epilogue */
  private final WritingSheet epilogue;

  /** Title of the nursery rhyme being written */
  private final JTextField title;

  /** 
   * Template currently used to print the Html file:
   * - its internal structure is split in sections.
   */
  private final String[] template;

  /**
   * Constructor.
   * 
   * @param templateUrl
   *          Refers to the Html template file used to set the reading section
   *          format.
   * @param imageUrl
   *          Inserted into the template where the "@0" mark appears.
   */
  public ReadingSheet (JTextField title,
		       WritingSheet prologue,
		       WritingSheet play,
		       WritingSheet epilogue,
		       URL templateUrl,
		       URL imageUrl)
  {
    // Basic setup:
    super(TYPE, EMPTY_SHEET);

    this.title = title;
    this.prologue = prologue;
    this.play = play;
    this.epilogue = epilogue;
    this.template = loadTemplate(templateUrl, imageUrl);
  } // Constr

  /**
   * Refreshes the shown content.
   */
  public void updateSheet ()
  {
    setText(getHtml());
  } // updateSheet

  /**
   * Converts the writing data into an Html readable form, 
   * basing on the current template. 
   */
  public String getHtml ()
  {
    // Uses template[0..2] directly, so this fails if loadTemplate returned null or the template
    // has no "@1"/"@2" marks, which leaves some sections null or printed as "null".
    return template[0] + "  " + getTitle() + template[1] +
      prologue.htmlFormat(0) + iteration(play) + epilogue.htmlFormat(0) +
      template[2];

  } // getHtml

  /**
   * Compones a string containing a play Html formatted content.
   * 
   * @param sheet
   *          Reference to the play writing sheet.
   */
  private static String iteration (WritingSheet sheet)
  {
    String html = sheet.htmlFormat(0);
    // Starts at 1 because item 0 is formatted before the loop; htmlFormat(0) runs even when
    // varItems() is 0.
    for (int i = 1; i < sheet.varItems(); i++)
    {
      html += sheet.htmlFormat(i);
    }
    return html;
  } // iteration

  /**
   * Loads the Html template and splits it into its sections;
   * returns null if the template cannot be read.
   * 
   * @param templateUrl
   *          Refers to the Html template to be used to print the text.
   */
  private static String[] loadTemplate (URL templateUrl, 
				   URL imageUrl)
  {
    try
    {
      String line;
      BufferedReader in = new BufferedReader(
	new InputStreamReader(templateUrl.openStream()));
      String[] section = new String[HTML_SECTIONS];
      int i = 0;
      // The first template line is read outside the loop into section 0 and is never checked for a
      // mark, so a marker on line 1 comes out as plain text.
      for (section[0] = in.readLine(), line = in.readLine();
	   line != null ; 
	   line = in.readLine())
      {
        /*
	 * This is the rule to manage specially marked items:
	 *
	 * - a special mark is identified by a '@' character that is
	 *   the first character of the template line and that precedes
	 *   the corresponding identifier: '0', '1' or '2'.
	 *
	 * - '0' inserts the image url, '1' and '2' start the
	 *   corresponding section.
	 */
	if ((line.length() > 0) && (line.charAt(0) == '@'))
	{
	  // A line that is exactly "@" throws StringIndexOutOfBoundsException here; the catch turns it
	  // into a null template.
	  switch (line.charAt(1))
	  {
	    case '0':
	    {
	      // Adds the image reference without a newline, so the "@0" line continues the line before
	      // it, for example "background: " + "url('...')".
	      section[i] = section[i] + "url('" + imageUrl + "')";
	      break;
	    }
	    case '1':
	    {
	      // Each section except the last ends with a newline, and the next one starts empty, so
	      // its first line comes out with a leading "\n".
	      section[i] += "\n";
	      i = 1;
	      section[i] = "";
	      break;
	    }
	    case '2':
	    {
	      section[i] += "\n";
	      i = 2;
	      section[i] = "";
	      break;
	    }
	    default:
	    {
	      // An unknown mark leaves a " ? " in the output where it was found.
	      section[i] += " ? ";
	    }
	  }
	}
	else
	{
	  section[i] = section[i] + "\n" + line;
	}
      } // for lines
      
      in.close();
      return section;
    }
    catch (Exception e)
    {
      // Any I/O or format error gives null, and getHtml then throws on the first access.
      return null;
    }
  } // loadTemplate

  /**
   * Returns the Nursery Rhyme title: inserted into the HTML 
   * reading section template.
   */
  private String getTitle ()
  {
    String title = this.title.getText().trim();
    
    if (title.length() > 0)
    {
      return title;
    }
    else
    {
      // Fallback title used when the field is blank or only whitespace.
      return DEFAULT_TITLE;
    }
  } // getTitle
} // class ReadingSheet
