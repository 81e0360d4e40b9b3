/*
 * Tests the Assessments and Results tabs shown side by side on one stage. Each test changes
 * selections, types values or sends simulated key events, then checks the Markingscheme model
 * behind the tabs. The @BeforeEach builds a new LorlaRex and a two-assessment scheme for every
 * test, and most scene work runs in blocks passed to TestSchemes.onFx, which returns the block's
 * value. The helpers find widgets through CSS style-class lookups, so these tests depend on the
 * style classes the tabs set. confirming runs an action that opens dialogs while a polling loop
 * presses each dialog's Yes button.
 */
package lorlaRex.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lorlaRex.LorlaRex;
import lorlaRex.TestSchemes;
import lorlaRex.additionalFeedback.AdditionalFeedbackTableModelRow;
import lorlaRex.fx.additionalFeedback.FxFeedbackOptionsTable;
import lorlaRex.fx.assessment.FxAssignmentListViewerAssessment;
import lorlaRex.fx.configs.FxOverviewTypeViewController;
import lorlaRex.fx.results.FxGradesEntry;
import lorlaRex.fx.results.FxStudentListViewerResults;
import lorlaRex.fx.results.optionalFeedback.FxAdditionalFeedbackEntryTable;
import lorlaRex.results.groupFeedback.GroupFeedbackEntryTableModelRow;
import lorlaRex.results.optionalFeedback.AdditionalFeedbackEntryTableModelRow;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;

/** The Assessments and Results tabs, built as MarkingFxApp builds them. */
class FxListTabsTest {

	private LorlaRex gui;
	private Markingscheme scheme;
	private FxAssignmentListViewerAssessment assessments;
	private FxStudentListViewerResults results;

	/**
	 * Shows both tabs in a 1600 by 700 window before the first updateView, so later lookups find
	 * laid-out children; loading the assessments last leaves the first one selected, as the first
	 * test expects.
	 */
	@BeforeEach
	void tabs() throws Exception {
		gui = new LorlaRex();
		scheme = TestSchemes.twoAssessments(gui);
		TestSchemes.onFx(() -> {
			FxOverviewTypeViewController overview = new FxOverviewTypeViewController(gui);
			assessments = new FxAssignmentListViewerAssessment(gui);
			results = new FxStudentListViewerResults(gui, overview);
			HBox window = new HBox(assessments, results);
			Stage stage = new Stage();
			stage.setScene(new Scene(window, 1600, 700));
			stage.show();
			// Applying CSS and running layout now creates the control skins and their children at
			// once rather than on a later pulse, so lookups made straight after setup find them.
			window.applyCss();
			window.layout();
			assessments.updateView(scheme.getAssessment());
			return null;
		});
	}

	/**
	 * A selector that matches nothing gives null, and the call on it then throws a
	 * NullPointerException instead of returning an empty list.
	 */
	private static ListView<String> list(Node tab, String panel) {
		return ((FxScrollSelectorList) tab.lookup(panel)).getListView();
	}

