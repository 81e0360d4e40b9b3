package spreadsheets;

import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.OverviewType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Builds a "Grades" sheet for one of the marked assignments that is part of a module
 * Format of the data is:
 *   row 0 is large: assignment name +title
 *   row 1 is the names of the (tasks) with the percentage that each counts towards the assignment
 *   row 2 is the description of each (task)
 *   row 3 has static titles for each of the (tasks): grade, mark, feedback
 *   rows 4...N are the grades for each of the tasks
 *   columns are organised in groups of 3 with each task in this assignment having a group of 3
 * 
 */
public class GradesSheet {
    
    // heights of some of the rows in the sheet
    private int gradeDescriptionWidthInPoints = 30;
    
    // row numbers for each of the "fields" in the sheet
    private short titleRow = 0;
    /**
     * Each task takes three columns starting at task index × 3: grade, mark, feedback.
     */
    private short taskHeaderRow = 1;
    private short taskDescriptionHeaderRow = 2;
    private short itemsTitleRow = 3;  // the "Grade-Mark-Feedback" row
    private short firstGradeRow = 4;
    
    // headings for the three columns in each task's block
    private String taskColumnHeaderGrade = "Grade";
    private String taskColumnHeaderMark = "Mark";
    private String taskColumnHeaderFeedback = "Feedback";
    
    // widths of columns: used by the feedback and picking sheets
    protected int gradesSheetfeedbackColumnWidth = 20; // measured in characters
    /**
     * Set only while createGradesSheet runs. The feedback sheet reads it for row heights, so this
     * sheet must be built first.
     */
    protected int maxFeedbackWidth=0;
    /**
     * Both lists stay null until addTaskHeaders runs. addTaskGrade reads them by task index.
     */
    protected ArrayList<Integer> gradeWidth; // max length of grade names in each task
    protected ArrayList<Double> availableMarks; // max available mark per task
    
    
    private String sheetName; // name of the worksheet	 e.g.	DES1003_Grades
    
    private String sheetPrefix = "Grades"; // appended to the worksheet name
    private String assignmentName; // e.g. "DES1003"
    private CellStyles style; 
    private XSSFWorkbook workBook;
    private XSSFSheet xssfSheet = null;
  
    private AssignmentType assignment;
    
    
    public GradesSheet(XSSFWorkbook workBook,  CellStyles style, 
    		OverviewType overview, AssignmentType assignment, ConfigurationType configuration) {
        this.style = style;    	
        this.workBook = workBook; 
        this.assignment = assignment; 
        assignmentName = Utils.createXSSFName(this.assignment.getName()); 
        sheetName = Utils.createXSSFSheetName(assignmentName)+"_"+sheetPrefix;
        // Configuration values that are null leave the defaults above in place.
        if (configuration.getFeedbackDefaultWidth()!=null) {
        	gradesSheetfeedbackColumnWidth = configuration.getFeedbackDefaultWidth().intValue();
        }
        if (configuration.getGradeDescriptionRowHeightInPoints()!=null) {
        	// Used as the height in points of the task description row.
        	gradeDescriptionWidthInPoints = configuration.getGradeDescriptionRowHeightInPoints().intValue();
        }
    }
    

    /**
     * Produce a worksheet in the correct format containing the data required to 
     * use a PickingGrid and FeedbackSheet
     */
    public void createGradesSheet() {
	    xssfSheet  =  workBook.createSheet(sheetName);
		
		Row row = xssfSheet.createRow(titleRow); // top line is the title
        Cell cell = row.createCell(0);
        cell.setCellStyle(style.STYLE_CENTER_VCENTER_LARGE); 
        // e.g. "DES1003 Project 1 - Description"
        cell.setCellValue(style.headerAssignment +
        		assignmentName + " - "+assignment.getDescription());
        // The title row is twice the large font size in points.
        row.setHeightInPoints(style.LARGEFONT*2);
        // Merges across every task block, e.g. 4 tasks give columns 0 to 11. An empty task list
        // gives a last column of -1.
        CellRangeAddress cra = new CellRangeAddress(titleRow, titleRow, 0,assignment.getTasks().getTaskItem().size() * 3 - 1);
        xssfSheet.addMergedRegion(cra);

        Row row1 = xssfSheet.createRow(taskHeaderRow);
        Row row2 = xssfSheet.createRow(taskDescriptionHeaderRow);
        Row row3 = xssfSheet.createRow(itemsTitleRow);
        addTaskHeaders(row1, row2, row3);
        
        // One row per grade index, until no task has a grade at that index. The last row created
        // is left empty.
        int i = firstGradeRow;
        int j = -1;
        XSSFRow nextRow;
        do {
        	nextRow = xssfSheet.createRow(i++);
        	j++;
		} while (addTaskGrade(nextRow,j));
		// create the labels identifying the grades grids each task
        createGradeRegionLabels(firstGradeRow); 
        
	}



