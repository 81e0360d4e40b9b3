package lorlaRex.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.SplitPane;

public final class FxSplitPaneUtils {

    private FxSplitPaneUtils() {
    }

    /** Places the first divider {@code pixelWidth} pixels from the left edge once the split pane
     *  has a width, then stops listening. */
    public static void setInitialDividerPixelWidth(SplitPane split, double pixelWidth) {
        // The width is 0 before the first layout, so the fraction is computed on the first
        // positive width. An anonymous class is used so the listener can remove itself through
        // this.
        split.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number oldWidth, Number newWidth) {
                if (newWidth.doubleValue() > 0.0) {
                    // Divider positions are fractions of the width: 250 px in a 1000 px pane gives
                    // 0.25. Once the listener is removed, later resizes keep the fraction, not the
                    // pixel width.
                    split.setDividerPositions(pixelWidth / newWidth.doubleValue());
                    split.widthProperty().removeListener(this);
                }
            }
        });
    }

    /** Places the first divider {@code pixelWidth} pixels from the right edge once the split pane
     *  has a width, then stops listening. */
    public static void setFinalDividerPixelWidth(SplitPane split, double pixelWidth) {
        split.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number oldWidth, Number newWidth) {
                if (newWidth.doubleValue() > 0.0) {
                    // Measured from the right edge: 250 px in a 1000 px pane gives 1 - 0.25 =
                    // 0.75.
                    split.setDividerPositions(1.0 - pixelWidth / newWidth.doubleValue());
                    split.widthProperty().removeListener(this);
                }
            }
        });
    }
}
