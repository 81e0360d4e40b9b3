package lorlaRex.fx.additionalFeedback;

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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import lorlaRex.additionalFeedback.AdditionalFeedbackTableModelRow;

/**
 * Editable table of feedback options: a fixed-width "Default" checkbox column
 * and a wrapping "Feedback" text column whose rows grow to fit their text.
 */
public class FxFeedbackOptionsTable extends TableView<AdditionalFeedbackTableModelRow> {

    /** Smallest height a row is given, even for short or empty text. */
    private static final double MIN_ROW_HEIGHT = 26.0;

    /** Vertical padding added around measured text when sizing a row. */
    private static final double ROW_VPADDING = 10.0;

    /** Horizontal padding subtracted from the feedback column width before
     *  the wrap point, so the measurement matches what the cell displays. */
    private static final double TEXT_HPADDING = 16.0;

    private final TableColumn<AdditionalFeedbackTableModelRow, Boolean> checkColumn;

    private final TableColumn<AdditionalFeedbackTableModelRow, String> feedbackColumn;

    /**
     * Measured height per row. Weak keys mean a row's entry is dropped
     * automatically once nothing else references that row object.
     */
    private final WeakHashMap<AdditionalFeedbackTableModelRow, Double> rowHeights = new WeakHashMap<>();

    /** The feedback cell currently mid-edit (if any). */
    private FeedbackTextCell activeEditingCell;

    /**
     * Off-screen-only (never added to a scene graph): used purely to measure
     * how tall a given string renders at a given wrap width, so
     * {@link #computeWrappedHeight} can know the right {@code prefHeight}
     * before the real {@link Label}/{@link TextArea} ever touches the cell.
     */
    private final Text measureText = new Text();