	/**
     *  Fills in the header rows for every task
     * 
     * @param row0 task names and percentages
     * @param row1 task descriptions
     * @param row2 static column titles
     */
    private void addTaskHeaders(Row row0, Row row1, Row row2) {
        Cell cell;
        int j = 0;
        gradeWidth = new ArrayList<Integer>();
        availableMarks = new ArrayList<Double>();
        
		for (TaskType task : assignment.getTasks().getTaskItem()) {
			Utils.appendProgressMessage("Task Header ("+j+") " +task.getName());
                                    
                    double percentage = 0; 
                    if (task.getPercentage() != null) {
                    	  percentage = task.getPercentage().doubleValue();
                    } else {
                    	Utils.appendProgressMessage("\nWARNING: no assignment percentage for task "+task.getName());
                    }
	               cell = row0.createCell(j*3); 
	               cell.setCellValue(task.getName()+ " ("+percentage+"%)");
	               if (j%2==0) {
	               	cell.setCellStyle(style.STYLE_FILL1_CENTER_BOLD);
	               } else {
	               	cell.setCellStyle(style.STYLE_FILL2_CENTER_BOLD);
	               }
	               // Only the first cell of the merged block holds the text.
	               CellRangeAddress cra = new CellRangeAddress(taskHeaderRow, taskHeaderRow, j*3, j*3+2);
	               xssfSheet.addMergedRegion(cra); 
	               
	               // insert the description from the XML
	               row1.setHeightInPoints(this.gradeDescriptionWidthInPoints); 
	               cell = row1.createCell(j*3);
                   cell.setCellValue(task.getDescription()); 
                   CellRangeAddress cra2 = new CellRangeAddress(taskDescriptionHeaderRow, taskDescriptionHeaderRow, j*3,j*3+2);
                   xssfSheet.addMergedRegion(cra2);
                   if (j%2==0) {   // wrap the text while we're at it
                   	cell.setCellStyle(style.STYLE_FILL1_CENTER_VCENTER_WRAP);
                   } else {
                   	cell.setCellStyle(style.STYLE_FILL2_CENTER_VCENTER_WRAP);
                   }
                                       
                   // save widths for auto-sizing cells
                   gradeWidth.add(task.getName().length());
                   if (task.getMarks().getMaximumMark()!=null) {
                	   availableMarks.add(task.getMarks().getMaximumMark().doubleValue());
                   } else {
                	   // Tasks without a maximum start at 0.0. addTaskGrade raises this to the
                	   // largest grade mark found.
                	   availableMarks.add(0.0);
                   }
	    	            	        	   
	    	   
                   
	        	// add static column labels for this task
	           cell = row2.createCell(j*3); 
	           cell.setCellStyle(style.STYLE_B); 
	           cell.setCellValue(taskColumnHeaderGrade); 
	           cell = row2.createCell(j*3 + 1);
	           cell.setCellStyle(style.STYLE_B); 
	           cell.setCellValue(taskColumnHeaderMark); 
	           cell = row2.createCell(j*3 + 2);
	           cell.setCellStyle(style.STYLE_BR); 
	           cell.setCellValue(taskColumnHeaderFeedback);
                   
	        j++;
		}
    }
    
    
    /*
     * For each possible grade value here is the grade, mark and feedback
     * There are three columns for each of the possible tasks that may be listed for marking
     * If there is no data for a particular grade value in the Xstructure then no data appears
     * 
     * This is needed to build the picking grid
     * 
     */
    private boolean addTaskGrade(Row row, int j) {
    	boolean something = false;
        Cell cell;
        int m = 0;
		for (TaskType task : assignment.getTasks().getTaskItem()) {
            TaskType.Marks mark = task.getMarks();
            // add the maximum mark available in the first grade row
            if (task.getMarks().getMaximumMark()!=null) {
            	if (j == 0) {
                	row.createCell(m*3+1).setCellValue(
                			"(Max "+ 
                			task.getMarks().getMaximumMark().doubleValue()+
                			")"
                			);  
            		
            	}
            }
            // Tasks with fewer grades leave their three columns blank in later rows. The method
            // returns true if any task has a grade at index j.
            if (mark.getGradeItem().size() > j) {
	            something = true;
                GradeType grade = mark.getGradeItem().get(j); 
                short c = (short) (m*3);
                cell = row.createCell(c);
                cell.setCellValue(grade.getGrade()); // for example "A+" 
                cell.setCellStyle(style.STYLE_L_VCENTER);
         	    xssfSheet.autoSizeColumn(c);

         	    // save maximum width of this task grades column
         	    if (gradeWidth.get(m)<grade.getGrade().length()) {
         	    	gradeWidth.set(m,grade.getGrade().length());
         	    }
                // numeric value for the mark (may contain decimal places)
                c++; 
                cell = row.createCell(c);
                cell.setCellValue(grade.getMark().doubleValue());
                cell.setCellStyle(style.STYLE_VCENTER);
         	    xssfSheet.autoSizeColumn(c);
         	    // Compares absolute values, so a mark of -5 counts as 5.
         	    if (availableMarks.get(m)<grade.getMark().abs().doubleValue()) {
         	    	availableMarks.set(m,grade.getMark().abs().doubleValue());
         	    }
         	    
         	    c++;
         	    // comments about what the student did to get the grade
                cell = row.createCell(c); 
                cell.setCellStyle(style.STYLE_R_WRAP);
            	cell.setCellValue(grade.getFeedback());
         	    xssfSheet.setColumnWidth(3*m+2, 256*(this.gradesSheetfeedbackColumnWidth));
         	    
         	    // globally save maximum width needed for feedback fields
         	    if (grade.getFeedback().length()>maxFeedbackWidth ) {
         	    	maxFeedbackWidth = grade.getFeedback().length();
         	    }
            	
            }
            m++; 
		}
		return something;
		}




