/*
 * Shows group-feedback rows in a two-column table: a fixed 60-pixel checkbox column bound to each
 * row's flag and a student text column that wraps. Each row's height is found by measuring its
 * text with an off-screen Text node at the student column's width and is stored in a weak map. The
 * row factory reads that map whenever a table row gets a new item. Heights are recomputed in
 * setStudentRows and on every student column width change, and a refresh follows so rows already
 * on screen pick up the new values.
 */
package lorlaRex.fx.results.groupFeedback;

import java.util.List;
import java.util.WeakHashMap;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import lorlaRex.results.groupFeedback.GroupFeedbackEntryTableModelRow;

/**
 * @class FxGroupFeedbackTable<br>
 *
 *        A table with two columns:
 *        <li>a checkbox</li>
 *        <li>a student name</li>
 *
 */
public class FxGroupFeedbackTable extends TableView<GroupFeedbackEntryTableModelRow> {

	private static final double MIN_ROW_HEIGHT = 26.0;
	private static final double ROW_VPADDING = 14.0;
	private static final double TEXT_HPADDING = 18.0;

	private final TableColumn<GroupFeedbackEntryTableModelRow, Boolean> checkColumn;
	private final TableColumn<GroupFeedbackEntryTableModelRow, String> studentColumn;

	/**
	 * Weak keys let heights for rows no longer referenced be dropped; a row missing from the map
	 * gets MIN_ROW_HEIGHT.
	 */
	private final WeakHashMap<GroupFeedbackEntryTableModelRow, Double> rowHeights = new WeakHashMap<>();

	
	/**
	 * Never displayed and used only for measuring; the 13-point font set below decides the
	 * measured heights.
	 */
	private final Text measureText = new Text();

	public FxGroupFeedbackTable() {

		super();

		setEditable(true);
		this.getStyleClass().add("feedback-options-table");

		setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

		
		measureText.setFont(Font.font(13));

		
		checkColumn = new TableColumn<>("Included");
		checkColumn.setPrefWidth(60.0);
		checkColumn.setMinWidth(60.0);
		checkColumn.setMaxWidth(60.0);
		checkColumn.setResizable(false);
		checkColumn.setEditable(true);

		checkColumn.setCellValueFactory(col -> {
			final GroupFeedbackEntryTableModelRow value = col.getValue();
			// The property writes each change back through invalidated, so toggling a
			// CheckBoxTableCell updates the row object directly.
			return new SimpleBooleanProperty(value.getCheckbox()) {
				@Override
				protected void invalidated() {
					value.setCheckbox(get());
				}
			};
		});
		checkColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkColumn));

		
		studentColumn = new TableColumn<>("Student");
		studentColumn.setEditable(false);

		
		studentColumn.setCellValueFactory(col -> new SimpleStringProperty(col.getValue().getStudentText()));

		studentColumn.setCellFactory(col -> new StudentNameCell());

		getColumns().add(checkColumn);
		getColumns().add(studentColumn);

		// Recompute the row heights whenever the student column is laid out or resized
		studentColumn.widthProperty().addListener((obs, oldWidth, newWidth) -> {
			for (GroupFeedbackEntryTableModelRow row : getItems()) {
				rowHeights.put(row, computeWrappedHeight(row.getStudentText(), newWidth.doubleValue()));
			}
			refresh();
		});

		// Size each row to fit its wrapped student text
		setRowFactory(tableView -> {
			TableRow<GroupFeedbackEntryTableModelRow> row = new TableRow<>();
			row.itemProperty().addListener((obs, oldItem, newItem) -> {
				if (newItem == null) {
					row.setPrefHeight(Region.USE_COMPUTED_SIZE);
				} else {
					// Rows not yet measured fall back to MIN_ROW_HEIGHT (26).
					final double h = rowHeights.getOrDefault(newItem, MIN_ROW_HEIGHT);
					
					row.setPrefHeight(h);
				}
			});
			return row;
		});
	}

	public void setStudentRows(List<GroupFeedbackEntryTableModelRow> students) {

		setItems(FXCollections.observableArrayList(students));

		refresh();

		// Before the first layout the column width may still be 0; computeWrappedHeight then
		// clamps the wrap width to 10, and the width listener measures again once the column gets
		// its real width.
		final double colWidth = studentColumn.getWidth();
		for (GroupFeedbackEntryTableModelRow row : students) {
			final double h = computeWrappedHeight(row.getStudentText(), colWidth);
			rowHeights.put(row, h);
		}

		refresh();
	}

	/**
	 * Empty or null text is measured as a single space, giving one line's height. Example: a
	 * 200-pixel column gives a wrap width of 182; text measuring 34 px high gives 48, and a short
	 * line of about 17 px gives 31. Any result below 26 is raised to 26.
	 */
	private double computeWrappedHeight(String text, double colWidth) {

		measureText.setText(text == null || text.isEmpty() ? " " : text);
		final double availWidth = Math.max(colWidth - TEXT_HPADDING, 10);
		measureText.setWrappingWidth(availWidth);

		final double textH = measureText.getLayoutBounds().getHeight();
		return Math.max(textH + ROW_VPADDING, MIN_ROW_HEIGHT);
	}

	private class StudentNameCell extends TableCell<GroupFeedbackEntryTableModelRow, String> {
		private final Label displayLabel = new Label();

		StudentNameCell() {
			super();

			displayLabel.setWrapText(true);
			displayLabel.getStyleClass().add("feedback-text-cell");

			// The label follows the cell width minus 10 px, so long names wrap inside the cell
			// instead of being cut off.
			displayLabel.maxWidthProperty().bind(widthProperty().subtract(10));
			displayLabel.prefWidthProperty().bind(widthProperty().subtract(10));
		}

		@Override
		protected void updateItem(String item, boolean empty) {

			super.updateItem(item, empty);

			// Cells are reused, so empty ones must clear their graphic or they would show a stale
			// name.
			if (empty || item == null) {

				setText(null);
				setGraphic(null);
				return;
			}

			displayLabel.setText(item);
			setText(null);
			setGraphic(displayLabel);

		}

	}

}
