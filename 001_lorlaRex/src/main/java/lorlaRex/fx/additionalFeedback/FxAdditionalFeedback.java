/*
 * Edits the reusable feedback options in a list handed in through updateView, and the table shows
 * that list row for row. Add, Delete and the two move buttons change that same list object in
 * place. Each then calls finishAction, which rebuilds the table rows, restores a selection, and
 * queues a refresh of the main GUI's results view on the Swing event thread. Until updateView
 * supplies a list, every button does nothing. Closing the window only hides the stage, and each
 * hide runs the supplied hiding action.
 */
package lorlaRex.fx.additionalFeedback;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.additionalFeedback.AdditionalFeedbackTableModelRow;
import lorlaRex.additionalFeedback.TitledFeedbackWindow;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.MarkingFxApp;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;

/**
 * JavaFX "Additional Feedback" window - create/edit/reorder the reusable feedback options for a
 * grade. Items are reordered with Move Up / Move Down buttons.
 *
 * <p>Closing the window only hides it, so reopening shows the same window again.</p>
 */
public class FxAdditionalFeedback implements TitledFeedbackWindow {

	/**
	 * Used alone as the initial title; callers set the full title through setTitle.
	 */
	public static final String WINDOW_TITLE_TEXT = "Create feedback options for: ";

	private final Stage stage;
	private final FxFeedbackOptionsTable table;
	private final Button addButton;
	private final Button deleteButton;
	private final Button upButton;
	private final Button downButton;
	/**
	 * Read once at construction, defaulting to false; when true, every updateView brings the
	 * window to the front.
	 */
	private final boolean windowOnTop;
	private final LorlaRex lorlaRex;

	/**
	 * This is the caller's list, not a copy, so every button edit changes it directly; while null,
	 * all button handlers return early.
	 */
	private List<FeedbackType> feedbackList = null;

	/**
	 * @param windowHidingActionRunnable run when the window is
	 *                                   closed/hidden.
	 * @param lorlaRex                 main GUI, whose additional feedback results view is
	 *                                   refreshed after each edit.
	 */
	public FxAdditionalFeedback(final Runnable windowHidingActionRunnable, final LorlaRex lorlaRex) {
		this.lorlaRex = lorlaRex;
		stage = new Stage();
		table = new FxFeedbackOptionsTable();
		addButton = new Button("New");
		deleteButton = new Button("Delete");
		upButton = new Button("^");
		downButton = new Button("v");
		windowOnTop = Utils.getProperty("_ADDITIONAL_FEEDBACK_ALWAYS_ON_TOP", false);

		addButton.setTooltip(new Tooltip("Create new grade oriented feedback option item.\n\nTypically items will describe some aspect of\nthe task that can be improved, though it\nmay also provide confirmation that an aspect\nwas well done."));
		addButton.setOnAction(event -> onAdd());
		deleteButton.setTooltip(new Tooltip("Remove selected feedback option item."));
		deleteButton.setOnAction(event -> onDelete());
		upButton.setTooltip(new Tooltip("Move the selected item up in the list"));
		upButton.setOnAction(event -> onUp());
		downButton.setTooltip(new Tooltip("Move the selected item down in the list"));
		downButton.setOnAction(event -> onDown());
		// The text is dropped in favour of the icons set below; the tooltips still describe each
		// button.
		addButton.setText("");
		deleteButton.setText("");
		upButton.setText("");
		downButton.setText("");
		addButton.setGraphic(FxSvgIcons.icon("add"));
		deleteButton.setGraphic(FxSvgIcons.icon("delete", Color.web("#c62828")));
		upButton.setGraphic(FxSvgIcons.icon("up"));
		downButton.setGraphic(FxSvgIcons.icon("down"));
		addButton.getStyleClass().add("icon-button");
		deleteButton.getStyleClass().add("icon-button");
		upButton.getStyleClass().add("icon-button");
		downButton.getStyleClass().add("icon-button");

		table.setTooltip(new Tooltip("Items of reusable feedback for the grade\n" +
				"selected (window title and main window).\n\n" +
				"Red border means >1 student has this\n" +
				"feedback (remember this when editing).\n\n" +
				"Selecting 'Default' will include the item by\n" +
				"default when the corresponding grade is selected\n" +
				"for a student during marking.\n\n" +
				"Enter, or select elsewhere, finishes editing.\n\n" +
				"Items selected during marking are included in\n" +
				"the student feedback in the order shown here."));

		// The growing filler pushes the up and down buttons to the bottom of the column, away from
		// add and delete.
		Region filler = new Region();
		VBox.setVgrow(filler, Priority.ALWAYS);
		VBox buttons = new VBox(addButton, deleteButton, filler, upButton, downButton);
		buttons.getStyleClass().add("button-column");
		buttons.setAlignment(Pos.TOP_CENTER);

		BorderPane root = new BorderPane(table);
		root.getStyleClass().add("additional-feedback-window");
		root.setRight(buttons);

		final Scene scene = new Scene(root, 480, 260);
		MarkingFxApp.applyStylesheets(scene);
		stage.setScene(scene);
		setTitle(WINDOW_TITLE_TEXT);
		// Consuming the request stops the default close, so the same stage can be shown again;
		// hiding still fires onHidden.
		stage.setOnCloseRequest(event -> {
			event.consume();
			stage.hide();
		});
		// Runs on every hide, whether it comes from the close button or from hide().
		stage.setOnHidden(event -> windowHidingActionRunnable.run());
	}

