/*
 * Displays HTML messages in a WebView that scrolls to the bottom after each load. A hidden,
 * unmanaged label with the info-heading style class serves as a probe. Its CSS text colour is read
 * and injected into every page as a style rule, so HTML using that class follows the application
 * theme.
 */
package lorlaRex.fx;

import javafx.concurrent.Worker;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import lorlaRex.utils.Utils;

public class FxMessagePanel extends VBox {

  private final WebView webView = new WebView();
  private final Label infoHeadingColourProbe = new Label();

  public FxMessagePanel() {
    getStyleClass().add("message-panel");
    infoHeadingColourProbe.getStyleClass().add("info-heading");
    infoHeadingColourProbe.setManaged(false);
    infoHeadingColourProbe.setVisible(false);
    webView.setPrefHeight(Utils.getProperty("MessagePanel.Height", 55));
    webView.setContextMenuEnabled(false);
    webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
      if (newState == Worker.State.SUCCEEDED) {
        webView.getEngine().executeScript("window.scrollTo(0, document.body.scrollHeight);");
      }
    });
    VBox.setVgrow(webView, Priority.ALWAYS);
    getChildren().addAll(webView, infoHeadingColourProbe);
    setContent("");
  }

  public void setContent(String html) {
    // Null shows an empty page; each call replaces the whole page rather than appending to it.
    String content = html == null ? "" : html;
    String style = "<style>.info-heading{color:" + infoHeadingColour() + ";}</style>";
    webView.getEngine().loadContent(style + content);
  }

  /**
   * Channels run from 0 to 1 and are scaled and rounded, so a red of 0.5 gives round(127.5) = 128,
   * written as 80. Alpha is dropped, and a fill that is not a plain Color falls back to a fixed
   * value.
   */
  private String infoHeadingColour() {
    infoHeadingColourProbe.applyCss();
    if (infoHeadingColourProbe.getTextFill() instanceof Color colour) {
      return String.format("#%02X%02X%02X", (int) Math.round(colour.getRed() * 255),
          (int) Math.round(colour.getGreen() * 255), (int) Math.round(colour.getBlue() * 255));
    }
    return "#2060A0";
  }
}
