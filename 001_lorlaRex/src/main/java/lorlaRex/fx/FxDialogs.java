/*
 * Builds and shows modal JavaFX alerts: a yes/cancel confirmation, an information message and a
 * three-way save prompt. Each clears the header, sets an SVG icon and adds the application
 * stylesheets. It takes an owner window where the signature has one, and registers a handler that
 * raises the window once shown. It then blocks in showAndWait until the user answers.
 */
package lorlaRex.fx;

import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import lorlaRex.fx.svg.FxSvgIcons;

/**
 * Small JavaFX dialog helpers.
 */
public final class FxDialogs {

  private FxDialogs() {}

  public static boolean confirmDialog(String title, String message) {
    return confirmDialog(title, message, null);
  }

  public static boolean confirmDialog(String title, String message, Window owner) {
    return confirmDialog(title, message, owner, -1);
  }

  /**
   * Returns true only when YES is pressed; Cancel or closing the window gives false. A width of
   * zero or less, which the shorter overloads pass, leaves sizing to the dialog.
   */
  public static boolean confirmDialog(String title, String message, Window owner, double width) {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.CANCEL);
    alert.setTitle(title);
    alert.setHeaderText(null);
    alert.setGraphic(FxSvgIcons.icon("m-tick", 48));
    if (width > 0) {
      alert.getDialogPane().setPrefWidth(width);
      alert.getDialogPane().setMaxWidth(width);
    }
    applyActiveStyle(alert);
    // initOwner has to be called before the alert is shown, so it comes before showAndWait.
    if (owner != null) {
      alert.initOwner(owner);
    }
    forceToFront(alert);
    return alert.showAndWait().filter(buttonType -> buttonType == ButtonType.YES).isPresent();
  }

  public static void messageDialog(String message) {
    messageDialog(message, (Window) null);
  }

  public static void messageDialog(String message, Window owner) {
    messageDialog(message, (Node) null, owner);
  }

  public static void messageDialog(String message, Node graphic, Window owner) {
    Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
    alert.setTitle("Information");
    alert.setHeaderText(null);
    alert.setGraphic(graphic != null ? graphic : FxSvgIcons.icon("m-tick-box", 48));
    applyActiveStyle(alert);
    if (owner != null) {
      alert.initOwner(owner);
    }
    forceToFront(alert);
    alert.showAndWait();
  }

  public enum UnsavedChangesChoice {
    SAVE,
    DISCARD,
    CANCEL
  }

  /**
   * Takes no owner. The button data decides where each button sits in the platform's button order.
   * An empty result counts as cancel, and results are matched by identity against these local
   * button types.
   */
  public static UnsavedChangesChoice unsavedChangesDialog(String title, String message) {
    ButtonType save = new ButtonType("Save", ButtonBar.ButtonData.YES);
    ButtonType discard = new ButtonType("Don't Save", ButtonBar.ButtonData.NO);
    ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, save, discard, cancel);
    alert.setTitle(title);
    alert.setHeaderText(null);
    alert.setGraphic(FxSvgIcons.icon("m-tick", 48));
    applyActiveStyle(alert);
    forceToFront(alert);

    ButtonType selected = alert.showAndWait().orElse(cancel);
    if (selected == save) {
      return UnsavedChangesChoice.SAVE;
    }
    if (selected == discard) {
      return UnsavedChangesChoice.DISCARD;
    }
    return UnsavedChangesChoice.CANCEL;
  }

  /**
   * Adds the stylesheets from MarkingFxApp.getStylesheets to the dialog pane so alerts share the
   * application's styling.
   */
  private static void applyActiveStyle(Alert alert) {
    alert.getDialogPane().getStylesheets().addAll(MarkingFxApp.getStylesheets());
  }

  /**
   * Must run before showAndWait because it only registers an onShown handler, and it replaces any
   * handler set earlier. The check skips raising when the window is not a Stage or has already
   * closed, as when the 400 ms retry fires after the user answered.
   */
  private static void forceToFront(Alert alert) {
    Runnable bringToFront =
        () -> {
          if (alert.getDialogPane().getScene().getWindow() instanceof Stage stage
              && stage.isShowing()) {
            stage.toFront();
            stage.requestFocus();
          }
        };
    alert.setOnShown(
        e -> {
          // Bring the dialog to the front once it is shown, and again after a short delay.
          bringToFront.run();

          PauseTransition retry = new PauseTransition(Duration.millis(400));
          retry.setOnFinished(ev -> bringToFront.run());
          retry.play();
        });
  }
}