	private void createGradeRegionLabels(int firstRow) {
        int j = 0;
        int r = 0;
		for (TaskType task : assignment.getTasks().getTaskItem()) {
            // The region runs from firstRow to firstRow+r, e.g. 5 grades from row 4 cover rows 4
            // to 8. A task with no grades gives r = -1.
            r = task.getMarks().getGradeItem().size() -1; 
            // e.g DES1003_Project 1 - Formative" 
       		Name name = workBook.createName(); 
            // FeedbackSheet rebuilds this exact name for its grade lookups, so both must stay in
            // step.
            name.setNameName(
            		Utils.createXSSFName(assignmentName + "_"+ task.getName())
                    ); 
            name.setRefersToFormula(
                    Utils.protect(this.sheetName) +
                     		"!"+
                    		"$" +
                    		Utils.findColumn(j*3).append(
                    				"$" +Utils.findRow(firstRow) ) +
                     		":" +
                    		"$" +
                    		Utils.findColumn(j*3+2).append(
                    				"$" +
                    				Utils.findRow(firstRow+r))
                    		); 
            // add the range so we have a name for the grade column:
            // e.g 'DES1003_Project 1 - Formative_Grade'
       		Name gradeColumnName = workBook.createName(); 
            // Covers only the first column of the block, which holds the grade names.
            gradeColumnName.setNameName(
            		Utils.createXSSFName(assignmentName + "_"+ task.getName() +style.gradeRegionLabelSuffix)
                    ); 
            gradeColumnName.setRefersToFormula(
                    Utils.protect(this.sheetName) +
                    		"!"+
                    		"$" +
                    		Utils.findColumn(j*3).append(
                    				"$" +Utils.findRow(firstRow) ) +
                    		":" +
                    		"$" +
                    		Utils.findColumn(j*3).append(
                    				"$" +
                    				Utils.findRow(firstRow+r))
                    		); 
            j++; 
		}
    }
    
    /**
     * Valid only after createGradesSheet, because xssfSheet is null before then.
     */
    public void setMagnification(int z) {
        xssfSheet.setZoom(z); 
    }

    
}
