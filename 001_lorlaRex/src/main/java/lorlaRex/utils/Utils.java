package lorlaRex.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import lorlaRex.LorlaRex;
import lorlaRex.MessagePanel;

import spreadsheets.CellStyles;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class Utils 
{
	static public boolean debug                       = false;  // Set to true to turn on debug borders
	/**
	 * Stays 0 until loadProperties runs. The inset helpers read it at call time.
	 */
	static private int INSETSIZE;
	/**
	 * Resource names always use '/', whatever the platform's file separator.
	 */
	public static char separatorChar                  = '/';
	public static BigDecimal MAXPERCENTAGEVALUE       = new BigDecimal("100");
	public static String propertiesFilename           = "MFAProperties.txt";
	private static final String LEGACY_PROPERTIES_FILENAME = "MSGProperties.txt";
	/**
	 * This initializer reads propertiesFilename, so it must stay below that field. Static fields
	 * are initialized in text order, and a null file name would make the lookup throw and drop to
	 * the "." fallback.
	 */
	public static String WorkingDir                   = resolveWorkingDir();

	/**
	 * Resolve the directory used for reading/writing the MFAProperties.txt file.
	 *
	 * Resolution order:
	 *   1. JVM system property {@code mfa.home} (set via {@code -Dmfa.home=/path}).
	 *   2. The current working directory if it already contains MFAProperties.txt.
	 *   3. The current working directory if it is writable and not the root directory.
	 *   4. An OS-appropriate user config directory under the user's home:
	 *        - macOS:   ~/Library/Application Support/MFA
	 *        - other:   ~/.mfa
	 *
	 * @return absolute path of the directory to use as the application's working directory
	 */
	private static String resolveWorkingDir()
	{
		// Any failure below yields ".", a relative path that later resolves against the current
		// directory.
		try
		{
			String override = System.getProperty("mfa.home");
			if (override != null && !override.trim().isEmpty())
				return ensureDir(new File(override.trim()));

			// An empty relative path resolves against the JVM's current directory.
			File cwd = new File("").getAbsoluteFile();

			// Properties file already present in the working directory
			if (new File(cwd, propertiesFilename).isFile())
				return canon(cwd);

			// cwd is the root or read-only: fall back to a user-writable per-OS directory.
			if (cwd.getPath().equals("/") || !cwd.canWrite())
			{
				String userHome = System.getProperty("user.home", ".");
				String os       = System.getProperty("os.name", "").toLowerCase();
				File userDir    = os.contains("mac")
						? new File(userHome, "Library/Application Support/MFA")
						: new File(userHome, ".mfa");
				return ensureDir(userDir);
			}

			return canon(cwd);
		}
		catch (Exception e)
		{
			return ".";
		}
	}

	/**
	 * Ensure that a directory exists by creating it (and any parents) if necessary,
	 * and return its canonical path.
	 * 
	 * @param dir the directory to ensure exists
	 * @return the canonical path of the directory
	 */
	private static String ensureDir(File dir)
	{
		// The path is returned even when mkdirs fails, so callers only learn of a missing
		// directory when they read or write in it.
		if (!dir.isDirectory())
			dir.mkdirs();
		return canon(dir);
	}

	/**
	 * Get the canonical path of a file.
	 * 
	 * @param f the file whose canonical path is required
	 * @return the canonical path of the given file
	 */
	private static String canon(File f)
	{
		try
		{
			return f.getCanonicalPath();
		}
		catch (IOException e)
		{
			// If canonicalization fails on I/O, the absolute path is used instead; it may still
			// hold "." or ".." segments and symlinks.
			return f.getAbsolutePath();
		}
	}
	public static String redstart                     = "_[RED]_";
	public static String redend                       = "_[ENDRED]_";
	/**
	 * The same markers escaped for use as regex patterns, since an unescaped "[" and "]" would
	 * form a character class. The plain forms above are for inserting into text.
	 */
	public static String redstart1                    = "_\\[RED\\]_"; //String encoding for this is different when used as regex pattern
	public static String redend1                      = "_\\[ENDRED\\]_";
	/**
	 * Report text for one merge run. Each mergeSchemes call creates its own Utils, so runs never
	 * share it.
	 */
	private StringBuffer mergeMessages               = new StringBuffer();
	/**
	 * Path prefix for report lines, such as "Assignment:'A' Task:'T' ". Each level appends to it
	 * and restores the saved copy on the way out.
	 */
	private StringBuffer mergeLevel                  = new StringBuffer();
	//Constants
    public static String ASSIGNMENT_OPTION = "ASSIGNMENT OPTION - YOU SELECTED NOT TO DO THIS ELEMENT SO DO NOT WORRY";
	// standard array of properties, also used for saving and loading from file
	public static Properties ApplicationProperties =  new Properties() {

		@Override
		public Set<Object> keySet() {
			return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
		}

		@Override
		public synchronized Enumeration<Object> keys() {
			return Collections.enumeration(new TreeSet<Object>(super.keySet()));
		}
	};     
	// common path values for resources
	static public String wysiwygIconDir48             = "Resources"+separatorChar+"wysiwyg-classic"+separatorChar+"48x48"+separatorChar;  
	static public String wysiwygIconDir16             = "Resources"+separatorChar+"wysiwyg-classic"+separatorChar+"16x16"+separatorChar;
	static public String simplisticaIconDir16         = "Resources"+separatorChar+"simplistica"+separatorChar+"16x16"+separatorChar;
	static public String simplisticaIconDir48         = "Resources"+separatorChar+"simplistica"+separatorChar+"48x48"+separatorChar;
	/**
	 * There is no leading separator, so getResource on LorlaRex resolves these paths relative to
	 * that class's package.
	 */
	static public String resources                    = "Resources"+separatorChar;

	//system wide common resources
	public static MessagePanel MessagePanel;

	public Utils()
	{
		
	}

	public static Border myBorder()
	{
		return  BorderFactory.createRaisedBevelBorder();
	}
	public static CompoundBorder debugBorder()
	{
		return BorderFactory.createCompoundBorder(
				BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createLoweredBevelBorder());
	}

	/**
	 * Sets the debug compound border and background if debug is on and bg isnt null.
	 * @param comp The component to set
	 * @param bg the background colour, if debug is on
	 */
	public static void debug(JComponent comp,Color bg)
	{
		if (debug)
		{
			comp.setBorder(debugBorder());
			if (bg != null)
				comp.setBackground(bg);
		}
	}

	public static Insets getInsets()
	{
		// if debugging change insets to zero
		if (debug)  return new Insets(0,0,0,0);
		else        return new Insets(INSETSIZE, INSETSIZE, INSETSIZE, INSETSIZE);
	}
	/**
	 * return a zero insets for 0,0,0,0
	 * @return the insets
	 */
	public static Insets zeroInsets() 
	{
		return new Insets(0,0,0,0);
	}    
	/**
	 * create horizontal insets for 0,INSETSIZE,0,INSETSIZE
	 * @return the insets
	 */
	public static Insets hInsets()
	{
		return new Insets(0,INSETSIZE,0,INSETSIZE);
	}
	/**
	 * create vertical insets for INSETSIZE,0,INSETSIZE,0
	 * @return the insets
	 */
	public static Insets vInsets()
	{
		return new Insets(INSETSIZE,0,INSETSIZE,0);
	}

	/**
	 * Return an insets to just put a space on the right - used for grid layouts in panels
	 * @return  an insets of (top, left, bottom, right) = (0,0,0,INSETSIZE)   
	 */
	public static Insets rInset()
	{
		return new Insets(0,0,0,INSETSIZE);
	}
	/**
	 * Return an insets to just put a space on the left - used for grid layouts in panels
	 * @return  an insets of (top, left, bottom, right) = (0,INSETSIZE,0,0)
	 */
	public static Insets lInset()
	{
		return new Insets(0,INSETSIZE,0,0);
	}
	/**
	 * Confirm only dialog - intended for returning boolean
	 * @param string title - The title of the box e.g. Wait
	 * @param string message - the message - will be automatically wrapped if needed
	 * @param Component parent - the parent of the dialog
	 * @return boolean True if "Yes" pressed
	 */
	public static boolean confirmDialog(String title,String message, Component parent)
	{
		Object[] options                         = {"Yes", "Cancel"};
		// The message must not be null. It is wrapped at 80 characters, breaking on spaces and
		// keeping existing newlines.
		String wrappedMessage                    = splitIntoLine(message,80);
		URL url                                  = LorlaRex.class.getResource(resources+"MFicon2.png");

		ImageIcon icon                           = null;
		// A missing icon resource leaves icon null, and JOptionPane then shows its standard icon
		// for the message type.
		if (url != null)  icon         = new ImageIcon(url);

		int n = JOptionPane.showOptionDialog(parent,
				wrappedMessage,
				title,
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				icon,
				options,
				options[1]);
		// Only "Yes" (index 0) returns true. Cancel and closing the window (which returns -1) both
		// give false. Cancel is the initial default button.
		return (n ==0);
	}
	/**
	 * information dialog - just one button to clear
	 * @param string message - the message - will be automatically wrapped if needed
	 * @param Component parent - the parent of the dialog
	 */
	public static void messageDialog(String message, Component parent)
	{
		Object[] options                            = {"OK"};
		String wrappedMessage               = splitIntoLine(message,80);

		URL url                             = LorlaRex.class.getResource(resources+"MFiconTick.png");


		ImageIcon icon                      = null;
		if (url != null)   icon         = new ImageIcon(url);

		JOptionPane.showOptionDialog(parent,
				wrappedMessage,
				"Information",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				icon,
				options,
				options[0]);
	}   
	/**
	 * Split a long bit of text into several lines
	 * @param string the input string
	 * @param int maxwidth - the max number of chars to be on a line before a "\n" inserted
	 * @return newly split string
	 */
	private static String splitIntoLine(String input, int maxWidth)
	{
		// Delimiters are returned as tokens, so each space and newline arrives on its own and
		// existing line breaks are kept.
		StringTokenizer tok = new StringTokenizer(input, " \n", true);
		StringBuilder output = new StringBuilder(input.length());
		int lineLen = 0;
		while (tok.hasMoreTokens()) 
		{
			String word = tok.nextToken();
			// A word longer than the limit fills the rest of the current line, then continues in
			// full-width chunks. With maxWidth 80, lineLen 10 and a 100-character word: 70
			// characters, a newline, then the last 30 start the next line.
			while (word.length() > maxWidth) 
			{
				output.append(word.substring(0, maxWidth-lineLen) + "\n");
				word = word.substring(maxWidth-lineLen);
				lineLen = 0;
			}
			if (word.equals("\n")) 
			{
				output.append("\n");
				lineLen = 0;
				continue;
			}
			if (lineLen + word.length() > maxWidth) 
			{
				output.append("\n");
				lineLen = 0;
			}
			// A space that would begin a line is dropped, so wrapped lines do not start with a
			// blank.
			if (word.equals(" ") && (lineLen == 0)) 
			{
				continue;
			}
			output.append(word);
			lineLen += word.length();
		}
		return output.toString();
	}   
	/**
	 * Add some horizontal padding at current position in layout
	 * @param Container container - the parent
	 * @param GridBagConstraints constraints - the layout grid bag constraints
	 */
	static public void addHorizontalPadding(Container container,GridBagConstraints constraints)
	{
		// Zero preferred and minimum size mean the panel takes only the leftover space given by
		// its weight. The caller's constraints keep the changed fill and weightx, so reset them
		// before adding the next component.
		JPanel padding = new JPanel();
		padding.setPreferredSize(new Dimension(0,0));
		padding.setMinimumSize(new Dimension(0,0));
		Utils.debug(padding, Color.YELLOW);
		constraints.fill    = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		container.add(padding,constraints);
	}
	/**
	 * Add some vertical padding at current position in layout
	 * @param Container container - the parent
	 * @param GridBagConstraints constraints - the layout grid bag constraints
	 */
	static public void addVerticalPadding(Container container,GridBagConstraints constraints)
	{
		// As with horizontal padding, but weighted vertically. fill and weighty stay set on the
		// caller's constraints.
		JPanel padding = new JPanel();
		padding.setPreferredSize(new Dimension(0,0));
		padding.setMinimumSize(new Dimension(0,0));
		Utils.debug(padding, Color.YELLOW);
		constraints.fill    = GridBagConstraints.BOTH;
		constraints.weighty = 1;
		container.add(padding,constraints);
	}

	
	/**
	 * Override default styles with any from the metadata file - ONLY INTEGERS and STRINGS CAN BE CHANGED - THIS IS NOT DOCUMENTED
	 * AND YOU SHOULD KNOW WHAT YOU ARE DOING BEFORE CHANGING ANYTHING
	 * @param CellStyles myStyle
	 *  
	 */
	static public void addStyleProperties(CellStyles myStyle)
	{
		// Each call uses the getProperty overload that matches the field's type. A missing key
		// gets the current field value stored as its default, so the next save lists every style
		// key.
		myStyle.absentText 						= Utils.getProperty("Spreadsheet.AbsentText",myStyle.absentText);
		myStyle.headerAssignment                = Utils.getProperty("Spreadsheet.HeaderAssignmentText",myStyle.headerAssignment);
		myStyle.gradeRegionLabelSuffix  		= Utils.getProperty("Spreadsheet.GradeRegionLabelSuffixText",myStyle.gradeRegionLabelSuffix);
		myStyle.labelMarksMatrix       			= Utils.getProperty("Spreadsheet.LabelMarksMatrixText",myStyle.labelMarksMatrix);
		myStyle.labelFeedbackMatrix    			= Utils.getProperty("Spreadsheet.LabelFeedbackMatrixText",myStyle.labelFeedbackMatrix);
		myStyle.labelResultsMatrix     			= Utils.getProperty("Spreadsheet.LabelResultsMatrixText",myStyle.labelResultsMatrix);
		myStyle.labelSummaryMatrix     			= Utils.getProperty("Spreadsheet.LabelSummaryMatrixText",myStyle.labelSummaryMatrix);
		myStyle.labelPickingForm       			= Utils.getProperty("Spreadsheet.LabelPickingFormText",myStyle.labelPickingForm);
		myStyle.labelPickingMatrix      		= Utils.getProperty("Spreadsheet.LabelPickingMatrixText",myStyle.labelPickingMatrix);        
		myStyle.labelPickingMatrixTasks 		= Utils.getProperty("Spreadsheet.LabelPickingMatrixTasksText",myStyle.labelPickingMatrixTasks);
		myStyle.labelPickingMatrixTaskPercent 	= Utils.getProperty("Spreadsheet.LabelPickingMatrixTaskPercentText",myStyle.labelPickingMatrixTaskPercent);
		myStyle.headerComments         		  	= Utils.getProperty("Spreadsheet.HeaderCommentsText",myStyle.headerComments);
		myStyle.headerModuleContribution     	= Utils.getProperty("Spreadsheet.HeaderModuleContributionText",myStyle.headerModuleContribution);
		myStyle.headerAssignmentContribution 	= Utils.getProperty("Spreadsheet.HeaderAssignmentContributionText",myStyle.headerAssignmentContribution);
		myStyle.headerChecksum         			= Utils.getProperty("Spreadsheet.HeaderChecksumText", myStyle.headerChecksum);
		myStyle.headerFailcode        			= Utils.getProperty("Spreadsheet.HeaderFailcodeText",myStyle.headerFailcode);
		myStyle.headerTotal            			= Utils.getProperty("Spreadsheet.HeaderTotalText",myStyle.headerTotal);
		myStyle.headerReturn           			= Utils.getProperty("Spreadsheet.HeaderReturnText",myStyle.headerReturn);
		myStyle.headerModuleCode       			= Utils.getProperty("Spreadsheet.HeaderModuleCodeText",myStyle.headerModuleCode);
		myStyle.headerModuleName      			= Utils.getProperty("Spreadsheet.HeaderModuleNameText",myStyle.headerModuleName);        
		myStyle.headerAvailableMark    			= Utils.getProperty("Spreadsheet.HeaderAvailableMarkText",myStyle.headerAvailableMark);
		myStyle.noSubmissionText       			= Utils.getProperty("Spreadsheet.NoSubmissionText",myStyle.noSubmissionText);
		myStyle.summarySheetQuestionMarks 		= Utils.getProperty("Spreadsheet.SummarySheetQuestionMarksOrPercent",myStyle.summarySheetQuestionMarks);

		//values for compacted input (STR00009) sheet
		myStyle.STR00009v1IDColumn              		= Utils.getProperty("Spreadsheet.Input.STR00009v1IDColumn",myStyle.STR00009v1IDColumn);
		myStyle.STR00009studentReferenceColumnHeading 	= Utils.getProperty("Spreadsheet.Input.STR00009studentReferenceColumnHeading",myStyle.STR00009studentReferenceColumnHeading);
		myStyle.STR00009v1firstOrderedStudentColumn 	= Utils.getProperty("Spreadsheet.Input.STR00009v1firstOrderedStudentColumn",myStyle.STR00009v1firstOrderedStudentColumn);
		myStyle.STR00009v1lastOrderedStudentColumn 		= Utils.getProperty("Spreadsheet.Input.STR00009v1lastOrderedStudentColumn",myStyle.STR00009v1lastOrderedStudentColumn);
		myStyle.STR00009PageColumn                      = Utils.getProperty("Spreadsheet.Input.STR00009PageColumn", myStyle.STR00009PageColumn);

	}

	/**
	 * Set button icon and remove selection border
	 * @param button button to set the icon on
	 * @param icon name of file containing icon, normally in Resources subdirectory
	 */
	public  void setButtonIcon(JButton button,String icon)
	{
		// Instance method, so it needs a Utils object. If the resource is missing, the button
		// keeps its text and styling.
		if (button == null)
		{
			System.out.println("Can't add icon to null button");
			return;
		}
		URL url                                  = LorlaRex.class.getResource(icon);
		if (url != null)
		{
			button.setIcon(new ImageIcon(url));
			button.setText(null);
			button.setOpaque(true);
			button.setContentAreaFilled(false);
			// replace removed button styling if _DRAW_FILLED_BUTTON is false
			if (!Utils.getProperty("_DRAW_FILLED_BUTTON", true))
			{
				button.setOpaque(true);
				button.setBorderPainted(false);
				button.setContentAreaFilled(false);
				button.setFocusPainted(false);
			}
		}
	}
	/**
	 * Set label icon 
	 * @param JLabel button to set the icon on
	 * @param icon name of file containing icon, normally in Resources subdirectory
	 */
	public  void setLabelIcon(JLabel label,String icon)
	{
		if (label == null)
		{
			System.out.println("Can't add icon to null label");
			return;
		}
		URL url                                  = LorlaRex.class.getResource(icon);
		// The label becomes opaque even when the icon resource is missing.
		label.setOpaque(true);
		if (url != null)
		{
			label.setIcon(new ImageIcon(url));
			label.setText(null);
		}
	}

	/**
	 * Set a contining coloured background on button icon if _DRAW_FILLED_BUTTON is false  
	 * @param button button to set the icon on
	 * @param icon name of file containing icon, normally in Resources subdirectory
	 */
	public  void addButtonIcon(JButton button,String icon)
	{
		if (button == null)
		{
			System.out.println("Can't add icon to null button");
			return;
		}
		URL url                                  = LorlaRex.class.getResource(icon);
		if (url != null)
		{
			button.setIcon(new ImageIcon(url));
			button.setFocusPainted(false);
			// replace removed button styling if _DRAW_FILLED_BUTTON is false
			if (!Utils.getProperty("_DRAW_FILLED_BUTTON", true))
			{
				button.setOpaque(true);
				button.setContentAreaFilled(false);
			}
		}
	}
	//-----------------HTML FORMATTING--------------------------

	/**
	 * create a coloured html string
	 * @param string colour - the text colour
	 * @param string text - the text to format
	 * @return the coloured text
	 */
	public static String html_colour(String colour, String text)
	{
		return "<FONT COLOR=\""+colour+"\">"+text+"</FONT>";
	}
	/**
	 * create a  string that is bold
	 * @param string text - the text to format
	 * @return the bold text
	 */
	static public String html_bold(String text)
	{
		return "<b>"+text+"</b>";
	}

	/**
	 * create a  string that is italic
	 * @param string text - the text to format
	 * @return the italic text
	 */
	static public String html_italic(String text)
	{
		return "<i>"+text+"</i>";
	}
	/**
	 * create a string for a line break
	 * @param string text - the text to have a new line after it
	 * @return the text and a new line after it
	 */
	static public String html_break(String text)
	{
		return "<br>"+text+"</br>";

	}
	static public String makeToolTip(String s)
	{
		// s must not be null. Newlines become <br> and the text is wrapped in <html>, which Swing
		// tooltips need to render markup. The text itself is not escaped.
		return htmlBody("", s.replaceAll("\n", "<br>"));

	}
	/**
	 * build the html string for a simple page.
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlBody(String body) {
		return htmlBody("", body);
	}    
	/**
	 * build the html string for a simple page.
	 * @param head the head section of the page
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlBody(String head, String body) {
		return new StringBuilder("<html>")
		.append(head)
		.append("<body>")
		.append(body)
		.append("</body></html>")
		.toString();
	}
	/**
	 * build the html string for a simple title.
	 * @param head the title text
	 * @return the html title
	 * 
	 */
	public static String htmlTitle(String head) 
	{
		return new StringBuilder("<title>")
		.append(head)
		.append("</title>")
		.toString();
	}
	/**
	 * build the html string for a div element.
	 * @param attr attributes to describe the div
	 * @param body the content of the div
	 * @return the html div
	 * 
	 */
	public static String htmlDiv(String attr, String body) 
	{
		return new StringBuilder("<div ")
		.append(attr)
		.append(">")
		.append(body)
		.append("</div>")
		.toString();
	}   
	/**
	 * build the html string for a paragraph element.
	 * @param attr attributes to describe the Paragraph
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlParagraph(String attr, String body) 
	{
		return new StringBuilder("<p ")
		.append(attr)
		.append(">")
		.append(body)
		.append("</p>")
		.toString();
	}   
	/**
	 * build the html string for a paragraph element.
	 * @param attr attributes to describe the Paragraph
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlParagraphBB(String attr, String body) 
	{
		return new StringBuilder("<p><span ")
		.append(attr)
		.append(">")
		.append(body)
		.append("</span></p>")
		.toString();
	}  

	/**
	 * build the html string for a paragraph element.
	 * @param attr attributes to describe the Paragraph
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlDivBB(String attr, String body) 
	{
		return new StringBuilder("<p><span ")
		.append(attr)
		.append(">")
		.append(body)
		.append("</span></p>")
		.toString();
	}
	/**
	 * create a  string that is bold
	 * @param string text - the text to format
	 * @return the bold text
	 */
	static public String html_boldBB(String text)
	{
		return "<strong>"+text+"</strong>";
	}  
	/**
	 * build the html string for a table element with a tbody.
	 * @param body the content of the table
	 * @return the html table
	 * 
	 */
	public static String htmlTableBB(String body) 
	{
		return new StringBuilder("<table><tbody>")
		.append(body)
		.append("</tbody></table>")
		.toString();
	}  
	/**
	 * create a string wrapped in a font element
	 * @param string fontname - the font face
	 * @param string fontsize - the font size
	 * @param string text - the text to format
	 * @return the formatted text
	 */
	static public String htmlFont(String fontname, String fontsize,String text)
	{
		return "<font face=\""+fontname+"\" size=\""+fontsize+"\">"+text+"</font>";
	}  
	/**
	 * build the html string for the table element
	 * @param attr attributes to describe the table
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlTable(String attr, String body) 
	{
		// An empty attr avoids a trailing space inside the tag. attr must not be null.
		if (attr.isEmpty()) return "<table>"+body+"</table>";
		return new StringBuilder("<table ")
		.append(attr)
		.append(">")
		.append(body)
		.append("</table>")
		.toString();
	}
	/**
	 * build the html string for the tr element
	 * @param attr attributes to describe the table
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlTableRow(String attr, String body) 
	{
		if (attr.isEmpty()) return "<tr>"+body+"</tr>";
		return new StringBuilder("<tr ")
		.append(attr)
		.append(">")
		.append(body)
		.append("</tr>")
		.toString();
	}  
	/**
	 * build the html string for the th element
	 * @param attr attributes to describe the table
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlTableHeading(String attr, String body) 
	{
		if (attr.isEmpty()) return "<th>"+body+"</th>";
		return new StringBuilder("<th ")
		.append(attr)
		.append(">")
		.append(body)
		.append("</th>")
		.toString();
	}  
	/**
	 * build the html string for the td element
	 * @param attr attributes to describe the table
	 * @param body the content of the page
	 * @return the html body
	 * 
	 */
	public static String htmlTableItem(String attr, String body) 
	{
		if (attr.isEmpty()) return "<td>"+body+"</td>";
		return new StringBuilder("<td ")
		.append(attr)
		.append(">")
		.append(body)
		.append("</td>")
		.toString();
	}  
	//-----------GRIDBAG RENDERERS-------------------------------
	/**
	 * reset components of gridbag constraints to defaults
	 * @param GridBagConstraints gbc - the constraints to reset.
	 * @param int row  - the row for positioning
	 * @param int column - the column for positioning
	 * @param int align - the alignment for positioning (usually {@link GridBagConstraints.EAST} etc.) 
	 */
	static public void resetConstraints(GridBagConstraints gbc,int row, int column, int align)
	{
		// Arguments are row then column, mapped to gridy then gridx. Insets come from getInsets,
		// so they are zero in debug mode.
		gbc.gridx      = column;
		gbc.gridy      = row;
		gbc.weightx    = 0;
		gbc.weighty    = 0;
		gbc.anchor     = align;
		gbc.fill       = GridBagConstraints.NONE;
		gbc.insets     = Utils.getInsets();
		gbc.gridwidth  = 1;
		gbc.gridheight = 1;
		gbc.ipadx      = 0;
		gbc.ipady      = 0;
	}  
	/**
	 * 
	 * @param a the string to be stripped of invalid XML characters
	 * @return stripped String a
	 */
	public static String stripInvalidXmlCharacters(String a)
	{
		// Each removed character is reported separately through the static MessagePanel, which
		// must be set before any invalid character is met.
		StringBuilder newString = new StringBuilder();
		for (int i = 0; i < a.length(); ++i)
		{
			char c = a.charAt(i);
			if ( ! isBadXMLChar(c)) 
				newString.append(c);
			else
				MessagePanel.displayError("Stripped bad XML character (character code: "+(int)c+") from input: ");
		}
		return newString.toString();
	}
	/**
	 * Diagnose if a character is allowed in an XML string
	 * @param c character to be checked
	 * @return true if character is a bad character, false if ok
	 */
	private static boolean isBadXMLChar(char c) 
	{
		// Keeps the characters XML 1.0 allows: tab, newline, carriage return, 0x20-0xD7FF and
		// 0xE000-0xFFFD. Surrogates are kept because pairs of them encode 0x10000-0x10FFFF. For
		// example 0x0, 0x1F and 0xFFFE are removed.
		return (c != 0x9 && c != 0xA && c != 0xD 
				&& !(c >= 0x20 && c <= 0xD7FF)
				&& !(c >= 0xE000 && c <= 0xFFFD)
				&& !Character.isSurrogate(c));	// halves of the pairs for 0x10000-0x10FFFF
	}
	//-----------SETTINGS-------------------------------
	//return the application Properties file for external access
	public static Properties getProperties()
	{
		return ApplicationProperties;
	}
	/**
	 * get a property from the global setting - if it is missing it is set to the default
	 * note these must be set with getProperty - they are saved in a properties file on close of application and reused
	 * @param String key - the key in the properties file e.g. _README
	 * @param boolean defaultvalue - the default value to use if not set in the file e.g. true
	 * @return the value for foolean property e.g. true  
	 */
	public static boolean getProperty(String key,boolean defaultvalue)
	{
		// Only "yes", in any case, reads as true. "true", "1" or any other text reads as false. A
		// missing key is written back as "yes" or "no", so the default is saved with the file.
		String value = ApplicationProperties.getProperty(key);
		if (value == null) 
		{
			String newvalue = (defaultvalue) ? "yes" : "no";
			ApplicationProperties.setProperty(key, newvalue);
			return defaultvalue;
		}
		else if (value.toLowerCase().equals("yes"))   return true;
		else     return false;
	}
	/**
	 * get a property from the global setting - if it is missing it is set to the default
	 * note these must be set with getProperty - they are saved in a properties file on close of application and reused
	 * @param String key - the key in the properties file e.g. name of property 
	 * @param String defaultvalue - the default value to use if not set in the file e.g. "hello" 
	 * @return the value for global property e.g. "foolstring"  
	 */
	public static String getProperty(String key, String defaultvalue)
	{
		// A missing key stores the default so it is written on the next save. The default must not
		// be null then, because Properties rejects null values.
		String value = ApplicationProperties.getProperty(key);
		if (value == null) 
		{
			ApplicationProperties.setProperty(key, defaultvalue);
			value= defaultvalue;
		}
		return value;
	}   
	/**
	 * get an integer property from the global setting - if it is missing it is set to the default
	 * if the stored value is not a valid integer the default is returned and a warning shown
	 * @param String key - the key in the properties file e.g. name of property 
	 * @param Integer defaultvalue - the default value to use if not set in the file e.g. 2 
	 * @return the value for global property e.g. 2  
	 */
	public static Integer getProperty(String key, Integer defaultvalue)
	{
		// A stored value that does not parse, including one with surrounding spaces, returns the
		// default. The bad value stays in the properties, so it is saved again and warned about on
		// every read. A missing key with a null default throws on toString.
		String value = ApplicationProperties.getProperty(key);
		Integer rc = defaultvalue;
		if (value == null) 
		{
			ApplicationProperties.setProperty(key, defaultvalue.toString());
			return rc;
		}
		else
			try
			{
				rc = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				String warning = "Value '"+value+"' for property '"+key+"' read from property file is not a valid integer. Default value '"+rc+"' used";
				if (Utils.MessagePanel != null)
					Utils.MessagePanel.displayWarning(warning);
				else
					System.out.println(warning);
			}
		return rc;
	}   
	/**
	 * save the properties file
	 * note these must be set 
	 */
	public static void saveProperties()
	{
		try
		{
			// Writes to WorkingDir, which may differ from the directory the program was started
			// in. Failures are only printed, and the in-memory properties are unchanged.
			File saveFile      = new File(WorkingDir, propertiesFilename);
			FileOutputStream o = new FileOutputStream(saveFile);
			ApplicationProperties.store(o,"---Properties file for the Marking Scheme Generator---");
			o.close();
			System.out.println("Properties saved in '"+saveFile+"'");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}        
	}
	/**
	 * Load the properties file on starting program
	 */
	public static void loadProperties()
	{
		try
		{
			System.out.println("Working Folder: "+WorkingDir);
			File propertiesFile = new File(WorkingDir, propertiesFilename);
			// The legacy file is read only when MFAProperties.txt is absent. saveProperties always
			// writes under the new name, so the first save moves settings to the new file and
			// leaves the legacy one untouched. If neither file exists, opening the stream throws
			// and the defaults are used.
			if (!propertiesFile.isFile())
			{
				File legacy = new File(WorkingDir, LEGACY_PROPERTIES_FILENAME);
				if (legacy.isFile())
				{
					propertiesFile = legacy;
					System.out.println("No '" + propertiesFilename + "' found - loading settings from legacy '" + LEGACY_PROPERTIES_FILENAME + "' instead");
				}
			}
			FileInputStream i  = new FileInputStream(propertiesFile);
			ApplicationProperties.load(i);
			i.close();
			System.out.println("Properties loaded from '"+propertiesFile+"'");
			
		}
		catch (Exception e)
		{
			System.out.println("Could not find properties file in "+WorkingDir+"... using defaults");					
		}
		// This runs after the load attempt whether or not it succeeded, so a stored _INSET_SIZE
		// takes effect and a missing one is recorded as 2. Until it runs INSETSIZE is 0 and every
		// inset helper returns zero padding.
		INSETSIZE = getProperty("_INSET_SIZE", 2);// Set up the insets size
	} 
	//----- STRING FORMATTING FOR EXPORT TO/FROM HTML COMPONENTS
	/**Formats a string for input to web page
	* Includes new line and multiple quote processing
	* Also deal with newline characters
    * @param text the string to be processed
    * 
    * @return the formatted text
    */   
	public static String TextToHtml(String s) 
	{
		if (s == null) return "";
			// Escaping runs before the space and newline replacement, otherwise the "&" of each
			// &nbsp; would be escaped to &amp;nbsp;. Each run of four spaces becomes four &nbsp;
			// and each "\n" becomes "<br>". Six spaces give four &nbsp; followed by two plain
			// spaces.
			return toHTML(s).replaceAll("    ", "&nbsp;&nbsp;&nbsp;&nbsp;").replaceAll("\n","<br>");  
	}
		/**Formats a string for input to web page
	* Escapes html special characters
    * @param text the string to be processed
    * 
    * @return the formatted text
    */     
    public static String toHTML(String s) 
    {
    	if (s == null) return "";
    	// The ampersand must be replaced first. Done later, it would turn the "&lt;" just produced
    	// into "&amp;lt;".
    	return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
    			.replaceAll(">", "&gt;").replaceAll("\"","&quot;").replaceAll("\'","&apos;"); 

    }
    /**Formats a string for output from web page
	* Also deal with newline characters
    * @param text the string to be processed
    * 
    * @return the formatted text
    */ 
	public static String removeHTMLchars(String a)
	{
		if (a == null) return "";
		// Turns newlines into <br> and decodes only &quot; and &apos;. &amp;, &lt; and &gt; stay
		// encoded.
		return a.replaceAll("\n","<br>").replaceAll("&quot;", "\"").replaceAll("&apos;", "\'");

	}
	//----------FORMATTING FOR OUTPUT WITH MULTIPLE LINES TO EDITOR
	/**Formats a string for input to editor in correct format
	* Includes new line, red text markers and quote processing
    * 
    * @param instruction - the html instruction e.g. p,div
    *@param optional instruction e.g. style="color:blue"
    * @param text the string to be processed
    * 
    * @return the formatted text
    */   
	static public String TextToHtml2(String instruction1, String instruction2,String r) 
	{
		if (r == null) return "";
		System.out.println("---TextToHtml2---");
		System.out.println("Input text:"+r);
		System.out.println("------------------");
		String strRed     = "<FONT COLOR=\"RED\">" ;	
		// Order matters here. Real ampersands, angle brackets and quotes are escaped first, then
		// spaces become &nbsp;, and only then are the _[_ and _]_ markers and the red markers
		// turned into tags. This keeps the new tags from being escaped again and stops the space
		// inside the FONT tag from becoming &nbsp;. "\n\n" must be replaced before "\n", or a
		// blank line would become two <br>. For example "a b\n\nc" becomes "a&nbsp;b<p>c".
		String output = r.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"","&quot;")
				.replaceAll("\'","&apos;")
				.replaceAll(" ", "&nbsp;")
				.replaceAll("_\\[_","<").replaceAll("_\\]_",">")
				.replaceAll(redstart1,strRed)
				.replaceAll(redend1, "</FONT>")
				.replaceAll("\n\n","\\<p\\>")
				.replaceAll("\n","<br>");
		
			String output1 = htmlBody(htmlTitle("html from plaintext"),htmlParagraph("",output));
			System.out.println("Formatted text for input to editor:"+output1);
			System.out.println("------------------");
			return output1;  
	}
