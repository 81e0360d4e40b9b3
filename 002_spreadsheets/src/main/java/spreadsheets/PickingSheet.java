/*
 * Builds one worksheet per assignment where markers pick or type each student's result per task,
 * with a free-text feedback column after the tasks. The constructor derives the sheet and
 * assignment names. createPickingSheet then makes the sheet, copies student names and IDs from the
 * students sheet, and calls addPickingGrades. addPickingGrades writes the headers, weights, cell
 * validation, existing results and feedback, then registers workbook names over the grid. The
 * three find methods look up a student's saved grade, mark or comment by the ID taken from each
 * row's ID cell formula.
 */
package spreadsheets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.OverviewType;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class PickingSheet {

	// configuration
	protected boolean HIGHLIGHTROWS = false;

	/**
	 * When true, task columns alternate between two fills, matching the alternating task header
	 * fills.
	 */
	protected boolean HIGHLIGHTCOLUMNS = true;

	private String sheetName;

	/**
	 * Appended after an underscore to the sanitised assignment name to build the sheet name.
	 */
	private String sheetPrefix = "Picking";

	/**
	 * Written into the feedback cell of any student without a saved comment; replaced in the
	 * constructor when the assignment supplies one.
	 */
	private String defaultIndividualFeedback = "";

	private String assignmentName;

	/**
	 * Prefixed to the magnitude of a negative stored mark, which is how a discounted mark is
	 * shown.
	 */
	private String discountedMarkSymbol = "'";

	// position of the reference columns
	protected short iDColumn = 0;

	protected short nameColumn = 1;

	protected short firstTaskColumn = 2;

	// layout
	protected short moduleTitlesRow = 0;

	protected short moduleDetailsRow = 1;

	protected short tasksNameRow = 2;

	protected short taskPercentageRow = 3;

	protected short firstStudentRow = 4;

	/**
	 * Width in characters; it is multiplied by 256 when applied, because POI column widths are in
	 * 1/256ths of a character.
	 */
	protected int commentColumnWidth = 50;

	private XSSFSheet xssfSheet = null;

	private CellStyles style;

	private XSSFWorkbook workBook;

	private int studentCount = 0;

	private OverviewType overview;

	private AssignmentType assignment;

	public PickingSheet(XSSFWorkbook workBook, CellStyles style, OverviewType overview, AssignmentType assignment,
			ConfigurationType configuration) {

		this.style = style;
		this.workBook = workBook;
		this.overview = overview;
		this.assignment = assignment;

		assignmentName = Utils.createXSSFName(assignment.getName());

		sheetName = Utils.createXSSFSheetName(assignmentName) + "_" + sheetPrefix;

		if (assignment.getDefaultIndividualFeedback() != null)
			defaultIndividualFeedback = assignment.getDefaultIndividualFeedback();

		if(configuration.getIndividualCommentsDefaultWidth()!=null)
			commentColumnWidth = configuration.getIndividualCommentsDefaultWidth().intValue();
		
	}

	public String getSheetName() {
		// Wrapped by Utils.protect, the same form used as the sheet prefix in the named-range
		// formulas.
		return Utils.protect(sheetName);
	}

	public String getAssignmentName() {
		return assignmentName;
	}

	public void createPickingSheet(ArrayList<Integer> columnWidths, StudentsSheet studentsSheet, String assignmentColumnName) {

		
		// The field keeps the students sheet's count and is used for the named-range extents; the
		// local count declared below comes from the copy and sets the validation and fill range.
		studentCount = studentsSheet.getNumberOfStudents();

		Utils.appendProgressMessage("Create picking sheet ");

		xssfSheet = (XSSFSheet) workBook.createSheet(sheetName);

		// The copy must run before addPickingGrades, because the fill loop reads each student
		// row's ID cell formula.
		int studentCount = studentsSheet.copyStudentNameAndID(studentsSheet.getWorksheet(), xssfSheet,
				studentsSheet.firstStudentRow, firstStudentRow, studentsSheet.iDColumn, iDColumn, HIGHLIGHTROWS);

		// The last student row is first plus count minus one, so 30 students cover rows 4 to 33.
		addPickingGrades(firstStudentRow, firstStudentRow + studentCount - 1, columnWidths, assignmentColumnName);

		xssfSheet.setColumnWidth(nameColumn, studentsSheet.studentNameColumnWidth);

		xssfSheet.setColumnWidth(iDColumn, studentsSheet.studentIDColumnWidth * 256);

	}

	public void setMagnification(int magnification) {

		// Only valid after createPickingSheet, since xssfSheet stays null until then.
		xssfSheet.setZoom(magnification);
	}

	private void addPickingGrades(int firstStudentRow, int lastStudentRow, ArrayList<Integer> columnWidths,
			String assignmentColumnName) {

		Row moduleTitlesRow = xssfSheet.createRow(this.moduleTitlesRow);

		Cell moduleCodeTitleCell = moduleTitlesRow.createCell(iDColumn);
		moduleCodeTitleCell.setCellValue(style.headerModuleCode);
		moduleCodeTitleCell.setCellStyle(style.STYLE_BOLD_2DP);
		Cell moduleNameTitleCell = moduleTitlesRow.createCell(nameColumn);
		moduleNameTitleCell.setCellValue(style.headerModuleName);
		moduleNameTitleCell.setCellStyle(style.STYLE_BOLD_2DP);
		Cell assignmentTitleCell = moduleTitlesRow.createCell(firstTaskColumn);
		assignmentTitleCell.setCellValue(style.headerAssignment + assignmentName);
		assignmentTitleCell.setCellStyle(style.STYLE_CENTER_VCENTER_LARGE);

		// The title cell is merged over the title and detail rows and across every task column;
		// with three tasks that is columns 2 to 4.
		CellRangeAddress assignmentTitleCellRegion = new CellRangeAddress(this.moduleTitlesRow, this.moduleDetailsRow,
				firstTaskColumn, firstTaskColumn + assignment.getTasks().getTaskItem().size() - 1);

		xssfSheet.addMergedRegion(assignmentTitleCellRegion);

		Row OverviewRow = xssfSheet.createRow(this.moduleDetailsRow);

		Cell moduleCodeCell = OverviewRow.createCell(iDColumn);
		moduleCodeCell.setCellStyle(style.STYLE_VCENTER_LARGE);
		moduleCodeCell.setCellValue(overview.getModuleCode());
		Cell moduleNameCell = OverviewRow.createCell(nameColumn);
		moduleNameCell.setCellStyle(style.STYLE_WRAP);
		moduleNameCell.setCellValue(overview.getModuleName());

		Row headerRow = xssfSheet.createRow(tasksNameRow);

		Row weightsRow = xssfSheet.createRow(taskPercentageRow);

		// generate header and weights
		int taskIndex = 0;
		// taskIndex counts tasks here, so after the loop it equals the number of tasks and is also
		// the feedback column's offset.
		for (TaskType task : assignment.getTasks().getTaskItem()) {

			Cell taskNameCell = headerRow.createCell(firstTaskColumn + taskIndex);
			taskNameCell.setCellValue(task.getName());
			if (taskIndex % 2 == 0)
				taskNameCell.setCellStyle(style.STYLE_FILL1_CENTER_BOLD);
			else
				taskNameCell.setCellStyle(style.STYLE_FILL2_CENTER_BOLD);

			// columnWidths is read by task position, so it needs at least one entry per task.
			xssfSheet.setColumnWidth(firstTaskColumn + taskIndex, columnWidths.get(taskIndex) * 256);

			Cell taskPercentageCell = weightsRow.createCell(firstTaskColumn + taskIndex);
			double percentage = 0;
			if (task.getPercentage() != null)
				percentage = task.getPercentage().doubleValue();
			// Weights are stored as fractions for the percent style, so 25 becomes 0.25; a missing
			// weight is written as 0.
			taskPercentageCell.setCellValue(percentage / 100);

			taskPercentageCell.setCellStyle(style.STYLE_CENTER_PERCENT);

			// A task without a maximum mark takes a letter grade from a drop-down list; the list
			// comes from a workbook name built from the assignment, task and column name, which
			// must be defined elsewhere for the list to resolve.
			if (task.getMarks().getMaximumMark() == null) {
				CellRangeAddressList addressList = new CellRangeAddressList(firstStudentRow, lastStudentRow,
						firstTaskColumn + taskIndex, firstTaskColumn + taskIndex);

				DataValidationHelper dvHelper = new XSSFDataValidationHelper(xssfSheet);

				DataValidationConstraint dvConstraint = dvHelper.createFormulaListConstraint(
						Utils.createXSSFName(assignmentName + "_" + task.getName() + assignmentColumnName));
				DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);

				validation.createPromptBox(assignmentName + ":" + task.getName(), "Select from drop down box");

				validation.setShowPromptBox(true);
				validation.setSuppressDropDownArrow(true);

				xssfSheet.addValidationData(validation);

			} else {
				CellRangeAddressList addressList = new CellRangeAddressList(firstStudentRow, lastStudentRow,
						firstTaskColumn + taskIndex, firstTaskColumn + taskIndex);

				DataValidationHelper dvHelper = new XSSFDataValidationHelper(xssfSheet);
				String maxMarkString = task.getMarks().getMaximumMark().toPlainString();

				// Operator 0 is BETWEEN, so whole numbers from 0 to the maximum mark are accepted.
				DataValidationConstraint dvConstraint = dvHelper.createIntegerConstraint(0, "0", maxMarkString);

				DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);

				// The WARNING style lets the user keep an out-of-range value after confirming,
				// rather than blocking it.
				validation.setErrorStyle(DataValidation.ErrorStyle.WARNING);
				validation.createErrorBox("Validation Error", "Mark must be beetween 0 and " + maxMarkString);
				validation.createPromptBox(assignmentName + ":" + task.getName(),
						"Enter mark between 0 and " + maxMarkString);

				validation.setShowErrorBox(true);
				validation.setShowPromptBox(true);

				xssfSheet.addValidationData(validation);

			}

			taskIndex++;
		}

		// fill in the marks and feedback for each student row
		for (Row row : xssfSheet) {

			// The sheet iterator also returns the header rows, so only rows from the first student
			// row on are filled.
			if (row.getRowNum() >= firstStudentRow) {

				String referenceToID = row.getCell(iDColumn).getCellFormula();

				// Tasks are walked in the same order as the header loop, so each iterator step
				// lines up with its column; the loop bound equals the task count, so next never
				// runs past the end.
				Iterator<TaskType> iterator = assignment.getTasks().getTaskItem().iterator();

				for (short taskColumnIndex = 0; taskColumnIndex < taskIndex; taskColumnIndex++) {

					Cell taskResultCell = row.createCell(firstTaskColumn + taskColumnIndex);

					TaskType task = iterator.next();
					
					if (task.getMarks().getMaximumMark() != null) {
						// find and insert the corresponding values
						BigDecimal result = findMark(task, referenceToID);
						if (result != null) {
							// A negative mark is written as text, so -7.5 becomes the symbol, a
							// space and 7.5, which shows the discount without being a number.
							if (result.doubleValue() < 0) {
								double discountedMark = -result.doubleValue();
								taskResultCell.setCellValue(discountedMarkSymbol + " " + discountedMark);
							} else
								taskResultCell.setCellValue(result.doubleValue());
						} else
							taskResultCell.setCellValue("");

					} else {

						String result = findGrade(task, referenceToID);
						// A missing grade leaves the created cell without a value, while a missing
						// mark above is set to an empty string.
						if (result != null)
							taskResultCell.setCellValue(result);

					}

					// banded rows...
					if (HIGHLIGHTROWS) {
						if ((row.getRowNum() - firstStudentRow) % 2 == 0)
							taskResultCell.setCellStyle(style.STYLE_FILL3_1DP);
						else
							taskResultCell.setCellStyle(style.STYLE_1DP);
					}

					// alternate the two filling colours on columns
					if (HIGHLIGHTCOLUMNS) {
						if (taskColumnIndex % 2 == 0)
							taskResultCell.setCellStyle(style.STYLE_FILL1);
						else
							taskResultCell.setCellStyle(style.STYLE_FILL2);
					}
				}

				// add the feedback
				Cell cell = row.createCell(firstTaskColumn + taskIndex);
				cell.setCellStyle(style.COMMENTS_STYLE);
				String feedback = findIndividualComment(assignment, referenceToID);

				if (feedback != null)
					cell.setCellValue(feedback);
				else
					cell.setCellValue(defaultIndividualFeedback);

				if (HIGHLIGHTROWS) {
					if ((row.getRowNum() - firstStudentRow) % 2 == 0)
						cell.setCellStyle(style.COMMENTS_STYLE_FILL3);
				}
			}

		}

		Cell commentsCell = headerRow.createCell(firstTaskColumn + taskIndex);
		commentsCell.setCellValue(style.headerComments);

		xssfSheet.setColumnWidth(firstTaskColumn + taskIndex, commentColumnWidth * 256);

		commentsCell.setCellStyle(style.STYLE_BOLD_2DP);

		// Names the whole grid from the ID column through the feedback column over all student
		// rows; with three tasks and 30 students that is columns 0 to 5, rows 4 to 33.
		Name marksGrid = workBook.createName();
		marksGrid.setNameName(Utils.createXSSFName(assignmentName + "_" + style.labelPickingMatrix));
		marksGrid.setRefersToFormula(Utils.protect(sheetName) + "!" + "$"
				+ Utils.findColumn(iDColumn).append("$" + Utils.findRow(firstStudentRow)) + ":" + "$"
				+ Utils.findColumn(firstTaskColumn + taskIndex).append("$" + Utils.findRow(firstStudentRow + studentCount - 1)));

		// Same rows as the name above, but starting at the first task column, so the ID and name
		// columns are left out.
		Name marksGridForXls = workBook.createName();
		marksGridForXls.setNameName(Utils.createXSSFName(style.labelPickingForm + assignmentName + style.labelPickingForm));
		marksGridForXls.setRefersToFormula(Utils.protect(sheetName) + "!" + "$"
				+ Utils.findColumn(firstTaskColumn).append("$" + Utils.findRow(firstStudentRow)) + ":" + "$"
				+ Utils.findColumn(firstTaskColumn + taskIndex).append("$" + Utils.findRow(firstStudentRow + studentCount - 1)));
		
		// Covers the task-name row from the first task through the feedback header.
		Name tasksRow = workBook.createName();
		tasksRow.setNameName(Utils.createXSSFName(assignmentName + "_" + style.labelPickingMatrixTasks));
		tasksRow.setRefersToFormula(Utils.protect(sheetName) + "!" + "$"
				+ Utils.findColumn(firstTaskColumn).append("$" + Utils.findRow(tasksNameRow)) + ":" + "$"
				+ Utils.findColumn(firstTaskColumn + taskIndex).append("$" + Utils.findRow(tasksNameRow)));
		
		// Ends one column before the feedback column and spans the task-name row down to the
		// weights row.
		Name percentagesRow = workBook.createName();
		percentagesRow.setNameName(Utils.createXSSFName(assignmentName + "_" + style.labelPickingMatrixTaskPercent));
		percentagesRow.setRefersToFormula(Utils.protect(sheetName) + "!" + "$"
				+ Utils.findColumn(firstTaskColumn).append("$" + Utils.findRow(tasksNameRow)) + ":" + "$"
				+ Utils.findColumn(firstTaskColumn + taskIndex - 1).append("$" + Utils.findRow(taskPercentageRow)));

	}


	private String findGrade(TaskType task, String referenceToID) {
		
		// Drops the first and last character of the ID cell's formula text, so the formula must
		// enclose the ID with one character on each side.
		String searchingStudentID = referenceToID.substring(1,referenceToID.length()-1);

		Iterator<ResultType> iterator = task.getResults().iterator();

		// Linear scan in which the first result with a matching ID wins; null means the student
		// has no result for this task.
		while (iterator.hasNext()) {

			ResultType resultType = iterator.next();
			String studentID = resultType.getStudentId();

			if (studentID.equals(searchingStudentID))
				return resultType.getMarks().getGrade();
		}

		return null;

	}

	/**
	 * Same lookup as findGrade, but it returns the numeric mark, where a negative value marks a
	 * discounted mark.
	 */
	private BigDecimal findMark(TaskType task, String referenceToID) {

		String searchingStudentID = referenceToID.substring(1,referenceToID.length()-1);

		Iterator<ResultType> iterator = task.getResults().iterator();

		while (iterator.hasNext()) {

			ResultType resultType = iterator.next();
			String studentID = resultType.getStudentId();
			if (studentID.equals(searchingStudentID))
				return resultType.getMarks().getMark();
		}

		return null;

	}
	
	
	/**
	 * Matches the student ID, taken the same way, against the assignment's feedback entries.
	 */
	private String findIndividualComment(AssignmentType assignment, String referenceToId) {
		
		String searchingStudentID = referenceToId.substring(1,referenceToId.length()-1);

		Iterator<IndividualFeedbackType> iterator = assignment.getResults().iterator();

		while (iterator.hasNext()) {

			IndividualFeedbackType resultType = iterator.next();
			String studentID = resultType.getStudentId();
			if (studentID.equals(searchingStudentID)) {
				// Non-submissions get the configured no-submission text directly in front of any
				// saved feedback.
				if(resultType.isNonSubmission())
					return style.noSubmissionText+resultType.getIndividualFeedback();
				else
					return resultType.getIndividualFeedback();
			}
		}
		return null;
	}



}
