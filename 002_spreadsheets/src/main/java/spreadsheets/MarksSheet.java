package spreadsheets;

import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.OverviewType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Creates the mark lookup and weighting sheet of one assignment, collecting
 * the marks entered on the picking sheet for every student.
 * 
 */
public class MarksSheet
{
	// the style used for the cells
	private CellStyles style;

	// set true to highlight alternate rows or columns in the marking matrix
	// and the task results
	protected boolean HIGHLIGHTROWS = false;
	protected boolean HIGHLIGHTCOLUMNS = true;

	// width of marks columns
	protected int marksSheetColumnWidth = 6;

	// name of the sheet holding this assignment
	private String sheetName;

	// prefix used for mark sheet
	private String sheetPrefix = "Marks";

	// name of the assignment in this marks sheet
	private String assignmentName;

	// columns and rows used for building this sheet
	// column for student ids
	private short iDColumn = 0;
	// column for student names
	private short nameColumn = 1;
	// column where first task marks appear
	private short firstTaskColumn = 2;
	// column for assignment totals
	private short totalColumn = -1;
	// column for module totals
	private short moduleContributionColumn = -1;
	// row for assignment task names
	private short tasksNameRow = 0;
	// row for assignment mark availabilities
	protected short availableMarkRow = 1;
	// row for assignment task percentages
	private short taskPercentageRow = 2;
	// row for first student
	private short firstStudentRow = 4;

	// the whole workbook filled with assignmentsheets containing marks
	private XSSFWorkbook workBook;

	// the module overview
	private OverviewType overview;

	// assignment description
	private AssignmentType assignment;

	// the sheet used for collecting marks for this workbook
	private XSSFSheet xssfSheet = null;

	// the sheet used for collecting the picking information for this assignment
	private PickingSheet pickingSheet;

	// the sheet holding the grades for this assignment
	private GradesSheet gradesSheet;

	/**
	 * Constructor
	 * 
	 * @param workBook
	 *            the workbook containing the assignment data
	 * @param style
	 *            the style used for cells
	 * @param overview
	 *            the overview data
	 * @param assignmentUnmarshalled
	 *            the assignmentinformation
	 * @param cfg
	 *            the configuration data
	 */
	public MarksSheet(XSSFWorkbook workBook, CellStyles style, OverviewType overview,
			AssignmentType assignmentUnmarshalled, ConfigurationType cfg)
	{
		this.style = style;
		this.workBook = workBook;
		this.overview = overview;
		this.assignment = assignmentUnmarshalled;
		// remember the assignment name
		this.assignmentName = Utils.createXSSFName(assignmentUnmarshalled.getName());
		// The sheet name is the assignment name made sheet-safe plus "_Marks"; formulas and named
		// ranges built later refer to this name, so it must not change after the sheet is created.
		this.sheetName = Utils.createXSSFSheetName(this.assignmentName) + "_" + sheetPrefix;
		// The configured width is in characters; it is multiplied by 256 when applied to each task
		// column.
		if (cfg.getMarksColumnsDefaultWidth() != null) this.marksSheetColumnWidth = cfg.getMarksColumnsDefaultWidth().intValue();
	}

	// delivers the column containing the weighted values for this assignment 
	public short getModuleContributionColumn()
	{
		return this.moduleContributionColumn;
	}

	public String getAssignmentName()
	{
		return assignmentName;
	}

	public String getSheetName()
	{
		// Quoted for use inside formula references, since the sheet name may contain characters a
		// bare reference cannot hold.
		return Utils.protect(this.sheetName);
	}

	public void setMagnification(int magnification)
	{
		// Only valid after createMarkSheet, because the sheet is null until then.
		this.xssfSheet.setZoom(magnification);
	}

	/**
	 * Delivers the total percentage for this assignment in the module
	 * 
	 * @return the module percentage contribution as a percentage
	 */
	public double getModulePercentageContribution()
	{
		return assignment.getPercentage().doubleValue();
	}

