/*
 * Shows a label and a wrapping, multi-line rich text editor inside a virtualized scroll pane whose
 * height is set from a preferred row count times a measured line height. The value field tracks
 * whether real text or the disabled "---" placeholder is shown. updateView pushes text in and
 * getValue pulls it back out. Once spell checking is switched on, both rerun the highlighter. The
 * optional commit callback runs each time the editor loses focus.
 */
package lorlaRex.fx;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lorlaRex.fx.spellcheck.SpellCheckHighlighter;
import lorlaRex.utils.Utils;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.StyleClassedTextArea;

/**
 * A label plus a multi-line {@link StyleClassedTextArea} (with a scrollbar when needed). The
 * editor holds whatever text is assigned to it; an optional callback is run when the editor
 * loses focus.
 */
public class FxScrollableStringTextView extends HBox {

    /**
     * Null means the placeholder is showing, so getValue returns null until updateView is given a
     * non-null string.
     */
    private String value;
    private final StyleClassedTextArea input;
    private boolean spellCheckingEnabled = false;
    private final VirtualizedScrollPane<StyleClassedTextArea> scroll;
    private int prefRows;
    /**
     * Fallback line height used for sizing until the real one is measured; for example, 3 rows
     * give 3 * 20 + 6 = 66 pixels.
     */
    private double lineHeight = 20.0;

    public FxScrollableStringTextView(String label, String value, int prefRows, Runnable onCommit) {
        this(label, value, prefRows, onCommit, false);
    }

    /** @param stacked put the label above the editor rather than to its left */
    public FxScrollableStringTextView(String label, String value, int prefRows, Runnable onCommit,
                                      boolean stacked) {
        setAlignment(Pos.TOP_LEFT);
        getStyleClass().add("property-view");
        this.value = value;

        Label nameLabel = new Label(label);
        nameLabel.getStyleClass().add("property-label");
        nameLabel.setMinWidth(Region.USE_PREF_SIZE);

        input = new StyleClassedTextArea();
        input.setWrapText(true);
        // A null initial value shows an empty, enabled editor here, unlike updateView, which
        // disables the editor and shows "---".
        input.replaceText(value == null ? "" : value);
        input.getStyleClass().add("property-textarea");
        scroll = new VirtualizedScrollPane<>(input);
        scroll.getStyleClass().add("property-textarea-scroll");
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Must run after the scroll pane is assigned, because applyRowHeight sizes the scroll pane
        // as well as the editor.
        setPrefRowCount(prefRows);

        if (onCommit != null) {
            input.focusedProperty().addListener((obs, oldFocus, newFocus) -> {
                if (!newFocus) {
                    onCommit.run();
                }
            });
        }

        if (stacked) {
            VBox labelAndInput = new VBox(nameLabel, scroll);
            labelAndInput.getStyleClass().add("field-label-stack");
            VBox.setVgrow(scroll, Priority.ALWAYS);
            // Let the stacked box fill the whole view in both directions.
            HBox.setHgrow(labelAndInput, Priority.ALWAYS);
            VBox.setVgrow(labelAndInput, Priority.ALWAYS);
            getChildren().add(labelAndInput);
        } else {
            HBox.setHgrow(scroll, Priority.ALWAYS);
            getChildren().addAll(nameLabel, scroll);
        }

        // When the measured line height arrives, it replaces the 20-pixel default and the current
        // row count is reapplied.
        FxRowHeightHelper.measureLineHeight(this, lh -> {
            lineHeight = lh;
            applyRowHeight();
        });
    }

    public void setSpellChecking() {
        spellCheckingEnabled = true;
        SpellCheckHighlighter.install(input);
    }

    public void setPrefRowCount(int rows) {
        this.prefRows = rows;
        applyRowHeight();
    }

    private void applyRowHeight() {
        // Rows times line height plus a fixed 6 pixels; for example, 4 rows at 18 pixels give 78.
        double h = (prefRows * lineHeight) + 6;
        input.setPrefHeight(h);
        scroll.setPrefHeight(h);
        // Setting the minimum height on the scroll pane and on this view keeps the layout from
        // squeezing the editor below the requested rows.
        scroll.setMinHeight(h);
        setMinHeight(h);
    }

    public void updateView(String value) {
        this.value = value;
        if (value == null) {
            input.setDisable(true);
            input.replaceText("---");
        } else {
            input.setDisable(false);
            // Text is replaced only when it differs, so the write-back from getValue leaves an
            // unchanged editor alone.
            if (!input.getText().equals(this.value)) {
                input.replaceText(this.value);
            }
        }
        if (spellCheckingEnabled) {
            SpellCheckHighlighter.checkNow(input);
        }
    }

    public void clear() {
        input.clear();
        if (spellCheckingEnabled) {
            SpellCheckHighlighter.checkNow(input);
        }
    }

    public String getValue() {
        if (value == null) return null;     // showing the placeholder
        // The cleaned text is passed through updateView so the editor and the stored value both
        // match what is returned.
        String valueOut = Utils.stripInvalidXmlCharacters(input.getText());
        updateView(valueOut);
        return valueOut;
    }

    public void setToolTipText(String toolTipText) {
        Tooltip.install(input, new Tooltip(toolTipText));
    }
}
