package lorlaRex.fx.results.optionalFeedback;

import java.util.List;
import java.util.WeakHashMap;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import lorlaRex.results.optionalFeedback.AdditionalFeedbackEntryTableModelRow;

/**
 * Optional-feedback table with a tick-box column and an editable text column whose rows wrap and
 * grow to show all their text.
 *
 * <p><b>Row-height mechanism.</b></p>
 * <ul>
 *   <li>Each row's preferred height is kept in a WeakHashMap keyed by the model row.</li>
 *   <li>The feedback column's {@link TableCell} shows a {@link Label} in display mode and a
 *       {@link TextArea} in edit mode. When the editor text changes, the text is measured with an
 *       off-scene {@link Text} at {@code (columnWidth - pad)} and the matching
 *       {@link TableRow}'s preferred height is updated.</li>
 * </ul>
 *
 * <p>Keyboard handling while editing: Enter commits (trailing line breaks stripped), Escape
 * cancels. Losing focus commits the in-flight text.</p>
 */
public class FxAdditionalFeedbackEntryTable extends TableView<AdditionalFeedbackEntryTableModelRow> {

    private static final double MIN_ROW_HEIGHT  = 26d;
    private static final double ROW_VPADDING    = 10d;
    private static final double TEXT_HPADDING   = 16d;

    private final TableColumn<AdditionalFeedbackEntryTableModelRow, Boolean> checkColumn = new TableColumn<>("Included");
    private final TableColumn<AdditionalFeedbackEntryTableModelRow, String>  feedbackColumn = new TableColumn<>("Feedback");

    /**
     * Per-row preferred height. The row factory reads {@link #rowHeights} via a {@code
     * row.itemProperty()} listener so every row (incl. virtualised recycles) gets its current
     * height, and {@link FeedbackTextCell} writes new heights here when the editor's text
     * changes.
     */
    private final WeakHashMap<AdditionalFeedbackEntryTableModelRow, Double> rowHeights = new WeakHashMap<>();

    private Runnable onIncludedToggled = () -> {};

    /** Runs after an accepted text edit has been committed. */
    private Runnable onTextCommitted = () -> {};

    /** The cell currently in edit mode (null when not editing). */
    private FeedbackTextCell activeEditingCell;

    // Off-scene measurement Text for wrapped-text height computation. Reused for every measurement.
    private final Text measureText = new Text();

