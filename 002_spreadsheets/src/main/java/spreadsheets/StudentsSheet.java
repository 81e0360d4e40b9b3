/*
 * Builds and fills the "Results" worksheet: a two-row module header, one row per student, then one
 * column per assignment, and totals, returned-mark, checksum and fail-code columns to the right.
 * Either createStudentSheet overload must run first, because it creates the sheet and sets
 * numberOfStudents, which every later row loop, statistics block and named range depends on.
 * Result and summary columns are handed out left to right by obtainNextEmptyColumn. Their formulas
 * point at each other: totals sums the columns before it, the returned mark rounds the total, and
 * the fail code tests the returned mark. The copy methods write student rows on other sheets that
 * look names and emails up in this sheet's named table.
 */
package spreadsheets;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.OverviewType;
import uk.ac.vellemex.users.nns.marking.StudentType;

/**
 * Methods to deal with the list of student IDs, names and other information
 * that gets placed in the results sheet.
 */
public class StudentsSheet {
	/**
	 * Width in characters; it is multiplied by 256 because POI column widths are in 1/256ths of a
	 * character. The configuration value replaces it when present.
	 */
	protected int studentIDColumnWidth = 15;
	/**
	 * Filled in after autoSizeColumn runs, so it holds the fitted width in POI's 1/256-character
	 * units.
	 */
	protected int studentNameColumnWidth;
	protected int studentEmailColumnWidth;

    /**
     * When true, the row-filling methods give every other student row a fill style, starting with
     * the first student row.
     */
    public boolean HIGHLIGHTROWS = false;
    public boolean HIGHLIGHTCOLUMNS = true;

	// Sheet names and locations
	private final String sheetName       = "Results";
	protected short iDColumn              = 0;
	protected short nameColumn            = 1;
	protected short emailColumn           = 2;
	private short firstResultColumn      = 3;
	/**
	 * Starts one column before the first result column, so the first obtainNextEmptyColumn call
	 * returns 3.
	 */
	private short lastUsedColumn         = (short) (firstResultColumn-1);
	private short moduleTitlesRow        = 0;
	private short moduleDetailsRow       = 1;
	/**
	 * Row 2 stays empty between the module details row and the first student.
	 */
	protected short firstStudentRow       = 3;


	private CellStyles      style;

	// Reference to the workbook being manipulated
	private XSSFWorkbook    workBook;
	private XSSFSheet       xssfSheet = null;

	private OverviewType         overview;
	private int  numberOfStudents;

	/**
	 * These stay 0 until the matching add method runs. Later formulas that read them need that
	 * method to have been called first.
	 */
	private short totalsColumn;
	private short returnColumn;
	private short checksumColumn;
	private short failCodeColumn;


	/**
	 * Stores the shared workbook and styles. No sheet is created here; xssfSheet stays null until
	 * createStudentSheet runs.
	 */
	public StudentsSheet(XSSFWorkbook workBook, CellStyles style, OverviewType overview, ConfigurationType config) {
		this.style    =  style;
		this.workBook  = workBook;
		this.overview  = overview;

		if (config.getStudentIdDefaultWidth() != null)
			studentIDColumnWidth = config.getStudentIdDefaultWidth().intValue();
	}

	/**
	 * Pre-increments the shared counter, so each call claims a new column: 3, then 4, then 5. The
	 * order of the add*Column calls therefore fixes the column layout.
	 */
	public short obtainNextEmptyColumn() {
		lastUsedColumn++;
		return lastUsedColumn;
	}


	/**
	 * Return the column number of the 'failcode' column.
	 */
	public short getFailCodeColumn() {
		return failCodeColumn;
	}

	public XSSFSheet getWorksheet() {
		return xssfSheet;
	}

	public int getNumberOfStudents() {
		return numberOfStudents;
	}

	public void setMagnification(int zoom) {
		xssfSheet.setZoom(zoom);
	}

	/**
	 * The sheet name is returned as protected by Utils.protect
	 */
	public String getSheetName() {
		return Utils.protect(sheetName);
	}

