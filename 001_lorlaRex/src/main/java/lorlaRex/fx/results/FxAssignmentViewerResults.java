/*
 * Edits the name, description, module contribution and default feedback of one assessment.
 * updateView loads a model into the four fields, or clears them for null. Any edit calls
 * updateModel, which writes all four fields back, normalises the name and percentage, and shows
 * the stored values again. Error and warning dialogs, and the refresh of all other views, are
 * posted to the Swing event thread.
 */
package lorlaRex.fx.results;

import java.math.BigDecimal;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxBigDecimalPropertyView;
import lorlaRex.fx.FxScrollableStringTextView;
import lorlaRex.fx.FxStringPropertyView;
import lorlaRex.fx.FxStringTextView;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;

/**
 * JavaFX panel for viewing and editing the details of the selected assignment.
 */
public class FxAssignmentViewerResults extends VBox {
	/**
	 * Null when no assessment is shown; updateModel then leaves everything unchanged.
	 */
	private AssignmentType model;
	private FxStringPropertyView name;
	private FxStringTextView description;
	private FxBigDecimalPropertyView percentage;
	private FxScrollableStringTextView defaultIndividualFeedback;
	private final LorlaRex gui;

	public FxAssignmentViewerResults(FxAssignmentListViewerResults assignmentList, LorlaRex gui) {
		super();
		this.gui = gui;

		getStyleClass().addAll("results-assignment-detail", "field-column");
		setAlignment(javafx.geometry.Pos.TOP_LEFT);

		// Each field's edit callback is updateModel, so a change to any one field writes back all
		// four.
		name = new FxStringPropertyView("Name: ", "", this::updateModel, true);
		name.setToolTipText("Edit the assessment name if required");
		name.setSpellChecking();

		description = new FxStringTextView("Description: ", "", this::updateModel, true);
		description.setToolTipText("Edit the assessment description if required");
		description.setSpellChecking();
		description.setPrefRowCount(7);

		percentage = new FxBigDecimalPropertyView("Contribution to module (%) ", new BigDecimal("0.0"),
				this::updateModel, true);
		percentage.setToolTipText("Edit the contribution of the assessment to\nthe module if required");

		defaultIndividualFeedback = new FxScrollableStringTextView("Default feedback: ", "", 4, this::updateModel, true);
		defaultIndividualFeedback.setToolTipText("This feedback will be used as the\n'individual assignment feedback' where no\nindividual assignment feedback is given");
		defaultIndividualFeedback.setSpellChecking();
		VBox.setVgrow(defaultIndividualFeedback, Priority.ALWAYS);

		getChildren().addAll(name, description, percentage, defaultIndividualFeedback);
	}

	/**
	 * Posts to the Swing event thread with invokeLater rather than running on the JavaFX thread
	 * that calls updateModel.
	 */
	private void onEdt(Runnable runnable) {
		javax.swing.SwingUtilities.invokeLater(runnable);
	}

	public void updateView(AssignmentType model) {
		this.model = model;

		if (model != null) {
			name.updateView(this.model.getName());
			description.updateView(this.model.getDescription());
			percentage.updateView(this.model.getPercentage());
			defaultIndividualFeedback.updateView(this.model.getDefaultIndividualFeedback());
		} else {
			name.updateView(null);
			description.updateView(null);
			percentage.updateView(null);
			defaultIndividualFeedback.updateView(null);
		}
	}

	public void updateModel() {
		if (model == null) {
			return;
		}

		String newName = name.getValue();
		// An empty name is rejected with an error and the model keeps its previous name.
		if (newName.length() == 0) {
			onEdt(() -> {
				Utils.MessagePanel.displayError("Assignment name is empty string!<br>Reset to: " + model.getName());
			});
		} else {
			// A name that is not a valid spreadsheet label only triggers a warning; it is still
			// stored as typed.
			if (!spreadsheets.Utils.checkValidExcelLabel(newName)) {
				onEdt(() -> {
					Utils.MessagePanel.displayWarning(
							"The assignment name will be used for sheet names and labeled region names in the generated spreadsheet <br>Characters such as ':', '$' etc have special meanings and have therefore been replaced by underscores <br>Please use only alphnumeric characters '_' and '.' in task names");
				});
			}
			model.setName(newName);
		}
		name.updateView(newName);

		String newDescription = description.getValue();
		model.setDescription(newDescription);
		description.updateView(newDescription);

		// Caps the contribution at Utils.MAXPERCENTAGEVALUE, so any larger entry is stored and
		// shown as that maximum.
		BigDecimal newPercentage = percentage.getValue().min(Utils.MAXPERCENTAGEVALUE);
		model.setPercentage(newPercentage);
		percentage.updateView(newPercentage);

		String newDefaultIndividualFeedback = defaultIndividualFeedback.getValue();
		model.setDefaultIndividualFeedback(newDefaultIndividualFeedback);
		defaultIndividualFeedback.updateView(newDefaultIndividualFeedback);

		// Every edit ends by asking the gui to refresh all views on the Swing thread, so other
		// tabs see the changed assessment.
		onEdt(gui::updateAllViews);
	}
}
