/*
 * Shows and edits one student's results for one assignment in a marking model: a header with the
 * student's name, two window toggles and a non-submission box, above a vertical split of a grade
 * table and an individual-feedback text area. updateView(student, assignment) is the entry point.
 * It commits any pending table edit, refreshes the reusable-feedback and group windows, loads the
 * student's IndividualFeedbackType record, and rebuilds the table rows only when the student or
 * assignment object changed or a refresh or force flag is set. Edits go back into the model
 * through updateModel (feedback text and the non-submission flag), setGrade and
 * addAdditionalFeedbackToGrade. Summary HTML built from the mark overview and the feedback lists
 * is posted to Utils.MessagePanel on the Swing event thread.
 */
package lorlaRex.fx.results;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import lorlaRex.LorlaRex;
import lorlaRex.additionalFeedback.TitledFeedbackWindow;
import lorlaRex.fx.FxCheckBoxView;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxScrollableStringTextView;
import lorlaRex.fx.results.groupFeedback.FxGroupFeedbackEntry;
import lorlaRex.fx.results.optionalFeedback.FxAdditionalFeedbackEntry;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.results.GradesEntryHost;
import lorlaRex.results.GradesTableModelRow;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Left-hand panel of Results tab in JavaFX:
 * student heading, grade table, individual feedback field,
 * with icon buttons to open additional-feedback and group windows.
 *
 * Operates directly on the model.
 */
public class FxGradesEntry extends VBox implements GradesEntryHost {
    /**
     * Placeholder text that stays until updateView first sets a name, an id or a blank.
     */
    private final Label studentNameLabel = new Label("No student selected");

    private final Label additionalColourProbe, taskColourProbe;
    private final FxCheckBoxView nonSubmission;
    private final ToggleButton additionalFeedbackButton;
    /**
     * Each toggle swaps between a normal icon and a white one, driven by its selected state.
     */
    private final javafx.scene.image.ImageView additionalFeedbackIconNormal, additionalFeedbackIconSelected;
    private final ToggleButton groupButton;
    private final javafx.scene.image.ImageView groupIconNormal, groupIconSelected;

    private final FxGradesTable gradeOptions;
    private final FxScrollableStringTextView individualFeedback;
    private final FxAdditionalFeedbackEntry feedbackWindow;
    private final FxGroupFeedbackEntry groupWindow;

    /**
     * The current selection, replaced on each updateView(student, assignment) call. The identity
     * of these objects decides whether the table rows are rebuilt.
     */
    private AssignmentType model_assignment;
    private StudentType model_student;
    /**
     * Set only by updateView(StudentType, Markingscheme) and only passed on to the group window.
     */
    private Markingscheme model;

    /**
     * When true, the next updateView rebuilds the table rows even if the student and assignment
     * are unchanged; updateView always resets it to false at its end.
     */
    public boolean forceUpdate = false;

    /**
     * Appended after every reusable or task feedback item when building feedback text. Read once
     * from the properties at construction, defaulting to a single space.
     */
    public String FEEDBACK_ITEM_SEPARATOR = Utils.getProperty("_FEEDBACK_ITEM_SEPARATOR", " ");

    /**
     * When set, the header and summaries show only the student id instead of the name.
     */
    private boolean anonymous = false;

    private final LorlaRex lorlaRex;

