/*
 * Pairs a label with a checkbox whose selected state is the value, and runs onChange after each
 * change of that state.
 */
package lorlaRex.fx;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class FxCheckBoxView extends HBox {

  private final CheckBox checkBox;

  public FxCheckBoxView(String text, boolean defaultVal, Runnable onChange) {
    setAlignment(Pos.CENTER_LEFT);
    getStyleClass().add("property-view");

    Label label = new Label(text);
    label.getStyleClass().add("property-label");

    checkBox = new CheckBox();
    checkBox.setSelected(defaultVal);
    if (onChange != null) {
      checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> onChange.run());
    }

    getChildren().addAll(label, checkBox);
  }

  /**
   * Setting a different state here also fires onChange, because the listener sees programmatic
   * changes; setting the current state fires nothing.
   */
  public void updateView(boolean newVal) {
    checkBox.setSelected(newVal);
  }

  /**
   * Gives callers the checkbox itself when they need its properties.
   */
  public CheckBox getCheckBox() {
    return checkBox;
  }

  public boolean getValue() {
    return checkBox.isSelected();
  }

  public void setEnabled(boolean flag) {
    checkBox.setDisable(!flag);
  }

  public void setToolTipText(String text) {
    checkBox.setTooltip(new Tooltip(text));
  }
}
