package lorlaRex.fx;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lorlaRex.fx.spellcheck.SpellCheckHighlighter;

import org.fxmisc.richtext.StyleClassedTextArea;

/**
 * A label plus a single-line {@link StyleClassedTextArea}, used for short string properties.
 * <p>
 * Editors supply an {@code onCommit} callback that is invoked when the user presses
 * Enter or moves focus away, so edits flush to the model as they happen.
 * </p>
 */
public class FxStringPropertyView extends HBox {

    private String value;
    private final StyleClassedTextArea input;
    private boolean spellCheckingEnabled = false;

    public FxStringPropertyView(String label, String value, Runnable onCommit) {
        this(label, value, onCommit, false);
    }

    /**
     * @param stacked put the label above the editor rather than to its left
     */
    public FxStringPropertyView(String label, String value, Runnable onCommit, boolean stacked) {
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("property-view");
        this.value = value;

        Label nameLabel = new Label(label);
        nameLabel.getStyleClass().add("property-label");
        // Stop the label shrinking below its preferred width.
        nameLabel.setMinWidth(Region.USE_PREF_SIZE);

        input = new StyleClassedTextArea();
        input.setWrapText(false);
        // A null value shows empty text but keeps value null, so getValue returns null until
        // updateView is given text.
        input.replaceText(value == null ? "" : value);
        input.getStyleClass().addAll("property-input", "single-line-text-input");

        if (onCommit != null) {
            // The filter sees Enter before the text area does, and consuming it keeps a newline
            // out of the single-line input. Pressing Enter and then leaving the field runs
            // onCommit twice.
            input.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    e.consume();
                    onCommit.run();
                }
            });
            input.focusedProperty().addListener((obs, oldFocus, newFocus) -> {
                if (!newFocus) {
                    onCommit.run();
                }
            });
        }

        if (stacked) {
            // The stacked layout aligns to the top, replacing the centre alignment set above.
            setAlignment(Pos.TOP_LEFT);
            VBox labelAndInput = new VBox(nameLabel, input);
            labelAndInput.getStyleClass().add("field-label-stack");
            HBox.setHgrow(labelAndInput, Priority.ALWAYS);
            getChildren().add(labelAndInput);
        } else {
            HBox.setHgrow(input, Priority.ALWAYS);
            getChildren().addAll(nameLabel, input);
        }
    }

    /** Enables spell checking for the text field, highlighting words not in the dictionary. */
    public void setSpellChecking() {
        spellCheckingEnabled = true;
        SpellCheckHighlighter.install(input);
    }

    /** Sizes the input to roughly {@code columns} characters and stops it growing horizontally. */
    public void setInputColumnCount(int columns) {
        HBox.setHgrow(input, Priority.NEVER);
        // Allows about 8 pixels per character plus 10, so 20 columns give 170 px. Equal min, pref
        // and max widths fix the width.
        double width = columns * 8.0 + 10;
        input.setPrefWidth(width);
        input.setMinWidth(width);
        input.setMaxWidth(width);
    }

    public void updateView(String value) {
        this.value = value;
        if (value == null) {
            input.setDisable(true);
            input.replaceText("---");
        } else {
            input.setDisable(false);
            // Always replaces the text, even when it is unchanged.
            input.replaceText(this.value);
        }
        if (spellCheckingEnabled) {
            SpellCheckHighlighter.checkNow(input);
        }
    }

    /** Clears the input and rechecks spelling if enabled. */
    public void clear() {
        input.clear();
        if (spellCheckingEnabled) {
            SpellCheckHighlighter.checkNow(input);
        }
    }

    public String getValue() {
        if (value == null) return null;     // showing the placeholder
        String valueOut = input.getText();
        // Writes the text read back through updateView, which also reruns the spell check when
        // enabled.
        updateView(valueOut);
        return valueOut;
    }

    public void setEnabled(boolean enabled) {
        input.setDisable(!enabled);
    }

    public void setToolTipText(String toolTipText) {
        Tooltip.install(input, new Tooltip(toolTipText));
    }
}