    public FxGradesEntry(LorlaRex lorlaRex) {
        this.lorlaRex = lorlaRex;
        studentNameLabel.getStyleClass().add("results-student-name");

        // Invisible probes supplying the feedback-tag colours (see getAdditionalFeedbackUsed/
        // getTaskFeedbackUsed). Never shown; their text fill is read for the HTML markup.
        additionalColourProbe = new Label();
        taskColourProbe = new Label();
        additionalColourProbe.getStyleClass().add("feedback-additional-colour");
        taskColourProbe.getStyleClass().add("feedback-task-colour");
        additionalColourProbe.setManaged(false);
        additionalColourProbe.setVisible(false);
        taskColourProbe.setManaged(false);
        taskColourProbe.setVisible(false);

        additionalFeedbackButton = new ToggleButton();
        additionalFeedbackIconNormal = FxSvgIcons.icon("list-view");
        additionalFeedbackIconSelected = FxSvgIcons.icon("list-view", Color.WHITE);

        groupButton = new ToggleButton();
        groupIconNormal = FxSvgIcons.icon("copy-user");
        groupIconSelected = FxSvgIcons.icon("copy-user", Color.WHITE);

        getStyleClass().addAll("results-grades-entry", "field-column", "panel-inset-md");

        // Ticking or clearing the box calls updateModel straight away, so the flag is written to
        // the student's record at once.
        nonSubmission = new FxCheckBoxView(
                "Non submission", false, this::updateModel);
        nonSubmission.setToolTipText("Selecting this box will create student\n" +
                "feedback that queries the non submission.\n\n" +
                "No marks or grades will be returned to\n" +
                "the student, although they can be entered.\n" +
                "e.g. if 0 should appear on spreadsheets.");

        // Both windows get updateView as their change callback and this panel as host, so changes
        // made in them re-render this panel. The reusable-feedback window is also published on
        // lorlaRex for use elsewhere.
        feedbackWindow = new FxAdditionalFeedbackEntry(this::updateView, this);
        lorlaRex.AdditionalFeedbackEntryResults = feedbackWindow;

        groupWindow = new FxGroupFeedbackEntry(this::updateView, this);

        additionalFeedbackButton.setGraphic(additionalFeedbackIconNormal);
        additionalFeedbackButton.getStyleClass().add("icon-button");
        additionalFeedbackButton.selectedProperty().addListener((o, was, isNow) ->
                additionalFeedbackButton.setGraphic(isNow ? additionalFeedbackIconSelected : additionalFeedbackIconNormal));
        additionalFeedbackButton.setTooltip(new javafx.scene.control.Tooltip(
                "View/hide reusable feedback tool\n\n" +
                        "Open a window to allow selection of\n" +
                        "reusable feedback. The window will update for\n" +
                        "each student or assignment selected to show\n" +
                        "the feedback options to be given to the student.\n\n" +
                        "Changing the grade selection will cause the\n" +
                        "default options for the grade to be selected."));
        // Toggles the window. updateModel then saves pending edits, and updateView re-syncs the
        // button's selected state with the window's real visibility.
        additionalFeedbackButton.setOnAction(e -> {
            if (feedbackWindow.isVisible()) {
                feedbackWindow.hide();
            } else {
                feedbackWindow.show();
            }
            updateModel();
            updateView();
        });

        groupButton.setGraphic(groupIconNormal);
        groupButton.getStyleClass().add("icon-button");
        groupButton.selectedProperty().addListener((o, was, isNow) ->
                groupButton.setGraphic(isNow ? groupIconSelected : groupIconNormal));
        groupButton.setTooltip(new javafx.scene.control.Tooltip(
                "Copy marks and feedback to other\n" +
                        "student(s)\n\n" +
                        "Useful, for example, for groupwork -\n" +
                        "several students submitting the same\n" +
                        "piece of work who should initially\n" +
                        "receive identical marks and feedback.\n\n" +
                        "This is a one-off copy, not a link:\n" +
                        "later changes to one student's marks\n" +
                        "or feedback do not affect the others -\n" +
                        "repeat the copy if they should."));
        // Same pattern as the reusable-feedback button: toggle, save edits, then re-render so
        // groupButton mirrors the window's visibility.
        groupButton.setOnAction(e -> {
            if (groupWindow.isVisible()) {
                groupWindow.hide();
            } else {
                groupWindow.show();
            }
            updateModel();
            updateView();
        });

        // The table gets this panel as host, so grade choices and edits made in it come back
        // through setGrade, displayFeedbackMessage and the other host methods.
        gradeOptions = new FxGradesTable(lorlaRex, this);
        gradeOptions.setTooltip(new javafx.scene.control.Tooltip(
                "Select the required grade or enter the mark.\n\n" +
                        "Select '---' to remove a grade.\n\n" +
                        "Type an out of range mark (e.g. 999)\n" +
                        "and answer 'OK' to remove a numerical mark\n\n" +
                        "Enter 0 if the student actually earned\n" +
                        "zero marks for a component\n\n" +
                        "Enter rubric violations (marks to be ignored)\n" +
                        "as negative values.\n\n" +
                        "The number of items of reusable feedback\n" +
                        "selected is shown in the 'Reuse Fbk' column.\n" +
                        "Click the 'View reusable feedback' button to\n" +
                        "change the selection or add bespoke feedback\n" +
                        "for the task."));

        // Row count comes from a property with a default of 3. Each change to the text runs
        // updateModel, so the record tracks the typing.
        individualFeedback = new FxScrollableStringTextView(
                "Individual assignment feedback:", "",
                Utils.getProperty("ResultsTab.IndividualFeedback.Rows", 3),
                this::updateModel, true);
        individualFeedback.setToolTipText("Add individual student feedback comments on\n" +
                "the whole assignment.\n\n" +
                "The `Default feedback' above will be used\n" +
                "if left completely blank (no spaces).");
        individualFeedback.setSpellChecking();
        individualFeedback.getStyleClass().add("results-individual-feedback");

        // The spacer absorbs all spare width, pushing the buttons and the checkbox to the right
        // edge of the header.
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox header = new HBox(studentNameLabel, headerSpacer,
                additionalFeedbackButton, groupButton, nonSubmission);
        header.getStyleClass().add("field-row");
        header.setAlignment(Pos.CENTER_LEFT);

        SplitPane splitter = new SplitPane(gradeOptions, individualFeedback);
        splitter.setOrientation(Orientation.VERTICAL);
        splitter.setDividerPositions(0.5);
        splitter.getStyleClass().add("split-pane-unframed");
        VBox.setVgrow(splitter, Priority.ALWAYS);

        // The probes must be in the scene graph for the stylesheet to reach them. Being unmanaged
        // and invisible, they take no space.
        getChildren().addAll(header, splitter, additionalColourProbe, taskColourProbe);
    }