	/**
	 *
	 * @param studentList - a list of students to insert into the sheet
	 * @return numberOfStudents - the number of student entries
	 */
	public int createStudentSheet(List<StudentType> studentList) {

		// Creating a second sheet with the same name in one workbook fails in POI, so each
		// instance should call only one of the two createStudentSheet methods, and only once.
		xssfSheet  = workBook.createSheet(sheetName);

		Row row;
		Cell cell;

		row       = xssfSheet.createRow(moduleTitlesRow);

	        cell  = row.createCell(iDColumn);
		cell.setCellValue("Module code");

	        cell = row.createCell(nameColumn);
		cell.setCellValue("Module name");

		row  = xssfSheet.createRow(moduleDetailsRow);

	        cell = row.createCell(iDColumn);
		cell.setCellStyle(style.STYLE_VCENTER_LARGE);
		cell.setCellValue(overview.getModuleCode());

	        cell = row.createCell(nameColumn);
		cell.setCellValue(overview.getModuleName());

		// Counts only students whose row was fully written. The count also serves as the offset of
		// the next student row.
		numberOfStudents  = 0;
		for (StudentType student : studentList) {
			try {
				// Store the id and the name of the student in the marksheet
				row       = xssfSheet.createRow(numberOfStudents + firstStudentRow);
				cell  = row.createCell(iDColumn);
				// The ID is stored as a formula that yields a text literal, for example
				// ="1234567". This keeps it as text, and copyStudentNameAndID expects the cell to
				// be of formula type.
				cell.setCellFormula("\"" + student.getId() + "\"");
				if (HIGHLIGHTROWS) 
					if ((row.getRowNum() - firstStudentRow) % 2 == 0)
						cell.setCellStyle(style.STYLE_FILL3);

				cell = row.createCell(nameColumn);
				cell.setCellValue(student.getName());
				if (HIGHLIGHTROWS)
					if ((row.getRowNum() - firstStudentRow) % 2 == 0)
						cell.setCellStyle(style.STYLE_FILL3);
				cell = row.createCell(emailColumn);
				cell.setCellValue(student.getEmail());
				if (HIGHLIGHTROWS)
					if ((row.getRowNum() - firstStudentRow) % 2 == 0)
						cell.setCellStyle(style.STYLE_FILL3);
				// Not reached when an exception is thrown. The next student then reuses the same
				// row index, and createRow replaces the partly written row.
				numberOfStudents++;
			} catch (Exception e) {
				Utils.appendProgressMessage("Warning: entry in student data is suspect or incompatible type: " + e.getMessage());
			}
		}

		Utils.appendProgressMessage("Number of students " + numberOfStudents);

		// Only the ID column gets a fixed width. The name and email columns are auto-sized after
		// all rows exist, so they fit the longest entry.
		xssfSheet.setColumnWidth(iDColumn, studentIDColumnWidth * 256);
		xssfSheet.autoSizeColumn(nameColumn);
		studentNameColumnWidth = xssfSheet.getColumnWidth(nameColumn);
		xssfSheet.autoSizeColumn(emailColumn);
		studentEmailColumnWidth = xssfSheet.getColumnWidth(emailColumn);

		return numberOfStudents;
	}

