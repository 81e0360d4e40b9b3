package lorlaRex.fx;

import java.util.function.DoubleConsumer;

import javafx.application.Platform;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

/** Measures the height of a line of text in a pane. */
final class FxRowHeightHelper {

  static final double DEFAULT_LINE_HEIGHT = 20;

  private FxRowHeightHelper() {}

  static void measureLineHeight(Pane host, DoubleConsumer lineHeightConsumer) {
    // "Xg" has both a tall letter and a descender, so the height covers a full line.
    Text measuringText = new Text("Xg");
    measuringText.setManaged(false);
    measuringText.setVisible(false);
    host.getChildren().add(measuringText);

    Runnable measure =
        () -> {
          measuringText.applyCss();
          double height = measuringText.getLayoutBounds().getHeight();
          // A zero height is ignored, so the consumer keeps the last value it was given.
          if (height > 0) {
            lineHeightConsumer.accept(height);
          }
        };

    if (host.getScene() != null) {
      measure.run();
      return;
    }

    // Not yet in a scene: report the default height now and measure again once attached.
    lineHeightConsumer.accept(DEFAULT_LINE_HEIGHT);
    host.sceneProperty()
        .addListener(
            (observable, oldScene, newScene) -> {
              if (newScene != null) {
                // Deferred so that styles apply after attachment. The listener stays in place, so
                // every later scene change measures again.
                Platform.runLater(measure);
              }
            });
  }
}
