package lorlaRex.fx.gradecenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlaRex.LorlaRex;
import lorlaRex.TestSchemes;
import lorlaRex.fx.feedback.FxStudentListViewerFeedback;
import lorlaRex.gradecenter.AssignmentMappingTableModelRow;

class FxGradecenterTypeViewControllerTest {

	private static final String HEADER = "\"Last Name\",\"First Name\",\"Username\",\"Student ID\","
			+ "\"Coursework Total [Total Pts: 100 Score] |101\",\"Final Exam [Total Pts: 100 Score] |102\","
			+ "\"Feedback to Learner\",\"Feedback Format\"";
	private static final String ALICE = "\"Jones\",\"Alice\",\"alj1\",\"100001\",\"\",\"\",\"\",\"\"";
	private static final String BOB = "\"Smith\",\"Bob\",\"bos2\",\"100002\",\"12\",\"\",\"\",\"\"";
	private static final String CAROL = "\"Other\",\"Carol\",\"cao3\",\"100999\",\"55\",\"7\",\"\",\"\"";

	@TempDir
	Path dir;

	private FxGradecenterTypeViewController controller;
	private List<AssignmentMappingTableModelRow> rows;

	@BeforeEach
	void importDownload() throws Exception {
		Path download = dir.resolve("gc_download.csv");
		Files.writeString(download, String.join(",\r\n", HEADER, ALICE, BOB, CAROL) + ",\r\n");
		LorlaRex gui = new LorlaRex();
		TestSchemes.twoAssessments(gui);
		controller = TestSchemes.onFx(() -> {
			FxStudentListViewerFeedback feedbackTab = new FxStudentListViewerFeedback(gui, gui.getMarkingScheme());
			feedbackTab.updateView(gui.getMarkingScheme());
			FxGradecenterTypeViewController tab = new FxGradecenterTypeViewController(gui,
					feedbackTab.getFeedbackViewer());
			tab.refreshForCurrentScheme();
			assertTrue(tab.importGradecenter(download.toFile()));
			return tab;
		});
		@SuppressWarnings("unchecked")
		TableView<AssignmentMappingTableModelRow> table =
				(TableView<AssignmentMappingTableModelRow>) controller.lookup(".gradecenter-mapping-table");
		rows = table.getItems();
	}

	private List<String> export() throws Exception {
		Path upload = dir.resolve("gc_upload.csv");
		assertTrue(TestSchemes.onFx(() -> controller.exportGradecenter(upload.toFile())));
		return Files.readAllLines(upload, StandardCharsets.UTF_8);
	}

	@Test
	void tickedAssessmentGetsMarksAndFeedbackOfSchemeStudents() throws Exception {
		assertEquals(4, rows.get(0).getGradeCenterColumnIndex());
		assertEquals(5, rows.get(1).getGradeCenterColumnIndex());
		AssignmentMappingTableModelRow exam = rows.get(1);
		exam.setSelected(true);
		exam.setFeedbackColumnIndex(6);
		exam.setFeedbackFormatColumnColumnIndex(7);

		List<String> lines = export();
		assertEquals(4, lines.size());
		assertEquals(HEADER, lines.get(0));
		assertTrue(lines.get(1).startsWith("\"Jones\",\"Alice\",\"alj1\",\"100001\",\"\",\"80\",\"<"), lines.get(1));
		assertTrue(lines.get(1).contains("Alice Jones") && lines.get(1).contains("CS10110 Final Exam"));
		assertTrue(lines.get(1).endsWith(",\"HTML\""));
		assertTrue(lines.get(2).startsWith("\"Smith\",\"Bob\",\"bos2\",\"100002\",\"12\",\"50\",\"<"), lines.get(2));
		assertEquals(CAROL, lines.get(3));
	}

	@Test
	void exportWithNothingTickedGivesBackTheDownload() throws Exception {
		assertEquals(List.of(HEADER, ALICE, BOB, CAROL), export());
	}
}
