package spreadsheets;

import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.OverviewType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Builds a feedback sheet from the data already
 * imported and the range names created in other worksheets
 *
 */
public class FeedbackSheet {
    
    /**
     * When both flags are on, the column fills set later overwrite the row fills on every task
     * cell.
     */
    protected boolean HIGHLIGHTROWS = false;
    protected boolean HIGHLIGHTCOLUMNS = true; 
    
    private String sheetName;  // e.g. "DES1003_Feedback"
    private String sheetPrefix = "Feedback"; // appended to the sheet name
    private String assignmentName;   // e.g. "DES1003"
    // Note that if any of these are changed then the formulas need to also be redesigned
    private short idColumn = 0;
    private short nameColumn = 1;
    private short emailColumn = 2;
    private short firstTaskColumn = 3;
    /**
     * Stays -1 until addMarksGrades sets it, so createRegionLabels must not run before
     * addMarksGrades.
     */
    private short commentsColumn = -1;
    private short tasksNameRow = 0;
    private short taskPercentageRow = 1; 
    /**
     * Student rows start at index 3, below the task-name row (0) and the percentage row (1). Row 2
     * is left empty.
     */
    private short firstStudentRow = 3;
    
    private CellStyles style; 
    private XSSFWorkbook workBook;
    private XSSFSheet xssfSheet = null;
  
    private OverviewType overview;  // overview data
    private AssignmentType assignment;
    private PickingSheet pickingSheet;
    private GradesSheet gradesSheet;

    
    public FeedbackSheet(XSSFWorkbook workBook,  CellStyles style,
    		OverviewType overview, AssignmentType assignment, GradesSheet gradesSheet) {
        this.style = style; 
        this.workBook = workBook; 
        this.overview = overview;  
        this.assignment = assignment; 
        assignmentName = Utils.createXSSFName(assignment.getName()); 
        sheetName = Utils.createXSSFSheetName(assignmentName)+"_"+sheetPrefix;
        this.gradesSheet = gradesSheet;
    }
    
    /**
     * Accessors
     * 
     */
    public String getAssignmentName() { return assignmentName; }
    public String getSheetName() { return sheetName; }
    /**
     * xssfSheet is null until createSheet has run, so calling this earlier throws a
     * NullPointerException.
     */
    public void setMagnification(int zoom) { xssfSheet.setZoom(zoom); }
    public double getModulePercentageContribution() { return assignment.getPercentage().doubleValue(); }
  
    
    /**
     * Produce a worksheet that can be used to record feedback for students
     *
     */
    public void createSheet(
    		StudentsSheet sheet, PickingSheet pickingSheet, GradesSheet gradesSheet) {
    	// Must be assigned before addMarksGrades, because the lookup formulas and
    	// getAssignmentPercentageReference read this sheet's fields.
    	this.pickingSheet = pickingSheet;
		Utils.appendProgressMessage("Create feedback sheet ");
	    xssfSheet  =  workBook.createSheet(sheetName);
	    
	    // copy in all the names from the student sheet (all those who are module members)
	    // does not insert student data into this sheet: 
	    //    that will be done with formulas from the picking and grades sheets
	    int numberOfEntries = sheet.copyStudentNameAndEmail(
	    		sheet.getWorksheet(), xssfSheet, 
	    		sheet.firstStudentRow, firstStudentRow,
	    		sheet.iDColumn, idColumn, 
	    		HIGHLIGHTROWS);
	    
	    addMarksGrades(firstStudentRow,(firstStudentRow + numberOfEntries-1),
	    		firstTaskColumn); 
	    
	    // size the columns for names/IDs etc
	    xssfSheet.autoSizeColumn(idColumn); 
	    xssfSheet.setColumnWidth(nameColumn, sheet.studentNameColumnWidth);
	    xssfSheet.setColumnWidth(emailColumn, sheet.studentEmailColumnWidth);
	  
	    // Runs last because it depends on commentsColumn, which addMarksGrades sets.
	    createRegionLabels(sheet.getNumberOfStudents());
   }
    