	/**
	 * Copies student names and IDs to the Picking sheet
	 *
	 * @param resultsSheet
	 *            - sheet copying from
	 * @param pickingSheet
	 *            - sheet pasting to
	 * @param marksFirstStudentRow
	 *            - first row in marks sheet
	 * @param pickingFirstStudentRow
	 * @param oldIdColumn
	 *            - the column that contains the student ID
	 * @param newIdColumn
	 *            - the column that contains the student ID
	 * @param roundToColumn
	 * @return the number of rows copied
	 */
	public int copyStudentNameAndID(XSSFSheet resultsSheet,
			XSSFSheet pickingSheet, short marksFirstStudentRow,
			short pickingFirstStudentRow, short oldIdColumn,
			short newIdColumn, boolean roundToColumn) {
		Row oldRow, newRow;
		Cell oldCell, newCell;

		int rowCounter = 0;

		// Copies as many rows as the last createStudentSheet counted, starting at the given source
		// row.
		for (int oldRowCounter = marksFirstStudentRow; oldRowCounter < marksFirstStudentRow + numberOfStudents; oldRowCounter++) {
			// CellUtil.getRow returns the existing row or creates an empty one.
			oldRow = CellUtil.getRow(oldRowCounter, resultsSheet);

			// Pasting ID into pickingSheet
			newRow = pickingSheet.createRow(pickingFirstStudentRow + rowCounter);
			oldCell = oldRow.getCell(oldIdColumn);
			newCell = newRow.createCell(newIdColumn);

			// Is the source cell a formula?
			// Set the target cell to the same formula
			if (oldCell.getCellType() == CellType.FORMULA) {
				newCell.setCellFormula(oldCell.getCellFormula());
			} else {
				Utils.appendProgressMessage("ERROR: Non formula type student ID number in students sheet '"
						+ oldCell.getStringCellValue() + "'");
				// A source ID that is not a formula logs the cell text and ends the whole process.
				System.exit(0);
			}
			if (roundToColumn) {
				// The banding follows the parity of the source row relative to firstStudentRow,
				// not the target row, so both sheets stripe alike when their offsets match.
				if ((oldRow.getRowNum() - firstStudentRow) % 2 == 0)
					newCell.setCellStyle(style.STYLE_FILL3);
				else
					newCell.setCellStyle(style.STYLE_TOP);
			}

			// Looking up name from the student list on the results page
			oldCell = oldRow.getCell(oldIdColumn + 1);
			newCell = newRow.createCell(newIdColumn + 1);

			// Builds an exact-match VLOOKUP. The key is the ID cell on the target row, the table
			// is the named results range, and the column index comes from
			// Utils.findRow(nameColumn).
			StringBuffer nameFormula = new StringBuffer("VLOOKUP(");

			// Reference to new student id on picking page
			nameFormula.append("$" + Utils.findColumn(iDColumn)
					+ Utils.findRow(pickingFirstStudentRow + rowCounter) );

			// Create range for matching the student ID
			nameFormula.append(", " + style.labelPickingForm + style.labelResultsMatrix + style.labelPickingForm + ",");

			// Create range for result
			nameFormula.append(Utils.findRow(nameColumn) + ",");

			// Requiring an exact match
			nameFormula.append("FALSE)");
			newCell.setCellFormula(nameFormula.toString());
			if (roundToColumn) {
				if ((oldRow.getRowNum() - firstStudentRow) % 2 == 0)
					newCell.setCellStyle(style.STYLE_FILL3);
				else
					newCell.setCellStyle(style.STYLE_TOP_BOLD);
			}
			rowCounter++;
		} // for oldRowCounter
		return rowCounter;
	} // copyStudentNameAndID


	/**
	 * Works like copyStudentNameAndID, but also accepts numeric IDs and adds a third column that
	 * looks up the email.
	 */
	public int copyStudentNameAndEmail(XSSFSheet resultsSheet,
			XSSFSheet marksSheet, short marksFirstStudentRow,
			short newFirstStudentRow, short oldIdColumn,
			short newIdColumn, boolean roundToColumn) {
		Row     oldRow, newRow;
		Cell    oldCell, newCell;

		int rowCounter = 0;

		for (int oldRowCounter = marksFirstStudentRow; oldRowCounter < marksFirstStudentRow + numberOfStudents; oldRowCounter++) {
			oldRow  = CellUtil.getRow(oldRowCounter, resultsSheet);

			// Pasting ID into pickingSheet
			newRow      = marksSheet.createRow(newFirstStudentRow + rowCounter);
			oldCell     = oldRow.getCell(oldIdColumn);
			newCell     = newRow.createCell(newIdColumn);
			if (oldCell.getCellType() == CellType.NUMERIC) {
				// A numeric ID is truncated to an int and turned into a text-literal formula:
				// 1234567.0 becomes ="1234567". Java narrowing clamps values beyond the int range
				// to Integer.MAX_VALUE or MIN_VALUE.
				newCell.setCellFormula("\"" + Integer.toString(Double.valueOf(oldCell.getNumericCellValue()).intValue()) + "\"");
			}

			// Is the source cell a formula?
			// Set the target cell to the same formula
			else if (oldCell.getCellType() == CellType.FORMULA) {
				newCell.setCellFormula(oldCell.getCellFormula());
			} else {
				Utils.appendProgressMessage("ERROR: Non formula type student ID number in students sheet '"
						+ oldCell.getStringCellValue() + "'");
				System.exit(0);
			}
			if (roundToColumn) {
				if ((oldRow.getRowNum() - firstStudentRow) % 2 == 0)
					newCell.setCellStyle(style.STYLE_FILL3);
				else
					newCell.setCellStyle(style.STYLE_TOP);
			}

			// Looking up name from the student list on the results page
			oldCell       = oldRow.getCell(oldIdColumn + 1);
			newCell = newRow.createCell(newIdColumn + 1);

			StringBuffer nameFormula = new StringBuffer("VLOOKUP(");
			// Reference to new student id on picking page
			nameFormula.append("$" + Utils.findColumn(iDColumn)
					+ Utils.findRow(newFirstStudentRow
							+ rowCounter));

			// Create range for matching the student ID
			nameFormula.append(", " + style.labelPickingForm + style.labelResultsMatrix + style.labelPickingForm + ",");

			// Create range for result
			nameFormula.append(Utils.findRow(nameColumn) + ",");
			nameFormula.append("FALSE)");
			newCell.setCellFormula(nameFormula.toString());
			if (roundToColumn) {
				if ((oldRow.getRowNum() - firstStudentRow) % 2 == 0)
					newCell.setCellStyle(style.STYLE_FILL3_BOLD_2DP);
				else
					newCell.setCellStyle(style.STYLE_TOP_BOLD);
			}

			// Looking up email from the student list on the results page
			oldCell       = oldRow.getCell(oldIdColumn + 2);
			// Email goes two columns right of the ID. It uses the same key and table as the name
			// lookup, with emailColumn as the index.
			newCell = newRow.createCell(newIdColumn + 2);

			StringBuffer emailFormula = new StringBuffer("VLOOKUP(");
			// Reference to new student id on picking page
			emailFormula.append("$" + Utils.findColumn(iDColumn)
					+ Utils.findRow(newFirstStudentRow
							+ rowCounter));

			// Create range for matching the student ID
			emailFormula.append(", " + style.labelPickingForm + style.labelResultsMatrix + style.labelPickingForm + ",");

			// Create range for result
			emailFormula.append(Utils.findRow(emailColumn) + ",");
			emailFormula.append("FALSE)");
			newCell.setCellFormula(emailFormula.toString());
			if (roundToColumn) {
				if ((oldRow.getRowNum() - firstStudentRow) % 2 == 0)
					newCell.setCellStyle(style.STYLE_FILL3_BOLD);
				else
					newCell.setCellStyle(style.STYLE_TOP_BOLD);
			}
			rowCounter++;
		} // for oldRow
		return rowCounter;
	} // copyStudentNameAndEmail

