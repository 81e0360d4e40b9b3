package spreadsheets;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.SchemaFactory;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;

/**
 * All generation runs in the constructor, which main calls directly.
 */
public class ModuleSheetGenerator extends Thread
{

	public final static String appFileExtension = ".mfax";

	// the workbook of assignment descriptions
	XSSFWorkbook workBook = null;

	// a POI sheet containing all the student ids and names
	Sheet studentListSheet;

	// the name of the schema to be used for unmarshalling the schema data
	String schemaName = "uk.ac.vellemex.users.nns.marking";

	// the filename containing a list of all the students taking part in the
	// module
	String studentListFilename = null;

	// the filename on which the current marking scheme is based ie projectdata
	String schemeFilename;

	// this sheet contains the students
	private StudentsSheet studentsSheet;

	// this sheet contains the assignment results of the students
	private ResultsSheet resultsSheet;

	// the number of students taking this module
	int numberOfStudents = 0;

	// the columns containing the student ids and name data on the students
	// list sheet
	private short studentListIdColumn = 0;
	private short studentListNameColumn = 1;
	private short studentListEmailColumn = 2;

	// row containing first student data on the student list sheet
	private short studentListFirstStudentRow = 3;

	// the macro module marking scheme data
	private Markingscheme markingScheme;

	// the style used for cells
	CellStyles style;

	public static void main(String[] args) throws IOException
	{
		Utils.appendProgressMessage("Assignment Marking Scheme Spreadsheet Generator Version 1.0");
		if (args.length < 1)
		{
			Utils.appendProgressMessage("Usage: markingsheet marking_scheme_filename.[xml] [student_list.xls]");
			Utils.appendProgressMessage("Notes: please specify marking scheme file name (" + appFileExtension + " or .xml)\n"
					+ "       conforming to the uk.ac.vellemex.users.nns.marking.Marking.xsd schema");
			Utils.appendProgressMessage("Notes: the student list and its format can also be specified in the marking scheme");
			// The usage message ends the program with exit status 0.
			System.exit(0);
		}
		new ModuleSheetGenerator(args);
	}

	/**
	 * Main Constructor
	 * 
	 * @param args
	 *            command line arguments
	 * @throws IOException
	 *             if unable to read or write module description files
	 */
	public ModuleSheetGenerator(String[] args) throws IOException
	{
		// name of the marking scheme
		this.schemeFilename = args[0];
		// Appends the default extension unless .xml or .mfax is given, e.g. "cs101" becomes
		// "cs101.mfax", and the output becomes "cs101.mfax.xlsx". The message below prints the
		// name as typed.
		if (!(this.schemeFilename.endsWith(".xml") || this.schemeFilename.endsWith(appFileExtension))) this.schemeFilename += appFileExtension;
		Utils.appendProgressMessage("Using marking scheme: " + args[0]);

		// student list workbook filename if other is used for some reason
		if (args.length == 2)
		{
			// A second argument takes precedence over any student list named in the marking
			// scheme.
			this.studentListFilename = args[1];
		}

		// unmarshal the marking scheme
		Utils.appendProgressMessage("\nProcessing marking scheme");
		this.unmarshalMarkingScheme(this.schemaName);

		// is there a student list in a file associated with the marking scheme
		// (use command line arg for overriding during testing)
		if (this.studentListFilename == null) if (this.markingScheme.getConfigurations().getStudentListName() != null)
			this.studentListFilename = this.markingScheme.getConfigurations().getStudentListName();

		// check if other columns/rows are used to scan the file
		if (this.markingScheme.getConfigurations().getStudentListIdColumn() != null)
		{
			// Configured columns and rows are 1-based and the fields are 0-based, e.g. column 3
			// becomes 2. Setting the ID column moves the name and email columns to the columns
			// right after it.
			this.studentListIdColumn = (short) (this.markingScheme.getConfigurations().getStudentListIdColumn().shortValue() - 1);
			this.studentListNameColumn = (short) (this.studentListIdColumn + 1);
			this.studentListEmailColumn = (short) (this.studentListIdColumn + 2);
		}
		if (this.markingScheme.getConfigurations().getStudentListNameColumn() != null)
		{
			// Checked after the ID column, so an explicit name column overrides the derived one
			// and moves the email column to follow it.
			this.studentListNameColumn = (short) (this.markingScheme.getConfigurations().getStudentListNameColumn().shortValue() - 1);
			this.studentListEmailColumn = (short) (this.studentListNameColumn + 1);
		}
		if (this.markingScheme.getConfigurations().getStudentListEmailColumn() != null)
		{
			this.studentListEmailColumn = (short) (this.markingScheme.getConfigurations().getStudentListEmailColumn().shortValue() - 1);
		}
		if (this.markingScheme.getConfigurations().getStudentListFirstStudentRow() != null)
		{
			// The default of 3 is the fourth sheet row in 1-based terms.
			this.studentListFirstStudentRow = (short) (this.markingScheme.getConfigurations().getStudentListFirstStudentRow().shortValue() - 1);
		}		
		// print the student list filename
		Utils.appendProgressMessage("Using student list in file: '" + this.studentListFilename + "'");
		// process the student list
		Utils.appendProgressMessage("Processing student list");
		final StudentInputSheet sheet = new StudentInputSheet(null);
		// If the student workbook cannot be opened, the generator stops here without writing any
		// file.
		if (!sheet.openStudentWorkbook(this.studentListFilename)) return;
		this.studentListSheet = sheet.getSheet();
		// having descriptions and students lists the workbook can now be created
		Utils.appendProgressMessage("Creating workbook");
		this.createWorkbook();
		Utils.appendProgressMessage("\nFile created: '" + getSchemeFileName() + "'");
	}