    public FxAdditionalFeedbackEntryTable() {
        setEditable(true);
        getStyleClass().add("feedback-options-table");
        // With this policy a table resize changes the feedback column width, which fires the
        // recompute listener.
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // Measured heights match the rows only while this font matches the font the cells render
        // with.
        measureText.setFont(Font.font(13.0));

        // Tick-box column — narrow fixed width.
        checkColumn.setPrefWidth(60);
        // Min, max and pref are all 60, and resizing is off, so only the feedback column absorbs
        // width changes.
        checkColumn.setMinWidth(60);
        checkColumn.setMaxWidth(60);
        checkColumn.setResizable(false);
        checkColumn.setEditable(true);
        checkColumn.setCellValueFactory(features -> {
            final AdditionalFeedbackEntryTableModelRow row = features.getValue();
            // The constructor takes the current model value without firing invalidated(), so only
            // a toggle from the tick box writes back to the row and runs the callback.
            return new SimpleBooleanProperty(row.getCheckbox()) {
                @Override
                protected void invalidated() {
                    row.setCheckbox(get());
                    onIncludedToggled.run();
                }
            };
        });
        checkColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkColumn));

        // Feedback text column — multi-line wrapping editable cell.
        feedbackColumn.setEditable(true);
        feedbackColumn.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().getFeedbackText()));
        feedbackColumn.setCellFactory(col -> new FeedbackTextCell());
        feedbackColumn.setOnEditCommit(event -> {
            final AdditionalFeedbackEntryTableModelRow row = event.getRowValue();
            final boolean editable = row.setFeedbackText(event.getNewValue());
            if (!editable) {
                // The model did not accept the text: drop the row from the table.
                getItems().remove(row);
                return;
            }
            // Recompute the row height at the current column width before refreshing.
            applyRowHeight(row, computeWrappedHeight(event.getNewValue(), feedbackColumn.getWidth()));
            // Refresh after the height is stored, so rows rebuilt by the refresh read the new
            // height.
            refresh();
            onTextCommitted.run();
        });

        // Recompute every row height whenever the feedback column is resized.
        feedbackColumn.widthProperty().addListener((obs, oldW, newW) -> recomputeAllRowHeights());

        getColumns().add(checkColumn);
        getColumns().add(feedbackColumn);

        // Flush any in-flight editor text when the selection moves or when focus leaves the table.
        getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> commitActiveEdit());
        focusedProperty().addListener((obs, oldFocus, newFocus) -> {
            if (!newFocus) commitActiveEdit();
        });

        // Per-row height factory. The row's prefHeight comes from rowHeights, looked up by the
        // row's item so virtualised row-recycles get the right height.
        setRowFactory(tv -> {
            final TableRow<AdditionalFeedbackEntryTableModelRow> row = new TableRow<>();
            row.itemProperty().addListener((obs, oldItem, newItem) -> {
                if (newItem == null) {
                    // Virtualised recycle to empty slot — let the table manage its own height.
                    row.setPrefHeight(Region.USE_COMPUTED_SIZE);
                } else {
                    // A row that has never been measured gets the minimum height.
                    row.setPrefHeight(rowHeights.getOrDefault(newItem, MIN_ROW_HEIGHT));
                }
            });
            return row;
        });
    }

    /** Replaces the table contents with the given rows; pre-computes every row's height. */
    public void setFeedbackRows(List<AdditionalFeedbackEntryTableModelRow> rows) {
        // Flush the active editor before replacing the items.
        commitActiveEdit();
        // The rows are copied into a new list, so removing a rejected row later does not touch the
        // caller's list.
        setItems(FXCollections.observableArrayList(rows));
        refresh();
        // Pre-populate row heights, then refresh again so the rows pick up the new heights.
        final double width = feedbackColumn.getWidth();
        for (AdditionalFeedbackEntryTableModelRow row : rows) {
            rowHeights.put(row, computeWrappedHeight(row.getFeedbackText(), width));
        }
        refresh();
    }

    /** Called when a checkbox in the included column is ticked or un-ticked. */
    public void setOnIncludedToggled(Runnable handler) {
        // A null handler becomes a no-op, so the callback is never null when run.
        onIncludedToggled = (handler == null) ? () -> {} : handler;
    }

    /** Called after an accepted text edit has been committed. */
    public void setOnTextCommitted(Runnable handler) {
        onTextCommitted = (handler == null) ? () -> {} : handler;
    }

    /**
     * Commits any in-flight feedback-text editor into the model so callers see the latest typed
     * text rather than the stale pre-edit value. Safe to call when no cell is in edit mode (no-op).
     */
    public void commitActiveEdit() {
        // Copied into a local because commitEdit sets activeEditingCell to null.
        final FeedbackTextCell cell = activeEditingCell;
        if (cell == null) return;
        final String text = cell.currentEditorText();
        // textArea is null for a cell that has never entered edit mode.
        if (text != null) {
            cell.commitEdit(text);
        }
    }

    /**
     * Measure the wrapped height (in pixels) of {@code text} at {@code columnWidth} minus padding,
     * using the measurement font. Floors at MIN_ROW_HEIGHT so single-line rows still have a
     * comfortable click target.
     */
    private double computeWrappedHeight(String text, double columnWidth) {
        // Null or empty text is measured as one space, so an empty row still gets one line of
        // height instead of zero.
        measureText.setText(text == null || text.isEmpty() ? " " : text);
        // A non-positive wrapping width turns wrapping off. Before layout the column width can be
        // 0, so the wrap width is floored at 10.
        measureText.setWrappingWidth(Math.max(columnWidth - TEXT_HPADDING, 10d));
        // Example: a wrap height of 12 plus 10 padding gives 22, which the floor raises to 26. A
        // height of 51 gives 61.
        final double wrapped = measureText.getLayoutBounds().getHeight() + ROW_VPADDING;
        return Math.max(wrapped, MIN_ROW_HEIGHT);
    }

    private void applyRowHeight(AdditionalFeedbackEntryTableModelRow row, double height) {
        rowHeights.put(row, height);
        // lookupAll on the live scene graph; cells in the virtualised viewport get the height
        // immediately. Off-screen rows pick up their height when scrolled in via the row factory
        // listener.
        for (Node n : lookupAll(".table-row-cell")) {
            // Rows are matched by identity, not equals. Only TableRows currently in the scene
            // graph are found.
            if (n instanceof TableRow<?> tr && tr.getItem() == row) {
                tr.setPrefHeight(height);
            }
        }
    }

    private void recomputeAllRowHeights() {
        final double width = feedbackColumn.getWidth();
        for (AdditionalFeedbackEntryTableModelRow row : getItems()) {
            final double height = computeWrappedHeight(row.getFeedbackText(), width);
            rowHeights.put(row, height);
            // Each item scans every visible row, so the cost grows with items times visible rows.
            for (Node n : lookupAll(".table-row-cell")) {
                if (n instanceof TableRow<?> tr && tr.getItem() == row) {
                    tr.setPrefHeight(height);
                }
            }
        }
    }

    /**
     * Feedback-text cell. Shows a {@link Label} (wrapping) in display mode and a {@link TextArea}
     * (multi-line, wrapping) in edit mode. The editor field is per-cell; cells get reused on scroll.
     */
    private class FeedbackTextCell extends TableCell<AdditionalFeedbackEntryTableModelRow, String> {
        private final Label displayLabel = new Label();
        private TextArea textArea;
        private double lastHeight = MIN_ROW_HEIGHT;

        FeedbackTextCell() {
            displayLabel.setWrapText(true);
            // Keeps the label from shrinking below its wrapped text height, which would clip
            // lines.
            displayLabel.setMinHeight(Region.USE_PREF_SIZE);
            // The label follows the cell width minus 4 px, so wrapping tracks column resizes.
            displayLabel.maxWidthProperty().bind(widthProperty().subtract(4));
            displayLabel.prefWidthProperty().bind(widthProperty().subtract(4));
        }

        String currentEditorText() { return (textArea == null) ? null : textArea.getText(); }

        /** True iff the row's feedback item has 2+ students. */
        private boolean isSharedRow(AdditionalFeedbackEntryTableModelRow row) {
            return row != null && row.getFeedback().getStudentId().size() >= 2;
        }

        /** Applies/strips the shared-feedback style on the given node for the given row. */
        private void applyShareStyle(Node node, AdditionalFeedbackEntryTableModelRow row) {
            // removeAll drops every copy of the class, so repeated calls never stack duplicates.
            node.getStyleClass().removeAll("feedback-text-cell-shared");
            if (isSharedRow(row)) node.getStyleClass().add("feedback-text-cell-shared");
        }

        /** Applies the per-row display CSS (task / additional / plain). */
        private void applyViewStyle(Node node, AdditionalFeedbackEntryTableModelRow row) {
            // Cells are reused across rows, so every per-row class is stripped before the classes
            // for the new row are added.
            node.getStyleClass().removeAll("feedback-text-cell",
                    "feedback-text-cell-shared",
                    "additional-feedback-entry-cell-task",
                    "additional-feedback-entry-cell-additional");
            if (row == null) return;
            // Additional parts (top-level or under a task).
            if (row.isAdditional() || row.isTaskAdditional()) {
                node.getStyleClass().add("additional-feedback-entry-cell-additional");
            }
            if (row.isTask()) {
                node.getStyleClass().add("additional-feedback-entry-cell-task");
            } else {
                node.getStyleClass().add("feedback-text-cell");
            }
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Empty or recycled slots drop their graphic so text from an earlier row is not shown.
            if (empty || item == null) {
                setText(null); setGraphic(null);
            } else if (isEditing()) {
                if (textArea != null) textArea.setText(item);
                setText(null); setGraphic(textArea);
            } else {
                restoreDisplay(item);
            }
        }

        private void restoreDisplay(String text) {
            displayLabel.setText(text);
            applyViewStyle(displayLabel, getTableRow() == null ? null : getTableRow().getItem());
            setText(null); setGraphic(displayLabel);
        }

        @Override
        public void startEdit() {
            // The guard runs before super.startEdit, so a non-editable cell never enters edit
            // mode.
            if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) return;
            super.startEdit();
            final AdditionalFeedbackEntryTableModelRow row = (getTableRow() == null) ? null : getTableRow().getItem();
            if (row == null) return;
            // The editor is created once per cell, so its listeners and key filter are attached
            // only once even when the cell is reused.
            if (textArea == null) {
                textArea = new TextArea();
                textArea.setWrapText(true);
                textArea.textProperty().addListener((obs, oldV, newV) -> onEditorTextChanged(newV));
                // Enter commits, Escape cancels.
                textArea.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, ev -> {
                    if (ev.getCode() == javafx.scene.input.KeyCode.ENTER) {
                        ev.consume();
                        final String newText = textArea.getText();
                        // Strip trailing line breaks before committing.
                        final String stripped = (newText == null) ? null
                                : newText.replaceAll("[\\r\\n]+$", "");
                        commitEdit(stripped);
                    } else if (ev.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                        ev.consume(); cancelEdit();
                    }
                });
                // Focus loss → commit (not cancel).
                textArea.focusedProperty().addListener((obs, was, now) -> {
                    // The isEditing() check stops a second commit when Enter or Escape has already
                    // ended the edit and the TextArea then loses focus as the label replaces it.
                    if (!now && isEditing()) commitEdit(textArea.getText());
                });
            }
            // Drop per-row view-mode style classes so the editor uses the plain feedback-text-cell
            // style, then re-add the shared style only for shared feedback items.
            textArea.getStyleClass().removeAll("additional-feedback-entry-cell-task",
                    "additional-feedback-entry-cell-additional");
            if (!textArea.getStyleClass().contains("feedback-text-cell")) {
                textArea.getStyleClass().add("feedback-text-cell");
            }
            // Setting the text fires onEditorTextChanged, which writes the text to the model and
            // may resize the row. lastHeight is reset only afterwards, from the stored height.
            textArea.setText(getItem());
            applyShareStyle(textArea, row);
            lastHeight = FxAdditionalFeedbackEntryTable.this
                    .rowHeights.getOrDefault(row, MIN_ROW_HEIGHT);
            setText(null); setGraphic(textArea);
            textArea.requestFocus();
            textArea.positionCaret((textArea.getText() == null) ? 0 : textArea.getText().length());
            // Set last, so commitActiveEdit sees the cell only after the editor is fully set up.
            activeEditingCell = this;
        }

        /** As-you-type: recompute row height at the column width and update the model text. */
        private void onEditorTextChanged(String newText) {
            final AdditionalFeedbackEntryTableModelRow row = (getTableRow() == null) ? null : getTableRow().getItem();
            if (row == null) return;
            final double newHeight = computeWrappedHeight(newText, getTableColumn().getWidth());
            // The exact comparison skips relayout on keystrokes that leave the wrapped height
            // unchanged.
            if (newHeight != lastHeight) {
                lastHeight = newHeight;
                applyRowHeight(row, newHeight);
            }
            // Update the model as the user types.
            row.setFeedbackText(newText);
        }

        @Override
        public void commitEdit(String newValue) {
            super.commitEdit(newValue);
            // Cleared after super.commitEdit so that commitActiveEdit finds nothing pending once
            // this returns.
            activeEditingCell = null;
            restoreDisplay(newValue);
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            activeEditingCell = null;
            // Restore the display from the cell's item value.
            final String item = getItem();
            restoreDisplay(item);
            // Recompute the row height for the restored text so any keystroke-driven growth
            // shrinks back.
            final AdditionalFeedbackEntryTableModelRow row =
                    (getTableRow() == null) ? null : getTableRow().getItem();
            if (row != null) {
                // getItem() still holds the value from before the edit began, because typing
                // changes only the row model and not this cell's item.
                row.setFeedbackText(item);   // drop the text typed since the edit started
                applyRowHeight(row, computeWrappedHeight(item, feedbackColumn.getWidth()));
                refresh();
            }
        }
    }
}