//------------------SCHEME MANIPULATING ROUTINES------------------- 
	private void captureMergeConflict(String type, String m1,String m2)
	{
		m1 = Objects.toString(m1, "");
		m2 = Objects.toString(m2, "");
		// Null counts as empty and case is ignored, so values that differ only in case are not
		// reported. Nothing is changed here; the report only records that the scheme1 value is
		// kept.
		if (m1.compareToIgnoreCase(m2) != 0)
			mergeMessages.append(mergeLevel + " "+(type)+"\n      used: '"+m1+"'\n      ignored: '"+m2+"'\n");
	}
	
	private void captureMergeInfo(String type)
	{
		mergeMessages.append(mergeLevel + " "+(type)+"\n");
	}
	private void captureMergeConflict(String type, BigDecimal n1,BigDecimal n2)
	{
		// toString treats 50 and 50.0 as different, so callers compare with compareTo first and
		// only numeric differences reach here.
		captureMergeConflict(type,n1.toString(),n2.toString());
	}	
    /** merge scheme2 into scheme1 - Note scheme1 is updated check for differences and present an alert
    *
    * @param scheme1 the target scheme to be updated. This is most likely the local file
    * @param scheme2 the source scheme to be merged.
    * @param fileName the name of the merged file, used in the report
    * @return a string listing the conflicts
    */ 
	public static String mergeSchemes(Markingscheme scheme1,Markingscheme scheme2, String fileName)
	{
		// Assignments, tasks, grades, feedback and students are matched by name or id ignoring
		// case. Items found only in scheme2 are added to scheme1 as the same objects.
		Utils instance = new Utils();
		ArrayList<String> processedAssignments = new ArrayList<String>();    
		instance.mergeMessages.append("\nMerge file: "+fileName+"\n");
		//merge all assignments from scheme2 into scheme1 if not already present
		for (AssignmentType assignment2: scheme2.getAssessment())
		{
			AssignmentType assignment1 = findAssignment(assignment2.getName(),scheme1);
			if (assignment1 != null)
			{
				processedAssignments.add(assignment1.getName());
				String oldLevel          = instance.mergeLevel.toString();
				instance.mergeLevel.append("Assignment:'"+assignment2.getName()+"' ");
				//assignment matches so linked objects by fine...
				//just check attribute differences
				instance.captureMergeConflict("Description ",assignment1.getDescription(),assignment2.getDescription());
				// compareTo ignores scale, so 50 and 50.00 are equal.
				if (assignment1.getPercentage().compareTo(assignment2.getPercentage()) != 0)
				{
					instance.captureMergeConflict("Percentage ",assignment1.getPercentage(),assignment2.getPercentage());
				}
				instance.captureMergeConflict("Default Feedback ",assignment1.getDefaultIndividualFeedback(),assignment2.getDefaultIndividualFeedback());
				instance.captureMergeConflict("Assignment Default Feedback ",assignment1.getCoveringNote(),assignment2.getCoveringNote());
				//merge the linked tasks 
				mergeTasks(assignment1, assignment2,instance);
				instance.mergeLevel = new StringBuffer(oldLevel);
			}
			else //just add this assignment to the local scheme1  
			{
				instance.captureMergeInfo(assignment2.getName());
				scheme1.getAssessment().add(assignment2);
			}
		}
		//now merge any added Students (none when scheme2 has no cohort, e.g. a template)
		if (scheme2.getCohort() != null)
		for (StudentType student2 : scheme2.getCohort().getStudents())
		{
			//if no students just use students from scheme 2 
			if (scheme1.getCohort() == null)
				scheme1.setCohort(scheme2.getCohort());
			else
			{
				// Reached only when scheme1 already has a cohort. If it had none, it takes
				// scheme2's cohort object on the first student. Every later student is then found
				// here and skipped, so nothing is added to the list being iterated.
				StudentType student1 = findStudent(student2.getId(),scheme1);
				if (student1 != null) continue; //Student exists so dont add  
				else
				{
					instance.captureMergeInfo("Merged additional Student "+student2.getName()+"("+student2.getId()+")");
					scheme1.getCohort().getStudents().add(student2);
				}
			}
		}

		//all assignments and tasks merged.
		//now need to clean up results and score lists to account for students not doing assignments
		//for assignments not present in scheme2, students without a grade or mark get
		//the assignment option text in their feedback and are flagged as non submission.
		ObjectFactory factory = new ObjectFactory();
		// This pass covers every assignment in scheme1, including ones just added from scheme2.
		// Only assignments present in both schemes count as merged. In all the others, a student
		// with no grade or mark in any task gets the assignment option text and the non-submission
		// flag.
		for (AssignmentType assignment1 : scheme1.getAssessment())
		{
			//check has been processed before
			boolean wasMerged = false;
			// Plain equals is enough because the list holds scheme1's own names.
			for (String processedAssignment: processedAssignments)
				if (assignment1.getName().equals(processedAssignment)) wasMerged = true;
			//now add nosubmission to all students in this assignment
			instance.captureMergeInfo("Entering non submission flags for: "+assignment1.getName());
			if (scheme1.getCohort() != null)
			for (StudentType student: scheme1.getCohort().getStudents())
			{
				//make sure this student has not entered a grade or mark
				boolean foundGrade = false;
				// Logged once for each task with a grade or mark. Null tasks are skipped.
				for (TaskType task: assignment1.getTasks().getTaskItem())
					if ((task != null) && (hasGradeOrMark(task,student)))
					{
						//has a valid grade so do not make nosubmission then
						foundGrade = true;
						instance.captureMergeInfo(student.getName()+" already has grade/mark for task "+task.getName()+"(mark ignored)");
					}
				// The block below is only a scope and runs when no grade or mark was found.
				if (foundGrade) continue; //if a grade or mark exists then jump
				{
					IndividualFeedbackType feedback = null;
					//look for single feedback - (no comment) - if not there Create a blank message
					for (IndividualFeedbackType f : assignment1.getResults())
					{
						// Ids are compared case-sensitively here, and the last matching entry
						// wins.
						if (student.getId().equals(f.getStudentId()))
						{
							//this is a general feedback message.
							//set it as current label for the old feedback message
							feedback= f;
						}
					}
					// A blank entry is created even for merged assignments, where the flag below
					// is not set.
					if (feedback == null)
					{
						//no individual feedback for student so create a new  one
						feedback = factory.createIndividualFeedbackType();
						assignment1.getResults().add(feedback);
						feedback.setStudentId(student.getId());
						feedback.setIndividualFeedback("");                        
					}
					//now add non submission option
					if ((!feedback.isNonSubmission()) && (!wasMerged))
					{    
						//only add an option for students that have no submission
						feedback.setIndividualFeedback(ASSIGNMENT_OPTION);
						feedback.setNonSubmission(true);
						instance.captureMergeInfo("Added non submitted option for "+student.getName()+" "+assignment1.getName());
					}
				}              
			}
		}
		return instance.mergeMessages.toString();
	}
	/**
	 * Adds tasks missing from assignment1, merges matching ones, then merges assignment-level
	 * feedback. Report lines go to instance.
	 */
	public static void mergeTasks(AssignmentType assignment1,AssignmentType assignment2, Utils instance)
	{
		for (TaskType task2: assignment2.getTasks().getTaskItem())
		{
			TaskType task1 = findTask(task2.getName(),assignment1);
			if (task1 != null)
			{
				String oldLevel          = instance.mergeLevel.toString();
				instance.mergeLevel.append("Task:'"+task2.getName()+"' ");
				//check task attributes are the same and merge next level items
				if (!task1.getDescription().equalsIgnoreCase(task2.getDescription()))
				{
					instance.captureMergeConflict("Description ",task1.getDescription(),task2.getDescription());               
				}   
				if (task1.getPercentage().compareTo(task2.getPercentage()) != 0)
				{
					instance.captureMergeConflict("Percentage ",task1.getPercentage(),task2.getPercentage());
				}
				// For each matching task, marks, results and task feedback are merged in this
				// order.
				mergeMarks(task1.getMarks(),task2.getMarks(),instance);
				mergeTaskResults(task1,task2,instance);
				//task feedback will also want a reusables
				mergeTaskFeedback(task1,task2,instance);
				instance.mergeLevel = new StringBuffer(oldLevel);                
			}
			else //just add this task
			{
				instance.captureMergeInfo("Merged additional Task "+task2.getName());
				assignment1.getTasks().getTaskItem().add(task2);   
			}
		}
		//need to catch individual feedback that is at assignement level
		//do this by looping round feedbacks in assignment 2
		for (IndividualFeedbackType f2 : assignment2.getResults())
		{
			IndividualFeedbackType f1 = findIndividualFeedback(f2.getStudentId(),assignment1);
			if (f1 != null)
			{
				//nosubmission complicates things as if one exists and the other does not then we use the one that does
				String answer = f1.getIndividualFeedback();
				String f2String = f2.getIndividualFeedback();
				boolean newNonSubmission = false;
				//set answer if its not nosubmission
				if (answer.equalsIgnoreCase(Utils.ASSIGNMENT_OPTION))
				{
					answer = "";                
				}
				else
				{
					newNonSubmission = false||f1.isNonSubmission();
				}    
				if (f2String.equalsIgnoreCase(Utils.ASSIGNMENT_OPTION))
				{

					f2String = ""; 

				}
				else
					newNonSubmission = newNonSubmission||f2.isNonSubmission();
				f1.setNonSubmission(newNonSubmission);
				if (!f1.getIndividualFeedback().equalsIgnoreCase(f2.getIndividualFeedback()))
				{
					f1.setIndividualFeedback(answer+f2String);
				}
			}
			else if (!f2.getIndividualFeedback().equalsIgnoreCase(Utils.ASSIGNMENT_OPTION) )
			{
				// Reached only when the scheme2 text is not the option placeholder, so
				// placeholder-only entries are not copied.
				instance.captureMergeInfo("Added task feedback for student: "+f2.getStudentId());
				assignment1.getResults().add(f2);
			}         
		}  
	}

	public static void mergeTaskResults(TaskType task1, TaskType task2, Utils instance)
	{
		for (ResultType result2: task2.getResults())
		{
			ResultType result1 = findStudent(result2.getStudentId(),task1);
			// A scheme1 result whose flag is "true", in any case, is replaced by the scheme2
			// result, which moves it to the end of the list. Any other match is kept and only the
			// difference is reported.
			if (result1 != null )
			{
				//result found so see if we have a unmarked techfeedback label -
				if ((result1.getFlag()!= null) && (result1.getFlag().equalsIgnoreCase("true")))
				{
					//result is a dummy marked as a comment so replace it with the imported one
					task1.getResults().remove(result1);
					task1.getResults().add(result2);
				}
				else
				{
					String oldLevel          = instance.mergeLevel.toString();
					instance.mergeLevel.append("Result for student:"+result2.getStudentId());
					// Grade and mark are compared as one "grade mark" string.
					instance.captureMergeConflict("Grade/Marks: ", result1.getMarks().getGrade()+" "+String.valueOf(result1.getMarks().getMark()),result2.getMarks().getGrade()+" "+String.valueOf(result2.getMarks().getMark()) );
					instance.mergeLevel = new StringBuffer(oldLevel);
				}
			}
			else //just add this result
			{
				instance.captureMergeInfo("Added result for student: "+result2.getStudentId());
				task1.getResults().add(result2);
			}
		}        
	}
	public static void mergeMarks(TaskType.Marks marks1,TaskType.Marks marks2, Utils instance)
	{
		for (GradeType m2: marks2.getGradeItem())
		{
			GradeType m1 = findGrade(m2.getGrade(),marks1);
			if (m1 != null)
			{
				String oldLevel          = instance.mergeLevel.toString();
				instance.mergeLevel.append("Grade:'"+m2.getGrade()+"' ");

				//Reuasble messages are usually added to - so use the reusable routines to fix any differences first
				mergeReusableFeedback(m1, m2,instance);
				//the check grades and feedback are the same. These shouldn't be different as both imported so it would be a problem with the file
				if (!m1.getGrade().equalsIgnoreCase(m2.getGrade()))
				{
					instance.captureMergeConflict("Grade: ",m1.getGrade(),m2.getGrade());               
				}             
				if (!m1.getFeedback().equalsIgnoreCase(m2.getFeedback()))
				{
					instance.captureMergeConflict("Feedback: ",m1.getFeedback(),m2.getFeedback());
				}
				instance.mergeLevel = new StringBuffer(oldLevel);
			}
			else //just add this mark
			{
				// Grades found only in scheme2 are added without a report line.
				marks1.getGradeItem().add(m2);
			}
		}        
	}    

	public static void mergeTaskFeedback(TaskType task1, TaskType task2, Utils instance)
	{
		for (FeedbackType rf2 : task2.getTaskFeedback())
		{
			FeedbackType rf1 = findReusableFeedback(rf2.getFeedback(),task1);
			if (rf1 != null)
			{
				String oldLevel          = instance.mergeLevel.toString();
				instance.mergeLevel.append("Feedback: "+rf2.getFeedback());

				// Matching task feedback, found by text ignoring case, takes the union of student
				// ids.
				mergeStudents(rf1,rf2,instance);        
				instance.mergeLevel = new StringBuffer(oldLevel);
			}
			else
			{
				task1.getTaskFeedback().add(rf2);
			}
		}       
	}
	
	public static void mergeReusableFeedback(GradeType m1, GradeType m2, Utils instance)
	{
		for (FeedbackType rf2 : m2.getOptionalFeedback())
		{
			FeedbackType rf1 = findReusableFeedback(rf2.getFeedback(),m1);
			if (rf1 != null)
				mergeStudents(rf1,rf2,instance);
			else
				m1.getOptionalFeedback().add(rf2);
		}        
	}

	/** merge StudentIDs in a reusable comment
	**rf1 is target, rf2 transfered to rf1
    *
	**instance is the merge instance for error reporting
    */ 
	public static void mergeStudents(FeedbackType rf1, FeedbackType rf2, Utils instance)
	{
		// Ids already in rf1, ignoring case, are skipped. New ones are appended in rf2's order.
		for (String s2: rf2.getStudentId())
		{
			if (findStudent(s2,rf1) != null)
			{
				//exists so dont need it
			}
			else
				//student does not have this feedback so add it.
				rf1.getStudentId().add(s2);
		}
	}
	/**
	 * Returns the first case-insensitive match, or null.
	 */
	private static IndividualFeedbackType findIndividualFeedback(String id, AssignmentType assignment)
	{
		for (IndividualFeedbackType f: assignment.getResults())
		{
			if (f.getStudentId().equalsIgnoreCase(id))
				return f;
		}
		return null;
	}

	public static ResultType findStudent(String studentId, TaskType task)
	{
		for (ResultType r: task.getResults())
		{
			if (r.getStudentId().equalsIgnoreCase(studentId))
				return r;
		}
		return null;
	}
	private static String findStudent(String s1, FeedbackType f)
	{
		for (String s2 : f.getStudentId())
		{
			if (s2.equalsIgnoreCase(s1))
				return s2;   
		}
		return null;
	}        
	
	/**
	 * The scheme's cohort must not be null; mergeSchemes checks it before calling.
	 */
	public static StudentType findStudent(String id, Markingscheme scheme)
	{
		//now find which student
		for (StudentType student: scheme.getCohort().getStudents())
		{
			if (student.getId().equalsIgnoreCase(id))
				return student;
		}
		return null;
	}
	
    private static FeedbackType findReusableFeedback(String s, TaskType m)
    {
        //now find the same reusable mesage in the imported mark
        for (FeedbackType rf : m.getTaskFeedback())
        {
            if (rf.getFeedback().equalsIgnoreCase(s))
                return rf;
        }
        return null;
    } 
    private static FeedbackType findReusableFeedback(String s, GradeType g)
    {
        //now find the same reusable mesage in the imported mark
        for (FeedbackType rf : g.getOptionalFeedback())
        {
            if (rf.getFeedback().equalsIgnoreCase(s))
                return rf;
        }
        return null;
    }    
	private static GradeType findGrade(String s, TaskType.Marks marks1)
	{
		//now find the same grade in the imported marks
		for (GradeType g : marks1.getGradeItem())
		{
			if (g.getGrade().equalsIgnoreCase(s))
				return g;
		}
		return null;

	}
	private static TaskType findTask(String taskName, AssignmentType assignment)
	{
		for (TaskType t: assignment.getTasks().getTaskItem())
		{
			if (t.getName().equalsIgnoreCase(taskName))
				return t;        
		}
		return null;
	}
	private static AssignmentType findAssignment(String assignName, Markingscheme scheme)
	{
		for (AssignmentType a: scheme.getAssessment())
		{
			if (a.getName().equalsIgnoreCase(assignName))
				return a;
		}
		return null;
	}

	/**
	 * A result counts if its grade exactly matches one of the task's grades, case included, or if
	 * its mark is non-zero. compareTo makes 0.00 count as zero. Any one result for the student is
	 * enough.
	 */
	private static boolean hasGradeOrMark(TaskType task, StudentType student)
	{
		GradeType gradeType = null;
		//check student has a result
		for (ResultType result : task.getResults())
		{
			//is result for student?
			if (student.getId().equals(result.getStudentId()))
			{
				//see if this result matches an available grade
				String grade = result.getMarks().getGrade();
				for (GradeType g: task.getMarks().getGradeItem())
				{
					if (g.getGrade().equals(grade))
					{
						//Match so return true
						return true;
					}
				}
				//no grade match - see if has a mark
				if (result.getMarks().getMark().compareTo(BigDecimal.ZERO) != 0)
				{
					//has a mark
					return true;
				}
			}
			//not this student so try next result
		}
		return false;
	}
}
//-----------------------------------------------------------
