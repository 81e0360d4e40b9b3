/*
 * Builds the Summary worksheet: a header block with the module code and name, then one row per
 * student whose ID is a literal and whose name and email are VLOOKUP formulas into the results
 * named range, then result columns appended left to right. createSummarySheet must run first,
 * since it creates the sheet and fixes numberOfStudents, which every later column loop and
 * statistics block reads. Each add*Column method takes its column from obtainNextEmptyColumn, so
 * column order is call order. addReturnResultsColumn reads totalsColumn, and the threshold form of
 * addFailCodeColumn reads returnColumn, so each must follow the method that sets that field. After
 * one blank row below the students, addStats writes per-column figures and addStatsTitles labels
 * them; createlabeledRegion names the filled block as a workbook range.
 */
package spreadsheets;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.OverviewType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class SummarySheet
{
    /**
     * Extra columns beyond lastUsedColumn included in the region named by createlabeledRegion;
     * e.g. a lastUsedColumn of 10 gives a region ending at column 15, letter P.
     */
    public final short EXTRA_COLUMNS_IN_SUMMARY_REGION = 5;

    /**
     * Width in characters, multiplied by 256 when applied because POI column widths are in 1/256
     * of a character; a width given in the configuration replaces this default of 15.
     */
    protected int studentIDColumnWidth = 15;
	protected int studentNameColumnWidth ;
	protected int studentEmailColumnWidth;
	
    public boolean HIGHLIGHTROWS = false;
    public boolean HIGHLIGHTCOLUMNS = true;

    public static final String sheetName = "Summary";

	private CellStyles style;
    private XSSFWorkbook workBook ;

    private XSSFSheet  xssfSheet = null;
    private OverviewType overview ;

    public static final short iDColumn = 0;
    private short nameColumn = 1;
    private short emailColumn = 2;
    public static final short firstResultColumn	= 3;
    /**
     * Last column handed out; it starts at the email column so that the first
     * obtainNextEmptyColumn call returns firstResultColumn (3).
     */
    private short lastUsedColumn = 2;

    public static final short moduleTitlesRow = 0;
    private short moduleDetailsRow = 1;
    /**
     * Row 2 stays empty as a gap between the module details and the first student row.
     */
    public static final short firstStudentRow = 3;

    /**
     * Set by createSummarySheet to the number of student rows actually written; every column loop
     * and statistics formula uses it as the row count.
     */
    private int numberOfStudents;
    /**
     * Set when the totals, return and fail code columns are added; addReturnResultsColumn reads
     * totalsColumn and the threshold form of addFailCodeColumn reads returnColumn.
     */
    private short totalsColumn;
    private short returnColumn;
    private short failCodeColumn;
	
    public SummarySheet(
			XSSFWorkbook   workBook
	,		CellStyles		style
	,		OverviewType 	overview
	, 		ConfigurationType configuration
	)
    {

        super();

        this.style     		 = style;
        this.workBook        = workBook;
        this.overview        = overview;
		// Null means the configuration gives no width, so the default of 15 characters stays.
		if(configuration.getStudentIdDefaultWidth() != null)
		{
			this.studentIDColumnWidth = configuration.getStudentIdDefaultWidth().intValue();
		}
		
   }

    /**
     * Advances and returns the shared column cursor, so each call claims a fresh column to the
     * right: the first call gives column 3 (D), the next 4 (E).
     */
    public short obtainNextEmptyColumn()
    {
        lastUsedColumn++;
        return lastUsedColumn;
    }

    public XSSFSheet getWorksheet()
    {
        return xssfSheet;
    }

    public int getNumberOfStudents()
    {
        return numberOfStudents;
    }

    /**
     * Only valid after createSummarySheet, since xssfSheet is null until then.
     */
    public void setMagnification(int magnif)
    {
    	this.xssfSheet.setZoom(magnif);
    };

    /**
     * Defines a workbook name over the student block from column A to lastUsedColumn plus
     * EXTRA_COLUMNS_IN_SUMMARY_REGION; it reads lastUsedColumn and numberOfStudents at call time,
     * so columns added afterwards fall outside it. With lastUsedColumn 10 and 20 students it
     * refers to 'Summary'!$A$4:$P$23.
     */
    public void createlabeledRegion()
    {
        Name myNamedCells = workBook.createName();
        // The name is the picking-form label wrapped around the summary matrix label, with spaces
        // turned into underscores.
        myNamedCells.setNameName(Utils.createXSSFName(style.labelPickingForm+style.labelSummaryMatrix+style.labelPickingForm));
        String reference = Utils.protect(sheetName)		+
                "!$"                                    +
                Utils.findColumn(0).append("$" + Utils.findRow(firstStudentRow)) +
                ":$"                                    +
                Utils.findColumn(lastUsedColumn + EXTRA_COLUMNS_IN_SUMMARY_REGION).append("$" + Utils.findRow(firstStudentRow + numberOfStudents - 1));
        myNamedCells.setRefersToFormula(reference);
    }
	
    /**
     * Creates the sheet, writes the two header rows, then one row per student; the final column
     * widths are applied after the loop.
     */
    public void createSummarySheet( List<StudentType> students,  StudentsSheet studentsSheet )
	{
        xssfSheet = workBook.createSheet(sheetName);
		// The ID width set here is replaced after the loop by this class's own
		// studentIDColumnWidth.
		xssfSheet.setColumnWidth(nameColumn,studentsSheet.studentNameColumnWidth);
        xssfSheet.setColumnWidth(iDColumn ,256 * studentsSheet.studentIDColumnWidth );

        Row row  = xssfSheet.createRow(0);
        Cell cell = row.createCell(iDColumn);
        cell.setCellValue("Module code");
        cell.setCellStyle(style.STYLE_BOLD_2DP);

        cell = row.createCell(nameColumn);
        cell.setCellValue("Module name");
        cell.setCellStyle(style.STYLE_BOLD_2DP);

        row  = xssfSheet.createRow(moduleDetailsRow);

        cell = row.createCell(iDColumn);
        cell.setCellStyle(style.STYLE_VCENTER_LARGE);
        cell.setCellValue(overview.getModuleCode());

        cell = row.createCell(nameColumn);
        cell.setCellStyle(style.STYLE_BOLD_2DP);
        cell.setCellValue(overview.getModuleName());

        // Student rows start at row 3 (sheet row 4); numberOfStudents doubles as the offset of the
        // next row to create.
        short currentRow = firstStudentRow;
        numberOfStudents = 0;
        // An exception from any student ends the loop; rows already written stay and
        // numberOfStudents keeps their count, so later columns cover only those rows.
        try{
            for (StudentType student : students)
            {
                row = xssfSheet.createRow(currentRow + numberOfStudents);
                cell = row.createCell(iDColumn);
                // An ID such as 001234 is therefore written as a quoted formula literal and keeps
                // its leading zeros instead of becoming the number 1234.
                String id = student.getId();
                cell.setCellFormula("\""+id+"\"");    // making sure it is treated as a string

                cell = row.createCell(nameColumn);
                // Looks up the student's name by ID in the results named range; findRow adds one
                // to studentsSheet.nameColumn, so a value of 1 becomes column index 2, and FALSE
                // demands an exact ID match.
                StringBuffer sb = new StringBuffer("VLOOKUP(");
                sb.append(               "$"
                                 + Utils.findColumn(iDColumn)
                                 + Utils.findRow(currentRow + numberOfStudents)
                );
                sb.append(", "      + style.labelPickingForm + style.labelResultsMatrix + style.labelPickingForm + ",");
                sb.append(Utils.findRow(studentsSheet.nameColumn)   + ",");
                sb.append("FALSE)");
                cell.setCellFormula(sb.toString());

                // Same lookup for the email, using studentsSheet.emailColumn plus one as the
                // column index.
                cell = row.createCell(emailColumn);
                sb = new StringBuffer("VLOOKUP(");
                sb.append(               "$"
                        + Utils.findColumn(0)
                        + Utils.findRow(currentRow + numberOfStudents)
                );
                sb.append(", "      + style.labelPickingForm + style.labelResultsMatrix + style.labelPickingForm + ",");
                sb.append(Utils.findRow(studentsSheet.emailColumn)  + ",");
                sb.append("FALSE)");
                cell.setCellFormula(sb.toString());

                numberOfStudents++;
            }
        }
        catch (Exception e){  Utils.appendProgressMessage("Warning: entry in student data is suspect or incompatible type: "+e.getMessage()); }

        // The ID width is scaled by 256 into POI units; the name and email widths from the
        // students sheet are used as given.
        xssfSheet.setColumnWidth(iDColumn   ,256 * studentIDColumnWidth   );
        xssfSheet.setColumnWidth(nameColumn ,		 studentsSheet.studentNameColumnWidth   );
        xssfSheet.setColumnWidth(emailColumn,		 studentsSheet.studentEmailColumnWidth   );
    }

    /**
     * Appends the result columns for one assignment: for an exam, one column per task first, then
     * always one column with each student's module contribution. Each column gets a prompt over
     * the student rows and statistics below them.
     */
    public void addAssignmentResultsColumn( MarksSheet          marksSheet
                                          , PickingSheet        pickingSheet
                                          , StudentsSheet       studentsSheet
                                          , AssignmentType      assignment
                                          )
    {
        Row row = CellUtil.getRow(moduleTitlesRow,       xssfSheet);
        Row row1 = CellUtil.getRow(moduleDetailsRow,      xssfSheet);
		
		Cell cell;
		short column;
		Row aRow;
		Cell aCell;

		// Any assignment whose name contains exam in any letter case, e.g. Final Exam, gets
		// per-task columns before the overall column.
		if(marksSheet.getAssignmentName().toLowerCase().contains("exam"))
		{
			int taskCounter = 0;
			for(TaskType task: assignment.getTasks().getTaskItem())
			{
				column = this.obtainNextEmptyColumn();
				xssfSheet.setColumnWidth(column, 256 * marksSheet.marksSheetColumnWidth);
				cell = row.createCell(column+taskCounter);
				cell.setCellValue(task.getName());
				cell.setCellStyle(style.STYLE_CENTER_VERTICAL);
				
				for (int student = 0; student < numberOfStudents; student ++)
				{
					aRow = CellUtil.getRow(firstStudentRow+student, xssfSheet);
					aCell = aRow.createCell(column);

					String task_marks;
					// Two sources for a task mark: with summarySheetQuestionMarks set, the picking
					// sheet matrix, whose column index is the task's position in the picking tasks
					// range plus firstTaskColumn; otherwise the marks sheet matrix, with the index
					// found by matching the task name across header cells A1:BZ1.
					if(style.summarySheetQuestionMarks)
					{
						String match = "MATCH(\"" + task.getName() + "\"," +pickingSheet.getAssignmentName() + "_" + style.labelPickingMatrixTasks + ",0)+" + pickingSheet.firstTaskColumn ;
						task_marks = "VLOOKUP($" + Utils.findColumn(iDColumn) + Utils.findRow(firstStudentRow + student) + ","  + Utils.createXSSFName(pickingSheet.getAssignmentName() + "_" + style.labelPickingMatrix) + "," + match +",0)";
					}
					else
					{
						String match = "MATCH(\"" + task.getName() + "\"," +marksSheet.getSheetName() + "!$A$1:$BZ$1" + ",0)" ;
						task_marks = "VLOOKUP($" + Utils.findColumn(iDColumn) + Utils.findRow(firstStudentRow + student) + ","  + Utils.createXSSFName(marksSheet.getAssignmentName() + style.labelMarksMatrix) + "," + match +",0)";
					}
					String rounded_task_marks = "ROUND("+task_marks+","+Utils.nDecimalPlaces+")";
					// Blank lookups stay blank and text results pass through unchanged; only
					// numbers are rounded to Utils.nDecimalPlaces, e.g. 67.456 becomes 67.46 with
					// the default of 2.
					aCell.setCellFormula("IF("+task_marks+"=\"\", \"\",IF(ISTEXT("+task_marks+"),"+task_marks+",("+rounded_task_marks+")))");
				}
				// CellRangeAddressList bounds are inclusive, so the prompt covers the student rows
				// and the blank row after them.
				CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(firstStudentRow,firstStudentRow + numberOfStudents,column,column);
				Utils.dontMessTheFormulaMessage( xssfSheet
                                               , cellRangeAddressList
                                               , "Change individual marks on 'Picking' sheet"
                                               );
				// Statistics start two rows below the last student: with 20 students in rows 3 to
				// 22 they fill rows 24 to 28, leaving row 23 blank. A threshold of -1 omits the
				// fail percentage.
				addStats(firstStudentRow + numberOfStudents+1,column,-1);
			}				
		}
				
        column = obtainNextEmptyColumn();
        xssfSheet.setColumnWidth(column, 256*marksSheet.marksSheetColumnWidth);
        cell = row.createCell(column);
        cell.setCellValue(marksSheet.getAssignmentName());
        cell.setCellStyle(style.STYLE_CENTER_VERTICAL);

        // Row 1 holds the assignment's share of the module, taken by formula from the marks sheet
        // and shown as a percentage.
        cell  = row1.createCell(column);
        cell.setCellFormula(marksSheet.getModuleContributionColumnRef());
        cell.setCellStyle(style.STYLE_CENTER_PERCENT);

        for (int student = 0; student < numberOfStudents; student ++)
                {
                    aRow = CellUtil.getRow(firstStudentRow+student, xssfSheet);
                    aCell = aRow.createCell(column);

                    // contribution
                    String match = "MATCH(\"" +  style.headerModuleContribution
                                    + "\"," +marksSheet.getSheetName() + "!$A$1:$BZ$1"
                                    + ",0)" ;
                    // The value is the marks-matrix column headed with headerModuleContribution,
                    // located by MATCH across header cells A1:BZ1 of the marks sheet.
                    String task_marks = "VLOOKUP("+"$" + Utils.findColumn(iDColumn) + Utils.findRow(firstStudentRow + student) + ","  + Utils.createXSSFName(marksSheet.getAssignmentName() + style.labelMarksMatrix) + "," + match +",0)";

					String rounded_task_marks = "ROUND("+task_marks+","+Utils.nDecimalPlaces+")";
					
					// Unlike the task columns there is no blank test here: text passes through and
					// numbers are rounded.
					aCell.setCellFormula("IF(ISTEXT("+task_marks+"),"+task_marks+",("+rounded_task_marks+"))");
					aCell.setCellStyle(style.STYLE_FILL3_2DP);
				}
		CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(firstStudentRow,firstStudentRow + numberOfStudents,column,column);
		Utils.dontMessTheFormulaMessage( xssfSheet
                                       , cellRangeAddressList
				, "Change assessment results on 'Marks' sheet. \nChange individual marks on 'Picking' sheet.\nChange module results on 'Results' sheet."
                                       );
		addStats(firstStudentRow + numberOfStudents+1,column,-1);
    }

	/**
	 * Writes COUNT, MIN, MAX, AVERAGE and STDEVP of the column's student rows into five
	 * consecutive rows from row, plus a sixth fail percentage row when pass_threshold is positive;
	 * callers pass -1 to skip it.
	 */
	private void addStats(
			int row
	, 		int column
	,		double pass_threshold)
	{
		Cell cell;
		
		cell = CellUtil.getRow(row ,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellFormula("COUNT("+ Utils.findColumn(column)+Utils.findRow(firstStudentRow)
										 + ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents-1) + ")");

		cell = CellUtil.getRow(row +1,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellFormula("MIN("+ Utils.findColumn(column)+Utils.findRow(firstStudentRow)
				+ ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents-1) + ")");

		cell = CellUtil.getRow(row + 2,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellFormula("MAX("+ Utils.findColumn(column)+Utils.findRow(firstStudentRow)
				+ ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents-1) + ")");

		cell = CellUtil.getRow(row + 3,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_2DP_ITALIC);
		cell.setCellFormula("AVERAGE("+ Utils.findColumn(column)+Utils.findRow(firstStudentRow)
				+ ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents-1) + ")");

		cell = CellUtil.getRow(row + 4,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_2DP_ITALIC);
		cell.setCellFormula("STDEVP("+ Utils.findColumn(column)+Utils.findRow(firstStudentRow)
				+ ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents-1) + ")");

		// The fail percentage divides the count of marks below the threshold by the COUNT cell at
		// row, e.g. 5 of 20 below 40 gives 5/20*100 = 25; the double is concatenated, so the
		// criterion reads <40.0.
		if(pass_threshold > 0)
		{
			cell = CellUtil.getRow(row + 5,xssfSheet).createCell(column);
			cell.setCellStyle(style.STYLE_2DP_ITALIC);
			cell.setCellFormula("COUNTIF("+ Utils.findColumn(column)+Utils.findRow(firstStudentRow)
														 + ":" + Utils.findColumn(column)+Utils.findRow(firstStudentRow + numberOfStudents-1) + ",\"<"+pass_threshold+"\")/"+Utils.findColumn(column)+Utils.findRow(row)+"*100");
		}
	}

	/**
	 * Labels the six rows written by addStats; both addFailCodeColumn forms call it, so the labels
	 * sit in the fail code column to the right of the figures.
	 */
	private void addStatsTitles(
			int row
	, 		int column)
	{
		Cell cell;

		cell = CellUtil.getRow(row ,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("n");

		cell = CellUtil.getRow(row +1,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("min");

		cell = CellUtil.getRow(row + 2,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("max");

		cell = CellUtil.getRow(row + 3,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("ave");

		cell = CellUtil.getRow(row + 4,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("std dev");

		cell = CellUtil.getRow(row + 5,xssfSheet).createCell(column);
		cell.setCellStyle(style.STYLE_ITALIC);
		cell.setCellValue("fail %");
	}

	/**
	 * Each student's total is looked up in the results named range at the column headed
	 * headerTotal in the students sheet's first row; totalsColumn is kept for
	 * addReturnResultsColumn.
	 */
	public void addTotalsColumn(StudentsSheet studentSheet, int studentMarksColumnWidth, double pass_threshold )
    {
        Cell cell;
        totalsColumn = obtainNextEmptyColumn();
        xssfSheet.setColumnWidth(totalsColumn,256 * studentMarksColumnWidth);
        Row aRow = CellUtil.getRow(moduleTitlesRow,xssfSheet);
        cell = aRow.createCell(totalsColumn);
        cell.setCellValue(style.headerTotal);
        cell.setCellStyle(style.STYLE_WRAP_BOTTOM);

        for (int student = 0; student < numberOfStudents; student ++) {
            aRow = CellUtil.getRow(firstStudentRow+student, xssfSheet);
            cell = aRow.createCell(totalsColumn);
			
			
            String match = "MATCH(\"" + style.headerTotal + "\"," +studentSheet.getSheetName() + "!$A$1:$BZ$1" + ",0)" ;
            cell.setCellFormula("VLOOKUP($" + Utils.findColumn(iDColumn) + Utils.findRow(firstStudentRow + student) + ","  + Utils.createXSSFName(style.labelPickingForm+style.labelResultsMatrix+style.labelPickingForm) + "," + match +",0)");
        }
		addStats(firstStudentRow + numberOfStudents+1,totalsColumn,pass_threshold);

			
    }

	/**
	 * Adds a headed Extras column with no student formulas, only a note prompt over the student
	 * rows and statistics without a fail row, so marks typed there show up in the figures below.
	 */
	public void addEmptyColumn(StudentsSheet studentSheet, int studentMarksColumnWidth  )
	{
		Cell cell;
		short extras = obtainNextEmptyColumn();
		xssfSheet.setColumnWidth(extras,256 * studentMarksColumnWidth);
		Row aRow = CellUtil.getRow(moduleTitlesRow,xssfSheet);
		cell = aRow.createCell(extras);
		cell.setCellValue("Extras");
		cell.setCellStyle(style.STYLE_CENTER_VERTICAL);
		CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(firstStudentRow,firstStudentRow + numberOfStudents,extras,extras);
		Utils.noteMessage( xssfSheet
        		, cellRangeAddressList
        		, "This column or copies of it can be used for extra assessments." +
		"The 'raw mark' formula will need to be adjusted accordingly."
		);
		addStats(firstStudentRow + numberOfStudents+1,extras,-1.0);


	}

	/**
	 * Each cell rounds the student's total to a whole number, e.g. 57.5 becomes 58;
	 * addTotalsColumn must run first, since totalsColumn supplies the references.
	 */
	public void addReturnResultsColumn(
			int studentMarksColumnWidth
	,		double pass_threshold
	)
    {
        Cell cell;
        returnColumn = obtainNextEmptyColumn();
        xssfSheet.setColumnWidth(returnColumn,256 * studentMarksColumnWidth);
        Row aRow = CellUtil.getRow(moduleTitlesRow,xssfSheet);
        cell = aRow.createCell(returnColumn);
        cell.setCellValue(style.headerReturn);
        cell.setCellStyle(style.STYLE_WRAP_BOTTOM_BOLD);

        for (int student = 0; student < numberOfStudents; student ++) {
            aRow = CellUtil.getRow(firstStudentRow+student, xssfSheet);
			cell = aRow.createCell(returnColumn);
            cell.setCellFormula("ROUND(" + Utils.findColumn(totalsColumn)+ Utils.findRow(firstStudentRow + student) + ",0)");
            cell.setCellStyle(style.RETURNED_MARK);
		}
		addStats(firstStudentRow + numberOfStudents+1,returnColumn,pass_threshold);

    }

    /**
     * This form fills the fail code column with values looked up in the results named range under
     * the headerFailcode heading, then labels the statistics rows.
     */
    public void addFailCodeColumn(
			StudentsSheet studentSheet
	,		int studentCodeColumnWidth)
    {
        Cell cell;
        failCodeColumn = obtainNextEmptyColumn();
        xssfSheet.setColumnWidth(failCodeColumn,256 * studentCodeColumnWidth);
        Row aRow = CellUtil.getRow(moduleTitlesRow,xssfSheet);
        cell = aRow.createCell(failCodeColumn);
        cell.setCellValue(style.headerFailcode);
        cell.setCellStyle(style.STYLE_SMALL);

        for (int student = 0; student < numberOfStudents; student ++) {
            aRow = CellUtil.getRow(firstStudentRow+student, xssfSheet);
			cell = aRow.createCell(failCodeColumn);
            String match = "MATCH(\"" + style.headerFailcode+ "\"," +studentSheet.getSheetName() + "!$A$1:$BZ$1" + ",0)" ;
            cell.setCellFormula("VLOOKUP($" + Utils.findColumn(iDColumn) + Utils.findRow(firstStudentRow + student) + ","  + Utils.createXSSFName(style.labelPickingForm + style.labelResultsMatrix + style.labelPickingForm) + "," + match +",0)");
			cell.setCellStyle(style.STYLE_SMALL);
		}
		addStatsTitles(firstStudentRow + numberOfStudents+1,failCodeColumn);
    }

	/**
	 * This form computes the code instead: a student whose returned mark is below pass_threshold
	 * gets the text code, others an empty string, e.g. with threshold 40 a return of 39 gives
	 * code. It needs returnColumn, so addReturnResultsColumn must run first.
	 */
	public void addFailCodeColumn(
			double pass_threshold
	,		int studentCodeColumnWidth)
	{
		Cell cell;
		failCodeColumn = obtainNextEmptyColumn();
		xssfSheet.setColumnWidth(failCodeColumn,256 * studentCodeColumnWidth);
		Row aRow = CellUtil.getRow(moduleTitlesRow,xssfSheet);
		cell = aRow.createCell(failCodeColumn);
		cell.setCellValue(style.headerFailcode);
		cell.setCellStyle(style.STYLE_SMALL);

		// Here the loop variable is the sheet row itself rather than an offset from
		// firstStudentRow.
		for (int student = firstStudentRow; student < firstStudentRow+numberOfStudents; student ++) {
             cell = CellUtil.getRow(student, xssfSheet)
			                .createCell(failCodeColumn);
             cell.setCellFormula(
					 "IF("+Utils.findColumn(returnColumn)+Utils.findRow(student)+"<"+pass_threshold+",\"code\",\"\")"
					 );
			 cell.setCellStyle(style.STYLE_SMALL);
		}
		addStatsTitles(firstStudentRow + numberOfStudents+1,failCodeColumn);

	}
}