	/**
	 * Helper method used for creating a formatted mark collecting sheet on
	 * xssfsheet by copying student list from source sheet
	 * 
	 * @param studentsSheet
	 *            the sheet containing all of the students
	 * @param pickingSheet
	 *            the sheet the marks of this assignment are entered on
	 * @param gradesSheet
	 *            the sheet containing the grading information
	 * @param resultsSetPercent
	 *            number used in the name of the results set
	 */
	public void createMarkSheet(StudentsSheet studentsSheet, PickingSheet pickingSheet, GradesSheet gradesSheet,
			int resultsSetPercent)
	{
		this.pickingSheet = pickingSheet;
		this.gradesSheet = gradesSheet;
		// create the collection sheet
		this.xssfSheet = this.workBook.createSheet(this.sheetName);
		// copy the names on now
		Utils.appendProgressMessage("Create mark lookup and weighting sheet ");
		int lastStudent = studentsSheet.copyStudentNameAndID(studentsSheet.getWorksheet(), this.xssfSheet,
				studentsSheet.firstStudentRow, firstStudentRow, studentsSheet.iDColumn, iDColumn, HIGHLIGHTROWS);

		// The count returned by the copy is treated as the number of student rows, e.g. 30
		// students from row 4 gives a last student row of 33.
		this.addMarksGrades(firstStudentRow, firstStudentRow + lastStudent - 1, firstTaskColumn, resultsSetPercent);
		this.xssfSheet.setColumnWidth(nameColumn, studentsSheet.studentNameColumnWidth);
		// The name width is passed unscaled, so it must already be in POI's 1/256-character units;
		// the ID width is in characters and is scaled here.
		this.xssfSheet.setColumnWidth(iDColumn, 256 * studentsSheet.studentIDColumnWidth);
		// Must follow addMarksGrades, which sets totalColumn and moduleContributionColumn; both
		// are -1 before that.
		this.xssfSheet.autoSizeColumn(totalColumn);
		this.xssfSheet.autoSizeColumn(moduleContributionColumn);
		// Stats start two rows below the last student, leaving one blank row, e.g. last student
		// row 33 gives stats in rows 35 to 39.
		this.addStats(firstStudentRow + lastStudent + 1, totalColumn, lastStudent);
		this.addStats(firstStudentRow + lastStudent + 1, moduleContributionColumn, lastStudent);
		// The labels go in the name column so each sits beside its statistic.
		this.addStatsTitles(firstStudentRow + lastStudent + 1, nameColumn);
		// create the label for the student cells
		this.createRegionLabels(studentsSheet.getNumberOfStudents());
	}