    /**
     * Add data and formulas to the CELLS using the TASKS listed on the assignment sheet
     *
     */
    private void addMarksGrades(
     int firstRow, int lastRow, int taskStartColumn) {
    	 Cell cell;
    	 int c;
    	 String formula;
    	 
     	Row tasksNames = xssfSheet.createRow(tasksNameRow); 

     	// add the module code into the top-left cell
        cell = tasksNames.createCell(idColumn);
        cell.setCellStyle(style.STYLE_VCENTER_LARGE);
        cell.setCellValue(overview.getModuleCode());  // e.g. "DES1003"
      
        // add the assignment name into the top cell
     	cell = tasksNames.createCell(nameColumn); 
        cell.setCellStyle(style.STYLE_CENTER_VCENTER_LARGE); 
        cell.setCellValue(style.headerAssignment + assignmentName);

        // add the percentages this assignment makes to module
     	Row tasksPercents = xssfSheet.createRow(taskPercentageRow); 
        // The label sits one column left of the first task, beside the percentage formulas.
        cell = tasksPercents.createCell(firstTaskColumn-1);
        cell.setCellValue(style.headerAssignmentContribution);
        cell.setCellStyle(style.STYLE_RIGHT); 
        
        // After the loop, c holds the number of tasks. It fixes the comments column and bounds the
        // per-student loop.
        c = 0; 
        for (TaskType task : assignment.getTasks().getTaskItem()) {
         // per task: add the tasks (and colour them)
            cell = tasksNames.createCell(taskStartColumn+c); 
            cell.setCellValue(task.getName()); 
	    // Even and odd task indices alternate fills, in step with the task blocks on the grades
	    // sheet.
	    if (c%2==0) {
		cell.setCellStyle(style.STYLE_FILL1_CENTER_VERTICAL); 
	    } else {
		cell.setCellStyle(style.STYLE_FILL2_CENTER_VERTICAL); 
	    }
	    // setColumnWidth takes units of 1/256 of a character, so a width of 20 gives 5120.
	    xssfSheet.setColumnWidth(taskStartColumn+c, 256*gradesSheet.gradesSheetfeedbackColumnWidth); // width*256 characters  
	   
            cell = tasksPercents.createCell(
            		firstTaskColumn + c);
            formula = getAssignmentPercentageReference(c); 
            cell.setCellStyle(style.STYLE_CENTER_PERCENT);    
            cell.setCellFormula(formula);   
	    
	    c++;
        }
        // The comments column comes straight after the last task. With no tasks it is column 3.
        commentsColumn = (short) (firstTaskColumn + c);
        cell = tasksNames.createCell(commentsColumn); 
        cell.setCellValue(style.headerComments); 
        cell.setCellStyle(style.STYLE_BOLD_2DP);
	    xssfSheet.setColumnWidth(commentsColumn, 256*pickingSheet.commentColumnWidth); 
     

        // per student:    draw the cell and a formula
        for (Iterator<Row> rit = xssfSheet.iterator(); rit.hasNext();) {
            Row row = rit.next();
            if (row.getRowNum() >= firstStudentRow) {
              	// enough default-height lines to hold the longest feedback text
              	row.setHeight((short)(((gradesSheet.maxFeedbackWidth/gradesSheet.gradesSheetfeedbackColumnWidth)+1)*xssfSheet.getDefaultRowHeight()));
	                // add the cell formulas to each student
            	Iterator<TaskType> taskIt = assignment.getTasks().getTaskItem().iterator();
               for (short i = 0; i < c; i++) {
            	   TaskType task = taskIt.next();
                   cell = row.createCell(firstTaskColumn+i); 
                   // e.g. =VLOOKUP($A4, DES1003_PickingGrid,MATCH($D$1,DES1003_GradesTasksLabels,0)+3,FALSE)
                    StringBuffer taskPercentageReference = new StringBuffer(); 
                    // MATCH finds this column's header (absolute row, so it holds for every
                    // student) in the picking task labels. The 0 asks for an exact match.
                    taskPercentageReference.append(
                    		"MATCH(");
                    taskPercentageReference.append("$"+
                    		Utils.findColumn(firstTaskColumn+i)+
                    		"$"+
                    		Utils.findRow(tasksNameRow) +
                    		","
                    		);
                    taskPercentageReference.append(
                    	assignmentName + "_"+style.labelPickingMatrixTasks+",0)"
                    	);
                    StringBuffer returnString = new StringBuffer();
                    returnString.append("VLOOKUP(");
                    // The lookup key is the student ID in this row's ID column.
                    returnString.append("$"+Utils.findColumn(idColumn)+
                    	Utils.findRow(row.getRowNum())
                    	);
                    returnString.append(
                    	", "+assignmentName + "_"+style.labelPickingMatrix+
                    	"," 
                    	);
                    // The MATCH position is shifted by the picking sheet's first task column to
                    // give the VLOOKUP column index.
                    returnString.append(taskPercentageReference+"+"+
                    	pickingSheet.firstTaskColumn+","	
                    	);
                    returnString.append("FALSE)"); 	// final bracket of VLOOKUP
                    StringBuffer markFormula = new StringBuffer(); 

                    // Tasks with a maximum mark show the picked value directly. Other tasks treat
                    // the pick as a grade and look it up in that task's grades region.
                    if (task.getMarks().getMaximumMark()!=null) {
                    	markFormula.append(returnString);
                    } else {
	                    // This must build the same name as GradesSheet.createGradeRegionLabels, or
	                    // the lookup will not find the region.
	                    String name = Utils.createXSSFName(
	                    		assignmentName + "_"+ 
	                    		assignment.getTasks().getTaskItem().get(i).getName());
                        markFormula.append("VLOOKUP(");
                        markFormula.append(returnString + ",");	     
	                    markFormula.append(name + ","); // name of the task's grades region
                    	// The region starts at the grade column of the grade/mark/feedback block,
                    	// so column 3 is feedback.
                    	markFormula.append("3,");    // for returning the "feedback"
	                    markFormula.append("FALSE)");
                    }
                    returnString = markFormula;
                    String cellFormula = returnString.toString(); 
                    if (task.getMarks().getMaximumMark()!=null) {
                    	// An unpicked entry is compared with "" so that it shows as empty text
                    	// instead of 0.
                    	cellFormula = 
                    		"IF("+returnString+"=\"\", \"\"," + 
                    		"IF(ISTEXT("+returnString+")," + returnString + "," + // true
                    		"(" + returnString + ")" + // false
                    		")" +
                    		")";
                    }
                    // POI formulas are written without a leading "=".
                    cell.setCellFormula(cellFormula);
                    if (HIGHLIGHTROWS) { 
                    	if ((row.getRowNum()-firstStudentRow)%2 == 0) {
                    		cell.setCellStyle(style.COMMENTS_STYLE_FILL3); 
                    	} else {
                    		cell.setCellStyle(style.COMMENTS_STYLE); 
                    	}
                    }
                    // These styles replace any row fill set just above.
                    if (HIGHLIGHTCOLUMNS) {  
                  	  if (i%2==0) {
                      	  cell.setCellStyle(style.STYLE_FILL1_WRAP); 
                      	} else {
                      	  cell.setCellStyle(style.STYLE_FILL2_WRAP); 
                      	}
                    } 
                    
                  
               }
               
                // add the formula for the comments column
               cell = row.createCell(commentsColumn); 
               cell.setCellStyle(style.COMMENTS_STYLE); 
               // similar to above, but with direct lookup to Picking Matrix column
               // e.g. =VLOOKUP($A6,DES1003_PickingGrid,MATCH(G$3,DES1003_GradesTasksLabels,0)+2,FALSE)
                StringBuffer taskPercentageReference = new StringBuffer(); 
                taskPercentageReference.append(
                		"MATCH(");
                taskPercentageReference.append("$"+
                		Utils.findColumn(firstTaskColumn+c)+
                		"$"+
                		Utils.findRow(tasksNameRow) +
                		","
                		);
                taskPercentageReference.append(
                	assignmentName + "_"+style.labelPickingMatrixTasks+",0)"
                	);
                StringBuffer returnString = new StringBuffer();
                returnString.append("VLOOKUP(");
                returnString.append("$"+Utils.findColumn(idColumn)+
                	Utils.findRow(row.getRowNum())
                	);
                returnString.append(
                	", "+assignmentName + "_"+style.labelPickingMatrix+
                	"," 
                	);
                returnString.append(taskPercentageReference+"+"+
                	pickingSheet.firstTaskColumn+","	
                	);
                returnString.append(
                	"FALSE)"
                	); 	// final bracket of VLOOKUP
               cell.setCellFormula(returnString.toString());
                if (HIGHLIGHTROWS) { 
                	if ((row.getRowNum()-firstStudentRow)%2 == 0) {
                		// Only even student rows get the fill. Odd rows keep COMMENTS_STYLE.
                		cell.setCellStyle(style.STYLE_FILL3); 
                	}
                }

            }
        }


     	
    	
    }
     