	/**
	 * Helper for delivering the generated schemename
	 * 
	 * @return the schemename for later referencing
	 */
	public String getSchemeFileName()
	{
		return this.schemeFilename + ".xlsx";
	}

	/**
	 * Creates the Excel module sheet file from the unmarshalled data
	 * 
	 * @throws IOException
	 *             on read and write errors
	 */
	private void createWorkbook() throws IOException
	{
		boolean highlightFillColumns, highlightFillRows;

		// create a workbook and stylemaker
		this.workBook = new XSSFWorkbook();
		this.style = new CellStyles(this.workBook);

		// set if marks matrixes have oddcolumn fill
		highlightFillColumns = this.markingScheme.getOverview().getHighlighting().compareToIgnoreCase("columns") == 0;
		highlightFillRows = this.markingScheme.getOverview().getHighlighting().compareToIgnoreCase("rows") == 0;
		// create the summary sheet in the workbook
		this.studentsSheet = new StudentsSheet(this.workBook, this.style, this.markingScheme.getOverview(), this.markingScheme.getConfigurations());
		this.studentsSheet.HIGHLIGHTCOLUMNS = highlightFillColumns;
		this.studentsSheet.HIGHLIGHTROWS = highlightFillRows;

		// pass student list data on
		this.studentsSheet.setStudentListSheet(this.studentListSheet, this.studentListIdColumn, this.studentListNameColumn, this.studentListEmailColumn,
				this.studentListFirstStudentRow);

		// create the micro level for all the students
		this.numberOfStudents = this.studentsSheet.createStudentSheet();

		// create the range for the mark matrix
		this.studentsSheet.createlabeledRegion(this.markingScheme.getAssessment().size() + 2);

		// the results sheet from the same student list
		this.resultsSheet = new ResultsSheet(this.workBook, this.style, this.markingScheme.getOverview(), this.markingScheme.getConfigurations());
		this.resultsSheet.HIGHLIGHTCOLUMNS = highlightFillColumns;
		this.resultsSheet.HIGHLIGHTROWS = highlightFillRows;
		this.resultsSheet.setStudentListSheet(this.studentListSheet, this.studentListIdColumn, this.studentListNameColumn, this.studentListEmailColumn,
				this.studentListFirstStudentRow);
		this.resultsSheet.createStudentSheet();

		// traverse the description tree and fill in details
		int assessmentNumber = 1;
		// Assignments are numbered from 1 in marking scheme order, and the number is passed on to
		// each assignment.
		for (final AssignmentType aAssignment : this.markingScheme.getAssessment())
		{
			// write this assignment to the workbook
			// macro assignement sheet
			new Assignment(this.workBook, this.style, this.markingScheme.getOverview(), aAssignment, this.markingScheme.getConfigurations())
					.createAssignment(this.studentsSheet, null, this.resultsSheet, assessmentNumber++);
		}

		//
		// insert totals columns
		//
		this.studentsSheet.addTotalsColumn(6);
		this.resultsSheet.addTotalsColumn(6);

		//
		// insert return results column
		//
		this.studentsSheet.addReturnResultsColumn(6);

		// ...for writing to (opened only now, so a failure above leaves no open or emptied file)
		try (FileOutputStream fileOut = new FileOutputStream(getSchemeFileName()))
		{
			this.workBook.write(fileOut);
		}
	}

