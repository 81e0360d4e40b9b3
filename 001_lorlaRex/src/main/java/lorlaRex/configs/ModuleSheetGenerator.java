/*
 * Builds a marking XLSX workbook from a Markingscheme and a student list, then writes it to a
 * file. setUpWorkbook must run before generate, supplying the students, the scheme, the output
 * path and any marks column width. generate loads a graph template chosen by assessment count,
 * creates the students, results and summary sheets, adds each assignment to all three, appends
 * totals and summary columns, and then saves. unmarshalMarkingScheme reads and validates an XML
 * scheme into the markingscheme field and exits the process on failure.
 */
package lorlaRex.configs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.SchemaFactory;

import lorlaRex.LorlaRex;
import lorlaRex.MessagePanel;
import lorlaRex.utils.Utils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import spreadsheets.Assignment;
import spreadsheets.CellStyles;
import spreadsheets.ResultsSheet;
import spreadsheets.StudentsSheet;
import spreadsheets.SummarySheet;
import spreadsheets.XmlValidationListener;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.StudentType;

/* Generates the module marking spreadsheet from a marking scheme and student list. */
public class ModuleSheetGenerator {

	XSSFWorkbook workBook = null;
	Sheet studentListSheet;

	String schemaName = "uk.ac.vellemex.users.nns.marking";
	String schemeFilename;

	String studentListFilename = null; // - not used
	private StudentsSheet studentsSheet;
	private ResultsSheet resultsSheet;
	private SummarySheet summarySheet;
	int numberOfStudents = 0;
	private Markingscheme markingscheme;
	private List<StudentType> students;
	private String filename;

	/**
	 * The totals and summary columns use this width plus the extra below, 6 + 2 = 8 by default.
	 */
	private int marksSheetColumnWidth = 6;
	private int extraWidthForNumericalColumns = 2;

	CellStyles style;

	public ModuleSheetGenerator(MessagePanel messages) {

	}

	public String getSchemeFileName() {
		// Appends the "_FILE_EXTENSION_CSV" property, default ".csv", to the scheme name.
		return (schemeFilename + Utils.getProperty("_FILE_EXTENSION_CSV", ".csv"));
	}

	public void setUpWorkbook(List<StudentType> students, Markingscheme markingscheme, String filename) {

		this.students = students;
		this.markingscheme = markingscheme;
		this.filename = filename;
		// The default width is replaced only when the configuration gives one.
		if (markingscheme.getConfigurations().getMarksColumnsDefaultWidth() != null) {
			marksSheetColumnWidth = markingscheme.getConfigurations().getMarksColumnsDefaultWidth().intValue();
		}

	}