    /**
     * Read the rendered colour of a feedback-tag probe label, formatted as an HTML hex colour.
     * The probe is a CSS-styled Label whose text fill is resolved from the active CSS theme;
     * the fallback is returned if that fill is not a plain colour.
     */
    private String feedbackColour(javafx.scene.control.Label probe, String fallback) {
        // applyCss resolves the probe's style now, so the text fill reflects the stylesheet even
        // before any layout pass.
        probe.applyCss();
        javafx.scene.paint.Paint fill = probe.getTextFill();
        if (fill instanceof Color) {
            Color c = (Color) fill;
            // Each channel in 0..1 is scaled to 0..255 and rounded. For example, red 0, green
            // 0.392, blue 0 gives 0, 100, 0, which becomes "#006400".
            return String.format("#%02X%02X%02X",
                    (int) Math.round(c.getRed() * 255),
                    (int) Math.round(c.getGreen() * 255),
                    (int) Math.round(c.getBlue() * 255));
        }
        return fallback;
    }

    /**
     * Queues the task on the Swing event dispatch thread and returns at once, so the message panel
     * changes after the caller has finished.
     */
    private void onEdt(Runnable task) {
        javax.swing.SwingUtilities.invokeLater(task);
    }

    @Override
    public void updateView() {
        // Re-renders the current selection. With student and assignment unchanged, the rows are
        // rebuilt only if refreshAll or forceUpdate is set.
        updateView(model_student, model_assignment);
    }

    public void updateView(AssignmentType assignment) {
        updateView(model_student, assignment);
    }

    /**
     * Stores the model for the group window, then re-renders with the current assignment.
     */
    public void updateView(StudentType student, Markingscheme model) {
        this.model = model;
        this.updateView(student, model_assignment);
    }

    /**
     * Raises lorlaRex.refreshAll around the call so updateView treats the selection as changed and
     * rebuilds every row, then lowers it again.
     */
    public void updateViewAndGrades() {
        lorlaRex.refreshAll = true;
        updateView();
        lorlaRex.refreshAll = false;
    }

