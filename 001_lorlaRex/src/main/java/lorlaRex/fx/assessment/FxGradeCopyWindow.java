/*
 * Separate window for copying grades from one task to another within the same assessment.
 * updateView must be called first to supply the task list, the main task list controller and the
 * initial selection, and doCopy does nothing until then. Pressing the button copies every grade of
 * the task chosen here, with its feedback and reusable feedback, onto the task selected in the
 * main window. It then refreshes that view and hides the window.
 */
package lorlaRex.fx.assessment;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.fx.MarkingFxApp;

import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class FxGradeCopyWindow {

    private static final String WINDOW_TITLE_TEXT = "Copy grades and feedback from";
    private final Stage stage = new Stage();
    private final FxScrollSelectorList taskSelector;
    private final Button doCopyButton;
    private List<TaskType> model;
    private FxTaskListViewAssessment taskController;

    public FxGradeCopyWindow() {

        this.doCopyButton = new Button("Make copy");

        this.taskSelector = new FxScrollSelectorList("Copy grades from: ", null, false);
        this.taskSelector.hideButtons(true);
        doCopyButton.setTooltip(new Tooltip(
                "All of the grades, grade feedback and reusable feedback\n"
                + "from the selected task will be copied to the task\n"
                + "selected in the main window."
        ));
        doCopyButton.setOnAction((ActionEvent actionEvent) -> {
            doCopy();
        });
        HBox buttonPanel = new HBox(doCopyButton);
        buttonPanel.getStyleClass().add("panel-inset-lg");
        buttonPanel.setAlignment(Pos.CENTER_RIGHT);
        BorderPane root = new BorderPane(this.taskSelector);
        root.getStyleClass().add("grade-copy-window");
        root.setBottom(buttonPanel);
        stage.setTitle(WINDOW_TITLE_TEXT);
        Scene scene = new Scene(root, 320, 400);
        MarkingFxApp.applyStylesheets(scene);
        stage.setScene(scene);
        // The close request is consumed and turned into a hide, so later show calls reuse the same
        // Stage and its contents.
        stage.setOnCloseRequest((event) -> {
            event.consume();
            stage.hide();
        });
    }

    /**
     * Source and destination indices both point into this one list, so it must be the task list of
     * the assessment shown in the main window.
     */
    public void updateView(List<TaskType> model, FxTaskListViewAssessment controller, int currentTaskIndex) {
        this.taskController = controller;
        this.model = model;
        List<String> labels = new ArrayList<>();
        for (TaskType task : this.model) {
            labels.add(task.getName());
        }

        taskSelector.updateView(labels, currentTaskIndex);
    }

    public void show() {
        stage.show();
        stage.toFront();
    }

    private void doCopy() {
        if (this.model == null || this.taskController == null) {
            return;
        }
        final int sourceTaskIndex = this.taskSelector.getSelectedIndex();
        if (sourceTaskIndex >= 0) {
            final TaskType sourceTask = model.get(sourceTaskIndex);
            // The destination is read from the main task list when the button is pressed, not when
            // the window was opened.
            final int destinationTaskIndex = this.taskController.getSelectedTaskIndex();
            // copying a task onto itself would add to the grade list while iterating it
            if (destinationTaskIndex >= 0 && destinationTaskIndex != sourceTaskIndex) {
                final TaskType destinationTask = model.get(destinationTaskIndex);
                ObjectFactory factory = new ObjectFactory();
                // New grades are added after the destination's existing grades, and nothing is
                // removed. Example: source grades A and B with destination grade C give C, A, B.
                for (GradeType g : sourceTask.getMarks().getGradeItem()) {
                    GradeType ng = factory.createGradeType();
                    ng.setGrade(g.getGrade());
                    ng.setFeedback(g.getFeedback());
                    ng.setMark(g.getMark());
                    // Each optional feedback item is copied into a new object, so later edits on
                    // one task do not change the other.
                    for (FeedbackType f : g.getOptionalFeedback()) {
                        FeedbackType nf = factory.createFeedbackType();
                        nf.setFeedback(f.getFeedback());
                        nf.setDefaultIncluded(f.isDefaultIncluded());
                        ng.getOptionalFeedback().add(nf);
                    }
                    destinationTask.getMarks().getGradeItem().add(ng);
                }
            }
        }
        // This runs even when nothing was copied, for example with no selection, and the window
        // closes either way.
        taskController.updateView();
        stage.hide();
    }

}