	/**
	 * Fills the given column with the assignment title, its module contribution and one looked-up
	 * mark per student. It then protects the cells and appends a statistics block below them.
	 */
	public void addAssignmentResultsColumn(short column, MarksSheet marksSheet)
	{
		Row row;
		Cell cell;

		row = CellUtil.getRow(moduleTitlesRow, xssfSheet);
		cell = row.createCell(column);
		cell.setCellValue(marksSheet.getAssignmentName());
		cell.setCellStyle(style.STYLE_CENTER_VERTICAL);

		row = CellUtil.getRow(moduleDetailsRow, xssfSheet);
		cell = row.createCell(column);
		// The contribution cell holds the reference formula that the marks sheet supplies, so it
		// follows changes made on that sheet.
		cell.setCellFormula(marksSheet.getModuleContributionColumnRef());
		cell.setCellStyle(style.STYLE_CENTER_PERCENT);

		for (int rowCounter = firstStudentRow; rowCounter < firstStudentRow + numberOfStudents; rowCounter++) {
			row = CellUtil.getRow(rowCounter, xssfSheet);
			cell = row.createCell(column);

			// Finds which column of the marks sheet's first row, A through BZ, holds the module
			// contribution header. MATCH with 0 requires an exact match, and the result becomes
			// the VLOOKUP column index.
			String findRow = "MATCH(\"" + style.headerModuleContribution + "\"," + marksSheet.getSheetName() + "!$A$1:$BZ$1,0)";

			// Looks up this row's student ID in the marks sheet's named matrix. The final 0
			// demands an exact ID match, so a student missing from that sheet shows #N/A.
			String vlookup = "VLOOKUP($" + Utils.findColumn(iDColumn) + Utils.findRow(rowCounter) + "," + Utils.createXSSFName(marksSheet.getAssignmentName() + style.labelMarksMatrix)
			+ "," + findRow + ",0)";
			String round = "ROUND(" + vlookup + "," + Utils.nDecimalPlaces + ")";
			String vlookupOr = "IF(ISTEXT(" + vlookup + ")," + vlookup + ",(" + round + "))";
			// Only the plain lookup is stored in the cell.
			cell.setCellFormula(vlookup);
		  if (this.HIGHLIGHTROWS)
		    if ((row.getRowNum() - firstStudentRow) % 2 == 0)
		      cell.setCellStyle(style.STYLE_FILL3_2DP);
		    else
		      cell.setCellStyle(style.STYLE_2DP);
		} // for rowCounter
		// CellRangeAddressList bounds are inclusive, so this covers the student rows and one more
		// row after the last student.
		CellRangeAddressList addressList = new CellRangeAddressList(firstStudentRow, firstStudentRow + numberOfStudents, column, column);

		String errorCode = "Change assignment marks on 'Marks' sheets. Change individual Question/Task marks on 'Picking' sheets";
		Utils.dontMessTheFormulaMessage(xssfSheet, addressList, errorCode);

		// The +1 leaves one empty row between the last student and the statistics. With
		// firstStudentRow 3 and 40 students, the block starts at row 44.
		addStats(firstStudentRow + numberOfStudents + 1, column);
		xssfSheet.setColumnWidth(column, 256 * marksSheet.marksSheetColumnWidth);
	}

