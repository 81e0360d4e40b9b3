/*
 * Runs a separate window that lists every student in the cohort as a checkable row, so students
 * who should get identical feedback can be picked. Each updateView call rebuilds the rows from the
 * current marking scheme, and each row is tied to the shared grades entry. Closing the window only
 * hides it, so the same Stage is reused, and the lastCall callback given to the constructor runs
 * on every hide.
 */
package lorlaRex.fx.results.groupFeedback;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import lorlaRex.fx.MarkingFxApp;
import lorlaRex.fx.results.FxGradesEntry;
import lorlaRex.results.groupFeedback.GroupFeedbackEntryTableModelRow;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.StudentType;

/**
 * @class FxGroupFeedbackEntry<br>
 *
 *        Allows user pick students that get identical feedback <br>
 *         and update <br>
 *         the main window's display panels
 */
public class FxGroupFeedbackEntry {

	private static final String WINDOW_TITLE_TEXT = "Identical feedback/grades ";

	/**
	 * Main window
	 */
	private final Stage stage;

	/**
	 * Main panel (table)
	 */
	private final FxGroupFeedbackTable table;

	private final FxGradesEntry gradesEntry;

	private Markingscheme model;

	public FxGroupFeedbackEntry(Runnable lastCall, FxGradesEntry gradesEntry) {
		super();

		this.stage = new Stage();
		this.table = new FxGroupFeedbackTable();
		this.gradesEntry = gradesEntry;

		// Selecting a row shows its whyNotInGroup text in the message panel, which is updated on
		// the Swing event thread through invokeLater.
		table.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {

			if (newVal == null)
				return;

			SwingUtilities.invokeLater(() -> {
				Utils.MessagePanel.clearErrors();
				Utils.MessagePanel.displayMessage(newVal.whyNotInGroup());
			});
		});

		table.getStyleClass().add("group-feedback-window");

		Scene scene = new Scene(table, 400, 200);
		MarkingFxApp.applyStylesheets(scene);
		stage.setScene(scene);
		stage.setTitle(WINDOW_TITLE_TEXT);

		stage.setOnCloseRequest(event -> {
			// Consuming the close request keeps the Stage alive; hiding it still fires onHidden,
			// which runs lastCall.
			event.consume();
			stage.hide();
		});
		stage.setOnHidden(event -> {
			lastCall.run();
		});
	}

	public void show() {

		stage.show();
		stage.toFront();
	}

	public void hide() {

		stage.hide();
	}

	public boolean isVisible() {
		
		return stage.isShowing();
	}
	
	/**
	 * The student's name is added to the title only when a student is given; a null student keeps
	 * the previous title.
	 */
	public void updateView(Markingscheme model, StudentType student) {

		this.model = model;

		if (student != null) {

			stage.setTitle(WINDOW_TITLE_TEXT + " " + student.getName());
		}

		updateView();
	}

	/**
	 * With no model or no cohort the table is given an empty list.
	 */
	public void updateView() {
		
		List<GroupFeedbackEntryTableModelRow> rows = new ArrayList<>();

		List<StudentType> students = null;
		if (model != null && model.getCohort() != null) {
			students = model.getCohort().getStudents();
		}

		if (students != null) {
			for (StudentType studentType : students) {
				rows.add(new GroupFeedbackEntryTableModelRow(studentType, gradesEntry));
			}
		}
		table.setStudentRows(rows);
	}
}