	/**
	 * Names in model order, so the asserts check the scheme itself and not what the list shows.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		scheme.getAssessment().forEach(assessment -> names.add(assessment.getName()));
		return names;
	}

	/** Runs an action that asks for confirmation, answering Yes to each dialog. */
	private static void confirming(Runnable action) throws Exception {
		// The action runs later on the FX thread, and the future completes only when it returns;
		// while a modal dialog blocks it, this thread wakes every 100 ms and presses Yes. No time
		// limit is set, so a dialog without a Yes button would keep the loop running.
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			action.run();
			done.complete(null);
		});
		while (!done.isDone()) {
			Thread.sleep(100);
			TestSchemes.onFx(() -> {
				// The window list is copied first because firing Yes closes a dialog, which would
				// change the live list during the loop.
				for (Window window : new ArrayList<>(Window.getWindows())) {
					if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane
							&& pane.lookupButton(ButtonType.YES) != null) {
						((Button) pane.lookupButton(ButtonType.YES)).fire();
					}
				}
				return null;
			});
		}
	}

	/** Types a value into a field's editor and presses Enter. */
	private static void type(FxStringPropertyView field, String value) throws Exception {
		// updateView only puts the text in the editor; the Enter press on the .property-input node
		// is what commits it to the model, as the later name checks show.
		TestSchemes.onFx(() -> {
			field.updateView(value);
			field.lookup(".property-input").fireEvent(
					new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
	}

	/**
	 * Trace: [Coursework, Final Exam]; copy(1) appends "Final Exam copy" at 2; moving up from 2
	 * gives [Coursework, copy, Final Exam] with the selection following to 1; moving up again puts
	 * the copy first with selection 0. Deleting row 0 keeps row 0 selected, in the list and in
	 * gui, and the detail shows Coursework.
	 */
	@Test
	void selectMoveAndDeleteActOnTheRowShown() throws Exception {
		ListView<String> list = list(assessments, ".assessment-list-panel");
		assertEquals(0, list.getSelectionModel().getSelectedIndex(), "a new scheme's first assessment is selected");
		TestSchemes.onFx(() -> {
			assessments.copy(1);
			// After the copy, reselecting row 0 must stick; the next assert checks the copy does
			// not move the selection afterwards.
			list.getSelectionModel().select(0);
			return null;
		});
		assertEquals(0, list.getSelectionModel().getSelectedIndex());
		TestSchemes.onFx(() -> {
			list.getSelectionModel().select(2);
			// Each move reads the index back from the list, so the second move depends on the
			// selection having followed the moved row.
			assessments.moveUp(list.getSelectionModel().getSelectedIndex());
			assessments.moveUp(list.getSelectionModel().getSelectedIndex());
			return null;
		});
		assertEquals(List.of("Final Exam copy", "Coursework", "Final Exam"), names());
		assertEquals(0, list.getSelectionModel().getSelectedIndex());

		confirming(() -> assessments.delete(list.getSelectionModel().getSelectedIndex()));
		assertEquals(List.of("Coursework", "Final Exam"), names());
		assertEquals(0, list.getSelectionModel().getSelectedIndex());
		assertEquals(0, gui.getCurrentSelectedAssessmentIndex());
		FxStringPropertyView name = (FxStringPropertyView) assessments.lookup(".assessment-assignment-detail .property-view");
		assertEquals("Coursework", name.getValue());
		confirming(() -> assessments.delete(list.getSelectionModel().getSelectedIndex()));
		assertEquals(List.of("Final Exam"), names());
	}

	/**
	 * Each tab refreshes after an edit in the other tab; the refresh must not write the tab's
	 * older name back into the model.
	 */
	@Test
	void editsSurviveTheOtherTabsRefresh() throws Exception {
		TestSchemes.onFx(() -> { results.updateView(scheme); return null; });
		type((FxStringPropertyView) assessments.lookup(".assessment-assignment-detail .property-view"), "Coursework 2025");
		TestSchemes.onFx(() -> { results.updateView(scheme); return null; });
		assertEquals("Coursework 2025", scheme.getAssessment().get(0).getName());

		type((FxStringPropertyView) results.lookup(".results-assignment-detail .property-view"), "Coursework 2026");
		TestSchemes.onFx(() -> { assessments.updateView(scheme.getAssessment()); return null; });
		assertEquals("Coursework 2026", scheme.getAssessment().get(0).getName());
	}

	/**
	 * Bob's first-task grade and mark are cleared in both assessments and Alice (student 0) is the
	 * selected student. For each assessment the row first reports a difference, then copyStudent
	 * fills Bob's record, and a new row over the same data reports a match.
	 */
	@Test
	void groupCopyFillsAnEmptyRecord() throws Exception {
		StudentType bob = scheme.getCohort().getStudents().get(1);
		for (AssignmentType assessment : scheme.getAssessment()) {
			ResultType bobs = assessment.getTasks().getTaskItem().get(0).getResults().get(1);
			bobs.getMarks().setGrade(null);
			bobs.getMarks().setMark(null);
		}
		gui.setCurrentSelectedStudentIndex(0);
		for (int n = 0; n < 2; n++) {
			final int assessment = n;
			FxGradesEntry alices = TestSchemes.onFx(() -> {
				results.updateView(scheme);
				// Picking the assessment in the results list decides which assignment the grades
				// entry shows, as the next assert checks.
				list(results, ".results-assignment-list .scroll-selector-list").getSelectionModel().select(assessment);
				return (FxGradesEntry) results.lookup(".results-grades-entry");
			});
			assertEquals(scheme.getAssessment().get(n), alices.getAssignment());
			GroupFeedbackEntryTableModelRow row = new GroupFeedbackEntryTableModelRow(bob, alices);
			assertFalse(row.getCheckbox(), "an empty record differs from Alice's");
			row.copyStudent();
			assertTrue(new GroupFeedbackEntryTableModelRow(bob, alices).getCheckbox());
		}
		ResultType report = scheme.getAssessment().get(0).getTasks().getTaskItem().get(0).getResults().get(1);
		ResultType paper = scheme.getAssessment().get(1).getTasks().getTaskItem().get(0).getResults().get(1);
		// After the copies Bob holds grade A for the report and mark 40 for the paper, the values
		// the copy brought from the selected student's record.
		assertEquals("A", report.getMarks().getGrade());
		assertEquals(new BigDecimal(40), paper.getMarks().getMark());
	}

	/**
	 * Alice's paper mark is cleared while Bob keeps his own 25; the reason text shows Bob's 25 in
	 * red next to Alice's null in HTML.
	 */
	@Test
	void groupCopyOverAnOwnMarkIsFlagged() throws Exception {
		StudentType bob = scheme.getCohort().getStudents().get(1);
		scheme.getAssessment().get(1).getTasks().getTaskItem().get(0).getResults().get(0).getMarks().setMark(null);
		gui.setCurrentSelectedStudentIndex(0);
		gui.setCurrentSelectedAssessmentIndex(1);
		FxGradesEntry alices = TestSchemes.onFx(() -> {
			results.updateView(scheme);
			return (FxGradesEntry) results.lookup(".results-grades-entry");
		});
		String why = new GroupFeedbackEntryTableModelRow(bob, alices).whyNotInGroup();
		assertTrue(why.contains("Mark differs for: <FONT COLOR=\"RED\"><b>25</b></FONT> vs. <b>null</b>"), why);
	}

	/**
	 * A grade row is selected, then the cohort is removed and the tab refreshed; the grades entry
	 * must drop its student rather than keep the one that was shown.
	 */
	@Test
	void clearingTheStudentWithATaskSelectedClearsTheView() throws Exception {
		gui.setCurrentSelectedStudentIndex(0);
		TestSchemes.onFx(() -> {
			results.updateView(scheme);
			((TableView<?>) results.lookup(".results-grades-entry .table-view")).getSelectionModel().select(0);
			scheme.setCohort(null);
			results.updateView(scheme);
			return null;
		});
		assertNull(((FxGradesEntry) results.lookup(".results-grades-entry")).getStudent());
	}

	/**
	 * Each view is built with a value, then shown null; reading it back must give null rather than
	 * an empty string.
	 */
	@Test
	void fieldShowingNoValueGivesNoValueBack() throws Exception {
		TestSchemes.onFx(() -> {
			FxStringPropertyView property = new FxStringPropertyView("Grade: ", "A", null);
			FxStringTextView text = new FxStringTextView("Description: ", "Report", null);
			FxScrollableStringTextView scrollable = new FxScrollableStringTextView("Feedback: ", "Good", 3, null);
			property.updateView(null);
			text.updateView(null);
			scrollable.updateView(null);
			assertNull(property.getValue());
			assertNull(text.getValue());
			assertNull(scrollable.getValue());
			return null;
		});
	}

	/** Shows a feedback table, types into its first text cell and presses Escape. */
	private static void typeAndCancel(TableView<?> table) throws Exception {
		TestSchemes.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(table, 480, 300));
			stage.show();
			table.layout();
			for (Node node : table.lookupAll(".table-cell")) {
				if (node instanceof TableCell<?, ?> cell && cell.getTableColumn() == table.getColumns().get(1)
						&& cell.getIndex() == 0) {
					cell.startEdit();
					TextArea editor = (TextArea) cell.getGraphic();
					editor.setText("Typed, then cancelled");
					editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
				}
			}
			stage.hide();
			return null;
		});
	}

	/**
	 * The same FeedbackType backs a row in each table, so after Escape its text must still be the
	 * original in both.
	 */
	@Test
	void cancelledFeedbackEditKeepsTheText() throws Exception {
		FeedbackType option = new FeedbackType();
		option.setFeedback("Clear structure");
		option.getStudentId().add("100001");
		FxFeedbackOptionsTable options = TestSchemes.onFx(() -> {
			FxFeedbackOptionsTable table = new FxFeedbackOptionsTable();
			table.setFeedbackRows(List.of(new AdditionalFeedbackTableModelRow(option)));
			return table;
		});
		typeAndCancel(options);
		assertEquals("Clear structure", option.getFeedback(), "Assessments tab");

		// The entry comes from the results tab built in setup; the row only needs one to refer to.
		FxGradesEntry entry = (FxGradesEntry) results.lookup(".results-grades-entry");
		FxAdditionalFeedbackEntryTable picker = TestSchemes.onFx(() -> {
			FxAdditionalFeedbackEntryTable table = new FxAdditionalFeedbackEntryTable();
			table.setFeedbackRows(List.of(new AdditionalFeedbackEntryTableModelRow(option, entry)));
			return table;
		});
		typeAndCancel(picker);
		assertEquals("Clear structure", option.getFeedback(), "Results tab");
	}

	/**
	 * Collects every message shown, selects Alice and the second assessment, edits the Grade/Mark
	 * cell of the first grades row to 45 and commits with Enter.
	 */
	@Test
	void typedMarkShowsTheNewTotal() throws Exception {
		List<String> messages = new ArrayList<>();
		Utils.MessagePanel.setFxListener(messages::add);
		gui.setCurrentSelectedStudentIndex(0);
		gui.setCurrentSelectedAssessmentIndex(1);
		TableView<?> table = TestSchemes.onFx(() -> {
			results.updateView(scheme);
			TableView<?> grades = (TableView<?>) results.lookup(".results-grades-entry .table-view");
			grades.getSelectionModel().select(0);
			grades.layout();
			return grades;
		});
		TestSchemes.onFx(() -> {
			for (Node node : table.lookupAll(".table-cell")) {
				if (node instanceof TableCell<?, ?> cell && cell.getTableColumn().getText().equals("Grade/Mark")
						&& cell.getIndex() == 0) {
					cell.startEdit();
					TextField mark = (TextField) cell.getGraphic();
					mark.setText("45");
					mark.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
				}
			}
			return null;
		});
		// Running an empty task with invokeAndWait returns only after the Swing thread has handled
		// everything queued before it, including work the commit handed over.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(new BigDecimal(45), scheme.getAssessment().get(1).getTasks().getTaskItem().get(0).getResults().get(0).getMarks().getMark());
		// The last message shown must give the new total, 45 out of 50.
		assertTrue(messages.get(messages.size() - 1).contains("<b>45</b>/50"), messages.get(messages.size() - 1));
	}
}