    public FxFeedbackOptionsTable() {
        setEditable(true);
        getStyleClass().add("feedback-options-table");

        // The check column is fixed, so this policy hands all remaining width to the feedback
        // column. Each resize then re-measures through the width listener.
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // Measure with the same font size the cells display with.
        measureText.setFont(Font.font(13));

        checkColumn = new TableColumn<>("Default");
        // Equal pref, min and max widths pin the column at 60.
        checkColumn.setPrefWidth(60);
        checkColumn.setMinWidth(60);
        checkColumn.setMaxWidth(60);
        checkColumn.setResizable(false);
        checkColumn.setEditable(true);
        checkColumn.setCellValueFactory(features -> {
            AdditionalFeedbackTableModelRow row = features.getValue();
            // CheckBoxTableCell toggles this property. invalidated() pushes each change straight
            // into the row, because nothing else writes the checkbox back to the model.
            return new SimpleBooleanProperty(row.getCheckbox()) {
                @Override
                protected void invalidated() {
                    row.setCheckbox(get());
                }
            };
        });
        checkColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkColumn));

        feedbackColumn = new TableColumn<>("Feedback");
        feedbackColumn.setEditable(true);
        // This is a detached snapshot of the text. Edits reach the model only through the
        // edit-commit handler and onEditorTextChanged.
        feedbackColumn.setCellValueFactory(features ->
                new SimpleStringProperty(features.getValue().getFeedbackText()));
        feedbackColumn.setCellFactory(column -> new FeedbackTextCell());
        feedbackColumn.setOnEditCommit(event -> {
            AdditionalFeedbackTableModelRow rowValue = event.getRowValue();
            rowValue.setFeedbackText(event.getNewValue());
            // applyRowHeight, not just rowHeights.put: the row's prefHeight
            // grown while the TextArea was open has to be brought back to
            // the committed text's height on the displayed row as well.
            double updatedWidth = feedbackColumn.getWidth();
            double updatedHeight = computeWrappedHeight(event.getNewValue(), updatedWidth);
            applyRowHeight(rowValue, updatedHeight);
            refresh();
        });

        // Re-measure every row whenever the feedback column's width changes,
        // since the wrap point moves with it.
        feedbackColumn.widthProperty().addListener((obs, oldWidth, newWidth) -> recomputeAllRowHeights());

        getColumns().add(checkColumn);
        getColumns().add(feedbackColumn);

        // Commit the open editing cell's value on selection change.
        getSelectionModel().selectedIndexProperty().addListener((obs, oldIdx, newIdx) -> commitActiveEdit());

        // And the same when the whole widget loses focus.
        focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) {
                commitActiveEdit();
            }
        });

        // Drive every row's prefHeight from the measured wrapped-text
        // height recorded for its current item, updating whenever the row
        // is given a different item. A null item resets prefHeight to the
        // computed size.
        setRowFactory(tableView -> {
            TableRow<AdditionalFeedbackTableModelRow> row = new TableRow<>();
            row.itemProperty().addListener((obs, oldItem, newItem) -> {
                if (newItem == null) {
                    // Empty filler rows fall back to their default sizing.
                    row.setPrefHeight(Region.USE_COMPUTED_SIZE);
                    return;
                }
                // Rows not yet measured start at the minimum height.
                row.setPrefHeight(rowHeights.getOrDefault(newItem, MIN_ROW_HEIGHT));
            });
            return row;
        });
    }

    /**
     * Replace this table's rows. Pre-computes each row's wrapped-text
     * height up-front (rather than on first render) so a row doesn't
     * momentarily appear at the wrong height before the cell factory
     * gets a chance to run.
     */
    public void setFeedbackRows(List<AdditionalFeedbackTableModelRow> rows) {
        // Commit any open edit first so a just-edited value isn't dropped
        // when the backing list is replaced.
        commitActiveEdit();
        setItems(FXCollections.observableArrayList(rows));
        refresh();

        // Before the first layout the width may be 0. computeWrappedHeight then wraps at 10, and
        // the width listener re-measures once the column gets its real width.
        double width = feedbackColumn.getWidth();
        for (AdditionalFeedbackTableModelRow row : rows) {
            rowHeights.put(row, computeWrappedHeight(row.getFeedbackText(), width));
        }
        // The second refresh lets the rows pick up the heights measured after the first refresh,
        // through the item listener.
        refresh();
    }

    /**
     * Commits whatever text the editing feedback cell's {@link TextArea}
     * currently holds, exactly as if the user had hit Enter. Does nothing
     * when no cell is being edited.
     */
    public void commitActiveEdit() {
        if (activeEditingCell != null) {
            String uncommitted = activeEditingCell.currentEditorText();
            if (uncommitted != null) {
                activeEditingCell.commitEdit(uncommitted);
            }
        }
    }

    /**
     * Measures how tall {@code text} renders at the given column width,
     * using {@link #measureText} (an off-screen {@link Text} never part of
     * any scene graph), and returns the row height for it.
     */
    private double computeWrappedHeight(String text, double columnWidth) {
        // Empty or null text is measured as one space, so it still yields one line of height
        // instead of zero.
        measureText.setText((text == null || text.isEmpty()) ? " " : text);
        // The wrap width never drops below 10, even when the column is narrower than the padding,
        // e.g. width 0 gives 10.
        measureText.setWrappingWidth(Math.max(columnWidth - TEXT_HPADDING, 10));
        // For example, text measuring 17 px gives 27. Text measuring 12 px gives 22, which is
        // raised to 26.
        return Math.max(measureText.getLayoutBounds().getHeight() + ROW_VPADDING, MIN_ROW_HEIGHT);
    }

    /**
     * Records {@code height} in {@link #rowHeights} and immediately applies
     * it to whatever {@link TableRow} is currently displaying {@code row}
     * (if any), since {@code rowHeights} alone doesn't reach an already-
     * rendered row — the row-factory's {@code itemProperty} listener only
     * applies it on an item change.
     */
    private void applyRowHeight(AdditionalFeedbackTableModelRow row, double height) {
        rowHeights.put(row, height);
        // Only rows currently rendered are found. Rows scrolled out of view get the height from
        // rowHeights through the item listener when they next display this item.
        for (Node node : lookupAll(".table-row-cell")) {
            // The item is matched by identity, matching the identity keys of the row-height map.
            if (node instanceof TableRow<?> tableRow && tableRow.getItem() == row) {
                tableRow.setPrefHeight(height);
            }
        }
    }

    private void recomputeAllRowHeights() {
        double width = feedbackColumn.getWidth();
        for (AdditionalFeedbackTableModelRow row : getItems()) {
            double height = computeWrappedHeight(row.getFeedbackText(), width);
            rowHeights.put(row, height);
            for (Node node : lookupAll(".table-row-cell")) {
                if (node instanceof TableRow<?> tableRow && tableRow.getItem() == row) {
                    tableRow.setPrefHeight(height);
                }
            }
        }
    }

    /**
     * Renders the feedback cell as a wrapping {@link Label} by default; its
     * rows are allowed to grow to fit their content (see
     * {@link #setRowFactory}). Editing the cell swaps in a wrapping
     * {@link TextArea}; Enter or focus-loss commits the edit back to the
     * model and Escape cancels it, both restoring the {@link Label}.
     */
    private class FeedbackTextCell extends TableCell<AdditionalFeedbackTableModelRow, String> {
        private final Label displayLabel = new Label();
        private TextArea textArea;
        /**
         * The height last applied to this cell's row while editing, so the
         * row is only re-applied when the measured height actually changes.
         */
        private double lastHeight = MIN_ROW_HEIGHT;

        FeedbackTextCell() {
            displayLabel.setWrapText(true);
            displayLabel.getStyleClass().add("feedback-text-cell");
            // Minimum height follows the preferred height, so the wrapped
            // text is never clamped to fewer lines than it needs.
            displayLabel.setMinHeight(Region.USE_PREF_SIZE);
            // Slightly narrower than the cell, leaving a few pixels for the
            // Label's own padding.
            displayLabel.maxWidthProperty().bind(widthProperty().subtract(4));
            // Both widths are bound, so the Label wraps at the cell's current width as columns
            // resize.
            displayLabel.prefWidthProperty().bind(widthProperty().subtract(4));
        }

        /**
         * Returns the {@link TextArea}'s current text, or {@code null} if
         * no editor has been created yet.
         */
        String currentEditorText() {
            return textArea == null ? null : textArea.getText();
        }

        private boolean isSharedRow(AdditionalFeedbackTableModelRow row) {
            // A row counts as shared when its feedback's getStudentId list has two or more
            // entries.
            return row != null && row.getFeedback().getStudentId().size() >= 2;
        }

        private void applyShareStyle(Node node, AdditionalFeedbackTableModelRow row) {
            // The class is removed first, so a reused node never keeps a stale class or collects
            // duplicates.
            node.getStyleClass().remove("feedback-text-cell-shared");
            if (isSharedRow(row)) {
                node.getStyleClass().add("feedback-text-cell-shared");
            }
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells and null items show nothing.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else if (isEditing()) {
                // Keep showing the existing editor, synced to the item value.
                if (textArea != null) {
                    textArea.setText(item);
                }
                setText(null);
                setGraphic(textArea);
            } else {
                restoreDisplay(item);
            }
        }

        /** Shows {@code value} as plain wrapping {@link Label} display text. */
        private void restoreDisplay(String value) {
            displayLabel.setText(value);
            displayLabel.getStyleClass().remove("feedback-text-cell-shared");
            setText(null);
            setGraphic(displayLabel);
        }

        @Override
        public void startEdit() {
            // All three editable flags must be set before super.startEdit, so a read-only table or
            // column never opens the editor.
            if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
                return;
            }
            super.startEdit();
            AdditionalFeedbackTableModelRow row = getTableRow() == null ? null : getTableRow().getItem();
            if (row == null) {
                return;
            }

            // The TextArea is created once per cell and reused for later edits. Its listeners and
            // key filter are attached only here, so they are never added twice.
            if (textArea == null) {
                textArea = new TextArea();
                textArea.setWrapText(true);
                textArea.textProperty().addListener((obs, oldVal, newVal) -> onEditorTextChanged(newVal));

                // Enter commits and closes the editor instead of inserting a
                // newline; Escape cancels.
                textArea.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
                    // The filter runs before the TextArea handles the key, so consuming Enter
                    // stops the newline from being inserted. Shift+Enter commits too, since only
                    // the key code is checked.
                    if (evt.getCode() == KeyCode.ENTER) {
                        evt.consume();
                        String value = textArea.getText();
                        // Strip trailing line breaks from the committed text.
                        if (value != null && (value.endsWith("\n") || value.endsWith("\r"))) {
                            // Trailing breaks are dropped, e.g. "abc\r\n" becomes "abc". Breaks
                            // inside the text are kept.
                            value = value.replaceAll("[\\r\\n]+$", "");
                        }
                        commitEdit(value);
                    } else if (evt.getCode() == KeyCode.ESCAPE) {
                        evt.consume();
                        cancelEdit();
                    }
                });

                // Commit on focus-out so clicking away or tabbing to another
                // control still saves whatever was typed.
                textArea.focusedProperty().addListener((obs, oldVal, newVal) -> {
                    // The isEditing check skips a second commit when Enter or Escape has already
                    // ended the edit and swapping the graphic takes focus away from the TextArea.
                    if (!newVal && isEditing()) {
                        commitEdit(textArea.getText());
                    }
                });
            }

            textArea.getStyleClass().add("feedback-text-cell");
            // Setting the text fires the textProperty listener, which writes this same value to
            // the model and may resize the row. lastHeight is then reset from rowHeights on the
            // next line.
            textArea.setText(getItem());
            applyShareStyle(textArea, row);
            lastHeight = rowHeights.getOrDefault(row, MIN_ROW_HEIGHT);
            setText(null);
            setGraphic(textArea);
            textArea.requestFocus();
            // Start with the caret at the end of the existing text.
            textArea.positionCaret(textArea.getText() == null ? 0 : textArea.getText().length());

            // Registered so commitActiveEdit, called on selection change, focus loss or row
            // replacement, can reach this cell.
            activeEditingCell = this;
        }

        /**
         * Grows/shrinks this row's height to track the editor's current
         * text as it's typed. The text is measured on every change, but the
         * row's {@code prefHeight} is only re-applied when the measured
         * height differs from the last applied one.
         */
        private void onEditorTextChanged(String newText) {
            AdditionalFeedbackTableModelRow row = getTableRow() == null ? null : getTableRow().getItem();
            if (row == null) {
                return;
            }
            double newHeight = computeWrappedHeight(newText, getTableColumn().getWidth());
            // An exact comparison, so re-applying happens only when wrapping adds or removes a
            // line.
            if (newHeight != lastHeight) {
                lastHeight = newHeight;
                applyRowHeight(row, newHeight);
            }

            // Keep the model's feedbackText in sync on every keystroke, not
            // just at commit time.
            row.setFeedbackText(newText);
        }

        @Override
        public void commitEdit(String newValue) {
            // This fires the column's onEditCommit, which writes the model, resizes the row and
            // refreshes, before the Label is restored.
            super.commitEdit(newValue);
            activeEditingCell = null;
            restoreDisplay(newValue);
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            activeEditingCell = null;
            // The cell's item comes from the value factory's snapshot, so it still holds the text
            // from before editing, even though keystrokes have already changed the model.
            String current = getItem();
            restoreDisplay(current);
            // Undo any height growth applied during editing (see
            // onEditorTextChanged) back down to this item's height.
            AdditionalFeedbackTableModelRow row = getTableRow() == null ? null : getTableRow().getItem();
            if (row != null) {
                row.setFeedbackText(current);   // drop the text typed since the edit started
                applyRowHeight(row, computeWrappedHeight(current, feedbackColumn.getWidth()));
                // Refresh so the table's cells show the restored model text.
                FxFeedbackOptionsTable.this.refresh();
            }
        }
    }
}
