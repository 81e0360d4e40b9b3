/*
 * Checks the command-line generator end to end: each test writes a two-assessment marking scheme
 * and a small student workbook into a temporary folder, runs ModuleSheetGenerator.main on both
 * files, then reopens the workbook it wrote and checks its sheets. Both tests share one helper and
 * differ only in the form of the student list, numeric IDs with full headers or text IDs with one
 * header line missing.
 */
package spreadsheets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleSheetGeneratorTest {

	/**
	 * JUnit fills this with a fresh folder for each test, so the scheme, list and output files of
	 * one test never meet another's.
	 */
	@TempDir
	File dir;

	/**
	 * The two assessments weigh 40 and 60; the first task is marked by grade items, the second by
	 * a maximum mark of 50. The configuration columns and first row are 1-based and match the
	 * cells studentList fills at 0-based indexes 0, 1 and 4 from row 4.
	 */
	private static final String SCHEME = "<markingscheme>"
			+ "<overview highlighting=\"ROWS\"><marking_scheme_name>Test scheme</marking_scheme_name><version>1</version>"
			+ "<module_code>CS10110</module_code><module_name>Testing</module_name></overview>"
			+ "<assessment><name>Coursework</name><percentage>40</percentage><tasks><task_item><name>Report</name>"
			+ "<percentage>100</percentage><marks><grade_item><grade>A</grade><mark>100</mark><feedback>Excellent</feedback></grade_item>"
			+ "<grade_item><grade>B</grade><mark>70</mark><feedback>Good</feedback></grade_item></marks></task_item></tasks></assessment>"
			+ "<assessment><name>Final Exam</name><percentage>60</percentage><tasks><task_item><name>Paper</name>"
			+ "<percentage>100</percentage><marks><maximum_mark>50</maximum_mark></marks></task_item></tasks></assessment>"
			+ "<configurations><student_list_id_column>1</student_list_id_column><student_list_name_column>2</student_list_name_column>"
			+ "<student_list_email_column>5</student_list_email_column><student_list_first_student_row>5</student_list_first_student_row>"
			+ "<passmark>40</passmark></configurations></markingscheme>";

	/**
	 * A student list as the Module tab reads it: the first student in row 5, ID, name and e-mail in columns 1, 2 and 5.
	 * An exported list may leave out its blank second line and hold the IDs as text.
	 */
	private File studentList(boolean exported) throws Exception {
		File file = new File(dir, "students.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("STR06010");
			for (int header = 0; header < 4; header++) {
				if (!exported || header != 1) {
					sheet.createRow(header).createCell(0).setCellValue("Module list, line " + header);
				}
			}
			String[][] students = { { "Jones Alice", "alj1" }, { "Smith Bob", "bos2" } };
			for (int n = 0; n < students.length; n++) {
				Row row = sheet.createRow(4 + n);
				if (exported) {
					// A text ID such as "s100001" shows that IDs need not be numbers.
					row.createCell(0).setCellValue("s" + (100001 + n));
				} else {
					row.createCell(0).setCellValue(100001 + n);
				}
				row.createCell(1).setCellValue(students[n][0]);
				row.createCell(4).setCellValue(students[n][1]);
			}
			workbook.write(out);
		}
		return file;
	}

	/** Runs the command-line generator and checks the sheets it writes list the students of the list. */
	private void generatorListsTheStudents(boolean exportedList, String id1, String id2) throws Exception {
		File scheme = new File(dir, "scheme.xml");
		Files.writeString(scheme.toPath(), SCHEME);
		// The generator takes the scheme path first and the student list path second.
		ModuleSheetGenerator.main(new String[] { scheme.getPath(), studentList(exportedList).getPath() });

		// The output name is the scheme file's name with ".xlsx" appended.
		try (XSSFWorkbook workbook = new XSSFWorkbook(new File(dir, "scheme.xml.xlsx"))) {
			// The assessment names give the sheet prefixes, with the space in "Final Exam" written
			// as an underscore.
			for (String sheet : List.of("Results", "Coursework_Picking", "Coursework_Marks", "Coursework_Feedback",
					"Final_Exam_Picking", "Final_Exam_Marks", "Final_Exam_Feedback")) {
				assertNotNull(workbook.getSheet(sheet), sheet);
			}
			// The evaluator lets cells that hold formulas be compared by their computed text, such
			// as 100001 shown as "100001".
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			DataFormatter formatter = new DataFormatter();
			for (String sheet : List.of("Results", "Final_Exam_Picking", "Final_Exam_Marks")) {
				List<String> rows = new ArrayList<>();
				for (Row row : workbook.getSheet(sheet)) {
					String id = formatter.formatCellValue(row.getCell(0), evaluator);
					// Only rows whose first column holds one of the two IDs are kept, so header
					// and other rows are ignored.
					if (id.equals(id1) || id.equals(id2)) {
						rows.add(id + " " + formatter.formatCellValue(row.getCell(1), evaluator));
					}
				}
				// Each student must appear exactly once, in list order, with the name beside the
				// ID.
				assertEquals(List.of(id1 + " Jones Alice", id2 + " Smith Bob"), rows, sheet);
			}
		}
	}

	@Test
	void commandLineGeneratorWritesEachAssessmentsSheetsForTheListedStudents() throws Exception {
		generatorListsTheStudents(false, "100001", "100002");
	}

	@Test
	void exportedListWithTextIdsAndAMissingLineKeepsEveryStudent() throws Exception {
		generatorListsTheStudents(true, "s100001", "s100002");
	}
}
