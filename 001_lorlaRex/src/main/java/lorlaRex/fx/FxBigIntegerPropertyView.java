/*
 * Shows a label beside a text field that edits one BigInteger, like the decimal view but with no
 * point and no stacked layout. Keystrokes are limited to an optional minus and digits. commit, run
 * on Enter, on focus loss and from getValue, parses the text into value and writes it back through
 * the formatter. updateView sets a value from outside and disables the field for null.
 */
package lorlaRex.fx;

import java.math.BigInteger;
import java.util.function.UnaryOperator;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.converter.BigIntegerStringConverter;

public class FxBigIntegerPropertyView extends HBox {

  private final BigIntegerStringConverter bisc = new BigIntegerStringConverter();
  private BigInteger value;
  private final TextFormatter<BigInteger> formatter;
  private final TextField input;

  public FxBigIntegerPropertyView(String text, BigInteger defaultVal, Runnable onCommit) {
    setAlignment(Pos.CENTER_LEFT);
    getStyleClass().add("property-view");
    value = defaultVal != null ? defaultVal : BigInteger.ZERO;

    Label label = new Label(text);
    label.getStyleClass().add("property-label");
    label.setMinWidth(HBox.USE_PREF_SIZE);

    // Accepts only empty text, a lone minus, or a minus followed by digits, so "12a" or "1.5"
    // leave the previous text in place.
    UnaryOperator<TextFormatter.Change> unaryOperator =
        c -> {
          var newText = c.getControlNewText();
          if (!newText.isEmpty() && !newText.equals("-") && !newText.matches("-?\\d*")) {
            return null;
          }
          return c;
        };
    formatter = new TextFormatter<>(bisc, value, unaryOperator);

    input = new TextField();
    input.setTextFormatter(formatter);
    input.getStyleClass().add("property-input");
    HBox.setHgrow(input, Priority.ALWAYS);
    input.setText(bisc.toString(value));

    // Enter followed by focus loss runs onCommit twice for the same text.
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

    getChildren().addAll(label, input);
  }

  /**
   * Empty text gives zero; "007" becomes 7 and the field shows "7"; a lone "-" fails to parse, and
   * the field returns to the last value.
   */
  private void commit() {
    try {
      BigInteger v = bisc.fromString(input.getText());
      value = v != null ? v : BigInteger.ZERO;
    } catch (NumberFormatException ignored) {
      // Keep the last committed value when the text field contains an invalid integer.
    }
    setFormatterValue(value);
  }

  private void setFormatterValue(BigInteger value) {
    try {
      formatter.setValue(value);
    } catch (IndexOutOfBoundsException e) {
      // Work around a caret bug in JavaFX's TextFormatter.
      System.out.println("FxBigIntegerPropertyView: ignoring JavaFX TextFormatter caret bug: " + e);
    }
  }

  /**
   * Null shows zero in a disabled field.
   */
  public void updateView(BigInteger newValue) {
    if (newValue != null) {
      value = newValue;
      input.setDisable(false);
    } else {
      value = BigInteger.ZERO;
      input.setDisable(true);
    }
    setFormatterValue(value);
  }

  /**
   * Commits pending text first, without calling onCommit.
   */
  public BigInteger getValue() {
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
