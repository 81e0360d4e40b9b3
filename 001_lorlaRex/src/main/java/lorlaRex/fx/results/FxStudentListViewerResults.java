/*
 * Builds the results tab: a searchable student list on the left, with an optional
 * anonymous-marking checkbox and a save button, and a split pane on the right holding an
 * assignment list and the grades entry editor. Choosing a student first writes the open grades
 * back into the model. It then records the index on the shared LorlaRex object, shows that
 * student's grades and saves a backup through the overview controller. Selections do nothing until
 * updateView has supplied a marking scheme, because the selection listener ignores changes while
 * the model is null.
 */
package lorlaRex.fx.results;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.fx.FxSplitPaneUtils;
import lorlaRex.fx.configs.FxOverviewTypeViewController;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.ListListener;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.StudentType;

/**
 * @class FxStudentListViewerResults<br>
 *
 *        Wrapper class to hold the student list in the results tab
 */
public class FxStudentListViewerResults extends HBox implements LorlaRexTabable, ListListener {

	/**
	 * Pixel width of the student column, used both as the list's preferred width and as the outer
	 * split pane's initial divider position.
	 */
	private static final double STUDENT_LIST_TARGET_WIDTH = 280.0;

	private final FxScrollSelectorList studentList;
	private final FxAssignmentListViewerResults assignmentList;
	private final FxGradesEntry gradesEntry;
	private final Button saveButton;

	private CheckBox anonymousCheckBox;

	/**
	 * Marking scheme last passed to updateView; it is null until then, and selection changes are
	 * ignored while it is null.
	 */
	private Markingscheme model;

	private final FxOverviewTypeViewController overviewController;

	/**
	 * When true the list shows student IDs only, instead of the "id  name (email)" labels.
	 */
	private boolean anonymous = false;

	private final LorlaRex lorlaRex;

	public FxStudentListViewerResults(LorlaRex lorlaRex, FxOverviewTypeViewController overviewController) {
		super();

		this.lorlaRex = lorlaRex;
		this.overviewController = overviewController;

		getStyleClass().addAll("results-tab", "field-row");

		this.gradesEntry = new FxGradesEntry(lorlaRex);

		// A null selection maps to -1, and only an index inside the cohort's student list is acted
		// on. updateModel runs before the stored index changes, so edits made for the previously
		// shown student are written back before the next student is displayed.
		this.studentList = new FxScrollSelectorList("Cohort", (obs, oldVal, newVal) -> {
			int selectedIndex = newVal == null ? -1 : newVal.intValue();

			if (selectedIndex >= 0 && model != null) {
				if (model.getCohort() != null && selectedIndex < model.getCohort().getStudents().size()) {
					gradesEntry.updateModel();
					lorlaRex.setCurrentSelectedStudentIndex(selectedIndex);
					Utils.MessagePanel.clearErrors();

					StudentType student = model.getCohort().getStudents().get(selectedIndex);
					gradesEntry.updateView(student, model);
					// The backup is taken after the previous student's edits have been written
					// into the model.
					overviewController.saveBackupMarkingScheme();
				}
			}
		}, Utils.getProperty("ResultsTab.StudentList.Search", true));
		this.studentList.addListListener(this);
		this.studentList.hideButtons(true);
		this.studentList.getStyleClass().add("list-panel-trailing-inset");
		this.studentList.setPrefWidth(STUDENT_LIST_TARGET_WIDTH);

		this.assignmentList = new FxAssignmentListViewerResults(lorlaRex, gradesEntry);

		// Save scheme to file
		this.saveButton = new Button("Save marking scheme (inc. results)");
		this.saveButton.setTooltip(new Tooltip(
				"Save the marking scheme and entered results." + "\n"
						+ "Do this regularly and nmake a copy of" + "\n"
						+ "the file occasionally... Just in case :)"));
		this.saveButton.setGraphic(FxSvgIcons.icon("save"));
		this.saveButton.getStyleClass().add("icon-button");
		// Stays disabled until updateView finds a cohort and a non-empty assessment.
		this.saveButton.setDisable(true);
		this.saveButton.setOnAction(event -> {
			overviewController.saveMarkingScheme(false, false);
			// Redrawing after a save also re-checks whether the button should stay enabled.
			updateView(this.model);
		});

		final VBox studentBox = new VBox(studentList);
		studentBox.getStyleClass().add("field-column-loose");
		VBox.setVgrow(studentList, Priority.ALWAYS);

		final VBox assignmentBox = new VBox(assignmentList);
		assignmentBox.getStyleClass().add("field-column-loose");
		VBox.setVgrow(assignmentList, Priority.ALWAYS);

		// Add anonymous checkbox to the left column
		final boolean showAnonymousMarkingOption = Utils.getProperty("ResultsTab.AnonymousMarkingOption", true);
		if (showAnonymousMarkingOption) {
			this.anonymousCheckBox = new CheckBox("Anonymous marking");
			this.anonymousCheckBox.setTooltip(new Tooltip("Mark using student ID only"));
			this.anonymousCheckBox.setOnAction(event -> {
				setAnonymous(this.anonymousCheckBox.isSelected());
			});
			studentBox.getChildren().add(this.anonymousCheckBox);
		}
		studentBox.getChildren().add(this.saveButton);
		studentBox.setAlignment(Pos.TOP_LEFT);

		final SplitPane gradesPane = new SplitPane(assignmentBox, gradesEntry);

		// Holds the assignment column's width fixed when the window resizes, so the extra space
		// goes to the grades entry; 0.28 is only its starting share.
		SplitPane.setResizableWithParent(assignmentBox, Boolean.FALSE);
		gradesPane.setDividerPositions(0.28);
		gradesPane.getStyleClass().add("split-pane-unframed");

		SplitPane pane = new SplitPane(studentBox, gradesPane);
		pane.getStyleClass().add("split-panel-frame");
		SplitPane.setResizableWithParent(studentBox, Boolean.FALSE);
		HBox.setHgrow(pane, Priority.ALWAYS);

		// The outer divider is set in pixels rather than as a fraction, so the student list starts
		// at its target width whatever the window size.
		FxSplitPaneUtils.setInitialDividerPixelWidth(pane, STUDENT_LIST_TARGET_WIDTH);

		getChildren().add(pane);
	}