	public void generate() {

		System.out.println("ModuleSheetGenerator thread started...");

		String message;

		try {

			// This blank workbook is kept only if loading the template below fails; generation
			// then continues on it.
			workBook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
			
			// Load a suitable template based upon the number of
			// assignments. !
			
			int grades = markingscheme.getAssessment().size();
			// For example, 3 assessments load GraphTemplate3.xlsx, while 12 are capped to 8 and
			// load GraphTemplate8.xlsx.
			if (grades > 8) {
				grades = 8; // Largest template
			}
			String resourceName = "Resources/GraphTemplate" + grades + ".xlsx";

			try (InputStream in = lorlaRex.LorlaRex.class.getResourceAsStream(resourceName)) {
				workBook = (org.apache.poi.xssf.usermodel.XSSFWorkbook) WorkbookFactory.create(in);
				// template requires two cells to be set...
				// set it to this modules code..

				Row row = workBook.getSheetAt(0).getRow(0);

				// Row 0 of the template's first sheet must exist and must already hold cell 1,
				// since POI's getCell returns null for an undefined cell.
				row.createCell(0).setCellValue(markingscheme.getOverview().getModuleCode());
				row.getCell(1).setCellValue(markingscheme.getOverview().getModuleName());

				spreadsheets.Utils.appendProgressMessage("Read graph template from: '" + resourceName + "'");

			} catch (IOException eIO) {

				Utils.MessagePanel.displayError("Cannot read workbook (marking.jar/lorlaRex/Resources/)" + resourceName);

			} catch (Exception ePOI) {

				Utils.MessagePanel.displayError(
						"Invalid resource or bad Workbook format? (marking.jar/lorlaRex/Resources/)  " + resourceName);


			}

			// Styles are built from whichever workbook ended up loaded, and every sheet below
			// shares them.
			style = new CellStyles(workBook);
			Utils.addStyleProperties(style);

			
			// The options needs to be interrogated - highlight row and/or columns
		
			boolean highlightingColumns = false; // Default
			boolean highlightingRows = false;
			
			// The comparison ignores case; any value other than "columns" or "rows" leaves both
			// flags false.
			if (markingscheme.getOverview().getHighlighting().compareToIgnoreCase("columns")==0) {
				highlightingColumns = true;
			}
			
			if (markingscheme.getOverview().getHighlighting().compareToIgnoreCase("rows")==0) {
				highlightingRows = true;
			}


			studentsSheet = new StudentsSheet(workBook, style, markingscheme.getOverview(), markingscheme.getConfigurations());
			studentsSheet.HIGHLIGHTCOLUMNS = highlightingColumns;
			studentsSheet.HIGHLIGHTROWS = highlightingRows;
			// This count is overwritten by the results sheet below.
			numberOfStudents = studentsSheet.createStudentSheet(students);
			studentsSheet.createlabeledRegion(markingscheme.getAssessment().size() + 2);

			// Create Results from the students data
			resultsSheet = new ResultsSheet(workBook, style, markingscheme.getOverview(), markingscheme.getConfigurations());
			resultsSheet.HIGHLIGHTCOLUMNS = highlightingColumns;
			resultsSheet.HIGHLIGHTROWS = highlightingRows;
			numberOfStudents = resultsSheet.createStudentSheet(students);

			summarySheet = new SummarySheet(workBook, style, markingscheme.getOverview(), markingscheme.getConfigurations());
			summarySheet.HIGHLIGHTCOLUMNS = highlightingColumns;
			summarySheet.HIGHLIGHTROWS = highlightingRows;
			// The summary reads from the students sheet, so it must be built after that sheet.
			summarySheet.createSummarySheet(students,studentsSheet);


			// Assignments are numbered from 1 in scheme order, and each one writes into all three
			// sheets.
			int assessmentNumber = 1;

			for (AssignmentType assignment : markingscheme.getAssessment()) {
				Assignment assign = new Assignment(workBook, style, markingscheme.getOverview(), assignment, markingscheme.getConfigurations());
				assign.createAssignment(studentsSheet, summarySheet, resultsSheet, assessmentNumber);
				assessmentNumber++;
			}

			// Totals are added after the loop, so every assignment is already in place when they
			// are computed.
			studentsSheet.addTotalsColumn((marksSheetColumnWidth + extraWidthForNumericalColumns));
			resultsSheet.addTotalsColumn((marksSheetColumnWidth + extraWidthForNumericalColumns));

			if (summarySheet != null) {
				summarySheet.addEmptyColumn(studentsSheet, (marksSheetColumnWidth + extraWidthForNumericalColumns));
				summarySheet.addTotalsColumn(studentsSheet, (marksSheetColumnWidth + extraWidthForNumericalColumns), markingscheme.getConfigurations().getPassmark().doubleValue());
				summarySheet.addReturnResultsColumn((marksSheetColumnWidth + extraWidthForNumericalColumns), markingscheme.getConfigurations().getPassmark().doubleValue());
				summarySheet.addFailCodeColumn(markingscheme.getConfigurations().getPassmark().doubleValue(), (marksSheetColumnWidth + extraWidthForNumericalColumns));
				summarySheet.createlabeledRegion();
				// Moves Summary to be the last sheet.
				workBook.setSheetOrder("Summary", workBook.getNumberOfSheets() - 1);
			}

			System.out.println("Signal the messages thread to stop...");

			// opened only now, so a failure above leaves no open or emptied file
			FileOutputStream out;
			// On failure this returns at once, before the progress cleanup further down.
			try {
				out = new FileOutputStream(filename);
			} catch (FileNotFoundException e) {
				Utils.MessagePanel.displayError("Can't open spreadsheet for writing: " + filename);
				return;
			}

			try {

				// Asks the spreadsheet application to recalculate all formulas when the file is
				// opened.
				workBook.setForceFormulaRecalculation(true);
				workBook.write(out);
				out.close();
				spreadsheets.Utils.appendProgressMessage("<b>SUCCESS. Spreadsheet saved as: " + filename+"</b>");

			} catch (IOException e) {
				// The close is attempted again, and its own exception is ignored so that the write
				// failure is the one reported.
				try {
					out.close();
				} catch (IOException e2) {
					// noop
				}

				message = "Unable to write spreadsheet file: " + filename + " (file permissions?)";
				spreadsheets.Utils.appendProgressMessage(message);
			}

		}
		catch (RuntimeException eRun) {

			// Any unchecked failure while building ends generation with a message and then falls
			// through to the cleanup.
			spreadsheets.Utils.appendProgressMessage("Unable to create spreadsheet...<br>"+eRun.getLocalizedMessage());
		}

		// The order is: listener flag off, a one-second pause, then the progress message is
		// cleared.
		spreadsheets.Utils.ProgressListener = false;

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			//
		}