    public void updateView(StudentType student, AssignmentType assignment) {
        boolean modelUpdate = false;

        // Reference comparison: passing the same student and assignment objects again does not
        // count as a change.
        if (model_assignment != assignment || model_student != student
                || lorlaRex.refreshAll) {
            modelUpdate = true;
        }

        // Finishes any cell edit in progress while the old rows are still in place, before they
        // may be replaced below.
        gradeOptions.commitActiveEdit();

        // Runs before the fields change, so the feedback window is synced with the old selection
        // first. The call after the assignment below syncs it with the new one.
        updateAdditionalFeedbackWindow();  /* get current data */

        // Keeps the toggle in step with the window, which can also be closed from the window
        // itself.
        additionalFeedbackButton.setSelected(feedbackWindow.isVisible());

        model_assignment = assignment;
        model_student = student;

        updateAdditionalFeedbackWindow();

        updateGroupWindow();

        groupButton.setSelected(groupWindow.isVisible());

        // With no assignment the table and label are cleared and the checkbox disabled. If a
        // student is set, the block below overwrites the label again.
        if (model_assignment == null) {
            gradeOptions.setGradeRows(Collections.emptyList());
            studentNameLabel.setText(" ");
            nonSubmission.setEnabled(false);
        }

        if (model_student == null) {
            gradeOptions.setGradeRows(Collections.emptyList());
            studentNameLabel.setText(" ");
            nonSubmission.setEnabled(false);
        } else {
            // A null result means the assignment holds no IndividualFeedbackType whose student id
            // matches.
            IndividualFeedbackType result = hasStudentData(model_student);
            if (result == null) {
                // The feedback text is blanked only when an assignment exists; without one, the
                // text area keeps whatever it showed before.
                if (model_assignment != null) {
                    this.individualFeedback.updateView("");
                    nonSubmission.setEnabled(true);
                } else {
                    nonSubmission.setEnabled(false);

                }
                nonSubmission.updateView(false);
            } else {
                this.individualFeedback.updateView(result.getIndividualFeedback());
                nonSubmission.updateView(result.isNonSubmission());
                nonSubmission.setEnabled(true);
            }

            if (anonymous) {
                studentNameLabel.setText(model_student.getId());
            } else {
                studentNameLabel.setText(model_student.getName() + " (" + model_student.getId() + ")");
            }
        }

        // Single | evaluates both flags; the outcome is the same as with ||. Rows are built one
        // per task in task order, so row index equals task index, which getSelectedTask relies on.
        if (modelUpdate | forceUpdate) {  /* edit boxes must be regenerated */
            List<GradesTableModelRow> data = new ArrayList<>();
            if (model_assignment != null && model_student != null) {
                for (TaskType task : model_assignment.getTasks().getTaskItem()) {
                    data.add(new GradesTableModelRow(task, student));
                }
            }
            gradeOptions.setGradeRows(data);          /* data model changed - recreate display */
            // The feedback message needs a selected task from the assignment, so it is skipped
            // when there is none.
            if (model_assignment != null) /* otherwise data blank */
            {
                displayFeedbackMessage();
            }
        }
        // Restores the task row remembered on lorlaRex, but only if that index is below the row
        // count. For example, index 3 with two rows leaves the selection as it is.
        if (lorlaRex.getCurrentSelectedTaskIndex() < gradeOptions.getItems().size()) {
            gradeOptions.getSelectionModel().select(lorlaRex.getCurrentSelectedTaskIndex());
        }
        forceUpdate = false;
    }

    @Override
    public void updateAdditionalFeedbackWindow() {
        // Uses the selected row's task. Both the per-grade selection window and the
        // assignment-level TitledFeedbackWindow on lorlaRex are filled with that grade's optional
        // feedback list and titled "task:grade". Without a grade they get null and a title ending
        // in a colon.
        TaskType task = getSelectedTask();
        TitledFeedbackWindow win = lorlaRex.AdditionalFeedbackWindowAssignment;
        if (task != null && model_student != null) {
            GradeType g = hasGrade(task, model_student);
            if (g != null) {
                feedbackWindow.updateView(g.getOptionalFeedback(), task);
                feedbackWindow.setTitle("Feedback selection for grade: " + task.getName() +
                        ":" + g.getGrade());
                win.updateView(g.getOptionalFeedback());
                win.setTitle("Create feedback options for: " + task.getName() +
                        ":" + g.getGrade());
            } else {
                feedbackWindow.updateView(null, task);
                feedbackWindow.setTitle("Feedback selection for grade: " + task.getName() + ":");
                win.updateView(null);
                win.setTitle("Create feedback options for: " + task.getName() + ":");
            }
        } else {
            // With no task or no student only the selection window is cleared; the
            // assignment-level window keeps its previous content and title.
            feedbackWindow.updateView(null, null);
        }
    }

    /**
     * Repopulates a group window.
     */
    public void updateGroupWindow() {
        groupWindow.updateView(model, model_student);
    }

