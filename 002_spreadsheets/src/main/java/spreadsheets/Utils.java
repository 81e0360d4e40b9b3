/*
 * Static helpers shared by the sheet builders: turning zero-based indices into A1 column letters
 * and row numbers, shaping sheet and range names, collecting progress messages, checking student
 * reference strings, and attaching prompt validations that warn users off formula cells. The
 * progress buffer is shared static state: appendProgressMessage fills it while ProgressListener is
 * set, getProgressMessage reads it and clearProgressMessage resets it.
 */
package spreadsheets;

import java.awt.Component;
import java.net.URL;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Utils 
// accessible places for stuff to do with formatting spreadsheets and other messy stuff
{
    public static String schemaDirectory = "XMLSchemas/";
    /**
     * Null until the first buffered message, and again after clearProgressMessage.
     */
    public static StringBuffer currentMessage = null;
    public static boolean ProgressListener = false;
    /**
     * Decimal places used in the ROUND formulas the summary sheet builds.
     */
    public static int nDecimalPlaces = 2;
	public static int lengthOfStudentReferenceNumber = 6;



	/**
	 * Turns a zero-based column index into one or two letters: 0 gives A and 25 gives Z, while 27
	 * gives 27/26 = 1 so A, then 27%26 = 1 so B, making AB. Indices 0 to 701 (ZZ) are covered.
	 */
	public static StringBuffer findColumn(int column)
    {
        StringBuffer result = new StringBuffer();
        int col = column / 26;
        if (col > 0) result.append((char) (col - 1 + 'A'));
        result.append((char) (column % 26 + 'A'));
        return result;
    }

    /**
     * Converts a zero-based row index to the one-based number used in A1 references, e.g. 3 gives
     * 4.
     */
    public static StringBuffer findRow(int row)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(row + 1);
        return sb;
    }


    /**
     * Quotes the sheet name so references to sheet names with spaces parse.
     */
    public static String protect(String sheetname)
    {
        return "'" + sheetname + "'";
    }

    public static String createXSSFName(String assignmentName)
    {
        return assignmentName.replaceAll(" ", "_");
    }

    /**
     * Cuts names longer than 20 characters to their first 20; shorter ones pass unchanged.
     */
    public static String createXSSFSheetName(String sheetName)
    {
        if(sheetName.length()>20)
            return sheetName.substring(0,20);
        else
            return sheetName;
    }

    /**
     * Resolves the file under schemaDirectory on the classpath relative to ModuleSheetGenerator's
     * package, since the path has no leading slash; the result is null if no such resource exists.
     */
    public URL getMarkingSchemaFile(String filename)
    {
        return ModuleSheetGenerator.class.getResource(schemaDirectory + filename);
    }

    /**
     * Accepts only ASCII letters, digits, dots, underscores and spaces; an empty label passes.
     */
    public static boolean checkValidExcelLabel(String label)
