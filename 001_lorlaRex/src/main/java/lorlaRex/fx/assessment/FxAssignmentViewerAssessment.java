/*
 * Shows one assessment's name, description, percentage and default feedback as an editable form
 * and writes edits back to that assessment. Every field calls updateModel when it changes.
 * updateModel checks and stores all fields, puts the cleaned values back into the fields, saves
 * the task list's edits and asks the parent list to refresh its labels. updateView switches the
 * form to another assessment or, when given null, clears it. The task list view is built here, but
 * the parent places it on screen.
 */
package lorlaRex.fx.assessment;

import java.math.BigDecimal;
import java.util.ArrayList;

import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxBigDecimalPropertyView;
import lorlaRex.fx.FxStringPropertyView;
import lorlaRex.fx.FxStringTextView;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;

public class FxAssignmentViewerAssessment extends VBox {

    private AssignmentType model;
    private final FxStringPropertyView name;
    private final FxStringTextView description;
    private final FxBigDecimalPropertyView percentage;
    private final FxStringTextView defaultIndividualFeedback;
    private final FxTaskListViewAssessment tasks;
    private final FxAssignmentListViewerAssessment parent;
    private final LorlaRex gui;
    /**
     * Set while updateModel runs. Any updateModel call that arrives in the meantime returns at
     * once, so the field updates made inside it cannot start a nested write.
     */
    private boolean updatingModel;

    public FxAssignmentViewerAssessment(FxAssignmentListViewerAssessment parent, LorlaRex gui) {
        this.updatingModel = false;
        this.parent = parent;
        this.gui = gui;
        this.getStyleClass().addAll("assessment-assignment-detail", "field-column", "panel-inset-md");

        name = new FxStringPropertyView("Name (concise): ", "", this::updateModel);
        name.setToolTipText("Enter a concise name for the assessment");
        name.setSpellChecking();

        description = new FxStringTextView("Description: ", "", this::updateModel);
        description.setToolTipText("Enter a description of the assessment.\nThe description should not be more than\na few lines long.");
        description.setSpellChecking();

        percentage = new FxBigDecimalPropertyView("Contribution to module (%) ", new BigDecimal("0.0"), this::updateModel);
        percentage.setToolTipText("Enter the contribution (as a percentage) of\nthis assessment to the module as a whole.");
        defaultIndividualFeedback = new FxStringTextView("Default feedback: ", "", this::updateModel);
        defaultIndividualFeedback.setToolTipText("This feedback will be used as the\n'individual assignment feedback' where no\nindividual assignment feedback is given");
        defaultIndividualFeedback.setSpellChecking();

        this.tasks = new FxTaskListViewAssessment(this.gui);
        getChildren().addAll(
                this.name,
                description,
                percentage,
                defaultIndividualFeedback
        );
    }

    public FxTaskListViewAssessment getTaskTypeListViewController() {
        return tasks;
    }

    /**
     * For a non-null assessment, its task list must be non-null. Task list editing is enabled only
     * while an assessment is shown.
     */
    public void updateView(AssignmentType at) {
        model = at;
        if (model != null) {
            name.updateView(model.getName());
            description.updateView(model.getDescription());
            percentage.updateView(model.getPercentage());
            defaultIndividualFeedback.updateView(model.getDefaultIndividualFeedback());
            this.tasks.updateView(at.getTasks().getTaskItem());
            this.tasks.enabled = true;
        } else {
            this.name.updateView(null);
            description.updateView(null);
            percentage.updateView(null);
            defaultIndividualFeedback.updateView(null);
            tasks.updateView(new ArrayList<>());
            this.tasks.enabled = false;
        }
    }

    public void updateModel() {
        // With no assessment shown there is nothing to write to.
        if (model == null || updatingModel) {
            return;
        }
        updatingModel = true;

        String n = this.name.getValue();
        // ori is copied into a final local because the message lambda runs later on the Swing
        // thread.
        if (n.isEmpty()) {       // if blank, reset to previous valid entry
            final String ori = model.getName();
            SwingUtilities.invokeLater(() -> {
                Utils.MessagePanel.displayError("Assignment name is empty string!<br>Reset to: " + ori);
            });
            n = model.getName();        // name is blank, so change to original name
        } else if (!spreadsheets.Utils.checkValidExcelLabel(n)) {
            SwingUtilities.invokeLater(() -> {
                Utils.MessagePanel.displayWarning("The assignment name will be used for"
                        + " sheet names and labeled region names in the generated"
                        + " spreadsheet <br>"
                        + "Characters such as ':', '$' etc have special meanings and "
                        + "have therefore been replaced by underscores <br>"
                        + "Please use only alphnumeric characters '_' and '.' in task names");
            });
            // Invalid characters are replaced rather than rejected, and the user is warned, so the
            // stored name is always a valid label.
            n = spreadsheets.Utils.makeValidExcelLabel(n);      // replace invalid characters
        }
        model.setName(n);
        // Writing the cleaned value back shows the user the name that was actually stored.
        this.name.updateView(n);

        String nt = description.getValue();
        model.setDescription(nt);
        description.updateView(nt);
        BigDecimal tmpP = percentage.getValue();
        // Values above Utils.MAXPERCENTAGEVALUE are replaced by it, and smaller values pass
        // unchanged.
        tmpP = tmpP.min(Utils.MAXPERCENTAGEVALUE);
        model.setPercentage(tmpP);
        percentage.updateView(tmpP);

        String ind = defaultIndividualFeedback.getValue();
        model.setDefaultIndividualFeedback(ind);
        defaultIndividualFeedback.updateView(ind);

        // Pending task edits are saved as well, so a change to any one field writes the whole
        // form.
        this.tasks.updateModel();

        // Refreshes only the list labels, so a renamed assessment shows its new name without
        // reloading this form.
        parent.updateView();
        updatingModel = false;
    }
}