	/**
	 * Helper for creating the header rows, the mark lookup formulas of every
	 * student, and the total and module contribution columns
	 * 
	 * @param firstRow
	 *            ...
	 * @param lastRow
	 *            ...
	 * @param firstColumn
	 *            ...
	 * @param resultsSetPercent
	 *            ...
	 */
	private void addMarksGrades(int firstRow, int lastRow, int firstColumn, int resultsSetPercent)
	{
		// the row for the assignment name header in the marks sheet
		final Row assignmentHeaderRow = this.xssfSheet.createRow(this.tasksNameRow);
		// the name of the assignment
		final Cell tasksCell = assignmentHeaderRow.createCell(this.iDColumn);
		tasksCell.setCellStyle(style.STYLE_VCENTER_LARGE);
		tasksCell.setCellValue(this.overview.getModuleCode());
		final Cell nameCell = assignmentHeaderRow.createCell(this.nameColumn);
		nameCell.setCellStyle(style.STYLE_CENTER_VCENTER_LARGE);
		nameCell.setCellValue(style.headerAssignment + assignmentName);
		// row and labels for marks available for this assignment marks sheet
		final Row availableMarksRow = this.xssfSheet.createRow(availableMarkRow);
		final Cell availableTotalCell = availableMarksRow.createCell(firstTaskColumn - 1);
		availableTotalCell.setCellValue(style.headerAvailableMark);
		availableTotalCell.setCellStyle(style.STYLE_RIGHT);
		// this is the row for assignment percentage contributions for this
		// assignment marks sheet
		final Row taskPercentageRow0 = this.xssfSheet.createRow(taskPercentageRow);
		final Cell taskPercentageCell0 = taskPercentageRow0.createCell(firstTaskColumn - 1);
		taskPercentageCell0.setCellValue(style.headerAssignmentContribution);
		taskPercentageCell0.setCellStyle(style.STYLE_RIGHT);

		// copy all task descriptions for this marks sheet
		Cell taskCell;
		int i = 0;

		for (final TaskType aTask : this.assignment.getTasks().getTaskItem())
		{
			taskCell = assignmentHeaderRow.createCell(firstColumn + i);
			taskCell.setCellValue(aTask.getName());
			if (i % 2 == 0)
				taskCell.setCellStyle(style.STYLE_FILL1_CENTER_VERTICAL);
			else
				taskCell.setCellStyle(style.STYLE_FILL2_CENTER_VERTICAL);
			this.xssfSheet.setColumnWidth(firstColumn + i, 256 * this.marksSheetColumnWidth);
			// set the task percentage values for this sheet
			final Cell taskPercentageCell = taskPercentageRow0.createCell(firstTaskColumn + i);
			// Finds this column's task name in the picking sheet's task-percent range and returns
			// the percentage row; the HLOOKUP index is 1-based and counts the name row, hence the
			// +1. FALSE requires an exact name match.
			final String lookup = "HLOOKUP(" + Utils.createXSSFName("$" + Utils.findColumn(firstTaskColumn + i) + "$" + Utils.findRow(tasksNameRow) + ","
					+ assignmentName + "_" + style.labelPickingMatrixTaskPercent + "," + (pickingSheet.taskPercentageRow - pickingSheet.tasksNameRow + 1)
					+ ",FALSE)");
			taskPercentageCell.setCellStyle(style.STYLE_CENTER_PERCENT);
			taskPercentageCell.setCellFormula(lookup);
			// availableMarks is read by task position, so its order must match the task list and
			// it needs at least one entry per task.
			availableMarksRow.createCell(firstTaskColumn + i).setCellValue(this.gradesSheet.availableMarks.get(i).doubleValue());
			i++;
		}
		// don't allow editing the formula
		CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstTaskColumn, firstTaskColumn + i - 1);
		Utils.dontMessTheFormulaMessage(this.xssfSheet, addressList, "Please use the 'Picking' sheets to enter marks");
		// the totals column header
		this.totalColumn = (short) (firstTaskColumn + i);
		this.createlabeledAssessmentResult("ResultsSetPercent" + resultsSetPercent, this.totalColumn, lastRow);
		final Cell totalsCell = assignmentHeaderRow.createCell(this.totalColumn);
		totalsCell.setCellValue(style.headerTotal);
		totalsCell.setCellStyle(style.STYLE_CENTER);
		// insert the column for module contributions
		this.moduleContributionColumn = (short) (this.totalColumn + 1);
		final Cell moduleContributionCell = assignmentHeaderRow.createCell(this.moduleContributionColumn);
		moduleContributionCell.setCellValue(style.headerModuleContribution);
		moduleContributionCell.setCellStyle(style.STYLE_CENTER);
		final Cell taskModulePercentageCell0 = taskPercentageRow0.createCell(this.moduleContributionColumn);
		// Stored as a fraction shown as a percent, e.g. 25 gives 0.25; each student's contribution
		// multiplies their total by this cell.
		taskModulePercentageCell0.setCellValue(this.assignment.getPercentage().doubleValue() / 100.0);
		taskModulePercentageCell0.setCellStyle(style.STYLE_CENTER_PERCENT);