		spreadsheets.Utils.clearProgressMessage();

		System.out.println("ModuleSheetGenerator thread finished !");

		return;
	}


	/**
	 * The argument is the JAXB context path; the XML itself is read from schemeFilename.
	 */
	public void unmarshalMarkingScheme(String schemaName) {

		JAXBContext context = null;
		Unmarshaller unmarshaller = null;

		// Cleared first, so nothing from an earlier scheme survives a reload.
		markingscheme = null;

		try {
			context = JAXBContext.newInstance(schemaName);

		} catch (Exception e) {
			System.out.println("Can't open schema: " + schemaName);
		}

		try {
			unmarshaller = context.createUnmarshaller();
		} catch (Exception e) {
			System.out.println("Can't create unmarshaller " + schemaName);
			// System.exit ends the whole JVM, not just this load.
			System.exit(1);
		}

		XmlValidationListener listener = new XmlValidationListener();

		try {
			unmarshaller.setEventHandler(listener);
		} catch (JAXBException e) {
			System.out.println("WARNING: can't register XML validation handler\n" + e);
		}

		// IMPORTANT: register the Schema, validation...
		SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		try {
			// Marking.xsd is resolved against the working directory; if it cannot be loaded, only
			// a message is printed and unmarshalling goes ahead.
			unmarshaller.setSchema(sf.newSchema(new File("Marking.xsd")));
		} catch (Exception e) {
			System.out.println("Can't find schema description");
		}

		try (FileInputStream in = new FileInputStream(schemeFilename)) {
			// External entities are not resolved.
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// Turns off external entity resolution in the StAX reader before parsing.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = xif.createXMLStreamReader(in);
			markingscheme = (Markingscheme) unmarshaller.unmarshal(reader);
			reader.close();
		} catch (Exception e) {
			System.out.println("Can't unmarshall " + schemeFilename);
			System.exit(1);
		}

		// The listener collects validation events during unmarshalling; any error stops the
		// process after printing the problems.
		if (listener.errorsOccured) {
			System.out.println("Validation errors when unmarshalling '" + schemeFilename + "'\n" + listener.getProblems());
			System.out.println("Please correct the marking scheme description !");
			System.exit(1);
		}

		System.out.print("Marking scheme: '" + markingscheme.getOverview().getMarkingSchemeName() + "'");
		System.out.println("  Version: " + markingscheme.getOverview().getVersion());

		for (AssignmentType assignment : markingscheme.getAssessment()) {
			System.out.println("Assignment: '" + assignment.getName() + "'");
		}

	}

}