	/**
	 * Writes five summary formulas in consecutive rows: COUNT, MIN, MAX, AVERAGE and population
	 * standard deviation. Each covers this column from the first to the last student row, so it
	 * assumes at least one student.
	 */
	private void addStats(int row, int column) {
		Row   rowCells;
		Cell  cell;

		rowCells = CellUtil.getRow(row, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		// COUNT counts only numeric cells, so text results, such as a lookup that returns text,
		// are left out of n.
		cell.setCellFormula("COUNT("
				+ Utils.findColumn(column)
				+ Utils.findRow(firstStudentRow) 
				+ ":" 
				+ Utils.findColumn(column)
				+ Utils.findRow(firstStudentRow + numberOfStudents - 1)
				+ ")");

		rowCells = CellUtil.getRow(row + 1, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellFormula("MIN("
				+ Utils.findColumn(column)      
				+ Utils.findRow(firstStudentRow) 
				+ ":" 
				+ Utils.findColumn(column)
				+ Utils.findRow(firstStudentRow + numberOfStudents-1)  
				+ ")");
		rowCells = CellUtil.getRow(row + 2, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellFormula("MAX("
				+ Utils.findColumn(column)     
				+ Utils.findRow(firstStudentRow) 
				+ ":" 
				+ Utils.findColumn(column)
				+ Utils.findRow(firstStudentRow + numberOfStudents - 1) 
				+ ")");

		rowCells = CellUtil.getRow(row + 3, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_2DP_ITALIC);
		cell.setCellFormula("AVERAGE("
				+ Utils.findColumn(column)
				+ Utils.findRow(firstStudentRow) 
				+ ":" 
				+ Utils.findColumn(column)
				+ Utils.findRow(firstStudentRow + numberOfStudents - 1)
				+ ")");

		rowCells = CellUtil.getRow(row + 4, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_2DP_ITALIC);
		cell.setCellFormula("STDEVP("
				+ Utils.findColumn(column)
				+ Utils.findRow(firstStudentRow) 
				+ ":" 
				+ Utils.findColumn(column)
				+ Utils.findRow(firstStudentRow + numberOfStudents - 1)
				+ ")");
	}

	/**
	 * Labels the five rows written by addStats, in the same order. Callers place the labels one
	 * column to the right of the figures.
	 */
	private void addStatsTitles(int row, int column) {
		Row   rowCells;
		Cell  cell;

		rowCells = CellUtil.getRow(row, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("n");

		rowCells = CellUtil.getRow(row + 1, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("min");

		rowCells = CellUtil.getRow(row + 2, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("max");

		rowCells = CellUtil.getRow(row + 3, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("ave");

		rowCells = CellUtil.getRow(row + 4, xssfSheet);
		cell     = rowCells.createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("std dev");
	}

	/**
	 * Claims the next free column and fills it with each student's rounded sum of every result
	 * column before it. It must therefore be called after all assignment columns are claimed and
	 * before the return column.
	 */
	public void addTotalsColumn(int columnWidth) {
		Row row;
		Cell cell;

		totalsColumn  = obtainNextEmptyColumn();

		xssfSheet.setColumnWidth(totalsColumn, 256 * columnWidth);

		row  = CellUtil.getRow(moduleTitlesRow, xssfSheet);
		cell = row.createCell(totalsColumn);
		cell.setCellValue(style.headerTotal);
		cell.setCellStyle(style.STYLE_WRAP_BOTTOM);

		for (int rowCounter = firstStudentRow; rowCounter < firstStudentRow + numberOfStudents; rowCounter++) {
		  row  = CellUtil.getRow(rowCounter, xssfSheet);
			cell = row.createCell(totalsColumn);

		  // Round the sum of the assignment results to the nearest mark
		  StringBuffer formula = new StringBuffer("ROUND(SUM(");
			// The range runs from firstResultColumn to the column just left of totals. With totals
			// in column 6, it sums columns 3 to 5 of the same row.
			formula.append("$" + Utils.findColumn(firstResultColumn) + Utils.findRow(rowCounter));
			formula.append(":");
			formula.append("$" + Utils.findColumn(totalsColumn -1) + Utils.findRow(rowCounter));
			formula.append("),0)");

			cell.setCellFormula(formula.toString());
		  if (this.HIGHLIGHTROWS)
		    if ((row.getRowNum() - firstStudentRow) % 2 == 0)
		      cell.setCellStyle(style.STYLE_FILL3_0DP);
				  else
				    cell.setCellStyle(style.STYLE_0DP);
		} // for row loop
		// An empty label selects the fixed "ModuleResultsSet" name, which is pointed at the totals
		// cells.
		createlabeledAssessmentResult("", totalsColumn);

		addStats(firstStudentRow + numberOfStudents   +1, totalsColumn);
		// The labels land one column right of totals, where addReturnResultsColumn will write its
		// own figures in their place.
		addStatsTitles(firstStudentRow + numberOfStudents   +1, totalsColumn + 1);
	}

	/**
	 * Each returned mark is the total from the same row, rounded to a whole number. totalsColumn
	 * must already be set by addTotalsColumn.
	 */
	public void addReturnResultsColumn(int columnWidth) {
		returnColumn  = obtainNextEmptyColumn();

		xssfSheet.setColumnWidth(returnColumn, 256 * columnWidth);

	    Row  row  = CellUtil.getRow(moduleTitlesRow, xssfSheet);
		Cell cell = row.createCell(returnColumn);

		cell.setCellValue(style.headerReturn);
		cell.setCellStyle(style.STYLE_WRAP_BOTTOM_BOLD);

		for (int rowCounter = firstStudentRow; rowCounter < firstStudentRow + numberOfStudents; rowCounter++) {
		  row = CellUtil.getRow(rowCounter, xssfSheet);
			cell  = row.createCell(returnColumn);

			cell.setCellFormula("ROUND(" + Utils.findColumn(totalsColumn) + Utils.findRow(rowCounter) + ",0)");
	    if (this.HIGHLIGHTROWS)
	      if ((row.getRowNum() - firstStudentRow) % 2 == 0)
          cell.setCellStyle(style.RETURNED_MARK_FILL3);
        else
        cell.setCellStyle(style.RETURNED_MARK);
		} // for row loop

		addStats(firstStudentRow + numberOfStudents   +1, returnColumn);
		// Labels the return column's statistics in the column to its right.
		addStatsTitles(firstStudentRow + numberOfStudents   +1, returnColumn + 1);	// the stats replaced the titles
	}

	/**
	 * Reserves a column and writes only its header. No student rows are filled.
	 */
	public void addChecksumColumn(int columnWidth) {
		checksumColumn  = obtainNextEmptyColumn();

		xssfSheet.setColumnWidth(checksumColumn, 256 * columnWidth);

		Row  row  = CellUtil.getRow(moduleTitlesRow, xssfSheet);
		Cell cell = row.createCell(checksumColumn);

		cell.setCellValue(style.headerChecksum);
	}

	/**
	 * Writes "code" for each student whose returned mark is below minimumPass, and an empty string
	 * otherwise. It reads returnColumn, so addReturnResultsColumn must run first.
	 */
	public void addFailCodeColumn(double minimumPass, int columnWidth) {
		failCodeColumn  = obtainNextEmptyColumn();

		xssfSheet.setColumnWidth(failCodeColumn, 256 * columnWidth);

		Row  row  = CellUtil.getRow(moduleTitlesRow, xssfSheet);
		Cell cell = row.createCell(failCodeColumn);

		cell.setCellValue(style.headerFailcode);
		cell.setCellStyle(style.STYLE_SMALL);

		for (int rowCounter = firstStudentRow; rowCounter < firstStudentRow + numberOfStudents; rowCounter++) {
      row = CellUtil.getRow(rowCounter, xssfSheet);
			cell = row.createCell(failCodeColumn);
			// minimumPass is written out in Java double form. 40 becomes "40.0", so a returned
			// mark of 39 gives "code" and 40 gives an empty cell.
			cell.setCellFormula("IF("              +Utils.findColumn(returnColumn)     + Utils.findRow(rowCounter) 
					+ "<" + minimumPass      
					+ ",\"code\",\"\")");
			if (this.HIGHLIGHTROWS)
	      if ((row.getRowNum() - firstStudentRow) % 2 == 0)
	        cell.setCellStyle(style.STYLE_FILL3_SMALL);
	      else
	        cell.setCellStyle(style.STYLE_SMALL);

		} // for loop
	}

	/**
	 * Defines the workbook name for the lookup table that the copy methods' VLOOKUPs use. It spans
	 * the ID column of the first student row to column firstResultColumn + Ywidthoffset of the
	 * last student row.
	 */
	public void createlabeledRegion(int Ywidthoffset) {
		String label           = Utils.createXSSFName(style.labelPickingForm + style.labelResultsMatrix + style.labelPickingForm);
		Name xssfName           = workBook.createName();
		xssfName.setNameName(label);
		String referedTo       = Utils.protect(sheetName) + "!$" + Utils.findColumn(iDColumn).append("$" + Utils.findRow(firstStudentRow));
		referedTo             += ":$" + Utils.findColumn(firstResultColumn + Ywidthoffset).append("$" + Utils.findRow(firstStudentRow + numberOfStudents - 1));
		xssfName.setRefersToFormula(referedTo);
	}

	/**
	 * Points a workbook name at one column's student cells. An existing name with the same label
	 * is reused, so repeated calls re-target it instead of adding a second name.
	 */
	public void createlabeledAssessmentResult(String label, int column) {
		Name xssfName;

		// Reuse an existing name with this label, otherwise create it
		if (label.isEmpty()) {
			label        = Utils.createXSSFName(style.labelPickingForm + "ModuleResultsSet" + style.labelPickingForm);
			xssfName     = workBook.getName(label);
			if (xssfName == null) {
				xssfName        = workBook.createName();
				xssfName.setNameName(label);
			}
		} else {
			// A non-empty label gets the 1-based index of the result column appended. With
			// firstResultColumn 3, column 5 gives label + "3".
			label        = Utils.createXSSFName(style.labelPickingForm + label + "" + (column-firstResultColumn + 1) + style.labelPickingForm);
			xssfName     = workBook.getName(label);
			if (xssfName == null) {
				xssfName        = workBook.createName();
				xssfName.setNameName(label);
			}
		}

		String referedTo       = Utils.protect(sheetName) + "!$" + Utils.findColumn(column).append("$" + Utils.findRow(firstStudentRow));
		referedTo             += ":$" + Utils.findColumn(column).append("$" + Utils.findRow(firstStudentRow + numberOfStudents - 1));

		xssfName.setRefersToFormula(referedTo);
	}

	/**
	 * Source sheet and layout for the no-argument createStudentSheet. The defaults match the
	 * Results layout until setStudentListSheet replaces them.
	 */
	private Sheet studentListSheet;
	private short listIDColumn    = 0;
	private short listNameColumn  = 1;
	private short listEmailColumn = 2;
	private short listFirstStudentRow = 3;
	public void setStudentListSheet(Sheet studentList, short listIDColumn, short listNameColumn, short listEmailColumn, short listFirstStudentRow) {
	  this.studentListSheet = studentList;
	  this.listIDColumn = listIDColumn;
	  this.listNameColumn = listNameColumn;
	  this.listEmailColumn = listEmailColumn;
    this.listFirstStudentRow = listFirstStudentRow;
	}

	/**
	 * Reads students from the sheet given to setStudentListSheet, which must be called first, and
	 * copies ID, name and email into the Results sheet. It writes the same header and column
	 * widths as the list-based version.
	 */
	public int createStudentSheet() {

		xssfSheet  = workBook.createSheet(sheetName);

		Row  row  = xssfSheet.createRow(moduleTitlesRow);
		Cell cell = row.createCell(iDColumn);
		cell.setCellValue("Module code");
		cell.setCellStyle(style.STYLE_BOLD_2DP);

	    cell = row.createCell(nameColumn);
		cell.setCellValue("Module name");
	    cell.setCellStyle(style.STYLE_BOLD_2DP);

		row      = xssfSheet.createRow(moduleDetailsRow);
	    cell     = row.createCell(iDColumn);
		cell.setCellStyle(style.STYLE_VCENTER_LARGE);
		cell.setCellValue(overview.getModuleCode());

	    cell = row.createCell(nameColumn);
        cell.setCellStyle(style.STYLE_BOLD_2DP);
		cell.setCellValue(overview.getModuleName());

		numberOfStudents  = 0;

		// rowIterator yields only rows that physically exist. Gaps in the source list therefore
		// leave no gaps here, because each copied student takes the next Results row.
		for (Iterator<Row> iterator = studentListSheet.rowIterator(); iterator.hasNext();) {
		  Row listRow = iterator.next();
		  // Rows above listFirstStudentRow, such as headers, are skipped.
		  if (listRow.getRowNum() >= listFirstStudentRow) {	// the iterator skips rows never written

		   Cell listIDCell = listRow.getCell(listIDColumn);
	     try {
	        // Store the id and the name of the student in the marksheet
	        row   =   xssfSheet.createRow(numberOfStudents + firstStudentRow);
	        cell  = row.createCell(iDColumn);
	        // A null or unsupported ID cell only logs a warning. The student is still written and
	        // counted, with an empty ID cell.
	        if (listIDCell != null) { 
  		    switch (listIDCell.getCellType()) {
  		      case FORMULA:
              cell.setCellFormula(listIDCell.getCellFormula());
  		        break;
  		      case NUMERIC:
            cell.setCellFormula("\"" + Integer.toString(Double.valueOf(listIDCell.getNumericCellValue()).intValue()) + "\"");
            break;
  	      case STRING:
              // A string ID is wrapped in quotes as a text-literal formula, the same form used for
              // numeric IDs.
              cell.setCellFormula("\"" + listIDCell.getStringCellValue() + "\"");
              break;
            default:  Utils.appendProgressMessage("WARNING unknown cell type in student ID list");
  	        break;
  		    }
	        } else Utils.appendProgressMessage("WARNING null cell in student ID list");
	        if (HIGHLIGHTROWS)
	          if ((row.getRowNum() - firstStudentRow) % 2 == 0) {
	            cell.setCellStyle(style.STYLE_FILL3);
            }

	        Cell listNameCell = listRow.getCell(listNameColumn);
	        cell = row.createCell(nameColumn);
	        // getStringCellValue throws for a numeric cell. The catch then logs the error, and
	        // this student is not counted.
	        if (listNameCell != null) cell.setCellValue(listNameCell.getStringCellValue());
	        else Utils.appendProgressMessage("WARNING null cell in student name list");
	        if (HIGHLIGHTROWS)
	          if ((row.getRowNum() - firstStudentRow) % 2 == 0)
	            cell.setCellStyle(style.STYLE_FILL3);
	        Cell listEmailCell = listRow.getCell(listEmailColumn);
	        cell = row.createCell(emailColumn);
	        if (listEmailCell != null) {
            // Each email is also echoed to the progress messages.
            Utils.appendProgressMessage(listEmailCell.getStringCellValue());
 	          cell.setCellValue(listEmailCell.getStringCellValue());
          }
	        else Utils.appendProgressMessage("WARNING null cell in student email list");
	        if (HIGHLIGHTROWS)
	          if ((row.getRowNum() - firstStudentRow) % 2 == 0)
	            cell.setCellStyle(style.STYLE_FILL3);

	        // Reached only if no exception occurred in this row. Otherwise the next student
	        // overwrites this row index.
	        numberOfStudents++;
	      } catch(Exception e) {
	        Utils.appendProgressMessage("Warning: entry in student data is suspect or incompatible type: " + e.getMessage());
	      }
	        } // row >= listFirstStudentRow
		} // for iterator loop

		Utils.appendProgressMessage("Number of students " + numberOfStudents);

		xssfSheet.setColumnWidth(iDColumn, studentIDColumnWidth * 256);
	    xssfSheet.autoSizeColumn(nameColumn);
	    studentNameColumnWidth = xssfSheet.getColumnWidth(nameColumn);
		  xssfSheet.autoSizeColumn(emailColumn);
		  studentEmailColumnWidth = xssfSheet.getColumnWidth(emailColumn);

		return numberOfStudents;
	}
}