	/**
	 * Create a description object for a given schema name
	 * 
	 * @param schemaName
	 *            the fully qualified name of the XML schema
	 */
	public void unmarshalMarkingScheme(String schemaName)
	{
		JAXBContext jc = null;
		Unmarshaller um = null;
		// Reset so that no earlier scheme is left in place if loading fails.
		this.markingScheme = null;

		// open the schema
		try
		{
			jc = JAXBContext.newInstance(schemaName);
		} catch (final Exception e)
		{
			Utils.appendProgressMessage("Can't open schema: " + schemaName);
		}

		// create an unmarshaller
		try
		{
			um = jc.createUnmarshaller();
		} catch (final Exception e)
		{
			Utils.appendProgressMessage("Can't create unmarshaller " + schemaName);
			System.exit(1);
		}
		// get hold of a listener
		final XmlValidationListener xmlValidator = new XmlValidationListener();
		// add the validation listener
		try
		{
			um.setEventHandler(xmlValidator);
		} catch (final JAXBException e)
		{
			Utils.appendProgressMessage("WARNING: can't register XML validation handler\n" + e);
		}
		// factory for the validation schema
		final SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		// fetch the schema
		try
		{
			um.setSchema(sf.newSchema(new Utils().getMarkingSchemaFile("Marking.xsd")));
		} catch (final Exception e)
		{
			Utils.appendProgressMessage("Can't find schema description");
		}
		// unmarshall the schemefile without resolving external entities
		try
		{
			final XMLInputFactory xif = XMLInputFactory.newInstance();
			// Stops the parser from resolving external entities referenced by the scheme file.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try (FileInputStream in = new FileInputStream(this.schemeFilename))
			{
				final XMLStreamReader reader = xif.createXMLStreamReader(in);
				this.markingScheme = (Markingscheme) um.unmarshal(reader);
				reader.close();
			}
		} catch (final Exception e)
		{
			Utils.appendProgressMessage("Can't unmarshall " + this.schemeFilename);
			System.exit(1);
		}
		// check if unmarshalling validated correctly
		if (xmlValidator.errorsOccured)
		{
			Utils.appendProgressMessage("Validation errors when unmarshalling '" + this.schemeFilename + "'\n" + xmlValidator.getProblems());
			Utils.appendProgressMessage("Please correct the marking scheme description !");
			System.exit(0);
		}
		Utils.appendProgressMessage("Marking scheme: '" + this.markingScheme.getOverview().getMarkingSchemeName() + "'");
		Utils.appendProgressMessage("  Version: " + this.markingScheme.getOverview().getVersion());
		for (final AssignmentType a : this.markingScheme.getAssessment())
		{
			Utils.appendProgressMessage("Assignment: '" + a.getName() + "'");
		}
	}
}
