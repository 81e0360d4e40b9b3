package lorlaRex.fx.help;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import lorlaRex.LorlaRexTabable;

/**
 * Displays the bundled HTML help pages in a JavaFX WebView, styled with
 * help.css and the font of the active JavaFX theme.
 */
public class FxHelpPanel extends BorderPane implements LorlaRexTabable {
	private static final String HELP_DIRECTORY = "/lorlaRex/Resources/help/";
	private static final String HELP_FILE_NAME = "introduction.html";

	/** JavaFX web view displaying HTML */
	private final WebView webView = new WebView();

	public FxHelpPanel() {
		super();
		getStyleClass().add("help-tab");
		setCenter(webView);

		// Load help.css so it can be combined with the theme font rule.
		String css = "";
		// If help.css is missing or cannot be read, css stays empty and only the font rule is
		// injected.
		URL cssUrl = FxHelpPanel.class.getResource(HELP_DIRECTORY + "help.css");
		if (cssUrl != null) {
			try (InputStream in = cssUrl.openStream()) {
				css = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException ignored) {
			}
		}
		applyActiveThemeFont(css);

		loadPage(HELP_FILE_NAME);
	}

	/**
	 * Apply the active JavaFX theme's font to the help page. The WebView can't
	 * see the JavaFX stylesheets, so a hidden Text node is styled by the theme,
	 * its font family is read back and appended to help.css, and the result is
	 * set as the engine's user stylesheet.
	 */
	private void applyActiveThemeFont(String css) {
		Text sample = new Text("Xg");
		// The sample is unmanaged and invisible, so it takes no layout space and is never seen. It
		// stays a child so the theme stylesheets reach it.
		sample.setManaged(false);
		sample.setVisible(false);
		getChildren().add(sample);

		Runnable injectFont = () -> {
			// Applies the active stylesheets to this node so getFont() reflects
			// the current theme.
			sample.applyCss();
			// Double quotes in the family name become single quotes so the name cannot end the CSS
			// string early.
			String fontRule = "\nbody { font-family: \""
					+ sample.getFont().getFamily().replace("\"", "'")
					+ "\", Arial, Helvetica, sans-serif; }\n";
			// The font rule is appended after help.css, so it wins over an equally specific body
			// font-family set there.
			String styled = css + fontRule;
			// A base64 data URL lets the combined stylesheet be handed to the engine without
			// writing a file.
			String dataUrl = "data:text/css;base64,"
					+ Base64.getEncoder().encodeToString(styled.getBytes(StandardCharsets.UTF_8));
			webView.getEngine().setUserStyleSheetLocation(dataUrl);
		};

		// The listener is never removed, so the font is injected again each time the panel joins a
		// new scene.
		if (getScene() != null) {
			injectFont.run();
		} else {
			// Not yet attached to a scene: wait on the FX thread for it.
			sceneProperty().addListener((obs, oldScene, scene) -> {
				if (scene != null) {
					Platform.runLater(injectFont);
				}
			});
		}
	}

	/**
	 * Load a help page from the help resources directory.
	 * 
	 * @param filename
	 *             -- the new file to load
	 */
	public void loadPage(String filename) {
		URL content = FxHelpPanel.class.getResource(HELP_DIRECTORY + filename);
		if (content != null) {
			this.webView.getEngine().load(content.toExternalForm());
			System.out.println("Help files found at: " + content.getPath());
		} else {
			System.out.println("Help files not found at " + HELP_DIRECTORY + filename);
		}
	}

	@Override
	public void updateModel() {
		// NOP
	}

}
