/*
 * Tests the marking spreadsheet made from the two-assessment scheme plus a third student: the
 * Summary sheet's returned marks and a marks entry sheet built from a module report. The workbook
 * is written once before each test, and the tests read it back with Apache POI, evaluating
 * formulas to get the marks as shown. Expected marks are weighted 40% coursework and 60% exam:
 * 100001 gets 0.4·100 + 0.6·80 = 88, 100002 gets 0.4·70 + 0.6·50 = 58, and 100003 gets 0.4·50 +
 * 0.6·60 = 56.
 */
package lorlaRex.configs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlaRex.LorlaRex;
import lorlaRex.TestSchemes;
import lorlaRex.utils.Utils;

import spreadsheets.CellStyles;
import spreadsheets.OrderedSummarySheet;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;

class ModuleSheetGeneratorTest {

	@TempDir
	File dir;

	private File workbookFile;

	/** The marking spreadsheet, written as the Spreadsheet tab writes it. */
	@BeforeEach
	void createMarkingSpreadsheet() {
		LorlaRex gui = new LorlaRex();
		Markingscheme scheme = TestSchemes.twoAssessments(gui);
		// Adds a third student with grade C and 30 out of 50, so each assessment has three
		// results.
		scheme.getCohort().getStudents().add(TestSchemes.student("100003", "Carol Other", "cao3"));
		AssignmentType coursework = scheme.getAssessment().get(0);
		coursework.getTasks().getTaskItem().get(0).getResults().add(TestSchemes.result("100003", "C", null));
		scheme.getAssessment().get(1).getTasks().getTaskItem().get(0).getResults()
				.add(TestSchemes.result("100003", null, new BigDecimal(30)));
		workbookFile = new File(dir, "Test scheme_2025-2026.xlsx");
		ModuleSheetGenerator generator = new ModuleSheetGenerator(Utils.MessagePanel);
		generator.setUpWorkbook(scheme.getCohort().getStudents(), scheme, workbookFile.getPath());
		generator.generate();
	}

	/** The student ID and evaluated "Returned Mark" of each student row of a sheet. */
	private static Map<String, String> returnedMarks(XSSFWorkbook workbook, Sheet sheet) {
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		DataFormatter formatter = new DataFormatter();
		int column = -1;
		// Finds the column by its title in row 0; if the title appears more than once, the last
		// one is used.
		for (Cell cell : sheet.getRow(0)) {
			if (formatter.formatCellValue(cell).equals(OrderedSummarySheet.returnedMarkColumnTitle)) {
				column = cell.getColumnIndex();
			}
		}
		Map<String, String> marks = new LinkedHashMap<>();
		// Student rows start at index 3 and end at the first row that is missing or has no first
		// cell.
		for (int row = 3; sheet.getRow(row) != null && sheet.getRow(row).getCell(0) != null; row++) {
			Row student = sheet.getRow(row);
			// Formulas are evaluated so the map holds the displayed marks, e.g. "88", not formula
			// text.
			marks.put(formatter.formatCellValue(student.getCell(0), evaluator),
					formatter.formatCellValue(student.getCell(column), evaluator));
		}
		return marks;
	}

	@Test
	void summaryTotalsTheMarksOfBothAssessments() throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook(workbookFile)) {
			// The exam's sheet name has its space written as an underscore.
			assertTrue(workbook.getSheet("Final_Exam_Picking") != null);
			assertEquals(Map.of("100001", "88", "100002", "58", "100003", "56"),
					returnedMarks(workbook, workbook.getSheet("Summary")));
		}
	}

	@Test
	void marksEntrySheetFollowsTheReportWithHeaderFirstAndBlankLine() throws Exception {
		// The report lists 100003 first with a blank line after it, to check that the sheet keeps
		// the report's order and skips the blank line.
		String report = "Page,Module,Occurrence,Reference,Name\n"
				+ "1,CS10110,A,100003,Other Carol\n"
				+ "\n"
				+ "1,CS10110,A,100001,Jones Alice\n"
				+ "2,CS10110,A,100002,Smith Bob\n";
		try (XSSFWorkbook workbook = new XSSFWorkbook(workbookFile)) {
			CellStyles styles = new CellStyles(workbook);
			Utils.addStyleProperties(styles);
			OrderedSummarySheet marksEntry = new OrderedSummarySheet(workbook, workbook.getSheet("Summary"), styles, 40);
			assertTrue(marksEntry.addStudents(new BufferedReader(new StringReader(report))));
			Map<String, String> marks = returnedMarks(workbook, marksEntry.getWorksheet());
			assertEquals("[100003, 100001, 100002]", marks.keySet().toString());
			assertEquals("[56, 88, 58]", marks.values().toString());
			// Every column of the entry sheet must keep the Summary sheet's width.
			for (int column = 0; column < workbook.getSheet("Summary").getRow(0).getLastCellNum(); column++) {
				assertEquals(workbook.getSheet("Summary").getColumnWidth(column), marksEntry.getWorksheet().getColumnWidth(column));
			}
		}
	}
}
