/*
 * Shows the list of assessment names and, below it, the detail editor for the selected one,
 * keeping the two in step with the shared grades entry panel. Picking a row first writes the
 * currently shown assessment and grades back to their models, then records the new index on the
 * gui and shows the new assessment in both panels. updateView reloads the list from a fresh model
 * and restores the gui's remembered index.
 */
package lorlaRex.fx.results;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.utils.ListListener;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;

/**
 * JavaFX panel that handles the viewing and selection of the assignment in
 * the Results tab.
 */
public class FxAssignmentListViewerResults extends VBox implements ListListener {
	/**
	 * Assessments backing the selector rows, in the same order, so a selected row index maps
	 * straight to an element here.
	 */
	private List<AssignmentType> model;
	private FxScrollSelectorList assignmentSelector;
	private FxAssignmentViewerResults assignment;
	private final FxGradesEntry gradesEntry;
	private final LorlaRex gui;
	/** true while the list is refreshed from the model: its selection events then don't write the old view back */
	private boolean refreshing = false;

	public FxAssignmentListViewerResults(LorlaRex gui, FxGradesEntry gradesEntry) {
		super();
		this.gui = gui;
		this.gradesEntry = gradesEntry;

		getStyleClass().addAll("results-assignment-list", "field-column", "panel-inset-sm");

		assignmentSelector = new FxScrollSelectorList("Assessments",
				(obs, oldValue, newValue) -> {
					// A cleared selection arrives as null and becomes -1, which the range check
					// below ignores.
					int new_value = newValue == null ? -1 : newValue.intValue();
					if (0 <= new_value && model != null && new_value < model.size()) {
						// The detail panel is built after the selector, so a selection event
						// during construction can see it still null.
						if (assignment != null && !refreshing) {
							assignment.updateModel();
						}
						if (!refreshing) {
							gradesEntry.updateModel();
						}
						AssignmentType assignmentModel = model.get(new_value);
						gui.setCurrentSelectedAssessmentIndex(new_value);
						if (assignment != null) {
							assignment.updateView(assignmentModel);
							gradesEntry.updateView(assignmentModel);
						}
					}
				},
				Utils.getProperty("ResultsTab.AssignmentList.Search", false));
		assignmentSelector.addListListener(this);
		assignmentSelector.hideButtons(true);
		
		assignmentSelector.setPrefSize(Utils.getProperty("ResultsTab.AssignmentList.Width", 150),
				Utils.getProperty("ResultsTab.AssignmentList.Height", 180));
		assignmentSelector.setMinHeight(Utils.getProperty("ResultsTab.AssignmentList.MinHeight", 120));

		assignment = new FxAssignmentViewerResults(this, gui);
		VBox.setVgrow(assignment, Priority.ALWAYS);

		this.getChildren().addAll(assignmentSelector, assignment);
	}

	public void updateView(List<AssignmentType> assignments) {
		model = assignments;

		// The remembered index can be past the end after a shorter list is loaded, e.g. index 4
		// with 3 assessments falls back to 0.
		int assignmentIndex = gui.getCurrentSelectedAssessmentIndex();
		if (assignmentIndex >= model.size())
			assignmentIndex = 0;

		ArrayList<String> assignmentTitles = new ArrayList<String>();

		for (AssignmentType assignment : model) {
			assignmentTitles.add(assignment.getName());
		}

		refreshing = true;
		assignmentSelector.updateView(assignmentTitles, assignmentIndex);
		refreshing = false;

		// An empty list clears both panels; a negative index with a non-empty list selects and
		// shows the first assessment.
		if (model.isEmpty() || assignmentIndex <= -1) {
			if (!assignmentTitles.isEmpty()) {
				gui.setCurrentSelectedAssessmentIndex(0);
				assignment.updateView(assignments.get(0));
			} else {
				assignment.updateView(null);
				gradesEntry.updateView((AssignmentType) null);
			}
		} else {
			assignment.updateView(assignments.get(assignmentIndex));
		}
	}

	/**
	 * Add, delete, move and copy do nothing, since the selector's buttons are hidden.
	 */
	@Override
	public void add(int row_to_add_after) {
		// NOP
	}

	@Override
	public void delete(int row_to_delete) {
		// NOP
	}

	@Override
	public void moveDown(int row_to_move_down) {
		// NOP
	}

	@Override
	public void moveUp(int row_to_move_up) {
		// NOP
	}

	@Override
	public void copy(int row_to_copy) {
		// NOP
	}

}
