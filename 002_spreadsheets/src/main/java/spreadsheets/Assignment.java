/*
 * Builds one assignment's worksheets inside a shared workbook and links them into the existing
 * students, results and optional summary sheets. The constructor only stores the workbook, styles
 * and assignment settings; createAssignment then creates the picking, grades, marks and feedback
 * sheets in an order where each later sheet is handed the earlier ones it reads from. The
 * highlighting mode is worked out once and copied into the picking, marks and feedback sheets, and
 * magnification is applied last.
 */
package spreadsheets;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.OverviewType;

public class Assignment
{
    XSSFWorkbook workBook = null;
    private PickingSheet pickingSheet;
    private GradesSheet gradesSheet;
    private MarksSheet marksSheet;
    private FeedbackSheet feedbackSheet;

    OverviewType overview;
    AssignmentType assignment;
    ConfigurationType configs;
    CellStyles style;

    public Assignment(XSSFWorkbook workBook, CellStyles style, OverviewType overview, AssignmentType assignment, ConfigurationType configs)
    {
        this.workBook = workBook;
        this.style = style;
        this.overview = overview;
        this.assignment = assignment;
        this.configs = configs;
    }

    public void createAssignment(StudentsSheet studentsSheet, SummarySheet summarySheet, ResultsSheet resultsSheet, int currentStudentRow)
    {
        // The setting is matched case-insensitively, so "Rows" or "ROWS" both count; any value
        // other than columns or rows leaves both flags false, so no highlighting is set.
        boolean HIGHLIGHTCOLUMNS = (overview.getHighlighting().compareToIgnoreCase("columns") == 0);
        boolean HIGHLIGHTROWS = (overview.getHighlighting().compareToIgnoreCase("rows") == 0);

        //create layout sheet
        pickingSheet = new PickingSheet(workBook, style, overview, assignment, configs);
        pickingSheet.HIGHLIGHTCOLUMNS = HIGHLIGHTCOLUMNS;
        pickingSheet.HIGHLIGHTROWS = HIGHLIGHTROWS;

        //Create grading details sheet and populate with grading details
        gradesSheet = new GradesSheet(workBook, style, overview, assignment, configs);
        // The grades sheet must be built before the picking sheet is laid out, because its
        // gradeWidth sizes the picking sheet's grade region.
        gradesSheet.createGradesSheet();
        pickingSheet.createPickingSheet(gradesSheet.gradeWidth, studentsSheet, style.gradeRegionLabelSuffix);

        //create mark sheets
        marksSheet = new MarksSheet(workBook, style, overview, assignment, configs);
        marksSheet.HIGHLIGHTCOLUMNS = HIGHLIGHTCOLUMNS;
        marksSheet.HIGHLIGHTROWS = HIGHLIGHTROWS;
        marksSheet.createMarkSheet(studentsSheet, pickingSheet, gradesSheet, currentStudentRow);

        //Link back to Students Sheet cell for Assignment Results
        short nextEmptyColumn = studentsSheet.obtainNextEmptyColumn();
        studentsSheet.addAssignmentResultsColumn(nextEmptyColumn, marksSheet);

        //Link back to Results Sheet for Assignment Results
        resultsSheet.addAssignmentResultsColumn(resultsSheet.obtainNextEmptyColumn(), marksSheet);

        studentsSheet.createlabeledAssessmentResult("ResultsSet", nextEmptyColumn);

        // The summary sheet is optional; passing null skips its results column entirely.
        if(summarySheet != null){
            summarySheet.addAssignmentResultsColumn(marksSheet, pickingSheet, studentsSheet, assignment);
        }

        //Create Feedback Sheet explaining the justification of the grades
        feedbackSheet = new FeedbackSheet(workBook, style, overview, assignment, gradesSheet);
        feedbackSheet.HIGHLIGHTCOLUMNS = HIGHLIGHTCOLUMNS;
        feedbackSheet.HIGHLIGHTROWS = HIGHLIGHTROWS;
        feedbackSheet.createSheet(studentsSheet, pickingSheet, gradesSheet);

        // Magnification is applied only when configured, and the students sheet is set to a fixed
        // 100 rather than to the configured value.
        if(configs.getSheetMagnification() != null) {
            int magnification = configs.getSheetMagnification().intValue();
            pickingSheet.setMagnification(magnification);
            studentsSheet.setMagnification(100);
            marksSheet.setMagnification(magnification);
            gradesSheet.setMagnification(magnification);
        }
    }
}