    /**
     * Resets the student's reusable-feedback membership for the selected task after a grade
     * change. Each grade option's feedback items lose this student's id, and the items of the
     * student's current grade marked default-included get it back. For example, moving to grade B
     * attaches the student to B's default items and detaches them from every item under A and C.
     * The student id is dereferenced, so model_student must be set.
     */
    public void initialiseAdditionalFeedbackForStudent() {
        TaskType task = getSelectedTask();
        if (task == null) {
            return;
        }

        String match = null;
        for (ResultType result : task.getResults()) {
            if (model_student.getId().equals(
                    result.getStudentId())) {
                String sgrade = result.getMarks().getGrade();
                for (GradeType g : task.getMarks().getGradeItem()) {
                    if (g.getGrade().equals(sgrade)) {
                        for (FeedbackType of : g.getOptionalFeedback()) {
                            // match is reset per item. List.remove(Object) takes out one equal
                            // entry, the first one in the list.
                            match = null;
                            for (String studentId : of.getStudentId()) {
                                if (studentId.equals(model_student.getId())) {
                                    match = studentId;        /* Remove obsolete reference */
                                }
                            }
                            if (match != null) {
                                of.getStudentId().remove(match);
                            }
                            // After the removal above, the student ends up attached only to the
                            // default-included items of the chosen grade.
                            if (of.isDefaultIncluded()) {  /* Add in correct default prompts */
                                of.getStudentId().add(model_student.getId());
                            }
                        }
                    } else {  /* remove student from all auxilliary feedback */
                        for (FeedbackType of : g.getOptionalFeedback()) {
                            match = null;
                            for (String studentId : of.getStudentId()) {
                                if (studentId.equals(model_student.getId())) {
                                    match = studentId;        /* Remove obsolete reference */
                                }
                            }
                            if (match != null) {
                                of.getStudentId().remove(match);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Write all edits to model.
     */
    public void updateModel() {
        // Old error messages are cleared asynchronously on the Swing thread before the write.
        onEdt(Utils.MessagePanel::clearErrors);

        ObjectFactory factory = new ObjectFactory();

        // Nothing is written unless both a student and an assignment are selected; the group
        // window is still refreshed.
        if (model_student != null && model_assignment != null) {
            /* update the existing individual feedback record */
            IndividualFeedbackType fb = hasStudentData(model_student);
            if (fb != null) {
                String text = individualFeedback.getValue();
                fb.setIndividualFeedback(text);
                // Echoes the stored text back into the view.
                individualFeedback.updateView(text);
                fb.setNonSubmission(nonSubmission.getValue());
            } else {
                /*
                 * Create new record
                 */
                IndividualFeedbackType individual = factory.createIndividualFeedbackType();
                // The new record is appended to the assignment's results before it is filled, so
                // later hasStudentData lookups find it.
                model_assignment.getResults().add(individual);
                individual.setStudentId(model_student.getId());
                individual.setIndividualFeedback(individualFeedback.getValue());
                // A disabled checkbox is enabled here and the new record starts as submitted
                // (false). Otherwise the checkbox's current value is stored.
                if (nonSubmission.getCheckBox().isDisabled()) {
                    nonSubmission.setEnabled(true);
                    individual.setNonSubmission(false);
                    nonSubmission.updateView(false);
                } else {
                    individual.setNonSubmission(nonSubmission.getValue());
                }
            }
        }
        // The group window is repopulated after every write, so it reflects the latest marks and
        // feedback.
        updateGroupWindow();
    }

    @Override
    public StudentType getStudent() {
        return model_student;
    }

    @Override
    public AssignmentType getAssignment() {
        return model_assignment;
    }

    @Override
    public void dataModelChanged() {
        // Redraws the table cells from the existing row objects without rebuilding them.
        gradeOptions.refresh();
    }

    /**
     * Determines the currently selected task (if any).
     *
     * @return the selected task
     */
    @Override
    public TaskType getSelectedTask() {
        // Relies on rows being built in task order. A -1 selection or an index past the task list
        // gives null.
        TaskType task = null;
        int i = gradeOptions.getSelectionModel().getSelectedIndex();
        if (i >= 0) { // non-negative selection - ignore invalids
            if (model_assignment != null && model_assignment.getTasks() != null &&
                    model_assignment.getTasks().getTaskItem().size() > i) {
                task = model_assignment.getTasks().getTaskItem().get(i);
            }
        }
        return task;
    }

    /**
     * Raw table index; -1 when no row is selected.
     */
    public int getCurrentTaskSelectionIndex() {
        return gradeOptions.getSelectionModel().getSelectedIndex();
    }

    /**
     * Set grade based on textual input rather than drop-down selection.
     * The text will correspond to a valid grade option by this stage.
     *
     * @param newGrade the grade whose name is to be selected
     */
    @Override
    public void setGrade(GradeType newGrade) {
        System.out.println("SET GRADE " + newGrade.getGrade());
        int index = gradeOptions.getSelectionModel().getSelectedIndex();
        if (index < 0 || index >= gradeOptions.getItems().size()) { /* valid index ? */
            return;
        }

        GradesTableModelRow gradeRow = gradeOptions.getItems().get(index);
        if (gradeRow.getGradeOptions() == null) {
            return; /* Ignore no gradebox case */
        }

        String grade = newGrade.getGrade();
        GradeType nextSelectedGrade = null;
        int selectedIndex = -1;

        int x = 0;

        // Matches by grade string against the row's options. If two options share a string the
        // last one wins, and selectedIndex is its position in the row's option list.
        for (GradeType g : gradeRow.getGradeOptions()) {
            if (g.getGrade().equals(grade))  /* search for grade */ {
                nextSelectedGrade = g;
                selectedIndex = x;
            }
            x++;
        }

        if (nextSelectedGrade != null) {
            // Only an actual change of grade resets the reusable feedback. Re-choosing the same
            // grade keeps the student's current feedback selections.
            if (gradeRow.getGrade() == null || !gradeRow.getGrade().equals(nextSelectedGrade)) {
                gradeRow.setGrade(nextSelectedGrade);
                initialiseAdditionalFeedbackForStudent();
            }
            // The remembered grade index on lorlaRex changes only when a matching option was
            // found.
            lorlaRex.setCurrentSelectedGradeIndex(selectedIndex);
        }
        // The message, both windows and the table are refreshed even when no option matched.
        displayFeedbackMessage();
        updateAdditionalFeedbackWindow();
        updateGroupWindow();
        gradeOptions.refresh();
    }

    /**
     * Add the reusable feedback item specified to the current grade.
     *
     * @param Sa feedback item to add
     * @return true if added, false if there is no current grade, null if no task is selected.
     */
    @Override
    public Boolean addAdditionalFeedbackToGrade(FeedbackType Sa) {
        // Returns a three-state result: null without a selected task, false when the student has
        // no grade on it, true after appending. The item is added to the grade's optional feedback
        // list; its student id list is not touched here.
        TaskType task = getSelectedTask();
        if (task == null) {
            return null;
        }
        GradeType g = hasGrade(task, model_student);  /* Get current grade */
        if (g == null) {
            return false;
        }

        g.getOptionalFeedback().add(Sa);

        this.dataModelChanged();

        return true;
    }

    /**
     * Display suggested coursework feedback message for currently selected options.
     */
    @Override
    public void displayFeedbackMessage() {
        // With no selected task the message panel is left unchanged.
        TaskType task = getSelectedTask();
        if (task == null) {
            return;
        }

        GradeType g = hasGrade(task, model_student);
        // Covers tasks where the student's result has no grade matching an option, such as
        // mark-only tasks. The message then carries the overview and the task-level feedback only.
        if (g == null) {  /* if no grade available */
            String markOverview = createHtmlMarkOverview();
            String fb = getTaskFeedbackUsed(task);
            onEdt(() -> Utils.MessagePanel.displayMessage(markOverview
                    + "<br><p><em>Grade based feedback for not available for marks. </em>"
                    + fb + "</p>"));
            return;
        }

        // Every part is computed before posting, so the queued lambda captures fixed strings
        // rather than reading this panel's state later on the Swing thread.
        String markOverview = createHtmlMarkOverview();
        String title = task.getName();
        String grade = g.getGrade();
        String baseFeedback = g.getFeedback();
        String additionalFeedbackUsed = getAdditionalFeedbackUsed(g);
        String fb = getTaskFeedbackUsed(task);
        String sep = FEEDBACK_ITEM_SEPARATOR;
        onEdt(() -> Utils.MessagePanel.displayMessage(markOverview
                + "<br><p><em>Feedback for selection <b>" + title + " : " + grade
                + "</b> will be:</em></p>"
                + "<p>" + Utils.TextToHtml(baseFeedback) + sep
                + additionalFeedbackUsed + fb + "</p>"));
    }

    /**
     * Determine the optional feedback applicable for the current student and currently selected
     * grade based on the models declared itemised feedback item per student.
     *
     * @param g current GradeType to be used for identifying optional feedback items.
     * @return short feedback string.
     */
    public String getAdditionalFeedbackUsed(GradeType g) {
        // Returns "" when no table row is selected or there is no grade. Otherwise it joins the
        // feedback of each item that lists the student id, each followed by the separator. For
        // example, items "Clear" and "Concise" with a space separator give "Clear Concise ",
        // wrapped in a coloured font tag.
        if (gradeOptions.getSelectionModel().getSelectedIndex() >= 0 && g != null) {
            StringBuffer b = new StringBuffer();
            for (FeedbackType of : g.getOptionalFeedback()) {
                for (String studentId : of.getStudentId()) {
                    if (studentId.equals(model_student.getId())) {
                        b.append(of.getFeedback());
                        b.append(FEEDBACK_ITEM_SEPARATOR);
                    }
                }
            }
            if (b.length() == 0) {
                return "";    /* no feedback */
            }
            // The colour comes from the probe's CSS text fill, or from the property (with its
            // default) when the fill is not a plain colour.
            return "<font color=\"" + feedbackColour(additionalColourProbe,
                    Utils.getProperty("_INPUT_FIELD_BORDER_COLOUR_DARK", "#006400")) + "\">"
                    + Utils.TextToHtml(new String(b)) + "</font>";
        }
        return "";
    }

    /**
     * Determine the task feedback applicable for the current student and task based on the models
     * declared itemised feedback item per student.
     *
     * @param task current TaskType to be used for identifying optional feedback items.
     * @return short feedback string.
     */
    public String getTaskFeedbackUsed(TaskType task) {
        // Same joining as getAdditionalFeedbackUsed, but over the task-level feedback list and
        // with no check on the table selection. The student id is dereferenced, so a student must
        // be selected.
        StringBuffer b = new StringBuffer();
        for (FeedbackType of : task.getTaskFeedback()) {
            for (String studentId : of.getStudentId()) {
                if (studentId.equals(model_student.getId())) {
                    b.append(of.getFeedback());
                    b.append(FEEDBACK_ITEM_SEPARATOR);
                }
            }
        }
        if (b.length() == 0) {
            return "";    /* no feedback */
        }
        return "<font color=\"" + feedbackColour(taskColourProbe,
                Utils.getProperty("_INPUT_FIELD_TWO_BORDER_COLOUR_DARK", "#940000")) + "\">"
                + Utils.TextToHtml(new String(b)) + "</font>";
    }

    /**
     * Delegates to modal dialogs so the table, holding this panel as host, can ask or inform the
     * user.
     */
    @Override
    public boolean confirm(String text, String title) {
        return FxDialogs.confirmDialog(text, title);
    }

    @Override
    public void inform(String text) {
        FxDialogs.messageDialog(text);
    }

    @Override
    public void setForceUpdate(boolean b) {
        forceUpdate = b;
    }

    /**
     * Linear search of the assignment's results by student id. Returns null without an assignment,
     * without a student, or when no record matches.
     */
    private IndividualFeedbackType hasStudentData(StudentType student) {
        if (model_assignment != null && student != null) {
            for (IndividualFeedbackType id : model_assignment.getResults()) {
                if (student.getId().equals(id.getStudentId())) {
                    return id;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Finds the student's result for the task, then the grade option whose string equals the
     * recorded grade. Returns null when there is no result or no option matches; a null recorded
     * grade matches nothing.
     */
    private GradeType hasGrade(TaskType task, StudentType student) {
        String g = null;
        for (ResultType result : task.getResults()) {
            if (student.getId().equals(result.getStudentId())) {
                g = result.getMarks().getGrade();
                for (GradeType g1 : task.getMarks().getGradeItem()) {
                    if (g1.getGrade().equals(g)) {
                        return g1;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first result for the student on the task, or null if the task has none for them.
     */
    private ResultType findTaskResult(StudentType student, TaskType task) {
        for (ResultType c : task.getResults()) {  /* Check every coursework */
            if (student.getId().equals(c.getStudentId())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Create summary html text for the current student's overall performance in the assignment.
     * Includes raw overall score versus score based on assignment alone (i.e. progressive score).
     *
     * @return HTML formatted summary based on current selected student.
     */
    public String createHtmlMarkOverview() {
        // For each task it appends the mark against the maximum, the grade's mark against the
        // highest grade mark, and the task's percentage. overall adds up percentage-weighted
        // fractions, and scored adds up the percentages that contributed. For example, a 40% task
        // at 15/20 adds 30, and a 60% task at grade mark 6 of 10 adds 36, giving 66 overall. If
        // only the first were marked, the progressive mark would be 30 / 0.4 = 75%.
        if (model_student == null || model_assignment == null) {
            return "";
        }
        StringBuffer b = new StringBuffer();

        IndividualFeedbackType id = hasStudentData(model_student);
        // This note is followed directly by the task list with no separator, and is discarded
        // along with everything else if nothing scored.
        if (id == null) {
            b.append("Student " + (anonymous ? model_student.getId() : model_student.getName())
                    + " has no individual feedback summary!");
        }

        double overall = 0.0;
        double scored = 0.0;

        b.append("Task marks: ");

        for (TaskType task : model_assignment.getTasks().getTaskItem()) {
            ResultType c = findTaskResult(model_student, task);
            if (c == null) { /* If no marks available yet */
                // Without a result the maximum is shown as the task's maximum mark or, failing
                // that, as the highest mark among its grade options.
                if (task.getMarks().getMaximumMark() != null) {
                    b.append(" -/" + task.getMarks().getMaximumMark());
                } else {
                    BigDecimal max = BigDecimal.ZERO;
                    for (GradeType gt : task.getMarks().getGradeItem()) {
                        if (gt.getMark().doubleValue() > max.doubleValue()) {
                            max = gt.getMark();
                        }
                    }
                    b.append(" -/" + max);
                }
            } else { /* marks available */
                // A null or negative mark is shown as "-" and adds nothing to the totals. The
                // tooltip describes negative marks as rubric violations.
                if (c.getMarks().getMark() != null && c.getMarks().getMark().doubleValue() >= 0.0) {
                    b.append(" <b>" + c.getMarks().getMark() + "</b>/" + task.getMarks().getMaximumMark());
                    double percent_contribution = 0.0;
                    if (task.getMarks().getMaximumMark() != null) {
                        percent_contribution = task.getPercentage().doubleValue() * c.getMarks().getMark().doubleValue()
                                / task.getMarks().getMaximumMark().doubleValue();
                    }
                    overall += percent_contribution;
                    scored += task.getPercentage().doubleValue();
                } else {
                    if (task.getMarks().getMaximumMark() != null) {
                        b.append(" -/" + task.getMarks().getMaximumMark());
                    }
                }

                String secondary = null;
                // The grade is handled independently of the numeric mark above, so a result with
                // both can add to the totals twice.
                if ((secondary = c.getMarks().getGrade()) != null) {    /*  No grade case */
                    BigDecimal max = BigDecimal.ZERO;
                    double secondary_mark = 0.0;
                    boolean found = false;
                    for (GradeType gt : task.getMarks().getGradeItem()) {
                        if (gt.getGrade().equals(secondary)) {
                            b.append(" <b>" + gt.getMark() + "</b>");
                            secondary_mark = gt.getMark().doubleValue();
                            found = true;
                        }
                        if (gt.getMark().doubleValue() > max.doubleValue()) {
                            max = gt.getMark();
                        }
                    }
                    // An unrecognised grade string shows "-/max" and adds nothing to the totals.
                    if (!found) {
                        b.append(" -/" + max);
                    } else {
                        b.append("/" + max);
                        /* Handle DIV0 */
                        if (max != BigDecimal.ZERO) {
                            double scaledMark = task.getPercentage().doubleValue() * secondary_mark / max.doubleValue();
                            overall += scaledMark;
                            scored += task.getPercentage().doubleValue();
                        }
                    }
                }
            }
            b.append("<em>(" + task.getPercentage() + "%)</em>");
        }
        // At most one decimal place, so 66.666 prints as 66.7 and 75.0 as 75.
        DecimalFormat myFormatter = new DecimalFormat("0.#");

        b.append("<br><b>Overall Mark: " + myFormatter.format(overall) + "%</b>");
        if (scored != 0.0) {
            b.append(" Progressive Mark: " + myFormatter.format(overall / (scored / 100.0)) + "%");
        }
        // When no task contributed, all the text built above, including the feedback-summary note,
        // is replaced by a single no-marks line.
        if (scored == 0.0) { /* If no marks available yet */
            b = new StringBuffer();
            if (!anonymous) {
                b.append("Student " + model_student.getName() + " has no marks !");
            } else {
                b.append("Student " + model_student.getId() + " has no marks !");
            }
        }
        return b.toString();
    }

    /**
     * Takes effect on the next render; nothing is redrawn here.
     */
    public void setAnonymous(boolean flag) {
        anonymous = flag;
    }
}
