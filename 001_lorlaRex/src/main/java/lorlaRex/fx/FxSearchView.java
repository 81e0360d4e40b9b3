package lorlaRex.fx;

import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

import lorlaRex.fx.svg.FxSvgIcons;

/**
 * A magnifier-glyph button plus a single-line text box containing the current search text
 * ({@link #updateView(String)} and {@link #getValue()}).
 * <p>
 * Clicking the magnifier advances to the next match.
 * Pressing and holding the magnifier clears the search; the default tooltip documents this.
 * </p>
 */
public class FxSearchView extends HBox {

    private static final String ACTIVE_STYLE_CLASS = "search-active";
    private static final String FOUND_STYLE_CLASS = "search-found";
    /**
     * Holding the magnifier at least this long clears the search instead of advancing.
     */
    private static final Duration LONG_PRESS_THRESHOLD = Duration.millis(500);

    private String value;
    private final Button clearButton;
    private final TextField input;
    private final PauseTransition longPressTimer = new PauseTransition(LONG_PRESS_THRESHOLD);
    /**
     * Set when the timer finishes and reset on each press. While it is set, the button's next
     * action event is swallowed.
     */
    private boolean longPressFired = false;
    private Runnable onAdvance;

    /**
     * @param label unused
     * @param value initial search text
     * @param onLongPressed called when the magnifier is pressed for {@link #LONG_PRESS_THRESHOLD},
     *            in addition to the default behaviour of clearing the search text; may be null
     */
    public FxSearchView(String label, String value, Runnable onLongPressed) {
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("search-view");
        this.value = value;

        clearButton = new Button();
        clearButton.setGraphic(FxSvgIcons.icon("search"));
        clearButton.getStyleClass().add("icon-button");
        clearButton.setTooltip(new Tooltip("Click: jump to the next matching item.\n"
                + "Press and hold: clear the search."));

        // A press starts a timer: once LONG_PRESS_THRESHOLD elapses the search is cleared. A quick
        // release stops the timer so it does nothing on click; the action event that follows a
        // long press is swallowed so the long press does not also advance to the next match.
        longPressTimer.setOnFinished(e -> {
            longPressFired = true;
            // Setting empty text also fires the text-changed listener.
            updateView("");
            if (onLongPressed != null) {
                onLongPressed.run();
            }
        });
        clearButton.setOnMousePressed(e -> {
            longPressFired = false;
            longPressTimer.playFromStart();
        });
        // Releasing before the threshold stops the timer with longPressFired still false, so the
        // click's action advances to the next match.
        clearButton.setOnMouseReleased(e -> longPressTimer.stop());
        // An event filter runs before the onAction handler, so consuming here keeps a long press
        // from also advancing.
        clearButton.addEventFilter(ActionEvent.ACTION, e -> {
            if (longPressFired) {
                e.consume();
            }
        });

        clearButton.setOnAction(e -> {
            if (onAdvance != null) {
                onAdvance.run();
            }
        });

        // A null value shows an empty field but keeps value null until updateView or getValue sets
        // it.
        input = new TextField(value == null ? "" : value);
        input.setTooltip(new Tooltip("Enter list search text"));
        input.getStyleClass().add("search-input");
        HBox.setHgrow(input, Priority.ALWAYS);

        getChildren().addAll(clearButton, input);
    }

    /** Sets the callback that cycles the search to the next matching item (clicking
     *  the magnifier icon). */
    public void setOnAdvance(Runnable onAdvance) {
        this.onAdvance = onAdvance;
    }

    public void updateView(String value) {
        this.value = value;
        if (value == null) {
            input.setDisable(true);
            input.setText("---");
        } else {
            input.setDisable(false);
            input.setText(this.value);
        }
        // The field carries the active style whenever there is search text in it; once the
        // text is cleared the found style is dropped too.
        boolean hasText = this.value != null && !this.value.isEmpty();
        setStyleClassState(ACTIVE_STYLE_CLASS, hasText);
        if (!hasText) {
            setStyleClassState(FOUND_STYLE_CLASS, false);
        }
    }

    /** Marks (or clears) a successful find with the "found" styling. */
    public void setFound(boolean found) {
        setStyleClassState(FOUND_STYLE_CLASS, found);
    }

    private void setStyleClassState(String styleClass, boolean enabled) {
        if (enabled) {
            // The guard keeps at most one copy of the class in the list, so a single remove clears
            // it.
            if (!input.getStyleClass().contains(styleClass)) {
                input.getStyleClass().add(styleClass);
            }
        } else {
            input.getStyleClass().remove(styleClass);
        }
    }

    public String getValue() {
        String valueOut = input.getText();
        // Reading also refreshes value and the active and found styles from the current text.
        updateView(valueOut);
        return valueOut;
    }

    public void setEnabled(boolean enabled) {
        input.setDisable(!enabled);
    }

    public void setToolTipText(String toolTipText) {
        input.setTooltip(new Tooltip(toolTipText));
    }

    /** Spell checking is not offered for the search box. */
    public void setSpellChecking() {
    }

    /** Fires {@code onTextChanged} (with the new text) whenever the search text changes. */
    public void setOnSearchTextChanged(Consumer<String> onTextChanged) {
        // Each call adds another listener, and none is removed. It also fires for text set by
        // updateView, not only for typing.
        input.textProperty().addListener((obs, oldVal, newVal) -> onTextChanged.accept(newVal));
    }
}