		// add the student mark entry fields for this assignment
		for (final Iterator<Row> rowIter = this.xssfSheet.iterator(); rowIter.hasNext();)
		{

			final Row aRow = (rowIter.next());
			if (aRow.getRowNum() < firstStudentRow) continue;
			// A fresh task iterator for each row, advanced in step with t.
			Iterator<TaskType> iter = this.assignment.getTasks().getTaskItem().iterator();
			Cell studentMarkEntryCell;
			for (int t = 0; t < i; t++)
			{
				final TaskType aTask = iter.next();
				// the mark entry cell
				studentMarkEntryCell = aRow.createCell(firstTaskColumn + t);
				// compute the expression for selecting marks entry block
				final StringBuffer matchPos = new StringBuffer("MATCH(");
				matchPos.append("$" + Utils.findColumn(firstTaskColumn + t) + "$" + Utils.findRow(tasksNameRow) + ",");
				matchPos.append(this.assignmentName + "_" + style.labelPickingMatrixTasks + ",0)");
				// lookup in block of mark collecting sheet
				final StringBuffer marksLookup = new StringBuffer("VLOOKUP(");
				// The column is absolute and the row relative, so the lookup key is this row's
				// student ID.
				marksLookup.append("$" + Utils.findColumn(this.iDColumn) + Utils.findRow(aRow.getRowNum()));
				marksLookup.append(", " + this.assignmentName + "_" + style.labelPickingMatrix + ",");
				// Adding pickingSheet.firstTaskColumn turns that position into a VLOOKUP column
				// index, provided the picking matrix starts in the first sheet column, e.g. first
				// task column 2 and position 2 give index 4, the fourth column.
				marksLookup.append(matchPos + "+" + this.pickingSheet.firstTaskColumn + ",");
				marksLookup.append("FALSE)");
				final StringBuffer question = new StringBuffer();
				// Tasks with a maximum mark use the picked cell as it is; the others use the
				// picked value as a key into a two-column named table for the task and take its
				// second column.
				if (aTask.getMarks().getMaximumMark() != null)
					// just take what is in the pickingsheet cell
					question.append(marksLookup);
				else
				{
					// descent into second level cells
					final String namedVlookup = Utils.createXSSFName(this.assignmentName + "_" + this.assignment.getTasks().getTaskItem().get(t).getName());
					question.append("VLOOKUP(");
					question.append(marksLookup + ",");
					question.append(namedVlookup + ",");
					question.append("2,");
					// what to do if not found value
					question.append("FALSE)");
				}
				final String columnRef = "$" + Utils.findColumn(firstTaskColumn + t) + "$" + Utils.findRow(availableMarkRow);
				final String percentageRef = "$" + Utils.findColumn(firstTaskColumn + t) + "$" + Utils.findRow(taskPercentageRow);
				// fill in an expression for that cell
				// allow inserting ABS % and FBC manually
				// if this is the max values cell
				String formula = "(" + question.toString() + "/" + columnRef + ")*" + percentageRef + "*100";
				// For tasks with a maximum mark, a blank entry stays blank and text passes through
				// unchanged; only numbers are scaled. The lookup appears three times, so it is
				// evaluated up to three times.
				if (aTask.getMarks().getMaximumMark() != null) 
					formula = "IF(" + question + "=\"\", \"\","
							+ "IF(ISTEXT(" + question +")," + question + "," + "("+ formula + ")" +")" +")";
				studentMarkEntryCell.setCellFormula(formula);
				if (HIGHLIGHTROWS)
				{
					if ((aRow.getRowNum() - firstStudentRow) % 2 == 0)
						studentMarkEntryCell.setCellStyle(style.STYLE_FILL3_1DP);
					else
						studentMarkEntryCell.setCellStyle(style.STYLE_1DP);
				}
				// Applied after the row styles, so column highlighting wins when both flags are
				// set.
				if (HIGHLIGHTCOLUMNS)
				{
					if (t % 2 == 0)
						studentMarkEntryCell.setCellStyle(style.STYLE_FILL1);
					else
						studentMarkEntryCell.setCellStyle(style.STYLE_FILL2);
				}
			}
			//
			// create a cell for the student assignment result
			//
			final Cell resultSetCell = aRow.createCell(this.totalColumn);
		   // Rounded to a whole number; SUM skips text and blank cells, so text entries add
		   // nothing to the total.
		   final StringBuffer resultSetFormula = new StringBuffer("round(sum(");
			resultSetFormula.append("" + Utils.findColumn(firstTaskColumn) + Utils.findRow(aRow.getRowNum()));
			resultSetFormula.append(":");
			resultSetFormula.append("" + Utils.findColumn(firstTaskColumn + i - 1) + Utils.findRow(aRow.getRowNum()));
			resultSetFormula.append("),0)");
			//
			// check if the student did not submit
			if (findAbsent(aRow.getCell(iDColumn).getCellFormula()))
				// absent put the absent text here
				resultSetCell.setCellValue(style.absentText);
			else
				// do the work
				resultSetCell.setCellFormula(resultSetFormula.toString());
			if (HIGHLIGHTROWS)
			{
				if ((aRow.getRowNum() - firstStudentRow) % 2 == 0)
					resultSetCell.setCellStyle(style.STYLE_FILL3_0DP);
				else
					resultSetCell.setCellStyle(style.STYLE_0DP);
			}

			//
			// create a cell for the students assignment result
			// weighted by percentage contribution of the assignment (or task)
			//
			aRow.createCell(this.moduleContributionColumn);
			final Cell moduleContributionCellStudent = aRow.createCell(this.moduleContributionColumn);
			moduleContributionCellStudent.setCellStyle(style.STYLE_BOLD_2DP);
			final StringBuffer moduleContributionFormula = new StringBuffer("");
			moduleContributionFormula.append("" + Utils.findColumn(this.totalColumn) + Utils.findRow(aRow.getRowNum()));
			moduleContributionFormula.append("*");
			// The row is absolute, so every student's total is multiplied by the same assignment
			// weight cell, e.g. 64 * 0.25 = 16.
			moduleContributionFormula.append(Utils.findColumn((this.moduleContributionColumn)) + "$" + Utils.findRow(taskPercentageRow0.getRowNum()));
			//
			// check if the student did not submit
			//
			if (findAbsent(aRow.getCell(iDColumn).getCellFormula()))
				// no section for this student
				moduleContributionCellStudent.setCellValue(style.absentText);
			else
				// do the work
				moduleContributionCellStudent.setCellFormula(moduleContributionFormula.toString());
			if (HIGHLIGHTROWS)
			{
				if ((aRow.getRowNum() - firstStudentRow) % 2 == 0)
					moduleContributionCellStudent.setCellStyle(style.STYLE_FILL3_BOLD_2DP);
				else
					moduleContributionCellStudent.setCellStyle(style.STYLE_BOLD_2DP);
			}
		}
	}

	/**
	 * Helper checking whether this student is marked as a non-submission in
	 * the assignment results
	 * 
	 * @param idCellFormula
	 *            the id cell formula, first and last character are stripped
	 * @return absent true or false
	 */
	private boolean findAbsent(String idCellFormula)
	{
		// Drops the first and last characters, e.g. a formula held as a quoted literal "1234"
		// yields 1234. Fewer than two characters throws.
		String studentId = idCellFormula.substring(1, idCellFormula.length() - 1);
		// check the results of this student in this assignment
		for (final IndividualFeedbackType fb : this.assignment.getResults())
		{
			// The first result with a matching ID decides; a student with no result entry counts
			// as submitted.
			if (fb.getStudentId().equals(studentId))
			{
				return fb.isNonSubmission();
			}
		}
		return false;
	}

	/**
	 * Helper for returning the full module contribution column ref
	 * 
	 * @return the column ref
	 */
	String getModuleContributionColumnRef()
	{
		// Absolute reference to the assignment weight cell in the contribution column, for use
		// from other sheets.
		return this.sheetName + "!" + "$" + Utils.findColumn(moduleContributionColumn) + "$" + Utils.findRow(this.taskPercentageRow);
	}

	/**
	 * Define a named region for this sheet mark matrix
	 * 
	 * @param studentsCount
	 *            the number of students in the sheet
	 */
	private void createRegionLabels(int studentsCount)
	{
		final Name info = this.workBook.createName();
		info.setNameName(Utils.createXSSFName(this.assignmentName + style.labelMarksMatrix));
		// Spans the student rows from the ID column through the contribution column, e.g. 30
		// students from row 4 end at row 33.
		info.setRefersToFormula(Utils.protect(this.sheetName) + "!$" + Utils.findColumn(this.iDColumn).append("$" + Utils.findRow(this.firstStudentRow)) + ":$"
				+ Utils.findColumn(this.moduleContributionColumn).append("$" + Utils.findRow(this.firstStudentRow + studentsCount - 1)));
	}

	/**
	 * Create a named reference to the assessment result column
	 * 
	 * @param prefix
	 *            the name of the results set
	 * @param column
	 *            the column containing the results
	 * @param lastRow
	 *            the last row of the results
	 */
	public void createlabeledAssessmentResult(String prefix, int column, int lastRow)
	{		
		Name namedResultsSetMatrix = null;
		final String name = Utils.createXSSFName(style.labelPickingForm + prefix + style.labelPickingForm);
		// An existing name with the same results-set number is re-pointed, so the last sheet that
		// calls this with that number defines the range.
		namedResultsSetMatrix = this.workBook.getName(name);
		// reuse the name if it already exists
		if ((namedResultsSetMatrix) == null)
		{
			namedResultsSetMatrix = this.workBook.createName();
			namedResultsSetMatrix.setNameName(name);
		}
		namedResultsSetMatrix.setRefersToFormula(Utils.protect(this.sheetName) + "!$" + Utils.findColumn(column).append("$" + Utils.findRow(this.firstStudentRow))
				+ ":$" + Utils.findColumn(column).append("$" + Utils.findRow(lastRow)));
	}

	/**
	 * Add a set of stats to the sheet
	 * 
	 * @param fromRow
	 *            ...
	 * @param referencedColumn
	 *            ...
	 * @param size
	 *            ...
	 */
	private void addStats(int fromRow, int referencedColumn, int size)
	{
		// some descriptive statistics
		Cell countCell = (CellUtil.getRow(fromRow, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_ITALIC);
		// All five statistics cover the same student rows; COUNT and the others skip text, so
		// students marked absent are left out.
		countCell.setCellFormula("COUNT(" + Utils.findColumn(referencedColumn) + Utils.findRow(this.firstStudentRow) + ":" + Utils.findColumn(referencedColumn)
				+ Utils.findRow((this.firstStudentRow) + size - 1) + ")");

		countCell = (CellUtil.getRow(fromRow + 1, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_ITALIC);
		countCell.setCellFormula("MIN(" + Utils.findColumn(referencedColumn) + Utils.findRow(this.firstStudentRow) + ":" + Utils.findColumn(referencedColumn)
				+ Utils.findRow((this.firstStudentRow) + size - 1) + ")");

		countCell = (CellUtil.getRow(fromRow + 2, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_ITALIC);
		countCell.setCellFormula("MAX(" + Utils.findColumn(referencedColumn) + Utils.findRow(this.firstStudentRow) + ":" + Utils.findColumn(referencedColumn)
				+ Utils.findRow((this.firstStudentRow) + size - 1) + ")");

		countCell = (CellUtil.getRow(fromRow + 3, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_2DP_ITALIC);
		countCell.setCellFormula("AVERAGE(" + Utils.findColumn(referencedColumn) + Utils.findRow(this.firstStudentRow) + ":" + Utils.findColumn(referencedColumn)
				+ Utils.findRow((this.firstStudentRow) + size - 1) + ")");

		countCell = (CellUtil.getRow(fromRow + 4, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_2DP_ITALIC);
		// STDEVP treats the students as the whole population rather than a sample.
		countCell.setCellFormula("STDEVP(" + Utils.findColumn(referencedColumn) + Utils.findRow(this.firstStudentRow) + ":" + Utils.findColumn(referencedColumn)
				+ Utils.findRow((this.firstStudentRow) + size - 1) + ")");
	}

	/**
	 * Helper for creating the stats titles on the sheet
	 * 
	 * @param fromRow
	 *            the first row
	 * @param referencedColumn
	 *            the column used for creating the stats
	 */
	private void addStatsTitles(int fromRow, int referencedColumn)
	{
		Cell countCell = (CellUtil.getRow(fromRow, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_ITALIC);
		// The titles must stay in the same row order as the statistics written by addStats.
		countCell.setCellValue("n");
		countCell = (CellUtil.getRow(fromRow + 1, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_ITALIC);
		countCell.setCellValue("min");
		countCell = (CellUtil.getRow(fromRow + 2, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_ITALIC);
		countCell.setCellValue("max");
		countCell = (CellUtil.getRow(fromRow + 3, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_ITALIC);
		countCell.setCellValue("ave");
		countCell = (CellUtil.getRow(fromRow + 4, this.xssfSheet)).createCell(referencedColumn);
		countCell.setCellStyle(style.STYLE_ITALIC);
		countCell.setCellValue("std dev");
	}
}
