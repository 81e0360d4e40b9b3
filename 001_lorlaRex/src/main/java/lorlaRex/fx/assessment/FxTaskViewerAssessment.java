/*
 * A JavaFX panel that edits one TaskType: its name, description, percentage contribution, and
 * either a numeric maximum mark or a list of qualitative grades, chosen with a pair of radio
 * buttons. updateView loads a task into the controls and decides whether the mark field or the
 * grade list is shown. updateModel is passed as the callback to each field view and is also run by
 * the toggle listener; it checks the entered values, writes them to the task, shows any corrected
 * values, then refreshes the parent list. The remaining methods look up, rename or delete the
 * task's student results for a given grade id.
 */
package lorlaRex.fx.assessment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxBigDecimalPropertyView;
import lorlaRex.fx.FxStringPropertyView;
import lorlaRex.fx.FxStringTextView;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class FxTaskViewerAssessment extends VBox
{
    /**
     * Null until updateView is given a task; while it is null, updateModel returns at once.
     */
    private TaskType model;
    private final FxStringPropertyView name;
    private final FxStringTextView description;
    private final FxBigDecimalPropertyView percentage;
    private final FxBigDecimalPropertyView mark;
    private final FxGradeListViewerAssessment grades;
    private final RadioButton markRadioButton;
    private final RadioButton gradeRadioButton;

    private final FxTaskListViewAssessment parent;
    private final LorlaRex lorlaRex;

    // Prevents re-entrant updates while the model is being written
    private boolean updatingModel = false;

    
    public FxTaskViewerAssessment(FxTaskListViewAssessment parent, LorlaRex lorlaRex)
    {
        this.parent = parent;
        this.lorlaRex = lorlaRex;
        getStyleClass().addAll("assessment-task-detail", "field-column", "panel-inset-md");
        this.name = new FxStringPropertyView("Name: ", "", this::updateModel);
        name.setToolTipText("Enter a concise name for the task");
        name.setSpellChecking();

        this.description = new FxStringTextView("Description: ", "", this::updateModel);
        description.setToolTipText("Enter a description of the task.\nThe description should not be more than\na few lines long.");
        description.setSpellChecking();

        this.percentage = new FxBigDecimalPropertyView("Contribution of task to assessment (%): ", new BigDecimal("0.0"), this::updateModel);
        this.percentage.setToolTipText("Enter the contribution (as a percentage) of\nthis task to the assessment as a whole.");
        
        this.gradeRadioButton = new RadioButton("Grade   OR");
        gradeRadioButton.setTooltip(new Tooltip("Mark task using qualitative grades"));
        this.markRadioButton = new RadioButton("Mark");
        markRadioButton.setTooltip(new Tooltip("Mark task using numerical grades.\nGenerally this should only be used for exams."));
        ToggleGroup group = new ToggleGroup();
        markRadioButton.setToggleGroup(group);
        gradeRadioButton.setToggleGroup(group);
        this.mark = new FxBigDecimalPropertyView("Maximum mark for task (question): ", new BigDecimal("0.0"), this::updateModel);
        mark.setToolTipText("Enter the maximum mark available when\nnumerical marking is to be used.\ni.e. total marks available for task\n(question) in exams.");
        // The mark field starts hidden and unmanaged, so it takes no layout space until a task
        // with a maximum mark is shown.
        mark.setVisible(false);
        mark.setManaged(false);

        grades = new FxGradeListViewerAssessment(this, lorlaRex);
        // Choosing Grade sets the maximum mark to null, and a null maximum mark is what updateView
        // reads as grade marking. Choosing Mark changes nothing here; updateModel then stores the
        // mark field's value as the maximum.
        group.selectedToggleProperty().addListener((observable, oldToggle, newToggle) ->
        {
            if(newToggle == gradeRadioButton) //Grade button
            {
                if (model != null) //Set maximum mark to null
                    model.getMarks().setMaximumMark(null);
            }
            updateModel();
        });


        HBox box = new HBox(gradeRadioButton, markRadioButton);
        box.getStyleClass().add("field-row");
        box.setAlignment(Pos.CENTER_LEFT);
        HBox box1 = new HBox(percentage, box);
        box1.getStyleClass().add("field-row");
        box1.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(name, description, box1, mark, grades);
        VBox.setVgrow(grades, Priority.ALWAYS);
    }
    
    public FxGradeListViewerAssessment getGradeTypeListViewController()
    {
        return grades;
    }

    public FxTaskListViewAssessment getTaskListController()
    {
        return parent;
    }
    
    /**
     * All fields are loaded before a radio button is selected. Selecting a different button fires
     * the toggle listener, which runs updateModel against the newly set model, so that task's own
     * values are what get written back.
     */
    public void updateView(TaskType model)
    {
        this.model = model;

        if(model != null)
        {
            name.updateView(this.model.getName());
            percentage.updateView(this.model.getPercentage());
            description.updateView(this.model.getDescription());
            grades.updateView(this.model.getMarks().getGradeItem());
            // A non-null maximum mark selects mark mode. Otherwise the mark field shows 0.0 and
            // the grade list is shown and enabled.
            if (this.model.getMarks().getMaximumMark() != null)
            {
                mark.updateView(this.model.getMarks().getMaximumMark());
                markRadioButton.setSelected(true); // Mark button
                grades.setVisible(false);
                grades.setManaged(false);
                mark.setVisible(true);
                mark.setManaged(true);
            }
            else
            {
                mark.updateView(new BigDecimal("0.0"));
                gradeRadioButton.setSelected(true); //Grade button
                grades.setVisible(true);
                grades.setManaged(true);
                mark.setVisible(false);
                mark.setManaged(false);
                grades.enabled = true;
            }
        }
        else
        {
            // With no task, every field is cleared and the grade list gets an empty list and is
            // disabled, but the radio selection and the visibility of the mark field and grade
            // list are left as they were.
            name.updateView(null);
            description.updateView(null);
            percentage.updateView(null);
            grades.updateView(new ArrayList<>());
            mark.updateView(null);
            grades.enabled = false;
        }
    }
    
    public void updateModel()
    {
        if (model == null || updatingModel) {
            return;
        }
        updatingModel = true;

        String name = this.name.getValue();
        // An empty name is refused and the task's previous name is kept. The error is queued with
        // SwingUtilities.invokeLater, so it appears later on the Swing event thread rather than
        // during this update.
        if (name.isEmpty())
        {
            final String msg = "Task name is empty string!<br>Reset to: " + model.getName();
            SwingUtilities.invokeLater(() -> Utils.MessagePanel.displayError(msg));
            name = model.getName();
        }
        else if (!spreadsheets.Utils.checkValidExcelLabel(name))
        {
                final String msg = "The task name will be used for sheet names and labeled region names in the generated spreadsheet <br>" +
                                   "Characters such as ':', '$' etc have special meanings and have therefore been replaced by underscores <br>" +
                                   "Please use only alphnumeric characters '_' and '.' in task names";
                SwingUtilities.invokeLater( () -> Utils.MessagePanel.displayWarning(msg) );
            // A name that fails the spreadsheet-label check is replaced by the helper's adjusted
            // label. The view is then reset to that stored name, so the user sees what was
            // actually kept.
            name = spreadsheets.Utils.makeValidExcelLabel(name);
        }

        model.setName(name);
        this.name.updateView(name);

        String description = this.description.getValue();
        model.setDescription(description);
        this.description.updateView(description);
        
        BigDecimal percentage = this.percentage.getValue();
        // Ensure the maximum percentage is not exceeded
        percentage = percentage.min(Utils.MAXPERCENTAGEVALUE);
        // For example, a value above Utils.MAXPERCENTAGEVALUE is stored and shown as that maximum;
        // smaller values, including negatives, pass through unchanged.
        model.setPercentage(percentage);
        this.percentage.updateView(percentage);

        //set mark or grades
        if (markRadioButton.isSelected())
        {
            // In mark mode the field's value becomes the maximum mark, which the next updateView
            // reads as mark mode.
            BigDecimal markValue = mark.getValue();
            model.getMarks().setMaximumMark(markValue);
            mark.updateView(markValue);
        }
        else
        {
            // In grade mode the grade list writes its own state to the task, then is reloaded from
            // what was stored.
            grades.updateModel();
            grades.updateView(model.getMarks().getGradeItem());
        }

        // Runs only after the task holds every new value, so the parent list is refreshed from
        // up-to-date data.
        parent.updateView();

        updatingModel = false;
    }

    public boolean hasStudentResults()
    {
        // Needs a loaded task; it reads the model's results without a null check.
        return !model.getResults().isEmpty();
    }

    public boolean hasStudentResults(String grade) {

        // Compares grade ids with equals, skipping results that have no grade, and stops at the
        // first match.
        for(ResultType result : model.getResults())
        {
            if( result.getMarks().getGrade() != null &&
                result.getMarks().getGrade().equals(grade) ) {
                return true;
            }
        }
        return false;
    }

    public void modifyStudentResultsGrades(String oldGradeId, String newGradeId)
    {
        StringBuilder s = new StringBuilder();

        for(ResultType result : model.getResults())
        {
            if( result.getMarks().getGrade() != null &&
                result.getMarks().getGrade().equals(oldGradeId) ) {
                // Each changed result adds one HTML line with the student id and the old and new
                // grade. The report is shown even if nothing matched, in which case its body is
                // empty.
                s.append("Student " + result.getStudentId() + " : " + result.getMarks().getGrade() + " -> " + newGradeId + "<br>");
                result.getMarks().setGrade(newGradeId);
            }
        }
        Utils.MessagePanel.displayMessage(Utils.htmlBody(s.toString()));
    }

    public void removeStudentResultsGrades(String gradeId) {

        StringBuilder s = new StringBuilder();
        // Matching results are collected first and removed after the loop, because removing from
        // the list while the for-each loop walks it could throw ConcurrentModificationException.
        List<ResultType> matches = new ArrayList<>();
        for(ResultType result : model.getResults())
        {
            if( result.getMarks().getGrade() != null &&
                result.getMarks().getGrade().equals(gradeId) ) {
                s.append("Student " + result.getStudentId() + " : " + result.getMarks().getGrade() + " grade removed <br>");
                matches.add(result);
            }
        }
        // The whole result is removed, not just its grade, so any other marks in that result are
        // lost as well.
        model.getResults().removeAll(matches);
        Utils.MessagePanel.displayMessage(Utils.htmlBody(s.toString()));
    }
}