	@Override
	public void setTitle(final String title) {
		stage.setTitle(title);
	}

	public void show() {
		stage.show();
		// Raises the window even when it is already showing.
		stage.toFront();
	}

	public void hide() {
		stage.hide();
	}

	public boolean isVisible() {
		return stage.isShowing();
	}

	@Override
	public void updateView(final List<FeedbackType> feedbackList) {
		this.feedbackList = feedbackList;
		refreshTable();
		if (windowOnTop) {
			stage.toFront();
		}
	}

	private void refreshTable() {
		// Any cell edit in progress is committed first so that replacing the rows does not lose
		// it.
		table.commitActiveEdit();
		List<AdditionalFeedbackTableModelRow> newRows = new ArrayList<>();
		if (feedbackList != null) {
			for (FeedbackType feedback : feedbackList) {
				// One row per item in list order, which lets selection indexes double as list
				// indexes; a null list gives an empty table.
				newRows.add(new AdditionalFeedbackTableModelRow(feedback));
			}
		}
		table.setFeedbackRows(newRows);
	}

	private void onAdd() {
		if (feedbackList == null) {
			return;
		}
		FeedbackType fType = new ObjectFactory().createFeedbackType();
		fType.setDefaultIncluded(false);
		fType.setFeedback("This task could be improved by...");
		// Appended last, so with 4 existing items the new one is index 4 and gets selected.
		feedbackList.add(fType);
		finishAction(feedbackList.size() - 1);
	}

	private void onDelete() {
		if (feedbackList == null) {
			return;
		}
		// Valid as a list index only because refreshTable builds the rows in list order.
		int rowIndex = table.getSelectionModel().getSelectedIndex();
		if (rowIndex < 0) {
			return;
		}
		FeedbackType selectedFeedback = feedbackList.get(rowIndex);
		if (!FxDialogs.confirmDialog("Delete",
				"About to permanently delete reusable feedback item\n\"" + selectedFeedback.getFeedback() + "\"\n\nAre you sure?",
				stage)) {
			return;
		}
		int indexToSelect = rowIndex;
		// Items given to no student need one confirmation, and afterwards the same index is
		// selected, which now holds the next item, if any. Items already assigned need a second
		// confirmation that states the student count, and afterwards the selection is left unset.
		if (selectedFeedback.getStudentId().isEmpty()) {
			feedbackList.remove(rowIndex);
		} else {
			if (!FxDialogs.confirmDialog("REALLY Delete feedback item ?",
					selectedFeedback.getStudentId().size() + " students have already been assigned this feedback.\nThis feedback will not be provided to those students if it is deleted.\n\nAre you sure?",
					stage)) {
				return;
			}
			feedbackList.remove(rowIndex);
			indexToSelect = -1;
		}
		finishAction(indexToSelect);
	}

	private void onUp() {
		if (feedbackList == null) {
			return;
		}
		int indexA = table.getSelectionModel().getSelectedIndex();
		// Covers both no selection (-1) and the top row, which cannot move up.
		if (indexA <= 0) {
			return;
		}
		int indexB = indexA - 1;
		FeedbackType itemA = feedbackList.get(indexA);
		FeedbackType itemB = feedbackList.get(indexB);
		// The swap moves the selection with the item; selecting index 2 swaps it with index 1, and
		// index 1 is then selected.
		feedbackList.set(indexA, itemB);
		feedbackList.set(indexB, itemA);
		finishAction(indexB);
	}

	private void onDown() {
		if (feedbackList == null) {
			return;
		}
		int indexA = table.getSelectionModel().getSelectedIndex();
		// Excludes no selection and the last row; with 5 items, index 4 stops here.
		if (indexA < 0 || indexA >= feedbackList.size() - 1) {
			return;
		}
		int indexB = indexA + 1;
		FeedbackType itemA = feedbackList.get(indexA);
		FeedbackType itemB = feedbackList.get(indexB);
		feedbackList.set(indexA, itemB);
		feedbackList.set(indexB, itemA);
		finishAction(indexB);
	}

	private void finishAction(final int rowIndexToSelect) {
		refreshTable();
		// A negative index means no row is selected after the rebuild.
		if (rowIndexToSelect >= 0) {
			table.getSelectionModel().select(rowIndexToSelect);
		}
		// The results view is updated through SwingUtilities.invokeLater so that it runs on the
		// Swing event thread rather than the JavaFX thread; it is skipped when that view does not
		// exist.
		if (lorlaRex.AdditionalFeedbackEntryResults != null) {
			SwingUtilities.invokeLater(lorlaRex.AdditionalFeedbackEntryResults::updateView);
		}
	}
}
