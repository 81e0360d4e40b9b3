package lorlaRex.fx.results;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;

import lorlaRex.LorlaRex;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.results.GradesTableModelRow;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.GradeType;

/**
 * The grade table for a student's grades.
 */
public class FxGradesTable extends TableView<GradesTableModelRow> {
	
	/**
	 * This text is the first combo entry, and choosing it removes the grade. A grade option with
	 * the same text is matched first and then cleared as well.
	 */
	private static final String CLEAR_TEXT = Utils.getProperty("clearEntryText", "---");

	private final TableColumn<GradesTableModelRow, String> taskColumn = new TableColumn<>("Task");
	private final TableColumn<GradesTableModelRow, GradesTableModelRow> gradeMarkColumn = new TableColumn<>("Grade/Mark");
	private final TableColumn<GradesTableModelRow, GradesTableModelRow> feedbackCountColumn = new TableColumn<>("Reuse Fbk");

	private final LorlaRex gui;
	private final FxGradesEntry gradesEntry;
	/**
	 * The cell of this table that is currently editing, so commitActiveEdit can save its value
	 * from outside, for example before the rows are replaced.
	 */
	private GradeMarkCell activeEditingCell;

	public FxGradesTable(LorlaRex gui, FxGradesEntry gradesEntry) {
		super();
		this.gui = gui;
		this.gradesEntry = gradesEntry;
		this.setEditable(true);
		this.setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

		taskColumn.setEditable(false);
		taskColumn.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getTask().getName()));

		gradeMarkColumn.setEditable(true);
		gradeMarkColumn.setCellValueFactory(p -> new SimpleObjectProperty<GradesTableModelRow>(p.getValue()));
		gradeMarkColumn.setCellFactory(col -> new GradeMarkCell());

		feedbackCountColumn.setEditable(false);
		feedbackCountColumn.setPrefWidth(Utils.getProperty("ResultsTab.AdditionalFeedbackColumnWidth", 60));
		feedbackCountColumn.setCellValueFactory(p -> new SimpleObjectProperty<GradesTableModelRow>(p.getValue()));
		feedbackCountColumn.setCellFactory(col -> new FeedbackCountCell());

		getColumns().add(taskColumn);
		getColumns().add(gradeMarkColumn);
		getColumns().add(feedbackCountColumn);

		// The table is refreshed first so the feedback icons follow the new selection. An index of
		// -1 means the selection was cleared.
		this.getSelectionModel().selectedIndexProperty().addListener((obs, oldNum, newNum) -> {
			refresh();
			int index = newNum == null ? -1 : newNum.intValue();
			if (index < 0) {
				return;
			}
			gui.setCurrentSelectedTaskIndex(index);
			gradesEntry.updateAdditionalFeedbackWindow();
			gradesEntry.updateGroupWindow();
			gradesEntry.updateModel();
			gradesEntry.displayFeedbackMessage();
			// Mark rows go straight into editing on selection. Grade rows wait for a click, which
			// opens the combo.
			if (index < getItems().size() && !getItems().get(index).isGrade()) {
				// Go straight into edit on the mark
				edit(index, gradeMarkColumn);
			}
		});
	}

	/** Commit (save) any editing in progress, if there is any. */
	public void commitActiveEdit() {
		if (activeEditingCell != null) {
			activeEditingCell.commitCurrentEdit();
		}
	}

	/** Set the rows of the table to display the grades entered so far. */
	public void setGradeRows(List<GradesTableModelRow> newItems) {
		// Any typed value is committed to the old row before the rows are replaced. edit(-1, null)
		// then clears any edit state that remains.
		commitActiveEdit();
		// Cancel any in progress edit
		edit(-1, null);
		setItems(FXCollections.observableArrayList(newItems));
		refresh();
	}

	/**
	 * The cell for the "feedback count" column, showing how much additional
	 * feedback has been used for the row.
	 */
	private class FeedbackCountCell extends TableCell<GradesTableModelRow, GradesTableModelRow> {
		private static final double ICON_SIZE = 16;

		// A white icon variant is shown on selected rows.
		private final Label label = new Label();
		private final ImageView iconNormal = FxSvgIcons.icon("speech", ICON_SIZE);
		private final ImageView iconSelected = FxSvgIcons.icon("speech", ICON_SIZE, Color.WHITE);

		FeedbackCountCell() {
			label.setGraphic(iconNormal);
		}

		/**
		 * Unused cells have index -1 and are never treated as selected.
		 */
		private boolean isRowSelected() {
			return getTableView() != null && getIndex() >= 0
					&& getTableView().getSelectionModel().isSelected(getIndex());
		}

		private void applySelectionIcon() {
			label.setGraphic(isRowSelected() ? iconSelected : iconNormal);
		}

		@Override
		protected void updateItem(GradesTableModelRow item, boolean empty) {
			super.updateItem(item, empty);
			if (empty || item == null) {
				setGraphic(null);
			} else {
				// Rows without grade options show N/A instead of a count.
				label.setText((item.getGradeOptions() != null) ? (" " + item.countAdditionalFeedbackUsed()) : (" N/A"));
				applySelectionIcon();
				setGraphic(label);
			}
		}
	}

	/**
	 * The cell for the "grade / mark" column. If the task uses grades, it is
	 * edited with a ComboBox of the grades, otherwise with a TextField.
	 */
	private class GradeMarkCell extends TableCell<GradesTableModelRow, GradesTableModelRow> {
		/** The ComboBox used to edit a grade. */
		private ComboBox<String> combo;
		/** The TextField used to edit a mark. */
		private TextField textField;
		/** The row whose grade/mark we are editing. */
		private GradesTableModelRow editingRow;
		/** If this, the current edit is to edit a grade; if not, it is to edit a mark. */
		private boolean editingGrade;

		GradeMarkCell() {
			// Start editing on a single click.
			setOnMouseClicked(click -> {
				if (!isEmpty() && !isEditing()) {
					getTableView().edit(getIndex(), getTableColumn());
				}
			});
		}

		/**
		 * Returns the displayed text of the grade / mark. If it is blank, return the
		 * empty string, not null.
		 */
		private String displayText(GradesTableModelRow row) {
			if (row == null) {
				return "";
			} else if (row.isGrade()) {
				return row.getGrade() != null ? row.getGrade().getGrade() : "";
			} else {
				return row.getMark() != null ? row.getMark().toString() : "";
			}
		}

		@Override
		protected void updateItem(GradesTableModelRow row, boolean empty) {
			super.updateItem(row, empty);
			if (empty || row == null) {
				setText(null);
				setGraphic(null);
			} else {
				if (isEditing()) {
					setText(null);

					if (row.isGrade()) {
						// If it is a grade, show the combo box.
						setGraphic(combo);
					} else {
						// If it is a mark, show the text field.
						setGraphic(textField);
					}
				} else {
					setText(displayText(row));
					setGraphic(null);
				}
			}
		}

		/**
		 * Starts editing with a combo box for a grade or a text field for a mark.
		 */
		@Override
		public void startEdit() {
			GradesTableModelRow row = getItem();
			// Nothing is set up unless the cell, table and column are all editable and the cell
			// holds a row.
			if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable() || row == null) {
				return;
			}
			super.startEdit();
			activeEditingCell = this;
			editingRow = row;
			editingGrade = row.isGrade();

			if (row.isGrade()) {
				// Since it is a grade, the user will pick from a combo
				// box. When they select something we know they are done editing.
				combo = new ComboBox<>();
				// The first entry is the "clear entry" item.
				combo.getItems().add(CLEAR_TEXT);
				// Then all the rest.
				for (GradeType g : row.getGradeOptions()) {
					combo.getItems().add(g.getGrade());
				}
				// A row without a grade preselects the clear entry.
				combo.setValue(row.getGrade() != null ? row.getGrade().getGrade() : CLEAR_TEXT);
				// Both the action and focus loss commit. After the first commit the cell is no
				// longer editing, so the second call does nothing.
				combo.setOnAction(e -> commitIfCurrent(row, true));
				combo.focusedProperty().addListener((obs, oldValue, newValue) -> {
					if (!newValue) {
						commitIfCurrent(row, true);
					}
				});
				setGraphic(combo);
				setText(null);
				combo.requestFocus();
				combo.show();
			} else {
				// Since it is a mark, edit it in a TextField.
				// When they press enter or focus is lost,
				// that means they are done editing.
				textField = new TextField(row.getMark() != null ? row.getMark().toString() : "");
				textField.setOnKeyPressed(e -> {
					if (e.getCode() == KeyCode.ENTER) {
						commitIfCurrent(row, false);
					} else if (e.getCode() == KeyCode.ESCAPE) {
						cancelEdit();
					}
				});
				textField.focusedProperty().addListener((obs, oldValue, newValue) -> {
					if (!newValue) {
						commitIfCurrent(row, false);
					}
				});
				setGraphic(textField);
				setText(null);
				textField.requestFocus();
				textField.selectAll();
			}
		}

		/**
		 * The listeners keep the row they were created for. If the cell has since been reused for
		 * another row or edit kind, a late event is ignored.
		 */
		private void commitIfCurrent(GradesTableModelRow row, boolean grade) {
			if (isEditing() && editingRow == row && editingGrade == grade) {
				commitCurrentEdit();
			}
		}

		/**
		 * Save (commit) the current edit. Look up the grade/mark that was entered or
		 * selected and save it in the table model row.
		 */
		void commitCurrentEdit() {
			GradesTableModelRow editRow = editingRow;
			if (editRow == null || !isEditing()) {
				return;
			}
			// An edit with no editor control only clears the tracking state.
			if ((editingGrade && combo == null) || (!editingGrade && textField == null)) {
				activeEditingCell = null;
				editingRow = null;
				return;
			}

			if (editingGrade) {
				String newGradeText = combo.getValue();
				// Now need to locate which grade it was in the full list
				GradeType foundGrade = null;
				int i = 0;
				int index = -1;
				// If several options share the text, the last one wins. index counts within
				// getGradeOptions and not the combo, which is offset by the clear entry. For
				// example, combo item 3 gives index 2.
				for (GradeType type : editRow.getGradeOptions()) {
					if (type.getGrade().equals(newGradeText)) {
						foundGrade = type;
						index = i;
					}
					i++;
				}
				if (foundGrade != null) {
					// Additional feedback is reinitialised only when the grade actually changes.
					// Picking the same grade again keeps it.
					if (editRow.getGrade() == null || !editRow.getGrade().equals(foundGrade)) {
						editRow.setGrade(foundGrade);
						gradesEntry.initialiseAdditionalFeedbackForStudent();
					}
					gui.setCurrentSelectedGradeIndex(index);
				}
				if (CLEAR_TEXT.equals(newGradeText)) {
					editRow.setGrade(null);
				}
				gradesEntry.updateAdditionalFeedbackWindow();
				gradesEntry.updateGroupWindow();
			} else {
				String newMarkText = textField.getText();
				// Only leading spaces are stripped. Trailing spaces make BigDecimal throw, so "5 "
				// is dropped like any unparsable text, and the previous mark stays.
				while (!newMarkText.isEmpty() && newMarkText.charAt(0) == ' ') {
					newMarkText = newMarkText.substring(1);
				}
				if (newMarkText.isEmpty()) {
					editRow.setMark(null);
				} else {
					try {
						BigDecimal newMark = new BigDecimal(newMarkText);
						editRow.setMark(newMark);
					} catch (NumberFormatException nfe) {
						// ignore bad input
					}
				}
			}
			gradesEntry.displayFeedbackMessage();

			commitEdit(editRow);

			activeEditingCell = null;
			editingRow = null;
			// The whole table is redrawn so the shown text and the feedback counts reflect the
			// changed row.
			getTableView().refresh();
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			activeEditingCell = null;
			editingRow = null;
			// The row is unchanged by a cancelled edit, so its stored value is shown again.
			setText(displayText(getItem()));
			setGraphic(null);
		}
	}
}
