/*
 * A labelled, word-wrapping multi-line text field whose owner is told, via the commit action, each
 * time the text area loses focus. Its height comes from a preferred row count times a measured
 * line height, and it is recomputed whenever either changes. A null value shows a disabled "---"
 * placeholder, and getValue then returns null. Otherwise getValue strips invalid XML characters,
 * redisplays the cleaned text and returns it. Spell highlighting is rechecked after every
 * programmatic text change once it has been switched on.
 */
package lorlaRex.fx;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lorlaRex.fx.spellcheck.SpellCheckHighlighter;
import lorlaRex.utils.Utils;

import org.fxmisc.richtext.StyleClassedTextArea;

/**
 * Multi-line text property view backed by {@link StyleClassedTextArea}.
 *
 * <p>Spell checking is opt-in via {@link #setSpellChecking()}; see
 * {@link lorlaRex.fx.spellcheck.SpellCheckHighlighter}.</p>
 */
public class FxStringTextView extends HBox {
    /**
     * Null marks the placeholder state; getValue tests this field, not the displayed text.
     */
    private String value;
    private final StyleClassedTextArea input;
    private boolean spellCheckingEnabled = false;
    private int prefRows = 3;
    /**
     * Default used until the measurement callback supplies the real line height.
     */
    private double lineHeight = 20;

    public FxStringTextView(String label, String value, Runnable commitAction) {
        this(label, value, commitAction, false);
    }

    public FxStringTextView(String label, String value, Runnable commitAction, boolean stacked) {
        setAlignment(Pos.TOP_LEFT);
        getStyleClass().add("property-view");
        this.value = value;
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("property-label");
        labelNode.setMinWidth(Region.USE_PREF_SIZE);
        input = new StyleClassedTextArea();
        input.setWrapText(true);
        input.replaceText(value == null ? "" : value);
        input.getStyleClass().add("property-textarea");
        // Runs before the line height is measured, so the first height is 3 * 20 + 6 = 66.
        setPrefRowCount(3);
        if (commitAction != null) {
            // Commit when the text area loses focus
            input.focusedProperty().addListener((obs, oldVal, newVal) -> {
                // A false new value means focus has just been lost.
                if (!newVal) {
                    commitAction.run();
                }
            });
        }
        // Stacked puts the label above the input inside a horizontally growing VBox; otherwise the
        // label sits beside the input and only the input grows.
        if (stacked) {
            VBox stack = new VBox(labelNode, input);
            stack.getStyleClass().add("field-label-stack");
            HBox.setHgrow(stack, Priority.ALWAYS);
            getChildren().add(stack);
        } else {
            HBox.setHgrow(input, Priority.ALWAYS);
            getChildren().addAll(labelNode, input);
        }
        // When the callback delivers a height, the current row count is reapplied with it, so
        // earlier setPrefRowCount calls are kept.
        FxRowHeightHelper.measureLineHeight(this, h -> {
            lineHeight = h;
            applyRowHeight();
        });
    }

    public void setSpellChecking() {
        spellCheckingEnabled = true;
        SpellCheckHighlighter.install(input);
    }

    public void setPrefRowCount(int rows) {
        prefRows = rows;
        applyRowHeight();
    }

    private void applyRowHeight() {
        // For example, 5 rows at 18 px give 5 * 18 + 6 = 96. Setting the minimum heights too keeps
        // layouts from shrinking the view below that row count.
        double h = prefRows * lineHeight + 6;
        input.setPrefHeight(h);
        input.setMinHeight(h);
        setMinHeight(h);
    }

    public void updateView(String value) {
        this.value = value;
        // The placeholder text is shown disabled, and because value stays null, getValue will not
        // return it.
        if (this.value == null) {
            input.setDisable(true);
            input.replaceText("---");
        } else {
            input.setDisable(false);
            input.replaceText(this.value);
        }
        // The text was replaced, so highlights are recomputed for the new content.
        if (spellCheckingEnabled) {
            SpellCheckHighlighter.checkNow(input);
        }
    }

    /**
     * Only the visible text is cleared; value keeps its last state.
     */
    public void clear() {
        input.clear();
        if (spellCheckingEnabled) {
            SpellCheckHighlighter.checkNow(input);
        }
    }

    public String getValue() {
        if (value == null) return null;     // showing the placeholder
        // Redisplaying the cleaned text keeps what is shown equal to what is returned, and it
        // reruns the spell check if that is enabled.
        String newValue = Utils.stripInvalidXmlCharacters(input.getText());
        updateView(newValue);
        return newValue;
    }

    public void setToolTipText(String text) {
        Tooltip.install(input, new Tooltip(text));
    }
}
