/*
 * Edits the name, description and module percentage of one assessment. updateView loads an
 * assessment, or null to blank the fields, and each field calls updateModel on change. updateModel
 * cleans the values, writes them into that assessment and shows the cleaned values back. Error and
 * warning messages and the refresh of all views are queued on the Swing event thread rather than
 * run directly.
 */
package lorlaRex.fx.feedback;

import java.math.BigDecimal;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxBigDecimalPropertyView;
import lorlaRex.fx.FxStringPropertyView;
import lorlaRex.fx.FxStringTextView;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;

public class FxAssignmentViewerFeedback extends VBox {
    private AssignmentType model;
    private final LorlaRex lorlaRex;
    private FxStringPropertyView name;
    private FxStringTextView description;
    private FxBigDecimalPropertyView percentage;
   
    public FxAssignmentViewerFeedback(FxAssignmentListViewerFeedback assignmentList, LorlaRex lorlaRex)
    {
        this.getStyleClass().addAll("feedback-assignment-detail", "field-column");
        this.lorlaRex = lorlaRex;
        this.setAlignment(Pos.TOP_LEFT);

        // Every field's change callback is updateModel, so any single edit commits all three
        // fields at once.
        this.name = new FxStringPropertyView("Name: ", "", this::updateModel);
        this.name.setToolTipText("Edit the assessment name if required");
        this.name.setSpellChecking();
       
        this.description = new FxStringTextView("Description: ", "", this::updateModel);
        this.description.setToolTipText("Edit the assessment description if required");
        this.description.setSpellChecking();
        this.description.setPrefRowCount(2);      
        this.percentage = new FxBigDecimalPropertyView("Contribution to module (%) ", new BigDecimal("0.0"), this::updateModel);
        this.percentage.setToolTipText("Edit the contribution of the assessment to\nthe module if required");
        
        this.getChildren().addAll(this.name, this.description, this.percentage);
    }
    
    /**
     * Queues the task on the Swing event dispatch thread; the caller does not wait for it to run.
     */
    private void onEdt(Runnable toRun){
        SwingUtilities.invokeLater(toRun);
    }

    public void updateView(AssignmentType assignment){
        this.model = assignment;
        if(null != this.model) {
            name.updateView(this.model.getName());
            description.updateView(this.model.getDescription());
            percentage.updateView(this.model.getPercentage());
        }else{
            name.updateView(null);
            description.updateView(null);
            percentage.updateView(null);
        }
    }

    public void updateModel(){
        // Guards edits made while no assessment is loaded, so nothing is written and no refresh is
        // queued.
        if(null == model){
            return;
        }
        String nameString = name.getValue();
        // An emptied name is refused: the model keeps its old name and the field is put back to
        // it.
        if(nameString.length() == 0){
            onEdt(()-> Utils.MessagePanel.displayError("Assignment name is empty string!<br>Reset to: "
                    + model.getName()));
            nameString = model.getName();
        }else if(!spreadsheets.Utils.checkValidExcelLabel(nameString)){
            onEdt(()-> Utils.MessagePanel.displayWarning("The assignment name will be used for sheet names and" +
                    " labeled region names in the generated spreadsheet<br>Characters such as ':', '$' etc have special meanings and have therefore been replaced by underscores" +
                    "<br>Please use only alphnumeric characters '_' and '.' in task names"));
            nameString = spreadsheets.Utils.makeValidExcelLabel(nameString);
            model.setName(nameString);
        }else{
            model.setName(nameString);
        }
        // Shows the stored name in the field, whether it was kept, restored or rewritten.
        name.updateView(nameString);
        
        String descriptionText = this.description.getValue();
        model.setDescription(descriptionText);
        this.description.updateView(descriptionText);
        
        // Caps the percentage at Utils.MAXPERCENTAGEVALUE: if the cap were 100, an entry of 120
        // would be stored and shown as 100 while 40 is kept as is; no lower bound is applied.
        BigDecimal basePercentage = percentage.getValue().min(Utils.MAXPERCENTAGEVALUE);
        model.setPercentage(basePercentage);
        percentage.updateView(basePercentage);
        // Refreshes every view only after all three fields have been written to the model.
        onEdt(lorlaRex::updateAllViews);
    }


}