	/**
	 * Refills the student list, assignment list and grades entry from the model, using the index
	 * stored on LorlaRex. A null model only clears errors and leaves the current display as it is.
	 * When no student is selected (-1) and the cohort is not empty, the first student is chosen:
	 * with three students and index -1, row 0 is selected, stored and shown.
	 */
	public void updateView(Markingscheme model) {

		int selectedIndex = lorlaRex.getCurrentSelectedStudentIndex();

		Utils.MessagePanel.clearErrors();

		if (model == null) {

			return;
		}

		this.model = model;
		this.saveButton.setDisable(true);

		List<String> studentIds = new ArrayList<>();

		if (this.model.getCohort() != null) {
			for (StudentType student : this.model.getCohort().getStudents()) {
				if (anonymous) {
					studentIds.add(student.getId());
				} else {

					// Non-anonymous label: ID, two spaces, name, then the email in parentheses.
					studentIds.add(student.getId() + "  " + student.getName() + " (" + student.getEmail() + ")");
				}
			}

			if (!this.model.getAssessment().isEmpty()) {
				this.saveButton.setDisable(false);
			}
		}

		if (selectedIndex == -1 && !studentIds.isEmpty()) {
			this.studentList.setSelectedIndex(0);
			lorlaRex.setCurrentSelectedStudentIndex(0);
			selectedIndex = 0;
		}

		this.studentList.updateView(studentIds, selectedIndex);
		this.assignmentList.updateView(this.model.getAssessment());
		// Without a cohort, or with index -1, the grades entry is cleared by passing a null
		// student.
		if (selectedIndex > -1 && this.model.getCohort() != null) {
			this.gradesEntry.updateView(this.model.getCohort().getStudents().get(selectedIndex), this.model);
		} else {
			this.gradesEntry.updateView((StudentType) null, this.model);
		}
	}

	@Override
	public void updateModel() {
		this.gradesEntry.updateModel();
	}

	/**
	 * Switching modes passes the flag to the grades entry, moves the list selection to the first
	 * row and redraws the labels in the new format.
	 */
	public void setAnonymous(boolean anonymous) {

		this.anonymous = anonymous;
		this.gradesEntry.setAnonymous(this.anonymous);

		this.studentList.setSelectedIndex(0);
		updateView(model);
	}

	@Override
	public void add(int cellIndex) {
	}

	@Override
	public void delete(int cellIndex) {
	}

	@Override
	public void moveDown(int cellIndex) {
	}

	@Override
	public void moveUp(int cellIndex) {
	}

	@Override
	public void copy(int fromIndex) {
	}

}