// check that string is well-behaved when used as a labeled range in excel or calc
    {
        for (int ch = 0; ch < label.length(); ch++)
        {
            char base = label.charAt(ch);
            if
                    (
                    !((base >= 'a') && (base <= 'z') ||
                            (base >= 'A') && (base <= 'Z') ||
                            (base >= '0') && (base <= '9') ||
                            (base == '.') ||
                            (base == '_') ||
                            (base == ' '))
                    )
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Keeps the length and replaces every other character with an underscore, e.g. Lab-1 (a)
     * becomes Lab_1 _a_.
     */
    public static String makeValidExcelLabel(String label)
    // change any rogue characters
    {
        StringBuffer cleanLabel = new StringBuffer();

        for (int ch = 0; ch < label.length(); ch++)
        {
            char base = label.charAt(ch);
            char newBase;
            if
                    (
                    (base >= 'a') && (base <= 'z') ||
                            (base >= 'A') && (base <= 'Z') ||
                            (base >= '0') && (base <= '9') ||
                            (base == '.') ||
                            (base == '_') ||
                            (base == ' ')
                    )
            { newBase = base; } else {newBase = '_'; }

            cleanLabel.append(newBase);
        }
        return cleanLabel.toString();
    }

    /**
     * With a listener the message is buffered, followed by an HTML line break; otherwise it goes
     * straight to standard output and nothing is kept.
     */
    public static void appendProgressMessage(String message)
    {
    	if(Utils.ProgressListener)
	{
    	if(Utils.currentMessage == null)
           Utils.currentMessage = new StringBuffer();
	    Utils.currentMessage.append(message+ "<BR>");
	}
    else
	    System.out.println(message);	
    }
    
    public static void clearProgressMessage()
    {
	    Utils.currentMessage = null;
    }

    public static String getProgressMessage()
    {
     if(Utils.currentMessage != null)
	    {
		    return Utils.currentMessage.toString();
	    }
	    else
		return null;
    }

	/**
	 * True for strings of at least lengthOfStudentReferenceNumber characters made only of digits 0
	 * to 9; with the default 6, 123456 and 1234567 pass, 12345 and 12a456 fail.
	 */
	public static boolean isStudentREF(String possibleSREF)
	{
		if(possibleSREF.length() < Utils.lengthOfStudentReferenceNumber)
			return false;
		for(int index=0; index < possibleSREF.length(); index++)
		{
			char ch = possibleSREF.charAt(index);
			if(ch < '0' || ch > '9')
				return false;
		}
		return true;
	}

	/**
	 * Attaches a validation to the range that shows warning_text when a cell is selected, plus an
	 * error box for entries breaking its rule that a value be a whole number other than 1.
	 */
	public static void dontMessTheFormulaMessage(XSSFSheet sheet, CellRangeAddressList addressList, String warning_text)
	{
		XSSFDataValidationHelper validationHelper = new XSSFDataValidationHelper(sheet);
		DataValidationConstraint constraint = validationHelper.createNumericConstraint(DataValidationConstraint.ValidationType.INTEGER,
				DataValidationConstraint.OperatorType.NOT_EQUAL, "1", "1");
		DataValidation dataValidation = validationHelper.createValidation(constraint, addressList);

		dataValidation.createPromptBox("STOP !", warning_text);
		dataValidation.setShowPromptBox(true);
		dataValidation.setEmptyCellAllowed(false);

		dataValidation.setShowErrorBox(true);
		dataValidation.setEmptyCellAllowed(false);
		dataValidation.createErrorBox("Don't mess up the formula !", "Do yourself a favour and Cancel...");
		sheet.addValidationData(dataValidation);

	}

	/**
	 * Same prompt as dontMessTheFormulaMessage, but no error box is requested.
	 */
	public static void noEffectMessage(XSSFSheet sheet, CellRangeAddressList addressList, String warning_text)
	{
		XSSFDataValidationHelper validationHelper = new XSSFDataValidationHelper(sheet);
		DataValidationConstraint constraint = validationHelper.createNumericConstraint(DataValidationConstraint.ValidationType.INTEGER,
				DataValidationConstraint.OperatorType.NOT_EQUAL, "1", "1");
		DataValidation dataValidation = validationHelper.createValidation(constraint, addressList);

		dataValidation.createPromptBox("STOP !", warning_text);
		dataValidation.setShowPromptBox(true);
		dataValidation.setEmptyCellAllowed(false);

		sheet.addValidationData(dataValidation);

	}
	/**
	 * Same as noEffectMessage, with the prompt titled NOTE: instead of STOP !.
	 */
	public static void noteMessage(XSSFSheet sheet, CellRangeAddressList addressList, String warning_text)
	{
		XSSFDataValidationHelper validationHelper = new XSSFDataValidationHelper(sheet);
		DataValidationConstraint constraint = validationHelper.createNumericConstraint(DataValidationConstraint.ValidationType.INTEGER,
				DataValidationConstraint.OperatorType.NOT_EQUAL, "1", "1");
		DataValidation dataValidation = validationHelper.createValidation(constraint, addressList);

		dataValidation.createPromptBox("NOTE:", warning_text);
		dataValidation.setShowPromptBox(true);
		dataValidation.setEmptyCellAllowed(false);

		sheet.addValidationData(dataValidation);

	}


	/**
	 * Shows a modal dialog with a warning icon and one OK button; the supplied options replace the
	 * yes/no buttons, and the chosen option is ignored.
	 */
	public static void messageDialog(String text, Component parent)
	{
		Object[] options = {"OK"};
		JOptionPane.showOptionDialog(parent
				, text
				, "Information"
				, JOptionPane.YES_NO_OPTION
				, JOptionPane.WARNING_MESSAGE
				, null
				, options
				, options[0]);
	}


}