    /**
     * Each assignment sheet must have a valid percentage contribution to the module
     * Looks up the task named in column h (0-based from the first task column)
     * in the picking sheet's task percentage region
     */
    public String getAssignmentPercentageReference(int h) {
    	// The row index counts from the picking sheet's task-name row. For example, with names in
    	// row 0 and percentages in row 1 it is 1-0+1 = 2.
    	return "HLOOKUP("+
    	Utils.createXSSFName("$"+
    			Utils.findColumn(firstTaskColumn+h)+
    			"$"+  
    			Utils.findRow(tasksNameRow) +
    			","+
        assignmentName + "_"+style.labelPickingMatrixTaskPercent+","+
        (pickingSheet.taskPercentageRow - pickingSheet.tasksNameRow+1)+
        ","+
        "FALSE)");
    }

    
    /**
     * Spans the ID column to the comments column over all students. For example, 5 tasks put
     * comments at index 8, and 40 students cover rows 3 to 42.
     */
    private void createRegionLabels(int numberOfStudents) {
        // for using in formulas: DES1003_Feedback!$A$4:$I$43
        Name range = workBook.createName(); 
        range.setNameName(
        		Utils.createXSSFName(assignmentName+style.labelFeedbackMatrix)
        		); 
        range.setRefersToFormula(
            Utils.protect(this.sheetName)+
            "!"+
            "$" +
        	Utils.findColumn(idColumn).append(
        			"$" + Utils.findRow(firstStudentRow)) +
            ":" +
            "$" +
        	Utils.findColumn(this.commentsColumn).append(
        			"$" +
        			Utils.findRow(firstStudentRow+numberOfStudents-1)) 
            ); 
    }
}
