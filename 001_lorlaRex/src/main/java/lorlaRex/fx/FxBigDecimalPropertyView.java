/*
 * Shows a label beside a text field that edits one BigDecimal. A filter accepts only text shaped
 * like an optional minus, digits and at most one point, and the value field keeps the last number
 * that parsed. Enter, focus loss and getValue each run commit, which parses the text and writes
 * the result back through the formatter, so the field shows the number's canonical text.
 * updateView pushes a value in from outside, and null disables the field.
 */
package lorlaRex.fx;

import java.math.BigDecimal;
import java.util.function.UnaryOperator;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.converter.BigDecimalStringConverter;

public class FxBigDecimalPropertyView extends HBox {

  private final BigDecimalStringConverter bdsc = new BigDecimalStringConverter();
  /**
   * Last committed number; never null, since every assignment to it falls back to zero.
   */
  private BigDecimal value;
  private final TextFormatter<BigDecimal> formatter;
  private final TextField input;

  public FxBigDecimalPropertyView(String text, BigDecimal defaultVal, Runnable onCommit) {
    this(text, defaultVal, onCommit, false);
  }

  public FxBigDecimalPropertyView(
      String text, BigDecimal defaultVal, Runnable onCommit, boolean stacked) {
    setAlignment(Pos.CENTER_LEFT);
    getStyleClass().add("property-view");
    value = defaultVal != null ? defaultVal : BigDecimal.ZERO;

    Label label = new Label(text);
    label.getStyleClass().add("property-label");
    label.setMinWidth(HBox.USE_PREF_SIZE);

    // Returning null rejects the edit and keeps the old text, so typing "a" or a second point
    // after "1.5" does nothing. Empty text and a lone minus pass so the user can clear the field
    // or start a negative number, though these and "." do not parse until more is typed.
    UnaryOperator<TextFormatter.Change> unaryOperator =
        c -> {
          var newText = c.getControlNewText();
          if (!newText.isEmpty() && !newText.equals("-") && !newText.matches("-?\\d*\\.?\\d*")) {
            return null;
          }
          return c;
        };
    formatter = new TextFormatter<>(bdsc, value, unaryOperator);

    input = new TextField();
    input.setTextFormatter(formatter);
    input.getStyleClass().add("property-input");
    input.setText(bdsc.toString(value));

    // Without a callback, typed text becomes the value only when getValue is called. Pressing
    // Enter and then leaving the field commits and runs onCommit twice.
    if (onCommit != null) {
      input.setOnAction(
          e -> {
            commit();
            onCommit.run();
          });
      input.focusedProperty()
          .addListener(
              (obs, oldFocused, newFocused) -> {
                if (!newFocused) {
                  commit();
                  onCommit.run();
                }
              });
    }

    // Stacked puts the label above the input in a column that takes the spare row width; otherwise
    // the input itself takes it.
    if (stacked) {
      setAlignment(Pos.TOP_LEFT);
      VBox box = new VBox(label, input);
      box.getStyleClass().add("field-label-stack");
      HBox.setHgrow(box, Priority.ALWAYS);
      getChildren().add(box);
    } else {
      HBox.setHgrow(input, Priority.ALWAYS);
      getChildren().addAll(label, input);
    }
  }

  /**
   * Stops the input from growing and caps it at the preferred width for the given number of
   * columns.
   */
  public void setInputColumnCount(int columns) {
    HBox.setHgrow(input, Priority.NEVER);
    input.setPrefColumnCount(columns);
    input.setMaxWidth(Region.USE_PREF_SIZE);
  }

  /**
   * Empty text converts to null and so becomes zero; "007.50" becomes 7.50 and the field is
   * rewritten as "7.50"; a lone "-" or "." throws, and the field reverts to the last value.
   */
  private void commit() {
    try {
      BigDecimal v = bdsc.fromString(input.getText());
      value = v != null ? v : BigDecimal.ZERO;
    } catch (NumberFormatException ignored) {
      // Keep the last committed value when the text field contains an invalid decimal.
    }
    setFormatterValue(value);
  }

  private void setFormatterValue(BigDecimal value) {
    try {
      formatter.setValue(value);
    } catch (IndexOutOfBoundsException e) {
      // Work around a caret bug in JavaFX's TextFormatter.
      System.out.println("FxBigDecimalPropertyView: ignoring JavaFX TextFormatter caret bug: " + e);
    }
  }

  /**
   * Null shows zero with the input disabled; any other value enables it again.
   */
  public void updateView(BigDecimal newValue) {
    if (newValue != null) {
      value = newValue;
      input.setDisable(false);
    } else {
      value = BigDecimal.ZERO;
      input.setDisable(true);
    }
    setFormatterValue(value);
  }

  /**
   * Commits pending text first so the result matches what is on screen, but does not run onCommit.
   */
  public BigDecimal getValue() {
    commit();
    return value;
  }

  public void setEnabled(boolean flag) {
    input.setDisable(!flag);
  }

  public void setToolTipText(String text) {
    input.setTooltip(new Tooltip(text));
  }
}
