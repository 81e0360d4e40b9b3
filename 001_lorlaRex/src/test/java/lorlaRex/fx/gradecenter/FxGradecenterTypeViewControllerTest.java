/*
 * Loads a Grade Center download into FxGradecenterTypeViewController, maps assessments to its
 * columns through the table's combo box editors, exports, and checks the upload file field by
 * field. Columns are 0 last name, 1 first name, 2 username, 3 student ID, 4 to 6 Coursework total,
 * feedback and format, 7 to 9 the same for Final Exam. Carol's ID is not in the scheme, so her
 * line must come out unchanged.
 */
package lorlaRex.fx.gradecenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlaRex.LorlaRex;
import lorlaRex.TestSchemes;
import lorlaRex.fx.feedback.FxStudentListViewerFeedback;
import lorlaRex.gradecenter.AssignmentMappingTableModelRow;

class FxGradecenterTypeViewControllerTest {

	private static final String HEADER = "\"Last Name\",\"First Name\",\"Username\",\"Student ID\","
			+ "\"Coursework Total [Total Pts: 100 Score] |101\",\"Feedback to Learner\",\"Feedback Format\","
			+ "\"Final Exam [Total Pts: 100 Score] |102\",\"Feedback to Learner\",\"Feedback Format\"";
	private static final String ALICE = "\"Jones\",\"Alice\",\"alj1\",\"100001\",\"\",\"\",\"\",\"\",\"\",\"\"";
	private static final String BOB = "\"Smith\",\"Bob\",\"bos2\",\"100002\",\"12\",\"\",\"\",\"\",\"\",\"\"";
	private static final String CAROL = "\"Other\",\"Carol\",\"cao3\",\"100999\",\"55\",\"\",\"\",\"7\",\"\",\"\"";

	@TempDir
	Path dir;

	private FxGradecenterTypeViewController controller;
	private TableView<AssignmentMappingTableModelRow> table;
	private List<AssignmentMappingTableModelRow> rows;

	@BeforeEach
	@SuppressWarnings("unchecked")
	void importDownload() throws Exception {
		Path download = dir.resolve("gc_download.csv");
		// Every line ends with a comma before CRLF; the exported lines equal the constants without
		// it, as the second test checks.
		Files.writeString(download, String.join(",\r\n", HEADER, ALICE, BOB, CAROL) + ",\r\n");
		LorlaRex gui = new LorlaRex();
		TestSchemes.twoAssessments(gui);
		// The controller needs the feedback tab's viewer, so that tab is built and filled first;
		// the tab is shown afterwards so the table creates its cells.
		controller = TestSchemes.onFx(() -> {
			FxStudentListViewerFeedback feedbackTab = new FxStudentListViewerFeedback(gui, gui.getMarkingScheme());
			feedbackTab.updateView(gui.getMarkingScheme());
			FxGradecenterTypeViewController tab = new FxGradecenterTypeViewController(gui,
					feedbackTab.getFeedbackViewer());
			tab.refreshForCurrentScheme();
			assertTrue(tab.importGradecenter(download.toFile()));
			Stage stage = new Stage();
			stage.setScene(new Scene(tab, 1200, 400));
			stage.show();
			return tab;
		});
		table = (TableView<AssignmentMappingTableModelRow>) controller.lookup(".gradecenter-mapping-table");
		rows = table.getItems();
	}

	/** Picks a Grade Center column in a row's chooser with the keyboard: its place in the list, then Enter. */
	private void choose(String chooser, int row, int gradeCenterColumn) throws Exception {
		TestSchemes.onFx(() -> {
			table.layout();
			for (Node node : table.lookupAll(".table-cell")) {
				if (node instanceof TableCell<?, ?> cell && cell.getTableColumn().getText().equals(chooser)
						&& cell.getIndex() == row) {
					cell.startEdit();
					ComboBox<?> box = (ComboBox<?>) cell.getGraphic();
					box.getSelectionModel().select(gradeCenterColumn + 1);
					box.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
				}
			}
			return null;
		});
	}

	/** The fields of a csv line, without their quotes. */
	private static List<String> fields(String line) {
		List<String> fields = new ArrayList<>();
		// Each match is a quoted field that may contain doubled quotes; group 1 keeps those pairs
		// as they are, and an empty field gives an empty string.
		Matcher field = Pattern.compile("\"([^\"]*+(?:\"\"[^\"]*+)*+)\"").matcher(line);
		while (field.find()) {
			fields.add(field.group(1));
		}
		return fields;
	}

	private List<String> export() throws Exception {
		Path upload = dir.resolve("gc_upload.csv");
		assertTrue(TestSchemes.onFx(() -> controller.exportGradecenter(upload.toFile())));
		return Files.readAllLines(upload, StandardCharsets.UTF_8);
	}

	/**
	 * The import already maps Coursework to column 4 and Final Exam to 7. Only Coursework's
	 * feedback column is chosen, so Alice's column 6 stays empty while column 9 gets HTML; Bob's
	 * 12 is replaced by his total 70.
	 */
	@Test
	void tickedAssessmentsGetMarksAndFeedbackInTheColumnsChosen() throws Exception {
		assertEquals(4, rows.get(0).getGradeCenterColumnIndex());
		assertEquals(7, rows.get(1).getGradeCenterColumnIndex());
		rows.forEach(row -> row.setSelected(true));
		choose("Feedback column", 0, 5);
		choose("Feedback column", 1, 8);
		choose("Feedback format column", 1, 9);

		List<String> lines = export();
		assertEquals(4, lines.size());
		assertEquals(HEADER, lines.get(0));
		List<String> alice = fields(lines.get(1));
		assertEquals(List.of("Jones", "Alice", "alj1", "100001", "100"), alice.subList(0, 5));
		assertTrue(alice.get(5).contains("Alice Jones") && alice.get(5).contains("CS10110 Coursework")
				&& !alice.get(5).contains("Final Exam"), alice.get(5));
		assertEquals(List.of("", "80"), alice.subList(6, 8));
		assertTrue(alice.get(8).contains("CS10110 Final Exam"), alice.get(8));
		assertEquals("HTML", alice.get(9));
		List<String> bob = fields(lines.get(2));
		assertEquals(List.of("Smith", "Bob", "bos2", "100002", "70"), bob.subList(0, 5));
		assertEquals("50", bob.get(7));
		assertEquals(CAROL, lines.get(3));
	}

	/**
	 * With no row ticked, the upload must repeat the download line for line.
	 */
	@Test
	void exportWithNothingTickedGivesBackTheDownload() throws Exception {
		assertEquals(List.of(HEADER, ALICE, BOB, CAROL), export());
	}
}
